package DalmeTix.USB;

import DalmeTix.ATAChannel;

public class USBFlash extends USBDevice {

    public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    public USBFlashInfo DeviceInformation() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
        throw new UnsupportedOperationException();
    }
}
