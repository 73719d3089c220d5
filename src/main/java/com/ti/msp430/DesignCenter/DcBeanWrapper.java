package com.ti.msp430.DesignCenter;

import com.ti.msp430.BaseBeans.BaseBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The view of one bean in the bean box: the bean's icon on a background, its name (when the bean
 * wants it shown) and its end points as small pins on the sides. Every wrapper in the bean box is
 * registered, so getDisplayedBeans() lists the beans of the design.
 */
public class DcBeanWrapper extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Image painted behind the bean icon; may be null. */
    public static URL BACKGROUND_IMAGE_URL;

    /**
     * Shared by every bean box. Iteration never fails while wrappers are registered or
     * unregistered. register adds duplicates, and unregister removes one occurrence.
     */
    private static final List<DcBeanWrapper> displayed = new CopyOnWriteArrayList<DcBeanWrapper>();

    /**
     * PIN is the pin depth and the margin around the body, STEP is the pixels per pin slot, and
     * MIN_BODY is the smallest body side.
     */
    private static final int PIN = 10;
    private static final int STEP = 14;
    private static final int MIN_BODY = 40;

    private static URL loadedUrl;
    private static Image background;

    private final BaseBean bean;
    private final CopyOnWriteArrayList<DcBeanWrapperListener> listeners = new CopyOnWriteArrayList<DcBeanWrapperListener>();
    private final List<EndPointView> pins = new ArrayList<EndPointView>();
    private JLabel nameLabel;
    private Rectangle body = new Rectangle();
    private boolean selected;
    private boolean rebuilding;

    /** Small square for one end point. */
    static class EndPointView extends JComponent {

        private static final long serialVersionUID = 1L;

        final EndPoint ep;

        EndPointView(EndPoint ep) {
            this.ep = ep;
            setToolTipText(ep.getName());
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Type 6 pins are grey, inputs green, outputs blue.
            g.setColor(ep.getDataType() == 6 ? Color.LIGHT_GRAY : (ep.isInput() ? new Color(0, 120, 0) : new Color(0, 0, 160)));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    DcBeanWrapper(BaseBean bean) {
        this.bean = bean;
        setLayout(null);
        setOpaque(false);
        // The icon is updated first because layoutBean sizes the body from getBeanIcon.
        bean.updateIcon();
        layoutBean();
    }

    /**
     * @return the beans of all wrappers in the bean box, in the order they were added (a copy)
     */
    public static List<BaseBean> getDisplayedBeans() {
        List<BaseBean> beans = new ArrayList<BaseBean>();
        for (DcBeanWrapper w : displayed) {
            beans.add(w.bean);
        }
        return beans;
    }

    /**
     * @return the wrapper showing bean, or null when the bean is not in the bean box
     */
    public static DcBeanWrapper getWrapper(BaseBean bean) {
        for (DcBeanWrapper w : displayed) {
            if (w.bean == bean) {
                return w;
            }
        }
        return null;
    }

    static void register(DcBeanWrapper w) {
        displayed.add(w);
    }

    static void unregister(DcBeanWrapper w) {
        displayed.remove(w);
    }

    public BaseBean getBean() {
        return bean;
    }

    public void addDcBeanWrapperListener(DcBeanWrapperListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeDcBeanWrapperListener(DcBeanWrapperListener l) {
        listeners.remove(l);
    }

    /**
     * @return the number of end points of this bean (other than type 6) that no connection uses
     */
    public int getNumberUnconnectedEP() {
        List<BaseBean> beans = getDisplayedBeans();
        int count = 0;
        for (EndPoint ep : allEPs()) {
            // Type 6 end points are never counted.
            if (ep.getDataType() != 6 && !isConnected(ep, beans)) {
                count++;
            }
        }
        return count;
    }

    private List<EndPoint> allEPs() {
        List<EndPoint> eps = new ArrayList<EndPoint>(bean.getInputEPs());
        eps.addAll(bean.getOutputEPs());
        return eps;
    }

    private boolean isConnected(EndPoint ep, List<BaseBean> beans) {
        for (BaseBean b : beans) {
            for (Connection c : new ArrayList<Connection>(b.getConnections())) {
                // An input counts as connected if any displayed bean targets it. An output counts
                // if this bean has a connection from it. Beans outside the bean box are not seen.
                if (ep.isInput() ? (c.getTargetBean() == bean && c.getTargetEPName().equals(ep.getName()))
                        : (b == bean && c.getSourceEPName().equals(ep.getName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called by the bean (guiEventNotify): rebuilds the view, then tells the listeners. Runs on the
     * event thread while the view is showing. A change reported while the view is being rebuilt
     * (e.g. by the bean's updateIcon) is ignored.
     */
    public void beanChanged(final int type) {
        // Off the event thread, the rebuild is queued only while the view is showing. Otherwise it
        // runs at once on the calling thread.
        if (SwingUtilities.isEventDispatchThread() || !isShowing()) {
            rebuild(type);
        } else {
            SwingUtilities.invokeLater(() -> rebuild(type));
        }
    }

    private void rebuild(int type) {
        // Guards against re-entry from updateIcon or listeners. Listeners are not told of an
        // ignored change.
        if (rebuilding) {
            return;
        }
        rebuilding = true;
        try {
            bean.updateIcon();
            layoutBean();
            DcBeanWrapperEvent e = new DcBeanWrapperEvent(this, bean, type);
            for (DcBeanWrapperListener l : listeners) {
                l.cdcBeanWrapperUpdate(e);
            }
        } finally {
            rebuilding = false;
        }
    }

    /**
     * Places name label, icon and pins and sets the wrapper's size.
     */
    private void layoutBean() {
        removeAll();
        pins.clear();

        List<EndPoint> eps = allEPs();
        // A side's slot count is its highest side index + 1. Indices 0 and 3 on the left give 4
        // slots, with two empty.
        int left = slots(eps, "left"), right = slots(eps, "right");
        int top = slots(eps, "top"), bottom = slots(eps, "bottom");

        JComponent icon = bean.getBeanIcon();
        if (icon == null) {
            icon = new JLabel(bean.getClass().getSimpleName(), SwingConstants.CENTER);
        }
        Dimension is = icon.getPreferredSize();
        // An icon 32 wide with 5 top slots gives a width of max(40, 32, 70) = 70.
        int bw = Math.max(MIN_BODY, Math.max(is.width, Math.max(top, bottom) * STEP));
        int bh = Math.max(MIN_BODY, Math.max(is.height, Math.max(left, right) * STEP));

        int nameH = 0;
        // PIN is added on each side to fit the left and right pins. A wider name label widens the
        // wrapper, and the body is centred in it.
        int width = bw + 2 * PIN;
        nameLabel = null;
        if (bean.displayBeanName()) {
            nameLabel = new JLabel(bean.getName(), SwingConstants.CENTER);
            Dimension ns = nameLabel.getPreferredSize();
            nameH = ns.height;
            width = Math.max(width, ns.width);
        }
        // The body sits below the name label and the top pin row.
        body = new Rectangle((width - bw) / 2, nameH + PIN, bw, bh);
        if (nameLabel != null) {
            nameLabel.setBounds(0, 0, width, nameH);
            add(nameLabel);
        }
        icon.setBounds(body.x + (bw - is.width) / 2, body.y + (bh - is.height) / 2, is.width, is.height);
        add(icon);

        for (EndPoint ep : eps) {
            EndPointView v = new EndPointView(ep);
            v.setBounds(pinBounds(ep, ep.getSide(), slots(eps, ep.getSide())));
            pins.add(v);
            add(v);
        }
        // Height = name + top pins + body + bottom pins.
        setSize(width, nameH + bh + 2 * PIN);
        repaint();
        // The size changed, so the parent is relaid out and repainted, and the canvas size and
        // connection lines follow.
        if (getParent() != null) {
            getParent().revalidate();
            getParent().repaint();
        }
    }

    private static int slots(List<EndPoint> eps, String side) {
        int n = 0;
        for (EndPoint ep : eps) {
            if (side.equals(ep.getSide())) {
                n = Math.max(n, ep.getSideIndex() + 1);
            }
        }
        return n;
    }

    private Rectangle pinBounds(EndPoint ep, String side, int slots) {
        int w = 8;
        if ("top".equals(side) || "bottom".equals(side)) {
            // Pins are centred in their slots. With body x 10 and width 70, 5 slots and index 2:
            // 10 + 0 + 28 + 3 = 41.
            int x = body.x + (body.width - slots * STEP) / 2 + ep.getSideIndex() * STEP + (STEP - w) / 2;
            int y = "top".equals(side) ? body.y - PIN : body.y + body.height;
            return new Rectangle(x, y, w, PIN);
        }
        int y = body.y + (body.height - slots * STEP) / 2 + ep.getSideIndex() * STEP + (STEP - w) / 2;
        int x = "right".equals(side) ? body.x + body.width : body.x - PIN;
        return new Rectangle(x, y, PIN, w);
    }

    /**
     * @return the outer tip of the pin of that end point, in the coordinates of the wrapper's
     *         parent, or null when there is no such end point
     */
    Point getAnchor(String epName, boolean input) {
        for (EndPointView v : pins) {
            if (v.ep.isInput() == input && v.ep.getName().equals(epName)) {
                Rectangle r = v.getBounds();
                String side = v.ep.getSide();
                // The anchor is the middle of the pin's outer edge, shifted by the wrapper
                // location into parent coordinates. Any side other than left, right or top is
                // treated as bottom.
                int x = r.x + r.width / 2, y = r.y + r.height / 2;
                if ("left".equals(side)) {
                    x = r.x;
                } else if ("right".equals(side)) {
                    x = r.x + r.width;
                } else if ("top".equals(side)) {
                    y = r.y;
                } else {
                    y = r.y + r.height;
                }
                return new Point(getX() + x, getY() + y);
            }
        }
        return null;
    }

    /**
     * @return the end point whose pin is the component c (or holds it), else null
     */
    static EndPoint endPointOf(Component c) {
        // Walks up the parents, so a component inside a pin also counts.
        for (; c != null; c = c.getParent()) {
            if (c instanceof EndPointView) {
                return ((EndPointView) c).ep;
            }
        }
        return null;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Image img = backgroundImage();
        if (img != null) {
            g.drawImage(img, body.x, body.y, body.width, body.height, this);
        } else {
            g.setColor(Color.WHITE);
            g.fillRect(body.x, body.y, body.width, body.height);
        }
        g.setColor(selected ? Color.BLUE : Color.GRAY);
        g.drawRect(body.x, body.y, body.width - 1, body.height - 1);
        if (selected) {
            g.drawRect(body.x + 1, body.y + 1, body.width - 3, body.height - 3);
        }
        // A renamed bean gets its label (and width) updated
        if (nameLabel != null && !nameLabel.getText().equals(bean.getName())) {
            // Deferred so children are not replaced while painting.
            SwingUtilities.invokeLater(this::layoutBean);
        }
    }

    private static synchronized Image backgroundImage() {
        // Compared by reference: the image is reloaded only when the field holds a different URL
        // object. The method is synchronized because the cache is static.
        if (BACKGROUND_IMAGE_URL != loadedUrl) {
            loadedUrl = BACKGROUND_IMAGE_URL;
            background = (loadedUrl == null) ? null : new ImageIcon(loadedUrl).getImage();
        }
        return background;
    }
}
