package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.Enums.DataDirection;

import Common.Result;

/**
 * A SATA disk reached as a SCSI disk through a SAT layer: it also takes ATA commands inside ATA
 * PASS-THROUGH(16).
 */
public class ATAPassThroughDisk extends SCSIDisk {
    private static final byte IDENTIFY_DEVICE = (byte)0xEC;
    private static final int IDENTIFY_DATA_SIZE = 512;

    public ATAPassThroughDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    /**
     * Replaces the identify data, as the channel hands it on when it makes the disk.
     */
    public void UpdateIdentifyData(byte[] identifyData) {
        __IdentifyData = identifyData;
    }

    /**
     * IDENTIFY DEVICE through ATA PASS-THROUGH(16). On success its 512 bytes become this disk's
     * identify data; the result gives them as Bytes().
     */
    public Result Identify() {
        byte[] cdb = SCSIChannel.Create28BitCommand(IDENTIFY_DEVICE, DataDirection.ddIn, 1);
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, IDENTIFY_DATA_SIZE, 20000);
        if (result.OK()) {
            __IdentifyData = result.Bytes();
        }
        return result;
    }
}
