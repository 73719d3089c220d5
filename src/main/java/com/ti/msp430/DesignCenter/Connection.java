package com.ti.msp430.DesignCenter;

import com.ti.msp430.BaseBeans.BaseBean;

import java.io.Serializable;

/**
 * A wire from an output end point of the source bean to an input end point of the target bean.
 * It is kept (and saved) only in the source bean's connection list.
 */
public class Connection implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The end points are held by reference. The name getters read the current name each time and
     * need non-null end points.
     */
    private final BaseBean sourceBean;
    private final EndPoint sourceEP;
    private final BaseBean targetBean;
    private final EndPoint targetEP;
    /**
     * New connections are selectable by default.
     */
    private boolean selectable = true;

    /**
     * No argument is checked here. Pin direction and the one-connection-per-input rule are
     * enforced by the bean box before a connection is added.
     */
    public Connection(BaseBean sourceBean, EndPoint sourceEP, BaseBean targetBean, EndPoint targetEP) {
        this.sourceBean = sourceBean;
        this.sourceEP = sourceEP;
        this.targetBean = targetBean;
        this.targetEP = targetEP;
    }

    public BaseBean getSourceBean() {
        return sourceBean;
    }

    public EndPoint getSourceEP() {
        return sourceEP;
    }

    public String getSourceEPName() {
        return sourceEP.getName();
    }

    public BaseBean getTargetBean() {
        return targetBean;
    }

    public EndPoint getTargetEP() {
        return targetEP;
    }

    public String getTargetEPName() {
        return targetEP.getName();
    }

    /**
     * A connection that is not selectable cannot be selected or deleted in the bean box.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }
}
