package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * Outcome of IdentifyDevice: whether a disk answered and the IDENTIFY DEVICE data it sent.
 */
public class ATAIdentifyStatusWithData {
    private final ATAIdentifyStatus __Status;
    private final byte[] __Data;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] data) {
        __Status = status;
        __Data = data;
    }

    public ATAIdentifyStatus Status() {
        return __Status;
    }

    public byte[] Data() {
        return __Data;
    }
}
