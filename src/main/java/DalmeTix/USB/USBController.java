package DalmeTix.USB;

import DalmeTix.HDDController;

import java.util.ArrayList;

public class USBController extends HDDController {

    public ArrayList<Byte> Buses() {
        throw new UnsupportedOperationException();
    }
}
