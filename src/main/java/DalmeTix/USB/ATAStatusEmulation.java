package DalmeTix.USB;

/**
 * The ATA status and error registers of a USB channel, which has none: they are made from the
 * busy, ready and error flags that the channel and its device set around each command.
 */
public class ATAStatusEmulation {
    private static final byte BSY = (byte) 0x80;
    private static final byte DRDY_DSC = 0x50;
    private static final byte ERR = 0x01;
    /** ABRT: the only error that a SCSI command's failure tells. */
    private static final byte ABRT = 0x04;

    private volatile boolean __Busy;
    private volatile boolean __Ready;
    private volatile boolean __Error;

    public void SetBusy(boolean busy) {
        __Busy = busy;
    }

    public void SetReady(boolean ready) {
        __Ready = ready;
    }

    public void SetError(boolean error) {
        __Error = error;
    }

    /**
     * BSY while a command runs, else DRDY and DSC when ready, with ERR after a failed command.
     */
    public byte StatusByte() {
        if (__Busy) {
            return BSY;
        }
        return (byte) ((__Ready ? DRDY_DSC : 0) | (__Error ? ERR : 0));
    }

    public byte ErrorByte() {
        return __Error ? ABRT : 0;
    }
}
