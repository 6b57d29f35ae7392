package Communication;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;

/**
 * Takes the blocks that a disk reads ahead while it images to the host.
 */
public interface IBlockReceivedListener
{
    void Received(CopyBuffer buffer, BlockOfSectors block);
}
