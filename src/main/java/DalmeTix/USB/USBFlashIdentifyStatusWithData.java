package DalmeTix.USB;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

public class USBFlashIdentifyStatusWithData extends ATAIdentifyStatusWithData {

    public USBFlashIdentifyStatusWithData(ATAIdentifyStatus status, USBFlashInfo info) {
        super(status, new byte[0]);
    }
}
