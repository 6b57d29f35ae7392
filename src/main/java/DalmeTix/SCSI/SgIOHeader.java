package DalmeTix.SCSI;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Linux's struct sg_io_hdr (LP64, native byte order) as the SG_IO ioctl leaves it: the fields that
 * tell how a command ended.
 */
public class SgIOHeader {
    private static final int SIZE = 88;
    private static final int MASKED_STATUS_OFFSET = 65;
    private static final int HOST_STATUS_OFFSET = 68;
    private static final int RESID_OFFSET = 72;
    private static final int DURATION_OFFSET = 76;
    private static final int INFO_OFFSET = 80;
    private static final int SG_INFO_OK_MASK = 0x1;

    /**
     * resid: the bytes of the requested transfer that were not moved.
     */
    public int ResidualBytesCount;
    /**
     * duration: milliseconds the command took.
     */
    public int Duration;
    /**
     * masked_status: the SCSI status shifted right by one (1 is CHECK CONDITION).
     */
    public byte MaskedStatus;
    public short HostStatus;
    private final int __Info;

    public SgIOHeader(byte[] data) {
        Preconditions.checkArgument(data.length >= SIZE, "data holds no sg_io_hdr");
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        MaskedStatus = header.get(MASKED_STATUS_OFFSET);
        HostStatus = header.getShort(HOST_STATUS_OFFSET);
        ResidualBytesCount = header.getInt(RESID_OFFSET);
        Duration = header.getInt(DURATION_OFFSET);
        __Info = header.getInt(INFO_OFFSET);
    }

    /**
     * SG_INFO_OK in info: the command ended with GOOD status, and neither the host adapter nor
     * the driver reported a fault. A CHECK CONDITION (even one that only returns ATA registers)
     * makes it false.
     */
    public boolean IsDataTransferCompleted() {
        return (__Info & SG_INFO_OK_MASK) == 0;
    }
}
