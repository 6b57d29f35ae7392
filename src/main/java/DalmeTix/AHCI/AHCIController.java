package DalmeTix.AHCI;

import DalmeTix.HDDController;

/**
 * The board's AHCI controller. Creating it maps the controller's registers by the base address
 * that lspci reports; its channels are added by the recognizer.
 */
public class AHCIController extends HDDController
{
    public AHCIController(long baseAddress)
    {
        Native.MapController(baseAddress);
    }
}
