/*
 * Gives named access to single bytes of a FIS held in the array it is given, which is kept as is;
 * getters return raw signed bytes, so callers mask with 0xFF for unsigned values.
 */
package DalmeTix.AHCI.FIS;

/**
 * SATA Register Device-to-Host FIS (type 34h): status 2, error 3, LBA 4-6 and 8-10, device 7,
 * count 12-13.
 */
public class RegisterDevice2HostFis
{
    protected final byte[] __Data;

    public RegisterDevice2HostFis(byte[] data)
    {
        __Data = data;
    }

    /**
     * Byte 0 holds the FIS type code that tells which FIS layout follows.
     */
    public byte FisType() { return __Data[0]; }
    public byte Lba0() { return __Data[4]; }
    public byte Lba1() { return __Data[5]; }
    public byte Lba2() { return __Data[6]; }
    public byte Device() { return __Data[7]; }
    public byte Lba3() { return __Data[8]; }
    public byte Lba4() { return __Data[9]; }
    public byte Lba5() { return __Data[10]; }
    public byte CountLow() { return __Data[12]; }
    public byte CountHigh() { return __Data[13]; }
}
