package Hashing;

import java.util.EnumMap;
import java.util.Map;

/**
 * The checksums of one stream of data, one per hash type.
 */
public class ChecksumCollection
{
    private final Map<HashType, byte[]> __Checksums = new EnumMap<HashType, byte[]>(HashType.class);

    public void Add(HashType type, byte[] checksum)
    {
        __Checksums.put(type, checksum);
    }

    /** The checksum of type, or null when the collection has none. */
    public byte[] Get(HashType type)
    {
        return __Checksums.get(type);
    }
}
