package DalmeTix.System;

import DalmeTix.Sas.SasController;

import Common.Helper;

import java.io.File;
import java.io.IOException;

public class SasDeviceRecognizer {
    private static final String SCSI_TARGET_ID_FILE = "/sys/class/sas_device/end_device-%d:%d/scsi_target_id";

    /**
     * The SCSI target id of the SAS end device <host>:<sasDeviceId>, as sysfs gives it (the T of
     * SCSI device <host>:0:T:0); -1 when it is not known.
     */
    public static int GetScsiDeviceId(SasController controller, int sasDeviceId) {
        File file = new File(String.format(SCSI_TARGET_ID_FILE, controller.SystemId(), sasDeviceId));
        if (sasDeviceId < 0 || !file.exists()) {
            return -1;
        }
        try {
            return Integer.parseInt(Helper.ReadTextFile(file).trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }
}
