package com.ti.msp430.DesignCenter;

import com.ti.msp430.BaseBeans.BaseBean;

import java.util.EventObject;

/**
 * Sent by a DcBeanWrapper after its bean reported a change; the type is the code the bean passed
 * to guiEventNotify.
 */
public class DcBeanWrapperEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * The bean is transient, so an event that has been serialized comes back with getBean()
     * returning null.
     */
    private final transient BaseBean bean;
    private final int type;

    public DcBeanWrapperEvent(DcBeanWrapper source, BaseBean bean, int type) {
        super(source);
        this.bean = bean;
        this.type = type;
    }

    public BaseBean getBean() {
        return bean;
    }

    public int getType() {
        return type;
    }
}
