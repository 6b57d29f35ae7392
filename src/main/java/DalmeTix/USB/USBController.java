package DalmeTix.USB;

import DalmeTix.HDDController;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The board's USB controller (the xHCI controller at 00:14.0) with a channel for each of its ports.
 */
public class USBController extends HDDController {
    /**
     * The controller's root hubs: bus 3 (USB 2.0) and bus 4 (USB 3.0), as lsusb lists them on the
     * board. A port's device shows up on one of them, by its speed.
     */
    private static final Byte[] BUSES = { 3, 4 };

    /**
     * The USB bus numbers that the channels' devices are looked for on.
     */
    public ArrayList<Byte> Buses() {
        return new ArrayList<Byte>(Arrays.asList(BUSES));
    }
}
