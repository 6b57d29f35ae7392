package Common;

/**
 * A block of sectors with the bytes read from it.
 */
public class BlockWithData extends Block
{
    private final byte[] __Data;

    public BlockWithData(long lba, long count, byte[] data)
    {
        super(lba, count);
        __Data = data;
    }

    public byte[] Data()
    {
        return __Data;
    }
}
