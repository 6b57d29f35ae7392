package DalmeTix.System;

import DalmeTix.Sas.SasController;

public class SasDeviceRecognizer {

    public static int GetScsiDeviceId(SasController controller, int sasDeviceId) {
        throw new UnsupportedOperationException();
    }
}
