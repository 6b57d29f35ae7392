package DalmeTix;

import DalmeTix.Enums.DataDirection;

/**
 * The ATA commands this library sends, and their properties: data direction, DMA protocol,
 * LBA28 or LBA48 form, and whether they are sector reads/writes.
 */
public final class ATACommands {
    public static final byte DATA_SET_MANAGEMENT = 0x06;
    public static final byte READ_SECTORS = 0x20;
    private static final byte READ_LONG = 0x22;
    private static final byte READ_LONG_WITHOUT_RETRIES = 0x23;
    public static final byte READ_SECTORS_EXT = 0x24;
    public static final byte READ_DMA_EXT = 0x25;
    public static final byte READ_NATIVE_MAX_ADDRESS_EXT = 0x27;
    public static final byte WRITE_SECTORS = 0x30;
    public static final byte WRITE_SECTORS_EXT = 0x34;
    public static final byte WRITE_DMA_EXT = 0x35;
    public static final byte READ_VERIFY_SECTORS = 0x40;
    public static final byte READ_VERIFY_SECTORS_EXT = 0x42;
    private static final byte SMART = (byte)0xB0;
    public static final byte READ_DMA = (byte)0xC8;
    public static final byte WRITE_DMA = (byte)0xCA;
    static final byte IDENTIFY_DEVICE = (byte)0xEC;
    private static final byte SECURITY_ERASE_UNIT = (byte)0xF4;

    /**
     * SMART features: READ DATA and READ LOG bring a sector in, WRITE LOG sends one out.
     */
    private static final int SMART_READ_DATA = 0xD0;
    private static final int SMART_READ_LOG = 0xD5;
    private static final int SMART_WRITE_LOG = 0xD6;

    private static final byte[] DATA_IN_COMMANDS = {
        READ_SECTORS, READ_LONG, READ_LONG_WITHOUT_RETRIES, READ_SECTORS_EXT, READ_DMA_EXT, READ_DMA, IDENTIFY_DEVICE
    };
    private static final byte[] DATA_OUT_COMMANDS = {
        DATA_SET_MANAGEMENT, WRITE_SECTORS, WRITE_SECTORS_EXT, WRITE_DMA_EXT, WRITE_DMA, SECURITY_ERASE_UNIT
    };
    private static final byte[] DMA_COMMANDS = {
        DATA_SET_MANAGEMENT, READ_DMA_EXT, WRITE_DMA_EXT, READ_DMA, WRITE_DMA
    };
    private static final byte[] LBA48_COMMANDS = {
        DATA_SET_MANAGEMENT, READ_SECTORS_EXT, READ_DMA_EXT, READ_NATIVE_MAX_ADDRESS_EXT, WRITE_SECTORS_EXT,
        WRITE_DMA_EXT, READ_VERIFY_SECTORS_EXT
    };
    private static final byte[] READ_WRITE_COMMANDS = {
        READ_SECTORS, READ_SECTORS_EXT, READ_DMA_EXT, READ_DMA, WRITE_SECTORS, WRITE_SECTORS_EXT, WRITE_DMA_EXT, WRITE_DMA
    };

    private ATACommands() {
    }

    private static boolean IsOneOf(byte command, byte[] commands) {
        for (byte c : commands) {
            if (c == command) {
                return true;
            }
        }
        return false;
    }

    /**
     * Direction of the data phase; SMART depends on the feature (its low byte). Commands without a
     * data phase, and any command not listed, give ddNone.
     */
    public static DataDirection DetermineDirection(byte command, int feature) {
        if (command == SMART) {
            int smartFeature = feature & 0xFF;
            if (smartFeature == SMART_READ_DATA || smartFeature == SMART_READ_LOG) {
                return DataDirection.ddIn;
            }
            return smartFeature == SMART_WRITE_LOG ? DataDirection.ddOut : DataDirection.ddNone;
        }
        if (IsOneOf(command, DATA_IN_COMMANDS)) {
            return DataDirection.ddIn;
        }
        return IsOneOf(command, DATA_OUT_COMMANDS) ? DataDirection.ddOut : DataDirection.ddNone;
    }

    public static boolean IsDma(byte command) {
        return IsOneOf(command, DMA_COMMANDS);
    }

    /**
     * Every command that is not one of the EXT (LBA48) forms takes the 28-bit form, in which LBA
     * bits 24-27 travel in the device register.
     */
    public static boolean IsLba28(byte command) {
        return !IsOneOf(command, LBA48_COMMANDS);
    }

    /**
     * Sector data transfers (READ/WRITE SECTORS and DMA, both forms).
     */
    public static boolean IsReadWrite(byte command) {
        return IsOneOf(command, READ_WRITE_COMMANDS);
    }
}
