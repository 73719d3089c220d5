/*
 * Describes WheelSensor to bean introspection. It exposes Name as the only editable property,
 * names WheelSensorCustomizer as its customizer and adds toolbar, group and prefix metadata for
 * the design tool.
 */
package com.ti.msp430.captivate.CdcBeans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class WheelSensorBeanInfo extends CdcBaseBeanInfo {
	private static final Class beanClass = WheelSensor.class;

	/**
	 * An introspection failure while building the Name descriptor is rethrown as an Error carrying
	 * the exception text.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor pd = new PropertyDescriptor("Name", beanClass);

			PropertyDescriptor[] props = { pd };
			return (props);
		} catch (IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	public BeanDescriptor getBeanDescriptor() {

		BeanDescriptor bd = new BeanDescriptor(beanClass,
				WheelSensorCustomizer.class);
		bd.setShortDescription("Wheel");
		bd.setDisplayName("Wheel");
		bd.setValue("ToolbarToolTip", "<small><p>Wheel sensor</p></small>");
		bd.setValue("Group", "Sensors");
		bd.setValue("Prefix", "WHL");
		return (bd);
	}

}
