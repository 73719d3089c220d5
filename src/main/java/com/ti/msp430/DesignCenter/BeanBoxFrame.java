/*
 * Shows a CompositeBean as DcBeanWrapper views on a null-layout canvas, and keeps the design's
 * bean list and places in step with what is shown. A MouseUI layer catches left-button events from
 * the canvas and from anything on it, converts them to canvas coordinates and drives a small
 * press/drag/release machine: a press on an output pin starts drawing a connection, a press on a
 * bean selects it and starts a move, and a press elsewhere selects or clears a connection.
 * Wrappers go into DcBeanWrapper's static registry, which the connection, removal and customizer
 * code query through getWrapper and getDisplayedBeans.
 */
package com.ti.msp430.DesignCenter;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.BaseBeans.BaseBeanCustomizer;
import com.ti.msp430.BaseBeans.CompositeBean;
import com.ti.msp430.BaseBeans.CustomizerDialog;
import com.ti.msp430.Common.StaticInfo;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.beans.BeanDescriptor;
import java.beans.Introspector;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;

/**
 * The bean box: a scrollable canvas showing the beans of a design (CompositeBean) at their places
 * and the connections between them as lines. Beans are moved by dragging, connected by dragging
 * from an output pin to an input pin of another bean, deleted with the Delete key and customized
 * by double-clicking.
 */
public class BeanBoxFrame extends JScrollPane {

    private static final long serialVersionUID = 1L;

    /**
     * Its bean list and places are changed by addBean, removeBean and the end of a move;
     * removeAllBeans leaves it unchanged.
     */
    private final CompositeBean composite;
    private final Canvas canvas = new Canvas();

    /**
     * select() sets both fields together and is always given null for at least one of them, so at
     * most one is set at a time.
     */
    private DcBeanWrapper selectedWrapper;
    private Connection selectedConnection;

    // Moving a bean
    private DcBeanWrapper dragWrapper;
    /**
     * The press point minus the wrapper's top-left corner, so the bean keeps the same grip point
     * under the mouse while it moves.
     */
    private Point dragOffset;
    /**
     * Set only once a drag event arrives, so a plain click neither stores a place nor marks the
     * design modified.
     */
    private boolean moved;

    // Drawing a connection
    private BaseBean connectSource;
    /**
     * connectSource is non-null only while a connection is being drawn, and dragged and released
     * test it before the move state; connectFrom is the output pin's anchor and connectTo follows
     * the mouse.
     */
    private EndPoint connectEP;
    private Point connectFrom, connectTo;

    /** Null-layout panel holding the wrappers; paints the connections beneath them. */
    private class Canvas extends JPanel {

        private static final long serialVersionUID = 1L;

        Canvas() {
            super(null);
            setBackground(Color.WHITE);
        }

        @Override
        public Dimension getPreferredSize() {
            // The canvas is at least 800x600 and grows to each child's right and bottom edge plus
            // 40 px; e.g. a wrapper at x = 900 and 120 wide makes it 1060 wide, so the scroll pane
            // can reach it.
            int w = 800, h = 600;
            for (Component c : getComponents()) {
                w = Math.max(w, c.getX() + c.getWidth() + 40);
                h = Math.max(h, c.getY() + c.getHeight() + 40);
            }
            return new Dimension(w, h);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            for (Connection c : connections()) {
                Point[] ends = ends(c);
                // Connections whose wrappers are not on this canvas, or whose pins have no anchor,
                // are skipped.
                if (ends == null) {
                    continue;
                }
                boolean sel = (c == selectedConnection);
                g2.setColor(sel ? Color.RED : Color.DARK_GRAY);
                g2.setStroke(new BasicStroke(sel ? 3 : 1));
                g2.drawLine(ends[0].x, ends[0].y, ends[1].x, ends[1].y);
            }
            // The blue line is drawn only while a connection is being drawn from an output pin.
            if (connectFrom != null && connectTo != null) {
                g2.setColor(Color.BLUE);
                g2.setStroke(new BasicStroke(1));
                g2.drawLine(connectFrom.x, connectFrom.y, connectTo.x, connectTo.y);
            }
        }
    }

    /** Sees the mouse events of the canvas and of everything on it. */
    private class MouseUI extends LayerUI<JComponent> {

        private static final long serialVersionUID = 1L;

        @Override
        public void installUI(JComponent c) {
            // The layer event mask makes the JLayer receive the mouse and motion events of the
            // canvas and its children; uninstallUI sets it back to 0.
            super.installUI(c);
            ((JLayer<?>) c).setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        @Override
        public void uninstallUI(JComponent c) {
            ((JLayer<?>) c).setLayerEventMask(0);
            super.uninstallUI(c);
        }

        @Override
        protected void processMouseEvent(MouseEvent e, JLayer<? extends JComponent> l) {
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            // Events arrive in the coordinates of the component they hit, so each handler gets
            // them in canvas space.
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), canvas);
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                pressed(p);
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                released(p);
            } else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
                // A double-click on a pin does not open the customizer; only a double-click on the
                // body of a bean does.
                Component c = SwingUtilities.getDeepestComponentAt(canvas, p.x, p.y);
                DcBeanWrapper w = wrapperOf(c);
                if (w != null && DcBeanWrapper.endPointOf(c) == null) {
                    openCustomizer(w.getBean());
                }
            }
        }

        @Override
        protected void processMouseMotionEvent(MouseEvent e, JLayer<? extends JComponent> l) {
            if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                dragged(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), canvas));
            }
        }
    }

    /**
     * Shows the beans of composite at their stored places; each bean gets addNotify() once all
     * of them are in the bean box.
     */
    BeanBoxFrame(CompositeBean composite) {
        this.composite = composite;
        // The JLayer, not the canvas, is the viewport view, so MouseUI sees events that land on
        // the wrappers.
        setViewportView(new JLayer<JComponent>(canvas, new MouseUI()));
        getVerticalScrollBar().setUnitIncrement(16);
        getHorizontalScrollBar().setUnitIncrement(16);

        // Two passes: every wrapper is registered before any addNotify runs, so an addNotify can
        // find all the other beans of the design. The location is never null here, because each
        // bean comes from composite.
        List<BaseBean> beans = composite.getBeans();
        for (BaseBean bean : beans) {
            Point p = composite.getLocation(bean);
            addWrapper(bean, p.x, p.y);
        }
        for (BaseBean bean : beans) {
            bean.addNotify();
        }

        // WHEN_IN_FOCUSED_WINDOW lets Delete work whichever component of the window has the focus.
        canvas.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        canvas.getActionMap().put("delete", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                deleteSelection();
            }
        });
    }

    CompositeBean getCompositeBean() {
        return composite;
    }

    /**
     * Adds bean to the design at (x, y), shows it and calls its addNotify().
     */
    void addBean(BaseBean bean, int x, int y) {
        composite.addBean(bean, new Point(x, y));
        addWrapper(bean, x, y);
        bean.addNotify();
    }

    private void addWrapper(BaseBean bean, int x, int y) {
        DcBeanWrapper w = new DcBeanWrapper(bean);
        w.setLocation(x, y);
        canvas.add(w);
        // Registering makes the bean visible to DcBeanWrapper.getWrapper and getDisplayedBeans.
        DcBeanWrapper.register(w);
        canvas.revalidate();
        canvas.repaint();
    }

    /**
     * Takes bean out of the design: its view goes, removeNotify() is called and the connections of
     * other beans to it are deleted.
     */
    void removeBean(BaseBean bean) {
        DcBeanWrapper w = DcBeanWrapper.getWrapper(bean);
        if (w == null) {
            return;
        }
        // Unregistered first, so the sweep below no longer sees this bean; its own outgoing
        // connections stay in it, but they stop being drawn.
        DcBeanWrapper.unregister(w);
        canvas.remove(w);
        composite.removeBean(bean);
        bean.removeNotify();
        for (BaseBean other : DcBeanWrapper.getDisplayedBeans()) {
            // deleteConnections(bean) removes every connection from other to bean at once, so one
            // match is enough; e.g. two wires from other to bean go with one call. The vector is
            // copied so it is not changed while it is walked.
            for (Connection c : new ArrayList<Connection>(other.getConnections())) {
                if (c.getTargetBean() == bean) {
                    other.deleteConnections(bean);
                    break;
                }
            }
        }
        canvas.revalidate();
        canvas.repaint();
    }

    /**
     * Takes every bean out of the bean box (the design itself is left as it is), calling
     * removeNotify() on each.
     */
    void removeAllBeans() {
        List<BaseBean> beans = new ArrayList<BaseBean>();
        for (Component c : canvas.getComponents()) {
            if (c instanceof DcBeanWrapper) {
                DcBeanWrapper.unregister((DcBeanWrapper) c);
                beans.add(((DcBeanWrapper) c).getBean());
            }
        }
        canvas.removeAll();
        selectedWrapper = null;
        selectedConnection = null;
        // removeNotify runs only after the canvas is empty and every wrapper is unregistered.
        for (BaseBean bean : beans) {
            bean.removeNotify();
        }
    }

    boolean hasSelection() {
        return selectedWrapper != null || selectedConnection != null;
    }

    /**
     * Deletes the selected bean or the selected (selectable) connection.
     */
    void deleteSelection() {
        if (selectedConnection != null) {
            Connection c = selectedConnection;
            selectedConnection = null;
            // Only selectable connections are deleted. The modified flag for a connection is set
            // inside BaseBean, while the bean branch sets it here.
            if (c.isSelectable()) {
                c.getSourceBean().deleteConnection(c);
            }
        } else if (selectedWrapper != null) {
            BaseBean bean = selectedWrapper.getBean();
            selectedWrapper = null;
            removeBean(bean);
            DesignCenter.instance().setModified(true);
        }
        canvas.repaint();
        DesignCenter.instance().updateUI();
    }

    private void select(DcBeanWrapper w, Connection c) {
        // The old wrapper loses its highlight before the new one gets it, so pressing the selected
        // bean again leaves it selected.
        if (selectedWrapper != null) {
            selectedWrapper.setSelected(false);
        }
        selectedWrapper = w;
        selectedConnection = c;
        if (w != null) {
            w.setSelected(true);
        }
        canvas.repaint();
        DesignCenter.instance().updateUI();
    }

    private void pressed(Point p) {
        Component c = SwingUtilities.getDeepestComponentAt(canvas, p.x, p.y);
        DcBeanWrapper w = wrapperOf(c);
        EndPoint ep = DcBeanWrapper.endPointOf(c);
        // Only output pins start a connection; a press on an input pin falls to the next branch
        // and selects and moves the bean.
        if (w != null && ep != null && !ep.isInput()) {
            connectSource = w.getBean();
            connectEP = ep;
            connectFrom = w.getAnchor(ep.getName(), false);
            connectTo = p;
        } else if (w != null) {
            select(w, null);
            dragWrapper = w;
            // E.g. a press at (130, 80) on a wrapper at (100, 50) gives an offset of (30, 30); a
            // drag to (200, 200) then places it at (170, 170).
            dragOffset = new Point(p.x - w.getX(), p.y - w.getY());
            moved = false;
        } else {
            Connection con = connectionAt(p);
            // Picks a selectable connection within 4 px of the point, or clears the selection.
            select(null, (con != null && con.isSelectable()) ? con : null);
        }
    }

    private void dragged(Point p) {
        if (connectSource != null) {
            connectTo = p;
            canvas.repaint();
        } else if (dragWrapper != null) {
            // Clamped at 0, so a bean cannot be dragged above or left of the canvas origin.
            dragWrapper.setLocation(Math.max(0, p.x - dragOffset.x), Math.max(0, p.y - dragOffset.y));
            moved = true;
            // Revalidating recomputes the preferred size, so the scroll range grows as a bean is
            // dragged outward.
            canvas.revalidate();
            canvas.repaint();
        }
    }

    private void released(Point p) {
        if (connectSource != null) {
            Component c = SwingUtilities.getDeepestComponentAt(canvas, p.x, p.y);
            DcBeanWrapper target = wrapperOf(c);
            EndPoint targetEP = DcBeanWrapper.endPointOf(c);
            // A release anywhere but over an input pin of another bean drops the line silently; a
            // bean cannot connect to itself.
            if (target != null && target.getBean() != connectSource && targetEP != null && targetEP.isInput()) {
                // The candidate is only used for the check; addConnection builds the stored
                // connection itself.
                Connection candidate = new Connection(connectSource, connectEP, target.getBean(), targetEP);
                // An input end point takes one connection only.
                boolean taken = connections().stream().anyMatch(k -> k.getTargetBean() == target.getBean()
                        && k.getTargetEPName().equals(targetEP.getName()));
                // The bean box allows one connection per input; the source bean's
                // validateSourceConnection then decides on data types and duplicates.
                if (!taken && connectSource.validateSourceConnection(candidate)) {
                    connectSource.addConnection(connectEP.getName(), target.getBean(), targetEP.getName());
                } else {
                    DesignCenter.setStatus("Connection refused");
                }
            }
            // Cleared whatever the outcome, so the next press starts from a clean state.
            connectSource = null;
            connectEP = null;
            connectFrom = null;
            connectTo = null;
            canvas.repaint();
        } else if (dragWrapper != null) {
            if (moved) {
                // The design gets only the final place, at release.
                composite.setLocation(dragWrapper.getBean(), dragWrapper.getLocation());
                DesignCenter.instance().setModified(true);
            }
            dragWrapper = null;
        }
    }

    /**
     * @return the wrapper on the canvas that is or holds c, else null
     */
    private DcBeanWrapper wrapperOf(Component c) {
        // Walks up from c, so a component inside a wrapper resolves to that wrapper; the walk
        // stops at the canvas, and only a wrapper placed directly on the canvas counts.
        for (; c != null && c != canvas; c = c.getParent()) {
            if (c instanceof DcBeanWrapper && c.getParent() == canvas) {
                return (DcBeanWrapper) c;
            }
        }
        return null;
    }

    /** All connections that start at a bean of this bean box. */
    private List<Connection> connections() {
        List<Connection> list = new ArrayList<Connection>();
        for (Component c : canvas.getComponents()) {
            if (c instanceof DcBeanWrapper) {
                // Each bean's vector is copied, so the returned list is not affected by later
                // changes to the connections.
                list.addAll(new ArrayList<Connection>(((DcBeanWrapper) c).getBean().getConnections()));
            }
        }
        return list;
    }

    /** The two ends of the line of c on the canvas, or null when it cannot be drawn. */
    private Point[] ends(Connection c) {
        DcBeanWrapper s = DcBeanWrapper.getWrapper(c.getSourceBean());
        DcBeanWrapper t = DcBeanWrapper.getWrapper(c.getTargetBean());
        // The registry may hold wrappers that are not on this canvas; their connections are not
        // drawn.
        if (s == null || t == null || s.getParent() != canvas || t.getParent() != canvas) {
            return null;
        }
        Point a = s.getAnchor(c.getSourceEPName(), false);
        Point b = t.getAnchor(c.getTargetEPName(), true);
        return (a == null || b == null) ? null : new Point[] { a, b };
    }

    private Connection connectionAt(Point p) {
        for (Connection c : connections()) {
            Point[] ends = ends(c);
            // Hit tolerance is 4 px from the line segment; where lines overlap, the first one in
            // connections() order wins.
            if (ends != null && Line2D.ptSegDist(ends[0].x, ends[0].y, ends[1].x, ends[1].y, p.x, p.y) <= 4) {
                return c;
            }
        }
        return null;
    }

    /**
     * Opens the customizer of bean: the customizer class of its BeanInfo.
     */
    private void openCustomizer(BaseBean bean) {
        Class<?> cc = null;
        try {
            // Any failure of introspection is only logged at debug level 1 and is then treated as
            // having no customizer.
            BeanDescriptor bd = Introspector.getBeanInfo(bean.getClass()).getBeanDescriptor();
            if (bd != null) {
                cc = bd.getCustomizerClass();
            }
        } catch (Exception e) {
            StaticInfo.debug("No bean info for " + bean.getClass().getName() + ": " + e, 1);
        }
        if (cc == null || !BaseBeanCustomizer.class.isAssignableFrom(cc)) {
            DesignCenter.setStatus("No customizer for " + bean.getName());
            return;
        }
        try {
            // A new customizer is made for each opening; it gets the sibling beans and the bean
            // before the dialog is built, as CustomizerDialog requires.
            BaseBeanCustomizer customizer = (BaseBeanCustomizer) cc.getDeclaredConstructor().newInstance();
            customizer.setSiblingBeans(DcBeanWrapper.getDisplayedBeans());
            customizer.setObject(bean);
            // The dialog shows itself and returns at once; no reference to it is kept here.
            new CustomizerDialog(DesignCenter.getFrame(), customizer, bean);
        } catch (ReflectiveOperationException e) {
            StaticInfo.error("Cannot open the customizer of " + bean.getName() + ": " + e);
        }
    }
}
