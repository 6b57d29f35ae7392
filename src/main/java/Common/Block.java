package Common;

import com.google.common.base.Preconditions;

/**
 * A run of sectors: the first LBA and the number of sectors.
 */
public class Block
{
    protected final long __LBA;
    protected final long __Count;

    public Block(long lba, long count)
    {
        Preconditions.checkArgument(lba >= 0, "lba < 0");
        Preconditions.checkArgument(count >= 0, "count < 0");
        __LBA = lba;
        __Count = count;
    }

    public long LBA()
    {
        return __LBA;
    }

    /** The last sector of the run; one before LBA() when the run is empty. */
    public long LastLBA()
    {
        return __LBA + __Count - 1;
    }

    @Override
    public String toString()
    {
        return "LBA " + __LBA + ", count " + __Count;
    }
}
