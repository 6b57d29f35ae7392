package DalmeTix.IDEBridge;

import DalmeTix.HDDChannel;
import DalmeTix.HDDController;

import Common.ATAResultWithData;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.nio.ByteBuffer;

public abstract class IDEBridgeChannel extends HDDChannel {

    public IDEBridgeChannel(HDDController controller, byte index) {
        super(controller, PortCommutation.IDE, index);
    }

    public BotCommandResultWithData RunBotCommand(boolean useDataPhase, byte[] cdb, byte direction, byte lun, int dataLength,
            int transferTimeout, int commandTimeout, ByteBuffer buffer, ATADeviceLocation location) {
        throw new UnsupportedOperationException();
    }

    public ATAResultWithData ReadSectors(IDEBridgeDisk disk, long lba, int count, byte[] data, int timeout) {
        throw new UnsupportedOperationException();
    }
}
