package Hashing;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The checksums of one stream of data so far, one per hash type, with the running states of the
 * calculators that gave them.
 */
public class ChecksumCollection
{
    private final Map<HashType, byte[]> __Checksums = new EnumMap<HashType, byte[]>(HashType.class);
    private final List<byte[]> __States = new ArrayList<byte[]>();

    public void Add(HashType type, byte[] checksum, byte[] state)
    {
        __Checksums.put(type, checksum);
        __States.add(state);
    }

    /** The checksum of type, or null when the collection has none. */
    public byte[] Get(HashType type)
    {
        return __Checksums.get(type);
    }

    /**
     * The calculators' running states in the order they were added: what
     * ATADisk.UpdateChecksumCalculationState takes to go on hashing from here.
     */
    public byte[][] States()
    {
        return __States.toArray(new byte[0][]);
    }
}
