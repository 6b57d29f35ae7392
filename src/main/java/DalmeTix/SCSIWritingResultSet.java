package DalmeTix;

import Common.SCSIResultWithData;

/**
 * The write results collected in disk-to-disk copy mode, and whether a write was still running.
 */
public class SCSIWritingResultSet {
    private final SCSIResultWithData[] __Results;
    private final boolean __IsWritingNow;

    public SCSIWritingResultSet(SCSIResultWithData[] results, boolean isWritingNow) {
        __Results = results;
        __IsWritingNow = isWritingNow;
    }
}
