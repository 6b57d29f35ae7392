package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.HDDController;

import dalmetix.Enums.PortCommutation;

public abstract class BaseRecognizer {

    protected abstract HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation);

    protected abstract ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException;

    protected abstract Integer[] GetDeviceIdentifiers(String slotName);

    protected String RunLsUsbCommand() {
        throw new UnsupportedOperationException();
    }

    protected boolean IsIdeBridgePresent(String lsUsbOutput) {
        throw new UnsupportedOperationException();
    }

    protected HDDController CreateIDEBridgeController() {
        throw new UnsupportedOperationException();
    }
}
