package DalmeTix.AHCI.FIS;

/**
 * SATA Register Host-to-Device FIS (type 27h), 20 bytes, as AHCIChannel.CreateFis lays it out.
 */
public class RegisterHost2DeviceFis
{
    private final byte[] __Data;

    public RegisterHost2DeviceFis(byte[] data)
    {
        __Data = data;
    }

    public byte[] Array()
    {
        return __Data;
    }

    /**
     * Byte 2 when the C bit (byte 1, bit 7) is set, else byte 15.
     */
    public byte Command()
    {
        return (__Data[1] & 0x80) != 0 ? __Data[2] : __Data[15];
    }

    public int Feature()
    {
        return (__Data[3] & 0xFF) | ((__Data[11] & 0xFF) << 8);
    }

    public long LBA()
    {
        return (__Data[4] & 0xFFL) | ((__Data[5] & 0xFFL) << 8) | ((__Data[6] & 0xFFL) << 16)
            | ((__Data[8] & 0xFFL) << 24) | ((__Data[9] & 0xFFL) << 32) | ((__Data[10] & 0xFFL) << 40);
    }

    public int SectorCount()
    {
        return (__Data[12] & 0xFF) | ((__Data[13] & 0xFF) << 8);
    }
}
