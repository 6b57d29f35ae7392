/*
 * Adapts an ATA disk reached through an IDE bridge channel: rather than using a device handle, it
 * sends 16-byte command blocks through IDEBridgeChannel.RunBotCommand, addressed by the ordinal of
 * the disk's location. DoReadSectors and DoWriteSectors return an integer code that packs the ATA
 * status in the low byte, the error register in the next byte and a timeout flag in bit 16, or
 * 1105 on abort. WriteSectorsCommand unpacks this code with ExtractResultForIDEBridge. OpenDevice
 * returns a fixed id and Close does nothing, so callers' open/close sequence needs no real handle
 * here.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public class IDEBridgeDisk extends ATADisk {

    public IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId,
            byte[] identifyData) {
        super(channel, location, deviceId, identifyData);
    }

    IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId,
            byte[] identifyData, boolean notUsedParameter) {
        super(channel, location, deviceId, identifyData, notUsedParameter);
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        // Neither transfer method shown uses the id; the bridge commands identify the drive by
        // __Location, so a fixed value serves.
        return 99999999;
    }

    @Override
    public void Close(int deviceId) {
        // ignore;
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, 
            long LBA, int LBCount, int timeout) {
        final int okStatus = 0x50;
        final int errorStatus = 0x51;
        final IDEBridgeChannel channel = (IDEBridgeChannel) __Channel;
        // An aborted disk returns 1105 before any transfer; the DMA path also returns 1105 when
        // the bridge reports the command aborted.
        if (IsAborted()) {
            return 1105;
        } else if (useDMA) {
            byte ideChannelValue = (byte) __Location.ordinal();
            // Byte 0 is the opcode, bytes 2-5 the low 32 bits of the LBA big-endian, bytes 7-8 the
            // low 16 bits of the count, the rest zero; e.g. LBA 300 and 256 sectors give bytes 2-5
            // = 0,0,1,44 and bytes 7-8 = 1,0.
            final byte[] CBW = new byte[16];
            CBW[0] = (byte) 0x28;
            CBW[1] = (byte) 0x00;
            CBW[2] = (byte) (LBA >> 24);
            CBW[3] = (byte) ((LBA >> 16) & 0xFF);
            CBW[4] = (byte) ((LBA >> 8) & 0xFF);
            CBW[5] = (byte) (LBA & 0xFF);
            CBW[6] = (byte) 0;
            CBW[7] = (byte) (LBCount >> 8);
            CBW[8] = (byte) (LBCount & 0xFF);
            CBW[9] = (byte) 0;

            // The length is the whole transfer in bytes, e.g. 8 sectors give 4096; the third
            // argument is 0x80 here and 0 in DoWriteSectors.
            final BotCommandResultWithData res = channel.RunBotCommand(
                    true, CBW, (byte) 0x80,
                    ideChannelValue,
                    //Note that length must be in bytes
                    LBCount * 512,
                    10000,
                    //CMD timeout in ms
                    timeout,
                    buffer, __Location);

            // Error packs the live status byte with the error register shifted into bits 8-15;
            // timeout sets bit 16 on top of 0x51; any result that is not error, timeout or abort
            // counts as success and returns 0x50.
            if (res.Result() == BotCommandResult.bcError) {
                ATAStatus status = ReadStatusImmediate();
                return status.StatusByte() | (status.ErrorByte() << 8);
            } else if (res.Result() == BotCommandResult.bcTimeout) {
                int timeoutBit = 1 << 16;
                return timeoutBit | errorStatus;
            } else if (res.Result() == BotCommandResult.bcAborted) {
                return 1105;
            } else {
                return okStatus;
            }
        } else {
            // The PIO path reads through the channel into a byte array and copies LBCount*512
            // bytes back into the buffer from position 0 only on success; failure returns 0x51
            // with no timeout bit or error register.
            byte[] bytes = Helper.GetBytesFromByteBuffer(buffer);
            final ATAResultWithData result
                    = channel.ReadSectors(this, LBA, LBCount, bytes, timeout);
            if (result.Result() == ATAResult.ataOk) {
                buffer.position(0);
                buffer.put(bytes, 0, LBCount * 512);
                return okStatus;
            }
            return errorStatus;
        }
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA,
            int LBCount) {

        final IDEBridgeChannel channel = (IDEBridgeChannel) __Channel;
        boolean useDMA = true;
        final int okStatus = 0x50;
        final int errorStatus = 0x51;
        if (useDMA) {
            byte ideChannelValue = (byte) __Location.ordinal();
            final byte[] cbw = new byte[16];
            cbw[0] = (byte) 0x2A;
            cbw[1] = (byte) 0x00;
            //LBA
            cbw[2] = (byte) (LBA >> 24);
            cbw[3] = (byte) ((LBA >> 16) & 0xFF);
            cbw[4] = (byte) ((LBA >> 8) & 0xFF);
            cbw[5] = (byte) (LBA & 0xFF);
            cbw[6] = (byte) 0x00;
            //LB count
            cbw[7] = (byte) (LBCount >> 8);
            cbw[8] = (byte) (LBCount & 0xFF);
            cbw[9] = (byte) 0x00;

            // Unlike reads, the command timeout is fixed at 40000 ms, not taken from a parameter;
            // the result codes are packed exactly as in DoReadSectors.
            final BotCommandResultWithData res = channel.RunBotCommand(
                    true, cbw,
                    (byte) 0,
                    ideChannelValue,
                    //Note that length must be in bytes
                    LBCount * 512,
                    10000,
                    //CMD timeout in ms
                    40000,
                    buffer, __Location);

            if (res.Result() == BotCommandResult.bcError) {
                ATAStatus status = ReadStatusImmediate();
                return status.StatusByte() | (status.ErrorByte() << 8);
            } else if (res.Result() == BotCommandResult.bcTimeout) {
                int timeoutBit = 1 << 16;
                return timeoutBit | errorStatus;
            } else if (res.Result() == BotCommandResult.bcAborted) {
                return 1105;
            } else {
                return okStatus;
            }
        } else {
            throw new UnsupportedOperationException("Writing in PIO mode is not supported");
        }
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String GetInformationId() {
        // Built from the location's enum name, so each location yields its own id.
        return "IDE " + __Location.name();
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        ATAResultWithData res = super.ReadVerify(LBA, sectorCount, timeout);
        // The base result's shadow registers are overwritten with the requested LBA and sector
        // count, so callers see the range that was asked for.
        res.SetShadowRegisters(0, LBA, sectorCount, (byte) 0);
        return res;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command) {
        // Null is rejected with NullPointerException; any non-null command passes the instanceof
        // test, so the answer is true.
        Preconditions.checkNotNull(command);
        return command instanceof ReadSectorsCommand;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command) {
        Preconditions.checkNotNull(command);
        return command instanceof WriteSectorsCommand;
    }

}
