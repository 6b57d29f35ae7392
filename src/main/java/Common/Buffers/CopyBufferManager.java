package Common.Buffers;

import Common.CopyBufferAllocationException;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the CopyBuffers that reads fill, and takes them back. Buffers are made on demand, up
 * to MAX_BUFFER_COUNT, and a freed buffer is handed out again.
 */
public class CopyBufferManager
{
    /** 2 MiB: 4096 sectors of 512 bytes, the largest transfer a command makes. */
    public static final int BUFFER_SIZE = 2097152;
    public static final int MAX_BUFFER_COUNT = 32;

    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final List<CopyBuffer> __Buffers = new ArrayList<CopyBuffer>();

    private CopyBufferManager()
    {
    }

    public static CopyBufferManager Instance()
    {
        return __Instance;
    }

    /**
     * Gives a buffer to owner for allocationCount users: it is free again after that many Free
     * calls, or at FreeAll(owner). Throws when all MAX_BUFFER_COUNT buffers are in use.
     */
    public synchronized CopyBuffer Allocate(int allocationCount, Object owner) throws CopyBufferAllocationException
    {
        Preconditions.checkArgument(allocationCount > 0, "allocationCount <= 0");

        CopyBuffer result = null;
        for (CopyBuffer buffer : __Buffers)
        {
            if (buffer.IsFree())
            {
                result = buffer;
                break;
            }
        }

        if (result == null)
        {
            if (__Buffers.size() >= MAX_BUFFER_COUNT)
            {
                throw new CopyBufferAllocationException("All " + MAX_BUFFER_COUNT + " copy buffers are in use");
            }
            result = new CopyBuffer(BUFFER_SIZE);
            __Buffers.add(result);
        }

        result.Take(allocationCount, owner);
        return result;
    }

    /** One user of the buffer is done with it. */
    public void Free(CopyBuffer buffer)
    {
        Preconditions.checkNotNull(buffer);
        buffer.Free();
    }

    /** Frees every buffer that owner holds, whatever count of users is left. */
    public synchronized void FreeAll(Object owner)
    {
        for (CopyBuffer buffer : __Buffers)
        {
            if (buffer.IsOwnedBy(owner))
            {
                buffer.Release();
            }
        }
    }
}
