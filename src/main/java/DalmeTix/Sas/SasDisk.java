package DalmeTix.Sas;

import DalmeTix.SCSI.SCSIDisk;

public class SasDisk extends SCSIDisk {

    public SasDisk(SasChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }
}
