package DalmeTix.Sas;

import DalmeTix.SCSI.SCSIDisk;

import Common.Result;

public class SasDisk extends SCSIDisk {
    public SasDisk(SasChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    /**
     * A SAS disk has no ATA identify data, so it is started without the ATA lock check;
     * SasChannel.InitializeDisk checks the lock on a SATA disk's identify data itself.
     */
    @Override
    public Result SpinUp() {
        byte[] cdb = {0x1b, 1, 0, 0, 1, 0}; //START STOP UNIT with IMMED and START
        return ExecuteCommand(cdb, 20000);
    }
}
