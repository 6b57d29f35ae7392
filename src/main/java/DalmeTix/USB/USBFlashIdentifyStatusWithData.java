package DalmeTix.USB;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * The identification of a flash drive: it has no IDENTIFY DEVICE data (Data() is empty), its
 * description is Info().
 */
public class USBFlashIdentifyStatusWithData extends ATAIdentifyStatusWithData {
    private final USBFlashInfo __Info;

    public USBFlashIdentifyStatusWithData(ATAIdentifyStatus status, USBFlashInfo info) {
        super(status, new byte[0]);
        __Info = info;
    }

    public USBFlashInfo Info() {
        return __Info;
    }
}
