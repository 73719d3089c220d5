package com.ti.msp430.DesignCenter;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.BaseBeans.CompositeBean;
import com.ti.msp430.Common.Directory;
import com.ti.msp430.Common.StaticInfo;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The application frame: main window with menus, toolbox (TabbedToolBar), bean box
 * (BeanBoxFrame) and status line, the workspace and the current project. Applications extend it
 * and hook in through the protected methods.
 * <p>
 * A project is a folder directly in the workspace; its design is saved in the folder as
 * getDesignCenterModel() by Java serialization: first the settings map (collectSettings), then
 * the CompositeBean with the beans (which carry their connections).
 * <p>
 * The constructor only reads the settings resource; init() builds everything. In batch mode
 * (-batch) the window is built but never shown, and without a display there is no window at all.
 */
public class DesignCenter {

    private static final String DEFAULT_PROJECT = "New_Project";

    private static DesignCenter instance;

    /** The main window; null when there is no display. */
    protected JFrame mainFrame;

    /** Package of the bean classes and their BeanInfos. */
    protected String BEAN_PKG;

    protected boolean showAdvancedMode;

    protected JMenu editMenu;
    protected JMenuItem copy, paste;

    private JMenuItem delete;
    private JLabel statusLabel;
    private TabbedToolBar toolBar;
    private BeanBoxFrame beanBox;

    private final String title;
    private final String modelExtension;
    private final String workspace;
    private String projectPath;
    private volatile boolean modified;

    /**
     * @param settingsResource class path name, without ".properties", of the settings of the
     *                         application (keys Title, BeanPackage, WorkspaceName,
     *                         ModelFileExtension, ShowAdvancedMode)
     */
    public DesignCenter(String settingsResource) {
        // Set before the settings are read, so getFrame and setStatus see the last DesignCenter
        // constructed, even before init() runs.
        instance = this;
        Properties settings = new Properties();
        try (InputStream in = DesignCenter.class.getClassLoader().getResourceAsStream(settingsResource + ".properties")) {
            // A missing resource is not an error; every setting then takes the default given
            // below.
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            StaticInfo.debug("Cannot read " + settingsResource + ": " + e, 0);
        }
        title = settings.getProperty("Title", "Design Tool");
        BEAN_PKG = settings.getProperty("BeanPackage", "com.ti.msp430.captivate.CdcBeans");
        modelExtension = settings.getProperty("ModelFileExtension", "design");
        showAdvancedMode = Boolean.parseBoolean(settings.getProperty("ShowAdvancedMode", "false"));
        // WorkspaceName is taken relative to the user's home folder, so the workspace always lies
        // under it.
        workspace = new File(System.getProperty("user.home"), settings.getProperty("WorkspaceName", "DesignWorkspace")).getAbsolutePath();
    }

    public static DesignCenter instance() {
        return instance;
    }

    /**
     * @return the main window, or null when there is none
     */
    public static JFrame getFrame() {
        DesignCenter dc = instance;
        return (dc == null) ? null : dc.mainFrame;
    }

    /**
     * Shows msg in the status line; without a shown window it goes to the debug output. May be
     * called from any thread.
     */
    public static void setStatus(String msg) {
        final String text = (msg == null) ? "" : msg;
        DesignCenter dc = instance;
        // The label is created just before mainFrame, so a non-null mainFrame means statusLabel
        // exists too.
        if (dc == null || dc.mainFrame == null || dc.isBatchMode()) {
            StaticInfo.debug(text, 1);
            return;
        }
        // A single space keeps the status line from collapsing to zero height when the message is
        // empty.
        SwingUtilities.invokeLater(() -> dc.statusLabel.setText(text.isEmpty() ? " " : text));
    }

    /**
     * Builds the application; see the class comment.
     */
    public void init() {
        // The command-line hook runs first, before anything reads the workspace, project or batch
        // mode.
        processCommandLineArgs();
        makeWorkspace();
        // Called for its side effect of creating the default project folder in the workspace.
        getProjectPath();

        statusLabel = new JLabel(" ");
        if (!GraphicsEnvironment.isHeadless()) {
            mainFrame = new JFrame();
            // Closing must go through onFileExit, so that confirmDiscard can still cancel it.
            mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            mainFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    onFileExit();
                }
            });
            mainFrame.getContentPane().setLayout(new BorderLayout());
            mainFrame.getContentPane().add(statusLabel, BorderLayout.SOUTH);
        }

        // The menus exist also in batch mode: application overrides may use them at any time
        JMenuBar menuBar = new JMenuBar();
        makeFileMenu(menuBar);
        makeEditMenu(menuBar);
        makeAppSpecificMenu(menuBar);
        if (mainFrame != null) {
            mainFrame.setJMenuBar(menuBar);
        }

        // The toolbox is built even without a window; its error messages then have no owner.
        toolBar = initToolBox();
        if (mainFrame != null) {
            mainFrame.getContentPane().add(toolBar, BorderLayout.NORTH);
        }

        // This must come after the menus, because createFrame calls updateUI, which uses copy,
        // paste and delete.
        createFrame(null, null);
        updateUI();

        if (mainFrame != null && !isBatchMode()) {
            mainFrame.setSize(1024, 768);
            mainFrame.setLocationRelativeTo(null);
            // Runs only when the window is actually shown, so never in batch mode or without a
            // display.
            preSetVisibleActions();
            mainFrame.setVisible(true);
        }
    }

    public boolean isBatchMode() {
        return StaticInfo.isBatchMode();
    }

    /**
     * Hook for reading the application's command-line tags.
     */
    protected void processCommandLineArgs() {
    }

    public String getWorkspace() {
        return workspace;
    }

    /**
     * @return true when the workspace folder was created now
     */
    public boolean makeWorkspace() {
        // mkdirs returns false both when the folder already exists and when it cannot be created.
        return new File(getWorkspace()).mkdirs();
    }

    /**
     * @return the folder of the current project (created if needed); by default
     *         workspace/New_Project
     */
    public synchronized String getProjectPath() {
        // This is synchronized because open, new and Save As replace projectPath under the same
        // lock.
        if (projectPath == null) {
            projectPath = new File(getWorkspace(), DEFAULT_PROJECT).getAbsolutePath();
        }
        // The folder is made on every call, so a project folder deleted from outside comes back.
        new File(projectPath).mkdirs();
        return projectPath;
    }

    public String getProjectName() {
        return new File(getProjectPath()).getName();
    }

    /**
     * @return the file name (without folder) of the design file of the current project
     */
    public String getDesignCenterModel() {
        // For example, project "Demo" with extension "design" gives "Demo.design".
        return modelFileName(getProjectName());
    }

    private String modelFileName(String projectName) {
        return projectName + "." + modelExtension;
    }

    public boolean isShowAdvancedMode() {
        return showAdvancedMode;
    }

    public TabbedToolBar getToolBar() {
        return toolBar;
    }

    /**
     * Marks the design changed or unchanged; the window title shows '*' while it is changed. May
     * be called from any thread.
     */
    public void setModified(boolean modified) {
        // Only a real change queues a title update; repeated calls with the same value do nothing.
        if (this.modified != modified) {
            this.modified = modified;
            SwingUtilities.invokeLater(this::updateTitle);
        }
    }

    public boolean isModified() {
        return modified;
    }

    private void updateTitle() {
        if (mainFrame != null) {
            mainFrame.setTitle(title + " - " + getProjectName() + (modified ? " *" : ""));
        }
    }

    /**
     * Brings the window title and the menu items up to date.
     */
    protected void updateUI() {
        updateTitle();
        copy.setEnabled(false);
        paste.setEnabled(false);
        // Delete follows the current bean box's selection, while Copy and Paste stay disabled.
        delete.setEnabled(beanBox != null && beanBox.hasSelection());
    }

    /**
     * Called just before the main window is shown.
     */
    public void preSetVisibleActions() {
    }

    protected TabbedToolBar initToolBox() {
        return new TabbedToolBar(mainFrame, BEAN_PKG);
    }

    /**
     * Creates a menu item, adds it to menu and returns it.
     *
     * @param accelKey key code of the accelerator (with the menu shortcut modifier), 0 for none
     */
    protected JMenuItem createMenuItem(String text, char mnemonic, int accelKey, ActionListener l, JMenu menu) {
        JMenuItem item = new JMenuItem(text);
        item.setMnemonic(mnemonic);
        if (accelKey != 0) {
            // Asking the Toolkit for the shortcut mask throws HeadlessException without a display,
            // so Ctrl is used there.
            int mask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK
                    : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            item.setAccelerator(KeyStroke.getKeyStroke(accelKey, mask));
        }
        item.addActionListener(l);
        menu.add(item);
        return item;
    }

    private void makeFileMenu(JMenuBar menuBar) {
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');
        menuBar.add(fileMenu);
        createMenuItem("New...", 'N', KeyEvent.VK_N, e -> onFileNew(), fileMenu);
        createMenuItem("Open...", 'O', KeyEvent.VK_O, e -> onFileOpen(), fileMenu);
        createMenuItem("Save", 'S', KeyEvent.VK_S, e -> saveDesign(getModelFile()), fileMenu);
        createMenuItem("Save As...", 'A', 0, e -> onFileSaveAs(), fileMenu);
        fileMenu.addSeparator();
        createMenuItem("Import...", 'I', 0, e -> onFileLocalImport(), fileMenu);
        fileMenu.addSeparator();
        createMenuItem("Exit", 'x', 0, e -> onFileExit(), fileMenu);
    }

    /**
     * Creates the Edit menu with Copy, Paste (both disabled) and Delete (the selected bean or
     * connection).
     */
    protected void makeEditMenu(JMenuBar menuBar) {
        editMenu = new JMenu("Edit");
        editMenu.setMnemonic('E');
        menuBar.add(editMenu);
        copy = createMenuItem("Copy", 'C', 0, e -> { }, editMenu);
        paste = createMenuItem("Paste", 'P', 0, e -> { }, editMenu);
        // beanBox is read at click time, so Delete always acts on the bean box shown now.
        delete = createMenuItem("Delete", 'D', 0, e -> beanBox.deleteSelection(), editMenu);
        copy.setEnabled(false);
        paste.setEnabled(false);
    }

    /**
     * Hook for the application's own menus.
     */
    protected void makeAppSpecificMenu(JMenuBar menuBar) {
    }

    private File getModelFile() {
        return new File(getProjectPath(), getDesignCenterModel());
    }

    /**
     * Adds bean to the current design at (x, y).
     */
    public void addBeanToBeanBox(BaseBean bean, int x, int y) {
        beanBox.addBean(bean, x, y);
        setModified(true);
    }

    /**
     * Shows design bean (a new empty one when null) in a new bean box, replacing existingFrame,
     * whose beans get removeNotify().
     */
    protected void createFrame(BeanBoxFrame existingFrame, CompositeBean bean) {
        if (bean == null) {
            bean = new CompositeBean();
        }
        // The old box's beans are taken out before the box is dropped, so they get removeNotify().
        if (existingFrame != null) {
            existingFrame.removeAllBeans();
            if (mainFrame != null) {
                mainFrame.getContentPane().remove(existingFrame);
            }
        }
        beanBox = new BeanBoxFrame(bean);
        if (mainFrame != null) {
            mainFrame.getContentPane().add(beanBox, BorderLayout.CENTER);
            mainFrame.getContentPane().revalidate();
            mainFrame.repaint();
        }
        // beanBox is already the new box here, so Delete is enabled from the new box's selection.
        updateUI();
    }

    /**
     * Writes the design to file, creating its folder; no dialogs apart from an error report.
     */
    public void saveDesign(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // The result of mkdirs is ignored; a folder that cannot be made shows up as an error
            // from the stream.
            parent.mkdirs();
        }
        HashMap<String, Object> settings = new HashMap<String, Object>();
        collectSettings(settings);
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // The order must match openDesign: the settings map first, then the CompositeBean.
            out.writeObject(settings);
            out.writeObject(beanBox.getCompositeBean());
        } catch (IOException e) {
            StaticInfo.error("Cannot save " + file + ": " + e);
            // On failure the modified flag and the status line are left as they were.
            return;
        }
        // Only saving to the current project's own design file clears the '*'; saving anywhere
        // else leaves it.
        if (file.getAbsoluteFile().equals(getModelFile().getAbsoluteFile())) {
            setModified(false);
        }
        setStatus("Saved " + file.getAbsolutePath());
    }

    /**
     * Opens the project in folder dir (its design file must exist) and makes it the current one.
     */
    private void openDesign(File dir) {
        File file = new File(dir, modelFileName(dir.getName()));
        HashMap<?, ?> settings;
        CompositeBean design;
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            settings = (HashMap<?, ?>) in.readObject();
            design = (CompositeBean) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            StaticInfo.error("Cannot open " + file + ": " + e);
            return;
        }
        synchronized (this) {
            // The project changes only after both objects were read successfully.
            projectPath = dir.getAbsolutePath();
        }
        createFrame(beanBox, design);
        // The settings are applied after the new frame has been built, and setModified(false) then
        // drops any change flag set on the way.
        applySettings(settings);
        setModified(false);
        updateUI();
        setStatus("Opened " + file.getAbsolutePath());
    }

    /**
     * Puts the settings to save with the design into the map.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void collectSettings(HashMap settings) {
        // This key must match the one applySettings reads.
        settings.put("showAdvancedMode", showAdvancedMode);
    }

    /**
     * Applies the settings read with a design; missing ones keep their values.
     */
    @SuppressWarnings("rawtypes")
    protected void applySettings(HashMap settings) {
        Object o = settings.get("showAdvancedMode");
        // A missing value, or one that is not a Boolean, keeps the current setting.
        if (o instanceof Boolean) {
            showAdvancedMode = (Boolean) o;
        }
    }

    /**
     * @return a chooser for project folders in the workspace
     */
    private JFileChooser projectChooser(String dialogTitle) {
        File ws = new File(getWorkspace());
        JFileChooser fc = new JFileChooser(ws, new ProjectFileSystemView(ws));
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(dialogTitle);
        return fc;
    }

    /**
     * @return the chosen project folder (a folder in the workspace), or null
     */
    private File chooseProject(String dialogTitle) {
        JFileChooser fc = projectChooser(dialogTitle);
        if (fc.showDialog(mainFrame, "OK") != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) {
            return null;
        }
        File dir = fc.getSelectedFile().getAbsoluteFile();
        // Only direct children of the workspace are accepted; workspace/A/B is rejected, as is the
        // workspace itself.
        if (!new File(getWorkspace()).getAbsoluteFile().equals(dir.getParentFile())) {
            StaticInfo.error(mainFrame, "A project must be a folder in the workspace " + getWorkspace());
            return null;
        }
        return dir;
    }

    /**
     * Asks whether to save a changed design first.
     *
     * @return false when the user cancelled
     */
    private boolean confirmDiscard() {
        // Without a dialog to show (nothing changed, no window, or batch mode), the design is
        // discarded without asking.
        if (!modified || mainFrame == null || isBatchMode()) {
            return true;
        }
        int answer = JOptionPane.showConfirmDialog(mainFrame, "Save the changes to " + getProjectName() + "?",
                title, JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            saveDesign(getModelFile());
            // If the save failed, modified is still true, so the pending action is cancelled.
            return !modified;
        }
        // Cancel and closing the dialog both count as cancelled.
        return answer == JOptionPane.NO_OPTION;
    }

    private void onFileNew() {
        if (!confirmDiscard()) {
            return;
        }
        File dir = chooseProject("New Project");
        if (dir == null) {
            return;
        }
        // A folder that exists without a design file is reused as the new project.
        if (new File(dir, modelFileName(dir.getName())).exists()) {
            StaticInfo.error(mainFrame, "The project " + dir.getName() + " exists already.");
            return;
        }
        dir.mkdirs();
        synchronized (this) {
            // projectPath is switched before createFrame, so updateUI already shows the new
            // project name.
            projectPath = dir.getAbsolutePath();
        }
        createFrame(beanBox, new CompositeBean());
        setModified(false);
        updateUI();
    }

    private void onFileOpen() {
        if (!confirmDiscard()) {
            return;
        }
        File dir = chooseProject("Open Project");
        if (dir != null) {
            openDesign(dir);
        }
    }

    private void onFileSaveAs() {
        File dir = chooseProject("Save Project As");
        if (dir == null) {
            return;
        }
        synchronized (this) {
            // The project switches to dir before saving and stays switched even if the save fails.
            // A design file already in dir is overwritten without asking.
            projectPath = dir.getAbsolutePath();
        }
        saveDesign(getModelFile());
        // If the design was not modified, setModified(false) does not refresh the title, so it is
        // refreshed here.
        updateUI();
    }

    /**
     * Copies a project folder from outside the workspace into it and opens it.
     */
    protected void onFileLocalImport() {
        if (!confirmDiscard()) {
            return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Import Project");
        if (fc.showDialog(mainFrame, "Import") != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) {
            return;
        }
        File src = fc.getSelectedFile().getAbsoluteFile();
        // The copy keeps the source folder's name, so the design file name still matches its
        // folder.
        File dest = new File(getWorkspace(), src.getName()).getAbsoluteFile();
        // For example, a folder "Demo" must hold "Demo.design".
        if (!new File(src, modelFileName(src.getName())).isFile()) {
            StaticInfo.error(mainFrame, src + " holds no project design " + modelFileName(src.getName()));
            return;
        }
        if (dest.exists()) {
            StaticInfo.error(mainFrame, "The workspace has a project " + src.getName() + " already.");
            return;
        }
        try {
            Directory.copy(src, dest);
        } catch (IOException e) {
            StaticInfo.error(mainFrame, "Cannot import " + src + ": " + e);
            return;
        }
        openDesign(dest);
    }

    /**
     * File > Exit and closing the window: offers to save a changed design, takes the beans out
     * and ends the program.
     */
    protected void onFileExit() {
        if (!confirmDiscard()) {
            return;
        }
        // The beans get removeNotify() before the program ends.
        if (beanBox != null) {
            beanBox.removeAllBeans();
        }
        if (mainFrame != null) {
            mainFrame.dispose();
        }
        System.exit(0);
    }
}
