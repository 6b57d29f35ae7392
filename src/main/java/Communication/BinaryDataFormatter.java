package Communication;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the key sector of an ATA SCT command, which the device reads little-endian.
 */
public class BinaryDataFormatter
{
    /**
     * Fills the start of an SCT command sector: word 0 the action code, word 1 the function code,
     * words 2-5 (bytes 4-11) the LBA. The other bytes are left as they are.
     */
    public void SerializeToArray(byte[] sector, short actionCode, short functionCode, long lba)
    {
        Preconditions.checkArgument(sector.length >= 12, "sector.length < 12");
        ByteBuffer.wrap(sector)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort(actionCode)
                .putShort(functionCode)
                .putLong(lba);
    }
}
