package DalmeTix.SCSI;

import DalmeTix.ATAChannel;

import Common.Result;

public class ATAPassThroughDisk extends SCSIDisk {

    public ATAPassThroughDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    /**
     * Replaces the identify data, as the channel hands it on when it makes the disk.
     */
    public void UpdateIdentifyData(byte[] identifyData) {
        __IdentifyData = identifyData;
    }

    public Result Identify() {
        throw new UnsupportedOperationException();
    }
}
