package DalmeTix.SCSI;

public class SgIOHeader {
    public int ResidualBytesCount;
    public int Duration;
    public byte MaskedStatus;
    public short HostStatus;

    public SgIOHeader(byte[] data) {
        throw new UnsupportedOperationException();
    }

    public boolean IsDataTransferCompleted() {
        throw new UnsupportedOperationException();
    }
}
