package com.ti.msp430.BaseBeans;

import com.ti.msp430.DesignCenter.Connection;
import com.ti.msp430.DesignCenter.DcBeanWrapper;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.DesignCenter.EndPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Base of every bean placed in a design. A bean is not a Swing component: the bean box shows its
 * beanIcon, and its input and output end points come from the parallel arrays returned by
 * getInput... and getOutput.... Connections are kept in the source bean.
 * <p>
 * init() sets up the members that are not serialized; it runs from the constructor and again
 * after the bean is read from a project file (before the subclass fields are read).
 */
public class BaseBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to the simple class name. It is serialized, so a bean read from a project file
     * keeps its saved name.
     */
    private String name = getClass().getSimpleName();
    /**
     * Serialized with the bean. It holds only connections that start at this bean, so a target
     * never sees its incoming wires here.
     */
    private Vector<Connection> connections = new Vector<Connection>();

    /**
     * The view the bean box shows for this bean.
     */
    protected transient JComponent beanIcon;

    public BaseBean() {
        init();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must come first. init() then sees the restored fields, while beanIcon, being transient,
        // is null again.
        in.defaultReadObject();
        init();
    }

    /**
     * Initializes the members that are not serialized.
     */
    protected void init() {
    }

    /**
     * The copy has no connections and no view of its own.
     */
    @Override
    public Object clone() {
        try {
            BaseBean copy = (BaseBean) super.clone();
            // Without a fresh list, the copy would share the original's Vector and every added or
            // deleted wire would show on both beans.
            copy.connections = new Vector<Connection>();
            // A Swing component can have only one parent. The copy gets its own view from
            // updateIcon instead of sharing the original's.
            copy.beanIcon = null;
            copy.init();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new InternalError(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return true when a design may hold only one bean of this class
     */
    public boolean IsSingleton() {
        return false;
    }

    /**
     * @return true when the bean box shows the bean's name above it
     */
    public boolean displayBeanName() {
        return false;
    }

    /**
     * Makes sure beanIcon exists; the default view is a label with the class name.
     */
    public void updateIcon() {
        // Built once. Later calls keep whatever view a subclass or an earlier call set.
        if (beanIcon == null) {
            JLabel label = new JLabel(getClass().getSimpleName(), SwingConstants.CENTER);
            label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            beanIcon = label;
        }
    }

    public JComponent getBeanIcon() {
        return beanIcon;
    }

    /**
     * Tells the bean box that the bean changed (type 3: settings or structure); its view is then
     * rebuilt. Does nothing while the bean is not in the design.
     */
    protected void guiEventNotify(int type) {
        DcBeanWrapper wrapper = DcBeanWrapper.getWrapper(this);
        if (wrapper != null) {
            wrapper.beanChanged(type);
        }
    }

    /**
     * Called when the bean has been added to the design.
     */
    public void addNotify() {
    }

    /**
     * Called when the bean has been taken out of the design.
     */
    public void removeNotify() {
    }

    protected String[] getInputNames() {
        return new String[0];
    }

    protected int[] getInputTypes() {
        return new int[0];
    }

    /**
     * @return per input "left", "right", "top" or "bottom"; null puts all inputs on the left
     */
    protected String[] getInputSides() {
        return null;
    }

    /**
     * @return per input its slot on its side, from 0; null numbers them in order
     */
    protected int[] getInputSideIndexes() {
        return null;
    }

    protected String[] getOutputNames() {
        return new String[0];
    }

    protected int[] getOutputTypes() {
        return new int[0];
    }

    /**
     * @return per output its side; null puts all outputs on the right
     */
    protected String[] getOutputSides() {
        return null;
    }

    protected int[] getOutputSideIndexes() {
        return null;
    }

    public List<EndPoint> getInputEPs() {
        return makeEPs(getInputNames(), getInputTypes(), getInputSides(), getInputSideIndexes(), true);
    }

    public List<EndPoint> getOutputEPs() {
        return makeEPs(getOutputNames(), getOutputTypes(), getOutputSides(), getOutputSideIndexes(), false);
    }

    private static List<EndPoint> makeEPs(String[] names, int[] types, String[] sides, int[] indexes, boolean input) {
        List<EndPoint> eps = new ArrayList<EndPoint>();
        if (names == null) {
            return eps;
        }
        String defaultSide = input ? "left" : "right";
        for (int i = 0; i < names.length; i++) {
            // Missing or short type and side arrays fall back to type 0 and the default side. An
            // index below 0, or a missing one, means the next free slot.
            int type = (types != null && i < types.length) ? types[i] : 0;
            String side = (sides != null && i < sides.length && sides[i] != null) ? sides[i] : defaultSide;
            int index = (indexes != null && i < indexes.length) ? indexes[i] : -1;
            if (index < 0) {
                // Next free slot on that side
                index = 0;
                // The slot is one past the highest slot already used on that side. For example,
                // after explicit slots 0 and 5 on the left, the next unnumbered left input gets 6.
                for (EndPoint ep : eps) {
                    if (ep.getSide().equals(side)) {
                        index = Math.max(index, ep.getSideIndex() + 1);
                    }
                }
            }
            eps.add(new EndPoint(names[i], type, side, index, input));
        }
        return eps;
    }

    private static EndPoint findEP(List<EndPoint> eps, String name) {
        for (EndPoint ep : eps) {
            if (ep.getName().equals(name)) {
                return ep;
            }
        }
        return null;
    }

    private Connection findConnection(String sourceEPName, BaseBean targetBean, String targetEPName) {
        // Locks the Vector itself. Vector's own methods use the same monitor, so this scan cannot
        // interleave with add, remove or clear.
        synchronized (connections) {
            for (Connection c : connections) {
                // The target is matched by identity and the end points by name, so a cloned target
                // is a different target.
                if (c.getTargetBean() == targetBean && c.getSourceEPName().equals(sourceEPName)
                        && c.getTargetEPName().equals(targetEPName)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * @return the connections that start at this bean
     */
    public Vector<Connection> getConnections() {
        // Returns the live list, not a copy. Iterating it while another thread edits it needs the
        // same lock on the list.
        return connections;
    }

    /**
     * Connects an output of this bean to an input of target. Legality is not checked here
     * (callers check it first, e.g. with validateSourceConnection).
     *
     * @return false when an end point is unknown or the connection exists already
     */
    public boolean addConnection(String sourceEPName, BaseBean target, String targetEPName) {
        // End points are rebuilt from the getters on every call, so a bean whose inputs or outputs
        // change is checked against its current ones.
        EndPoint sourceEP = findEP(getOutputEPs(), sourceEPName);
        EndPoint targetEP = (target == null) ? null : findEP(target.getInputEPs(), targetEPName);
        if (sourceEP == null || targetEP == null) {
            return false;
        }
        synchronized (connections) {
            // The duplicate check and the add happen under one lock, so two threads cannot add the
            // same wire twice. findConnection re-entering the lock is allowed.
            if (findConnection(sourceEPName, target, targetEPName) != null) {
                return false;
            }
            connections.add(new Connection(this, sourceEP, target, targetEP));
        }
        // Notified after the lock is released, so listeners never run while the list is locked.
        connectionsChanged();
        return true;
    }

    public void deleteConnections() {
        boolean changed;
        synchronized (connections) {
            // Notifies only when something was removed; clearing an empty list stays silent.
            changed = !connections.isEmpty();
            connections.clear();
        }
        if (changed) {
            connectionsChanged();
        }
    }

    /**
     * Deletes the connections from this bean to target.
     */
    public void deleteConnections(BaseBean target) {
        if (connections.removeIf(c -> c.getTargetBean() == target)) {
            connectionsChanged();
        }
    }

    public void deleteConnection(String sourceEPName, BaseBean targetBean, String targetEPName) {
        Connection c = findConnection(sourceEPName, targetBean, targetEPName);
        // Finding and removing take the lock separately. If another thread removed the wire in
        // between, remove returns false and nothing is notified.
        if (c != null && connections.remove(c)) {
            connectionsChanged();
        }
    }

    /**
     * Deletes that Connection object.
     */
    public void deleteConnection(Object connection) {
        if (connections.remove(connection)) {
            connectionsChanged();
        }
    }

    /**
     * Asked by the bean box before it adds a connection the user drew from this bean.
     *
     * @return true when both end points carry the same data type and the connection is new
     */
    public boolean validateSourceConnection(Object connection) {
        Connection c = (Connection) connection;
        // The argument must be a Connection, or the cast throws.
        return c.getSourceEP().getDataType() == c.getTargetEP().getDataType()
                && findConnection(c.getSourceEPName(), c.getTargetBean(), c.getTargetEPName()) == null;
    }

    /**
     * Tells the bean box that the bean changed (guiEventNotify 3), which redraws the wires and
     * lets an open customizer rebuild what depends on the connections, and marks the design
     * modified. On the event thread the notice comes after the current event, so that a subclass
     * has finished its own updates for the change (e.g. the controller's time cycles).
     */
    private void connectionsChanged() {
        if (SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> guiEventNotify(3));
        } else {
            guiEventNotify(3);
        }
        // instance() may be null. In that case nothing is marked modified.
        DesignCenter dc = DesignCenter.instance();
        if (dc != null) {
            dc.setModified(true);
        }
    }
}
