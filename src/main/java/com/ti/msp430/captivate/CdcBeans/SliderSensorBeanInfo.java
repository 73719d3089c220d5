package com.ti.msp430.captivate.CdcBeans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SliderSensorBeanInfo extends CdcBaseBeanInfo {
    /**
     * Used by both descriptors.
     */
    private static final Class beanClass = SliderSensor.class;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Only the Name property is exposed; an introspection failure is rethrown as an Error.
            PropertyDescriptor p = new PropertyDescriptor("Name", beanClass);
            return new PropertyDescriptor[] { p };
        } catch (IntrospectionException e) {
            throw new Error(e.toString());
        }
    }

    /*
     * Customizes the Bean and defines other properties for the tool box, etc.
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // Links the slider bean to its customizer and sets the text shown for it in the toolbox.
        BeanDescriptor sensorDescriptor = new BeanDescriptor(beanClass, SliderSensorCustomizer.class);
        sensorDescriptor.setShortDescription("Slider");
        sensorDescriptor.setDisplayName("Slider");

        sensorDescriptor.setValue("ToolbarToolTip","<small><p>Slider sensor</p></small>");
        sensorDescriptor.setValue("Group", "Sensors");
        sensorDescriptor.setValue("Prefix", "SLD");

        return sensorDescriptor;
    }
}
