package com.ti.msp430.captivate.CdcBeans;

import java.beans.SimpleBeanInfo;

/**
 * Base of the bean infos of the controller and sensor beans. Abstract, so that the toolbox offers
 * only its subclasses.
 */
public abstract class CdcBaseBeanInfo extends SimpleBeanInfo
{
}
