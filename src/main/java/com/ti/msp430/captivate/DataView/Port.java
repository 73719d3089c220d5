package com.ti.msp430.captivate.DataView;

/**
 * This class represents a physical port on a microcontroller or part of a physical
 * port. This object is used to represent the ability of a Port, and how it can or has been used
 * in a design.
 */
public class Port extends DataViewObj
{
    private static final long serialVersionUID = 1l;

    /**
     * How this port can be used to drive a touch device.
     */
    public enum UseMode
    {
        /**
         * reserved for other use
         */
        RESERVED,
        /**
         * This port has not been assigned yet.
         */
        AVAIL,
        /**
         * This port can be used to drive an RX line - Used for mutual cap electrode rxs
         */
        TX_ONLY,
        /**
         * This port can listen for a TX line. This is used for mutual cap electrode txs.
         */
        RX_ONLY,
        /**
         * This port can be used for self-based electrode pins that do not need to recognize mutual
         * cap
         * properties.
         */
        SELF_ONLY,
        /**
         * This port can be used for mutual only, and not self
         */
        MUTUAL_ONLY,
        /**
         * This port is not a capacitive sensing port. It shouldn't be used for RX/TX purposes.
         */
        NOT_CAPTIVATE_PORT
    }

    /**
     * Name given to this port for the current design
     */
    private String userConfigAlias;
    /**
     * Current use of this physical chip port
     */
    private UseMode useMode;
    /**
     * Sensing block this port belongs to
     */
    private SensBlock sensBlock;
    /**
     * Name of the port on the package, where it is physically exposed to the outside world. May not
     * be
     * exposed on all packages.
     */
    private String pkgPin;
    /**
     * Name of the capacitive sensing block this port is using for its signals.
     */
    private String capBlock;
    /**
     * Name of the port on the part that contains the sensing signals used on this port.
     */
    private String capPin;

    public Port()
    {
        // New ports start available with an empty alias; block, pins and sensing block stay null.
        useMode = UseMode.AVAIL;
        userConfigAlias = "";
    }

    /**
     * This method is used to initialize non-serializable data members for a new instance of this class.
     */
    @Override
    protected void init()
    {
        super.init();
    }

    /**
     * Set the use mode of this microcontroller port based on a {@link UseMode}
     * @param useMode {@link UseMode}
     */
    public void setUseMode(final UseMode useMode)
    {
        this.useMode = useMode;
    }

    /**
     * Set the use mode of this microcontroller port based on the string names available:
     * NOT_CAPTIVATE_PORT, RESERVED, AVAILABLE, TX_ONLY, RX_ONLY, SELF_ONLY, MUTUAL_ONLY.
     * Any other value sets AVAIL.
     * @param mode (String) String representing the use mode
     */
    public void setUseMode(final String mode)
    {
        // Default covers null and unknown strings; note the string is AVAILABLE while the enum is
        // AVAIL.
        this.useMode = UseMode.AVAIL;
        if(mode != null)
        {
            // Matching is case-sensitive.
            if(mode.equals("NOT_CAPTIVATE_PORT"))
            {
                this.useMode = UseMode.NOT_CAPTIVATE_PORT;
            }
            else if(mode.equals("RESERVED"))
            {
                this.useMode = UseMode.RESERVED;
            }
            else if(mode.equals("AVAILABLE"))
            {
                this.useMode = UseMode.AVAIL;
            }
            else if(mode.equals("TX_ONLY"))
            {
                this.useMode = UseMode.TX_ONLY;
            }
            else if(mode.equals("RX_ONLY"))
            {
                this.useMode = UseMode.RX_ONLY;
            }
            else if(mode.equals("SELF_ONLY"))
            {
                this.useMode = UseMode.SELF_ONLY;
            }
            else if(mode.equals("MUTUAL_ONLY"))
            {
                this.useMode = UseMode.MUTUAL_ONLY;
            }
        }
    }

    /**
     * Return the enum value for the use mode of this port.
     * @return {@link UseMode}
     */
    public UseMode getUseMode()
    {
        return this.useMode;
    }

    /**
     * Return the display string for the use mode of this port.
     * @return
     */
    public String getUseModeStr()
    {
        // Only returned if a new enum constant is added without a case here.
        String useModeAsString = "unknown";

        // Throws NullPointerException if useMode was set to null via the enum setter.
        switch (useMode)
        {
            case NOT_CAPTIVATE_PORT:
                useModeAsString = "Not Captivate Port";
                break;
            case RESERVED:
                useModeAsString = "Reserved";
                break;
            case AVAIL:
                useModeAsString = "Available";
                break;
            case TX_ONLY:
                useModeAsString = "TX only";
                break;
            case RX_ONLY:
                useModeAsString = "RX only";
                break;
            case SELF_ONLY:
                useModeAsString = "SELF only";
                break;
            case MUTUAL_ONLY:
                useModeAsString = "MUTUAL only";
                break;
            default:
                break;
        }

        return useModeAsString;
    }

    /**
     * Set this port's capBlock name for this port's mapping to the chip's CAPTIVATE system blocks.
     * @param capBlock (String) name of the capBlock assigned to this port. Can be null
     */
    public void setCapBlock(final String capBlock)
    {
        this.capBlock = capBlock;
    }

    /**
     * Get this port's capBlock name for this port's mapping to the chip's CAPTIVATE system blocks.
     * @return (String) name of the capBlock assigned to this port. Can be null
     */
    public String getCapBlock()
    {
        return capBlock;
    }

    /**
     * Set this port's capPin name for this port's mapping to the chip's CAPTIVATE system pins.
     * @param capPin (String) name of the capPin assigned to this port. Can be null
     */
    public void setCapPin(final String capPin)
    {
        this.capPin = capPin;
    }

    /**
     * Get this port's capPin name for this port's mapping to the chip's CAPTIVATE system pins.
     * @return (String) name of the capPin assigned to this port. Can be null
     */
    public String getCapPin()
    {
        return capPin;
    }

    /**
     * Set this port's packagePin name for this port's mapping to the chip's package.
     * @param packagePin (String) name of the package pin assigned to this port. Can be null
     */
    public void setPackagePin(final String packagePin)
    {
        pkgPin = packagePin;
    }

    /**
     * Get this port's packagePin name for this port's mapping to the chip's package.
     * @return (String) name of the package pin assigned to this port. Can be null
     */
    public String getPackagePin()
    {
        return pkgPin;
    }

    /**
     * Set the user friendly name of this port in this design
     * @param userConfigAlias
     */
    public void setUserConfigAlias(final String userConfigAlias)
    {
        this.userConfigAlias = userConfigAlias;
    }

    /**
     * Get the user friendly name of this port in this design
     */
    public String getUserConfigAlias()
    {
        return userConfigAlias;
    }

    /**
     * Set the sensBlock owning this port
     * @param sensBlock
     */
    public void setSensBlock(final SensBlock sensBlock)
    {
        this.sensBlock = sensBlock;
    }

    /**
     * Get the sensBlock owning this port
     */
    public SensBlock getSensBlock()
    {
        return sensBlock;
    }

}
