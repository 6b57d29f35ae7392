package Common.Buffers;

import Common.SCSIResultWithData;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * A buffer that carries a block of sectors from a read to its users, with the read's result.
 * The data lives either in the byte array (ByteData) or, for a static byte buffer, in the direct
 * ByteBuffer that native transfers use; IsStaticByteBuffer tells which.
 *
 * A buffer from CopyBufferManager is allocated for a number of users and is free again after that
 * many Free calls. A buffer made with new is not managed: it stays allocated until one Free.
 */
public class CopyBuffer
{
    private final byte[] __ByteData;
    private final ByteBuffer __ByteBuffer;
    private volatile SCSIResultWithData __Result;
    private volatile int __DataSize;
    private volatile boolean __IsStaticByteBuffer;
    private CopyBufferState __State;
    private int __AllocationCount;
    private Object __Owner;

    /** A buffer without storage that only carries a result. */
    public CopyBuffer(SCSIResultWithData result)
    {
        __ByteData = null;
        __ByteBuffer = null;
        __Result = result;
        __State = CopyBufferState.Allocated;
        __AllocationCount = 1;
    }

    public CopyBuffer(int size)
    {
        Preconditions.checkArgument(size > 0, "size <= 0");
        __ByteData = new byte[size];
        __ByteBuffer = ByteBuffer.allocateDirect(size);
        __State = CopyBufferState.Allocated;
        __AllocationCount = 1;
    }

    public byte[] ByteData()
    {
        return __ByteData;
    }

    public ByteBuffer ByteBuffer()
    {
        return __ByteBuffer;
    }

    /** The result of the read that filled the buffer, or null when none has yet. */
    public SCSIResultWithData Result()
    {
        return __Result;
    }

    public synchronized CopyBufferState State()
    {
        return __State;
    }

    public int DataSize()
    {
        return __DataSize;
    }

    /** Sets the result and the data size; where the data lives stays as it was. */
    public void Fill(SCSIResultWithData result, int dataSize)
    {
        __Result = result;
        __DataSize = dataSize;
    }

    /** Sets the result and the data size of data held in the byte array. */
    public void FillByteArray(SCSIResultWithData result, int dataSize)
    {
        Fill(result, dataSize);
        __IsStaticByteBuffer = false;
    }

    /** Sets the result and the data size of data held in the direct ByteBuffer. */
    public void FillStaticByteBuffer(SCSIResultWithData result, int dataSize)
    {
        Fill(result, dataSize);
        __IsStaticByteBuffer = true;
    }

    public boolean IsStaticByteBuffer()
    {
        return __IsStaticByteBuffer;
    }

    public void SetStaticByteBufferType()
    {
        __IsStaticByteBuffer = true;
    }

    /** One user is done with the buffer; after the last one it is free. */
    public synchronized void Free()
    {
        if (__State == CopyBufferState.Free)
        {
            return;
        }

        __AllocationCount--;
        if (__AllocationCount <= 0)
        {
            Release();
        }
    }

    public synchronized boolean IsFree()
    {
        return __State == CopyBufferState.Free;
    }

    /** Hands a free buffer out for allocationCount users, with no result and no data. */
    synchronized void Take(int allocationCount, Object owner)
    {
        __AllocationCount = allocationCount;
        __Owner = owner;
        __State = CopyBufferState.Allocated;
        __Result = null;
        __DataSize = 0;
        __IsStaticByteBuffer = false;
    }

    synchronized boolean IsOwnedBy(Object owner)
    {
        return (__State == CopyBufferState.Allocated) && (__Owner == owner);
    }

    /** Frees the buffer whatever count of users is left. */
    synchronized void Release()
    {
        __AllocationCount = 0;
        __Owner = null;
        __State = CopyBufferState.Free;
    }
}
