package DalmeTix.GPIO;

/**
 * The board's power lines of the disk ports and the source's write-protect line, read and set
 * through the GPIO library. The source port is line 0.
 */
public class GPIOMediator {
    private static final int SOURCE_INDEX = 0;
    private static final GPIOMediator INSTANCE = new GPIOMediator();

    private GPIOMediator() {
    }

    public static GPIOMediator Instance() {
        return INSTANCE;
    }

    public boolean DevicePower(int index) {
        return Native.ReadPower(index);
    }

    public void SetPower(int index, boolean value) {
        Native.WritePower(index, value);
    }

    public boolean SourceDevicePower() {
        return DevicePower(SOURCE_INDEX);
    }

    public void SetSourceDevicePower(boolean value) {
        SetPower(SOURCE_INDEX, value);
    }

    public boolean IsWriteProtectedSource() {
        return Native.ReadWriteProtect();
    }
}
