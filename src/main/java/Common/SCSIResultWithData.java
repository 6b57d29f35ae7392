package Common;

import Common.Enums.SCSIResult;

/**
 * Outcome of a read or write: the result code, the bytes processed, a long result (the LBA of the
 * block, a raw command code or the command time, as the command sets it), an integer subresult
 * (the sector count of the block), the data if a copy is carried, the exception that ended the
 * command, and the ATA status read after it.
 */
public class SCSIResultWithData
{
    private final SCSIResult __SCSIResult;
    private final int __BytesProcessed;
    private long __LongResult;
    private final int __IntegerSubresult;
    private final byte[] __Data;
    private final Exception __Exception;
    private byte __Status;
    private byte __Error;

    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed)
    {
        this(scsiResult, bytesProcessed, 0L, 0, null, null);
    }

    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed, long longResult, int integerSubresult)
    {
        this(scsiResult, bytesProcessed, longResult, integerSubresult, null, null);
    }

    /** A command that ended with an exception reports scsiError. */
    public SCSIResultWithData(Exception exception)
    {
        this(SCSIResult.scsiError, 0, 0L, 0, null, exception);
    }

    public SCSIResultWithData(SCSIResult scsiResult, byte[] data, int bytesProcessed)
    {
        this(scsiResult, bytesProcessed, 0L, 0, data, null);
    }

    private SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed, long longResult, int integerSubresult, byte[] data, Exception exception)
    {
        __SCSIResult = scsiResult;
        __BytesProcessed = bytesProcessed;
        __LongResult = longResult;
        __IntegerSubresult = integerSubresult;
        __Data = data;
        __Exception = exception;
    }

    public SCSIResult SCSIResult()
    {
        return __SCSIResult;
    }

    public int BytesProcessed()
    {
        return __BytesProcessed;
    }

    public long LongResult()
    {
        return __LongResult;
    }

    public int IntegerSubresult()
    {
        return __IntegerSubresult;
    }

    /** The data copy this result carries, or null. */
    public byte[] Data()
    {
        return __Data;
    }

    public Exception Exception()
    {
        return __Exception;
    }

    /** The ATA status and error registers read after the command. */
    public ATAStatus Status()
    {
        return new ATAStatus(__Status, __Error);
    }

    public void SetStatus(byte status, byte error)
    {
        __Status = status;
        __Error = error;
    }

    public void SetLongResult(long value)
    {
        __LongResult = value;
    }

    /** A copy with every value of this result except the data. */
    public SCSIResultWithData CloneWithoutData()
    {
        SCSIResultWithData result = new SCSIResultWithData(__SCSIResult, __BytesProcessed, __LongResult, __IntegerSubresult, null, __Exception);
        result.SetStatus(__Status, __Error);
        return result;
    }
}
