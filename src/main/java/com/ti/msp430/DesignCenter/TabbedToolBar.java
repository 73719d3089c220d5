package com.ti.msp430.DesignCenter;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.Common.StaticInfo;

import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * The toolbox: one tab per bean group, one button per bean. The beans are found through the
 * *BeanInfo classes of a package; a BeanInfo is used when its BeanDescriptor has a "Group" value
 * (the tab title). "ToolbarToolTip" gives the button's tool tip and "Prefix" the start of the
 * names of new beans.
 */
public class TabbedToolBar extends JTabbedPane {

    private static final long serialVersionUID = 1L;

    private final Component parent;

    /**
     * @param parent          owner of error messages; may be null
     * @param toolBoxLocation the package holding the BeanInfo classes
     */
    public TabbedToolBar(Component parent, String toolBoxLocation) {
        this.parent = parent;
        // The TreeSet gives class-name order, so buttons appear in that order, and each tab sits
        // where the first bean of its group falls.
        for (String className : findBeanInfoClasses(toolBoxLocation)) {
            addBeanInfoInstance(className);
        }
    }

    /**
     * @return the fully qualified names of the *BeanInfo classes in the package, in folders and
     *         jars of the class path, sorted
     */
    private static TreeSet<String> findBeanInfoClasses(String pkg) {
        TreeSet<String> names = new TreeSet<String>();
        String path = pkg.replace('.', '/');
        try {
            Enumeration<URL> urls = TabbedToolBar.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // Only "file" folders and "jar" archives are searched; any other kind of
                // class-path URL is skipped.
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            addIfBeanInfo(names, pkg, f.getName());
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection con = (JarURLConnection) url.openConnection();
                    // Without caching, the JarFile is a private instance, so closing it does not
                    // close one shared through the URL cache.
                    con.setUseCaches(false);
                    try (JarFile jar = con.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String entry = entries.nextElement().getName();
                            // Only entries directly in the package are kept: for path "a/b",
                            // "a/b/XBeanInfo.class" is kept but "a/b/c/YBeanInfo.class" is not.
                            if (entry.startsWith(path + "/") && entry.indexOf('/', path.length() + 1) < 0) {
                                addIfBeanInfo(names, pkg, entry.substring(path.length() + 1));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            StaticInfo.debug("Cannot list the beans of " + pkg + ": " + e, 0);
        }
        return names;
    }

    private static void addIfBeanInfo(TreeSet<String> names, String pkg, String fileName) {
        // A '$' marks a nested or anonymous class, and those are skipped.
        if (fileName.endsWith("BeanInfo.class") && fileName.indexOf('$') < 0) {
            // "XBeanInfo.class" becomes pkg + ".XBeanInfo".
            names.add(pkg + "." + fileName.substring(0, fileName.length() - ".class".length()));
        }
    }

    /**
     * Adds a button for the bean that the BeanInfo class describes. Abstract classes, classes that
     * cannot be loaded and descriptors without a "Group" value are skipped.
     */
    protected void addBeanInfoInstance(String className) {
        BeanDescriptor bd;
        BeanInfo bi;
        try {
            Class<?> c = Class.forName(className);
            // A class whose name ends in BeanInfo but that does not implement BeanInfo is skipped
            // without an error.
            if (Modifier.isAbstract(c.getModifiers()) || !BeanInfo.class.isAssignableFrom(c)) {
                return;
            }
            bi = (BeanInfo) c.getDeclaredConstructor().newInstance();
            bd = bi.getBeanDescriptor();
        } catch (Exception | LinkageError e) {
            StaticInfo.debug("Cannot use " + className + ": " + e, 1);
            return;
        }
        if (bd == null || bd.getValue("Group") == null) {
            return;
        }
        String group = bd.getValue("Group").toString();
        int tab = indexOfTab(group);
        if (tab < 0) {
            JToolBar bar = new JToolBar();
            bar.setFloatable(false);
            addTab(group, bar);
            // The index is looked up again because addTab does not return it.
            tab = indexOfTab(group);
        }
        JToolBar bar = (JToolBar) getComponentAt(tab);

        Image img = bi.getIcon(BeanInfo.ICON_COLOR_32x32);
        if (img == null) {
            img = bi.getIcon(BeanInfo.ICON_COLOR_16x16);
        }
        JButton button = (img != null) ? new JButton(new ImageIcon(img)) : new JButton(bd.getDisplayName());
        Object tip = bd.getValue("ToolbarToolTip");
        String tipText = (tip != null) ? tip.toString() : bd.getDisplayName();
        // Swing renders HTML only when the text starts with "<html>", so a tip that starts with
        // another tag gets that prefix added.
        if (tipText.startsWith("<") && !tipText.startsWith("<html>")) {
            tipText = "<html>" + tipText;
        }
        button.setToolTipText(tipText);
        button.addActionListener(e -> createBean(bd));
        bar.add(button);
    }

    /**
     * Creates a bean of the descriptor's class and adds it to the design. With a "Prefix" the bean
     * gets the first free name of it; without one it keeps the name it gave itself.
     */
    private void createBean(BeanDescriptor bd) {
        Class<?> beanClass = bd.getBeanClass();
        for (BaseBean b : DcBeanWrapper.getDisplayedBeans()) {
            // Only the exact class is matched, so a subclass of a singleton bean counts as a
            // different bean.
            if (b.getClass() == beanClass && b.IsSingleton()) {
                StaticInfo.error(parent, "Only one " + bd.getDisplayName() + " is allowed in a design.");
                return;
            }
        }
        BaseBean bean;
        try {
            bean = (BaseBean) beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            StaticInfo.error(parent, "Cannot create " + bd.getDisplayName() + ": " + e);
            return;
        }
        Object prefix = bd.getValue("Prefix");
        if (prefix != null) {
            bean.setName(freeName(prefix.toString()));
        }
        Rectangle spot = freeSpot();
        DesignCenter.instance().addBeanToBeanBox(bean, spot.x, spot.y);
    }

    private static String freeName(String prefix) {
        // Counting starts at 1: with "P1" taken and "P2" free, the result is "P2". The loop always
        // ends, because only finitely many beans are shown.
        for (int n = 1;; n++) {
            String name = prefix + n;
            boolean used = false;
            for (BaseBean b : DcBeanWrapper.getDisplayedBeans()) {
                used |= name.equals(b.getName());
            }
            if (!used) {
                return name;
            }
        }
    }

    /**
     * @return a place on a 40 pixel grid where a bean does not overlap the beans shown
     */
    private static Rectangle freeSpot() {
        // Candidate spots run from x 20 to 780 and y 20 to 1980 in steps of 40, each 160 by 120.
        // If every spot overlaps a bean, the result falls back to (20, 20) and overlaps anyway.
        for (int y = 20; y < 2000; y += 40) {
            for (int x = 20; x < 800; x += 40) {
                Rectangle r = new Rectangle(x, y, 160, 120);
                boolean free = true;
                for (BaseBean b : DcBeanWrapper.getDisplayedBeans()) {
                    DcBeanWrapper w = DcBeanWrapper.getWrapper(b);
                    // A bean that has no wrapper takes no room.
                    free &= (w == null || !r.intersects(w.getBounds()));
                }
                if (free) {
                    return r;
                }
            }
        }
        return new Rectangle(20, 20, 160, 120);
    }

    /**
     * Selects the tab with that title; does nothing when there is none.
     */
    public void setSelectedTab(String title) {
        int i = indexOfTab(title);
        if (i >= 0) {
            setSelectedIndex(i);
        }
    }
}
