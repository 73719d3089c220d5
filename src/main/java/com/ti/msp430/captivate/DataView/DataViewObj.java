package com.ti.msp430.captivate.DataView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Common base of the data view objects: a name, and init() for the members that are not
 * serialized, run for a new instance and again after one is read back from a project file.
 */
public abstract class DataViewObj implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    protected DataViewObj()
    {
        // This runs a subclass override before that subclass's own field initializers.
        init();
    }

    /**
     * This method is used to initialize non-serializable data members for a new instance of this class.
     */
    protected void init()
    {
    }

    /**
     * Deserialization does not run this class's constructor, so init() is called here to rebuild
     * the members that are not serialized.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        init();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
