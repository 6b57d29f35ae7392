package Common;

/**
 * The ATA status register with the error register read alongside it. The status bits are decoded
 * into the public flags: BSY 0x80 (Busy), DRDY 0x40 (Ready), DSC 0x10 (Drsc), ERR 0x01 (Error).
 */
public class ATAStatus
{
    private static final int BSY = 0x80;
    private static final int DRDY = 0x40;
    private static final int DSC = 0x10;
    private static final int ERR = 0x01;

    /** ERR set in the status; ABRT (command aborted) in the error register. */
    private static final byte ERROR_STATUS = (byte)(DRDY | DSC | ERR);
    private static final byte ABRT = 0x04;
    private static final byte READY_STATUS = (byte)(DRDY | DSC);

    public final boolean Busy;
    public final boolean Ready;
    public final boolean Drsc;
    public final boolean Error;

    private final byte __Status;
    private final byte __Error;

    public ATAStatus(byte status, byte error)
    {
        __Status = status;
        __Error = error;
        Busy = (status & BSY) != 0;
        Ready = (status & DRDY) != 0;
        Drsc = (status & DSC) != 0;
        Error = (status & ERR) != 0;
    }

    public static ATAStatus Create(byte status, byte error)
    {
        return new ATAStatus(status, error);
    }

    /** A ready device that ended its command with an error: status 0x51, error ABRT (0x04). */
    public static ATAStatus ErrorStatus()
    {
        return new ATAStatus(ERROR_STATUS, ABRT);
    }

    /** A ready device without error: status 0x50 (DRDY and DSC). */
    public static ATAStatus ReadyStatus()
    {
        return new ATAStatus(READY_STATUS, (byte)0);
    }

    public byte StatusByte()
    {
        return __Status;
    }

    public byte ErrorByte()
    {
        return __Error;
    }

    /** Ready to take a command: DRDY set and BSY clear. */
    public boolean IsReady()
    {
        return Ready && !Busy;
    }

    /** A status of 0xFF (all bits set) is what a bus without a responding device reads. */
    public boolean IsValid()
    {
        return __Status != (byte)0xFF;
    }

    /** The status in bits 0-7 and the error register in bits 8-15. */
    public int AsInt()
    {
        return (__Status & 0xFF) | ((__Error & 0xFF) << 8);
    }
}
