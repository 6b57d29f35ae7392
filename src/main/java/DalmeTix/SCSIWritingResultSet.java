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

    /** One result per block written, in the order written; each carries the block's LBA and count. */
    public SCSIResultWithData[] Results() {
        return __Results;
    }

    /** A write was still running: its result comes with a later flush. */
    public boolean IsWritingNow() {
        return __IsWritingNow;
    }
}
