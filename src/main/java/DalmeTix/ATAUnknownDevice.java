package DalmeTix;

import Common.ATAResultWithData;

import dalmetix.Enums.ATADeviceLocation;

/**
 * Holds a channel location until a disk there is identified; it has no identify data.
 */
public class ATAUnknownDevice extends ATADevice {

    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId) {
        super(channel, location, osDeviceId, new byte[0]);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        throw new UnsupportedOperationException("No identified device");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        throw new UnsupportedOperationException("No identified device");
    }
}
