package DalmeTix.GPIO;

import Common.Helper;

/**
 * Native entry points for the board's GPIO lines: the power line of each disk port (line 0 is the
 * source's) and the source's write-protect line.
 */
class Native {
    static {
        Helper.LoadNativeLibrary("GPIO");
    }

    static native boolean ReadPower(int line);

    static native void WritePower(int line, boolean on);

    static native boolean ReadWriteProtect();
}
