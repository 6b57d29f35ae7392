package Common.Pools;

import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Reuses byte arrays: Allocate gives a freed array of the asked length when there is one, else a
 * new one. A reused array keeps the bytes it held.
 */
public class ByteArrayPool
{
    private final Map<Integer, ArrayDeque<byte[]>> __FreeArrays = new HashMap<Integer, ArrayDeque<byte[]>>();

    public synchronized byte[] Allocate(int length)
    {
        Preconditions.checkArgument(length >= 0, "length < 0");
        ArrayDeque<byte[]> arrays = __FreeArrays.get(length);
        if ((arrays == null) || arrays.isEmpty())
        {
            return new byte[length];
        }
        return arrays.pop();
    }

    public synchronized void Free(byte[] array)
    {
        Preconditions.checkNotNull(array);
        __FreeArrays.computeIfAbsent(array.length, length -> new ArrayDeque<byte[]>()).push(array);
    }
}
