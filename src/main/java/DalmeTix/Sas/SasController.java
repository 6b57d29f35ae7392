package DalmeTix.Sas;

import DalmeTix.HDDController;

public class SasController extends HDDController {

    public int SystemId() {
        throw new UnsupportedOperationException();
    }
}
