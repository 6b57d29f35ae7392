package DalmeTix.USB;

import DalmeTix.ATAChannel;

public class USBDisk extends USBDevice {

    public USBDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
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
