package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.DesignCenter.DesignCenter;

/**
 * Common base of the controller and sensor beans: the configuration lock and the id that the
 * board uses for the bean in its data packets.
 */
public abstract class CdcBaseBean extends BaseBean
{
    private static final long serialVersionUID = 1L;

    /**
     * A locked configuration is shown read-only in the bean's customizer; a locked controller also
     * refuses new connections (Controller.isConnectionLegal).
     */
    protected boolean configIsLocked = false;

    /**
     * ButtonGroupSensor.sensorDataEvent matches this against the id in each data event and ignores
     * other ids.
     */
    private int id;

    public void setConfigLocked(boolean locked)
    {
        configIsLocked = locked;
        // The design is marked modified on every call, even when the state does not change.
        DesignCenter.instance().setModified(true);
    }

    public boolean isConfigLocked()
    {
        return configIsLocked;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}
