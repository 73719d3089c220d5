package com.ti.msp430.captivate.CdcBeans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Exposes only Name as a property and registers ProxSensorCustomizer as the customizer.
 */
public class ProxSensorBeanInfo extends CdcBaseBeanInfo {
    private static final Class<?> beanClass = ProxSensor.class;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor p = new PropertyDescriptor("Name", beanClass);
            return new PropertyDescriptor[] { p };
        } catch (IntrospectionException e) {
            // The descriptor needs Name accessors on the bean class. If they are missing,
            // introspection fails with an Error rather than quietly dropping the property.
            throw new Error(e.toString());
        }
    }

    /*
     * Customizes the Bean and defines other properties for the tool box, etc.
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // The customizer class given here is the one the builder creates when the bean is edited.
        BeanDescriptor sensorDescriptor = new BeanDescriptor(beanClass, ProxSensorCustomizer.class);
        sensorDescriptor.setShortDescription("Proximity");
        sensorDescriptor.setDisplayName("Proximity");

        sensorDescriptor.setValue("ToolbarToolTip", "<small><p>Proximity sensor</p></small>");
        sensorDescriptor.setValue("Group", "Sensors");
        sensorDescriptor.setValue("Prefix", "PRX");

        return sensorDescriptor;
    }
}
