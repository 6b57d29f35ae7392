package Common;

import Common.Enums.ATAResult;

import com.google.common.base.Preconditions;

/**
 * Outcome of an ATA command: the result code, the command time, a number that the command reports
 * (SectorInfo: for transfers the bytes moved), the data read if any, and the shadow registers
 * (feature, LBA, sector count, device) that the device returned.
 */
public class ATAResultWithData
{
    private final ATAResult __Result;
    private final long __Time;
    private final long __SectorInfo;
    private final byte[] __Data;

    private int __Feature;
    private long __LBA;
    private int __SectorCount;
    private byte __Device;

    public ATAResultWithData(ATAResult result, long time)
    {
        this(result, time, 0L, null);
    }

    public ATAResultWithData(ATAResult result, long time, long sectorInfo)
    {
        this(result, time, sectorInfo, null);
    }

    public ATAResultWithData(ATAResult result, long time, byte[] data)
    {
        this(result, time, 0L, data);
    }

    public ATAResultWithData(ATAResult result, long time, long sectorInfo, byte[] data)
    {
        __Result = Preconditions.checkNotNull(result);
        __Time = time;
        __SectorInfo = sectorInfo;
        __Data = data;
    }

    public ATAResult Result()
    {
        return __Result;
    }

    public long Time()
    {
        return __Time;
    }

    public long SectorInfo()
    {
        return __SectorInfo;
    }

    /** The data read, or null when the command read none into this result. */
    public byte[] Data()
    {
        return __Data;
    }

    public boolean IsOK()
    {
        return __Result == ATAResult.ataOk;
    }

    public boolean IsError()
    {
        return __Result == ATAResult.ataERR;
    }

    /** Either timeout: the device did not get ready, or its data phase did not end. */
    public boolean IsTimeout()
    {
        return (__Result == ATAResult.ataRDYTimeout) || (__Result == ATAResult.ataDRQTimeout);
    }

    public void SetShadowRegisters(int feature, long lba, int count, byte device)
    {
        __Feature = feature;
        __LBA = lba;
        __SectorCount = count;
        __Device = device;
    }

    public int Feature()
    {
        return __Feature;
    }

    /** The LBA of the shadow registers, e.g. the address that READ NATIVE MAX ADDRESS returns. */
    public long LBA()
    {
        return __LBA;
    }

    public int SectorCount()
    {
        return __SectorCount;
    }

    public byte Device()
    {
        return __Device;
    }
}
