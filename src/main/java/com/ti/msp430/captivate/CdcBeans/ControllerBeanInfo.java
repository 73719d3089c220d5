package com.ti.msp430.captivate.CdcBeans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Exposes only Name as a property and registers ControllerCustomizer as the customizer. The
 * toolbox offers the controller in the "Controllers" group. There is no "Prefix": a controller is
 * named after its device, which ControllerCustomizer matches against the Device choice.
 */
public class ControllerBeanInfo extends CdcBaseBeanInfo {
    /**
     * Every descriptor in this class is built against Controller.
     */
    private static final Class<?> beanClass = Controller.class;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor p = new PropertyDescriptor("Name", beanClass);
            return new PropertyDescriptor[] { p };
        } catch (IntrospectionException e) {
            // Introspection fails when Controller lacks the Name accessors. That failure is raised
            // as an Error instead of returning an empty descriptor list.
            throw new Error(e.toString());
        }
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(beanClass, ControllerCustomizer.class);
        bd.setShortDescription("Controller");
        bd.setDisplayName("Controller");

        bd.setValue("ToolbarToolTip", "<small><p>Target controller</p></small>");
        bd.setValue("Group", "Controllers");

        return bd;
    }
}
