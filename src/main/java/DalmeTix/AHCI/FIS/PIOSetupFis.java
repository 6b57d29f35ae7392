package DalmeTix.AHCI.FIS;

/**
 * SATA PIO Setup FIS (type 5Fh): the register layout of a Device-to-Host FIS, with the ending
 * status in byte 15.
 */
public class PIOSetupFis extends RegisterDevice2HostFis
{
    public PIOSetupFis(byte[] data)
    {
        super(data);
    }

    public byte EndStatus() { return __Data[15]; }
}
