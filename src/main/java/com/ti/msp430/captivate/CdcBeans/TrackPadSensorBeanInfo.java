/*
 * Describes TrackPadSensor to bean introspection: one Name property, plus a descriptor that pairs
 * the bean with TrackPadSensorCustomizer and labels it for the Sensors toolbar group.
 */
package com.ti.msp430.captivate.CdcBeans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class TrackPadSensorBeanInfo extends CdcBaseBeanInfo
{
    private final static Class  beanClass  = TrackPadSensor.class;

	public PropertyDescriptor[] getPropertyDescriptors() 
	{
	    try {
	        PropertyDescriptor pd = new PropertyDescriptor("Name", beanClass);
	    
	        PropertyDescriptor rv[] = { pd };
		    return rv;
	    } catch (IntrospectionException ex) {
            // Any introspection failure, such as no matching Name accessors, surfaces as an
            // unchecked Error instead of a checked exception.
            throw new Error(ex.toString());
		}
	}

	public BeanDescriptor getBeanDescriptor() 
	{
        BeanDescriptor bd  = new BeanDescriptor(beanClass, TrackPadSensorCustomizer.class);

        bd.setShortDescription("TrackPad");
        bd.setDisplayName("TrackPad");
        bd.setValue	("ToolbarToolTip", "<small><p>TrackPad sensor</p></small>");
        bd.setValue("Group",  "Sensors");
        bd.setValue("Prefix", "TKP");
        return bd;
	}
}
