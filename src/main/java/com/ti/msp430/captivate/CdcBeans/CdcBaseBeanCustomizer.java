package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.BaseBeans.BaseBeanCustomizer;
import com.ti.msp430.DesignCenter.DcBeanWrapperEvent;
import com.ti.msp430.DesignCenter.DcBeanWrapperListener;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Base of the controller and sensor customizers. It follows the program's tuning mode while it is
 * shown, and receives the updates of the bean's wrapper on the canvas.
 */
public abstract class CdcBaseBeanCustomizer extends BaseBeanCustomizer implements DcBeanWrapperListener
{
    private static final long serialVersionUID = 1L;

    protected boolean tuningMode;

    /**
     * Checks the program's tuning mode while the customizer is shown.
     */
    private final Timer tuningModeTimer = new Timer(250, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            boolean mode = CdcDesignCenter.cdcinstance().isTuningMode();
            // setTuningMode is called only on a change, so subclasses do not redo their views on
            // every tick.
            if (mode != tuningMode) {
                setTuningMode(mode);
            }
        }
    });

    public CdcBaseBeanCustomizer()
    {
        super();
        // This starts with the current mode, so the first tick does not report a change that did
        // not happen.
        tuningMode = CdcDesignCenter.cdcinstance().isTuningMode();
    }

    public boolean isTuningMode()
    {
        return tuningMode;
    }

    /**
     * Subclasses update their views after calling this.
     */
    public void setTuningMode(boolean tuningMode)
    {
        this.tuningMode = tuningMode;
    }

    /**
     * Called when the bean's wrapper reports a change of the bean, e.g. new endpoints.
     */
    public void cdcBeanWrapperUpdate(DcBeanWrapperEvent e)
    {
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // The timer runs only between addNotify and removeNotify, that is, while the customizer is
        // displayable.
        tuningModeTimer.start();
    }

    @Override
    public void removeNotify()
    {
        tuningModeTimer.stop();
        super.removeNotify();
    }
}
