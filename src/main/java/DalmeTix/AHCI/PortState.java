/*
 * Keeps a copy of one port's 128-byte register block, filled by the native layer on each Update,
 * and decodes it into task-file status, SATA link and interrupt checks. Every getter reads the
 * copy as it stood at the last Update, so a caller refreshes before testing a condition.
 */
package DalmeTix.AHCI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A snapshot of one AHCI port's registers (AHCI 1.3 port register block), refreshed by Update.
 */
public class PortState
{
    private static final int PORT_REGISTERS_SIZE = 0x80;

    /**
     * Offsets within the port's register block, not absolute controller addresses.
     */
    private static final int PX_IS = 0x10;
    private static final int PX_CMD = 0x18;
    private static final int PX_TFD = 0x20;
    private static final int PX_SSTS = 0x28;
    private static final int PX_SERR = 0x30;
    private static final int PX_CI = 0x38;

    private static final int PX_CMD_ST = 0x0001;
    /**
     * PxIS bit 24, overflow status; package-private so other AHCI classes can test it too.
     */
    static final int PX_IS_OFS = 0x01000000;

    private static final int STATUS_BSY = 0x80;
    private static final int STATUS_DRDY = 0x40;
    private static final int STATUS_DRQ = 0x08;
    private static final int STATUS_ERR = 0x01;

    private final AHCIChannel __Channel;
    private final ByteBuffer __Registers;

    public PortState(AHCIChannel channel)
    {
        __Channel = channel;
        // Direct and little-endian, so the native layer can fill it and getInt decodes the
        // registers in their byte order.
        __Registers = ByteBuffer.allocateDirect(PORT_REGISTERS_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads the port's registers from the controller.
     */
    public synchronized void Update()
    {
        // Position is reset before the native call; the getters read by absolute offset and do not
        // depend on it.
        __Registers.rewind();
        Native.UpdatePortState(__Channel.Index(), __Registers);
    }

    private int Register(int offset)
    {
        return __Registers.getInt(offset);
    }

    public byte StatusByte()
    {
        // PxTFD carries the status in bits 7:0 and the error in bits 15:8.
        return (byte)(Register(PX_TFD) & 0xFF);
    }

    public byte ErrorByte()
    {
        return (byte)((Register(PX_TFD) >> 8) & 0xFF);
    }

    public int SataStatus()
    {
        return Register(PX_SSTS);
    }

    public int SataError()
    {
        return Register(PX_SERR);
    }

    /**
     * True when any of the bits of mask is set in PxIS.
     */
    public boolean CheckInterruptStatus(int mask)
    {
        return (Register(PX_IS) & mask) != 0;
    }

    public boolean IsDataOverflow()
    {
        return CheckInterruptStatus(PX_IS_OFS);
    }

    public boolean CommandEngineStarted()
    {
        return (Register(PX_CMD) & PX_CMD_ST) != 0;
    }

    /**
     * No command slot is still issued in PxCI.
     */
    public boolean IsCommandCompleted()
    {
        return Register(PX_CI) == 0;
    }

    public boolean IsBusyStatus()
    {
        return (StatusByte() & STATUS_BSY) != 0;
    }

    public boolean IsReadyStatus()
    {
        // Ready means DRDY set with BSY clear: status 50h masks to 40h and counts, D0h masks to
        // C0h and does not.
        return (StatusByte() & (STATUS_BSY | STATUS_DRDY)) == STATUS_DRDY;
    }

    public boolean IsDREQStatus()
    {
        return (StatusByte() & STATUS_DRQ) != 0;
    }

    public boolean IsErrorStatus()
    {
        return (StatusByte() & STATUS_ERR) != 0;
    }

    public boolean IsZeroStatus()
    {
        return StatusByte() == 0;
    }

    @Override
    public String toString()
    {
        return String.format("IS=%08X CMD=%08X TFD=%08X SSTS=%08X SERR=%08X CI=%08X",
            Register(PX_IS), Register(PX_CMD), Register(PX_TFD), Register(PX_SSTS), Register(PX_SERR), Register(PX_CI));
    }
}
