package dalmetix;

/**
 * The status and error registers as read together; the flags are read off the status byte.
 */
public class ATAStatus
{
    public final byte statusByte;
    public final byte errorByte;
    public final boolean busy;
    public final boolean ready;
    public final boolean drsc;
    public final boolean dreq;
    public final boolean error;

    public ATAStatus(byte status, byte error)
    {
        this.statusByte = status;
        this.errorByte = error;
        this.busy = (status & 0x80) != 0;
        this.ready = (status & 0x40) != 0;
        this.drsc = (status & 0x10) != 0;
        this.dreq = (status & 0x08) != 0;
        this.error = (status & 0x01) != 0;
    }

    /**
     * A status of 0xFF is a floating bus: no drive answers.
     */
    public boolean IsValid()
    {
        return statusByte != (byte) 0xFF;
    }
}
