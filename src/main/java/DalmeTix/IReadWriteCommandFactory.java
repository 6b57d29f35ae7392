package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;

/**
 * Creates the read and write commands of one disk type.
 */
public interface IReadWriteCommandFactory {

    WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout);

    WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout);

    WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteBuffer, long LBA, int LBCount, int timeout);

    ReadSectorsCommand CreateReadSectorsCommand(boolean useAtaDiskMode, long LBA, int LBCount, IOMode mode,
            int timeout, boolean useReadLong, int allocationCount);

    /**
     * True when this factory made the command, so it may be reused.
     */
    boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command);

    boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command);
}
