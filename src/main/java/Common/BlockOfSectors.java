package Common;

/**
 * A block of sectors used as a map key: two blocks are equal when their LBA and count are.
 */
public class BlockOfSectors extends Block
{
    public BlockOfSectors(long lba, int count)
    {
        super(lba, count);
    }

    /** The third value is one that callers pass (always 0); nothing reads it, so it is not kept. */
    public BlockOfSectors(long lba, int count, long unused)
    {
        super(lba, count);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof BlockOfSectors))
        {
            return false;
        }

        BlockOfSectors other = (BlockOfSectors)obj;
        return (other.__LBA == __LBA) && (other.__Count == __Count);
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(__LBA) * 31 + Long.hashCode(__Count);
    }
}
