package DalmeTix.Sas;

import DalmeTix.HDDController;

/**
 * A SAS host adapter; its channels are SasChannels.
 */
public class SasController extends HDDController {
    private final int __SystemId;

    public SasController(int systemId) {
        __SystemId = systemId;
    }

    /**
     * The SCSI host number Linux gave the adapter (6 for host6).
     */
    public int SystemId() {
        return __SystemId;
    }
}
