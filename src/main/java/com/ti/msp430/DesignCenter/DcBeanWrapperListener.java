package com.ti.msp430.DesignCenter;

import java.util.EventListener;

/**
 * Told when the view of a bean was rebuilt after the bean reported a change (guiEventNotify).
 */
public interface DcBeanWrapperListener extends EventListener {
    /**
     * The event's source is the wrapper, and its type is the bean's own change code.
     */
    void cdcBeanWrapperUpdate(DcBeanWrapperEvent e);
}
