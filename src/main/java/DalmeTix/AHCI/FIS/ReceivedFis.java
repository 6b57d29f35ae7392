package DalmeTix.AHCI.FIS;

import java.util.Arrays;

/**
 * The port's 256-byte received-FIS area: PIO Setup FIS at 20h, Register Device-to-Host FIS at 40h.
 */
public class ReceivedFis
{
    private static final int PIO_SETUP_OFFSET = 0x20;
    private static final int REGISTER_OFFSET = 0x40;
    private static final int FIS_SIZE = 20;

    private final byte[] __Data;

    public ReceivedFis(byte[] data)
    {
        __Data = data;
    }

    public PIOSetupFis PioSetupFis()
    {
        return new PIOSetupFis(Arrays.copyOfRange(__Data, PIO_SETUP_OFFSET, PIO_SETUP_OFFSET + FIS_SIZE));
    }

    public RegisterDevice2HostFis RegisterFis()
    {
        return new RegisterDevice2HostFis(Arrays.copyOfRange(__Data, REGISTER_OFFSET, REGISTER_OFFSET + FIS_SIZE));
    }
}
