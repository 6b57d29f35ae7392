package DalmeTix.GPIO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The board's power lines of the disk ports and the source's write-protect line. Until the GPIO
 * issue drives real lines, this is plain state: every port powered, the source not protected.
 * The source port is line 0.
 */
public class GPIOMediator {
    private static final int SOURCE_INDEX = 0;
    private static final GPIOMediator INSTANCE = new GPIOMediator();

    private final Map<Integer, Boolean> __Power = new ConcurrentHashMap<Integer, Boolean>();

    private GPIOMediator() {
    }

    public static GPIOMediator Instance() {
        return INSTANCE;
    }

    public boolean DevicePower(int index) {
        return __Power.getOrDefault(index, true);
    }

    public void SetPower(int index, boolean value) {
        __Power.put(index, value);
    }

    public boolean SourceDevicePower() {
        return DevicePower(SOURCE_INDEX);
    }

    public void SetSourceDevicePower(boolean value) {
        SetPower(SOURCE_INDEX, value);
    }

    public boolean IsWriteProtectedSource() {
        return false;
    }
}
