package DalmeTix.IDEBridge;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Native entry points for the bulk endpoints of the USB IDE bridge. A transfer moves up to length
 * bytes of the direct buffer, from its start, and gives the count moved; below zero it failed:
 * -1 for a stalled endpoint or a lost bridge, or one of the results below.
 */
class Native {
    static final int TRANSFER_TIMED_OUT = -2;
    static final int TRANSFER_ABORTED = -3;

    static {
        Helper.LoadNativeLibrary("IDEBridge");
    }

    static native int BulkOut(ByteBuffer buffer, int length, int timeout);

    static native int BulkIn(ByteBuffer buffer, int length, int timeout);

    /**
     * Ends the transfer under way; later transfers end aborted until the abort is cancelled.
     */
    static native void AbortCurrentOperation();

    static native void CancelAbortCurrentOperation();
}
