/*
 * Starts the design center with no arguments and a temporary home folder, then checks the first
 * window: a visible frame whose last menu is Communications, and a toolbox opened on Sensors with
 * one button per sensor type and one Controller button.
 */
package com.ti.msp430.captivate.Cdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.DesignCenter.TabbedToolBar;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CdcDesignCenterStartTest {

    @TempDir
    File home;

    /**
     * Lists the button texts of a toolbox tab in their order; the tab's component must be a
     * JToolBar whose children are all buttons, and an unknown tab gives index -1, which
     * getComponentAt rejects with an exception.
     */
    private static List<String> buttons(TabbedToolBar toolBar, String tab) {
        List<String> names = new ArrayList<String>();
        for (Component c : ((JToolBar) toolBar.getComponentAt(toolBar.indexOfTab(tab))).getComponents()) {
            names.add(((AbstractButton) c).getText());
        }
        return names;
    }

    @Test
    void startShowsFrameWithMenusAndToolboxOfBeans() {
        System.setProperty("user.home", home.getPath());
        StaticInfo.setArgs(new String[0]);
        StaticInfo.init();
        CdcDesignCenter cdc = new CdcDesignCenter();
        cdc.init();

        JFrame frame = DesignCenter.getFrame();
        assertTrue(frame.isShowing());
        JMenuBar menus = frame.getJMenuBar();
        assertEquals("Communications", menus.getMenu(menus.getMenuCount() - 1).getText());
        TabbedToolBar toolBar = cdc.getToolBar();
        assertEquals("Sensors", toolBar.getTitleAt(toolBar.getSelectedIndex()));
        assertEquals(Arrays.asList("Button Group", "Proximity", "Slider", "TrackPad", "Wheel"), buttons(toolBar, "Sensors"));
        assertEquals(Arrays.asList("Controller"), buttons(toolBar, "Controllers"));
        frame.dispose();
    }
}
