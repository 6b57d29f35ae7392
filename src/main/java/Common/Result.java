package Common;

import Common.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Outcome of a SCSI command or a tool run: the result code, the data buffer the command used and
 * the size of its data, and what the command gives back: a number, a text, or bytes.
 */
public class Result
{
    public static final Result OK = new Result(true);
    public static final Result Error = new Result(false);

    private final SCSIResult __SCSIResult;
    private final ByteBuffer __DataBuffer;
    private final int __DataSize;
    private byte[] __Bytes;
    private long __Number;
    private String __Text;
    private long __ElapsedTimeInNs;

    public Result(boolean ok)
    {
        this(ok ? SCSIResult.scsiOk : SCSIResult.scsiError);
    }

    public Result(SCSIResult scsiResult)
    {
        this(scsiResult, null, 0);
    }

    /** Takes the result code of a read or write and the data copy it carries, if any. */
    public Result(SCSIResultWithData resultWithData)
    {
        this(resultWithData.SCSIResult(), null, 0);
        __Bytes = resultWithData.Data();
    }

    public Result(SCSIResultWithData resultWithData, ByteBuffer dataBuffer, int dataSize)
    {
        this(resultWithData.SCSIResult(), dataBuffer, dataSize);
    }

    /** The sense bytes are not kept: no caller reads them. */
    public Result(SCSIResult scsiResult, byte[] sense, ByteBuffer dataBuffer, int dataSize)
    {
        this(scsiResult, dataBuffer, dataSize);
    }

    private Result(SCSIResult scsiResult, ByteBuffer dataBuffer, int dataSize)
    {
        __SCSIResult = scsiResult;
        __DataBuffer = dataBuffer;
        __DataSize = dataSize;
    }

    public boolean OK()
    {
        return __SCSIResult == SCSIResult.scsiOk;
    }

    /** Any failure that is neither a timeout nor an abort. */
    public boolean Error()
    {
        return !OK() && !Timeout() && !Aborted();
    }

    public boolean Timeout()
    {
        return __SCSIResult == SCSIResult.scsiTimeout;
    }

    public boolean Aborted()
    {
        return __SCSIResult == SCSIResult.scsiAborted;
    }

    public SCSIResult SCSIResult()
    {
        return __SCSIResult;
    }

    /** The buffer the command moved its data through; its data starts at index 0. */
    public ByteBuffer DataBuffer()
    {
        return __DataBuffer;
    }

    /** The bytes the command gives back, or null when it gives none. */
    public byte[] Bytes()
    {
        return __Bytes;
    }

    public long Number()
    {
        return __Number;
    }

    public String Text()
    {
        return __Text;
    }

    public void SetNumberResult(long number)
    {
        __Number = number;
    }

    public void SetTextResult(String text)
    {
        __Text = text;
    }

    /**
     * Makes the command give back bytes: the data in the data buffer, which later commands reuse,
     * is copied now.
     */
    public void SetBytesResult()
    {
        __Bytes = Helper.GetBytesFromByteBuffer(__DataBuffer, __DataSize);
    }

    public void SetElapsedTimeInNs(long elapsedTimeInNs)
    {
        __ElapsedTimeInNs = elapsedTimeInNs;
    }

    public long ElapsedTime(TimeUnit unit)
    {
        return unit.convert(__ElapsedTimeInNs, TimeUnit.NANOSECONDS);
    }
}
