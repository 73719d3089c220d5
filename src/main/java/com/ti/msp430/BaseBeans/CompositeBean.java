package com.ti.msp430.BaseBeans;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * The design: the beans placed in it and the place of each. This is what a project file holds.
 */
public class CompositeBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private ArrayList<BaseBean> beans = new ArrayList<BaseBean>();
    /**
     * Runs in parallel with beans: locations.get(i) is the place of beans.get(i). addBean and
     * removeBean keep both lists in step.
     */
    private ArrayList<Point> locations = new ArrayList<Point>();

    /**
     * @return a copy of the list of beans, in the order they were added
     */
    public List<BaseBean> getBeans() {
        return new ArrayList<BaseBean>(beans);
    }

    public void addBean(BaseBean bean, Point location) {
        beans.add(bean);
        // Points are copied on the way in and out, so editing a caller's Point never moves a bean.
        locations.add(new Point(location));
    }

    public void removeBean(BaseBean bean) {
        int i = indexOf(bean);
        if (i >= 0) {
            beans.remove(i);
            locations.remove(i);
        }
    }

    public Point getLocation(BaseBean bean) {
        int i = indexOf(bean);
        return (i < 0) ? null : new Point(locations.get(i));
    }

    public void setLocation(BaseBean bean, Point location) {
        int i = indexOf(bean);
        if (i >= 0) {
            locations.set(i, new Point(location));
        }
    }

    private int indexOf(BaseBean bean) {
        // Matching is by identity. A bean added twice is found, moved and removed at its first
        // entry only.
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i) == bean) {
                return i;
            }
        }
        return -1;
    }
}
