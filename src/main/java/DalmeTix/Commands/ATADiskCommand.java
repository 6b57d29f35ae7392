package DalmeTix.Commands;

import DalmeTix.ATADisk;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A command run on a disk, in the calling thread or in one of the disk's threads. It is new until
 * it has run; Result() is what the run left (a CopyBuffer or a SCSIResultWithData).
 */
public abstract class ATADiskCommand implements Runnable {
    /**
     * Name of the short-lived threads that run single commands; they all share one buffer.
     */
    public static final String THREAD_THAT_USES_COMMON_BUFFERS = "ThreadThatUsesCommonBuffers";
    /**
     * 2 MiB: 4096 sectors of 512 bytes.
     */
    private static final int BUFFER_SIZE = 2097152;

    private static final Map<Thread, ByteBuffer> __ThreadBuffers = new ConcurrentHashMap<Thread, ByteBuffer>();
    private static ByteBuffer __CommonBuffer;

    protected final ATADisk __Disk;
    protected Object __Result;
    protected int __Timeout;
    protected boolean __IsNew;
    /**
     * System.nanoTime() when the transfer started.
     */
    protected long __StartTime;

    public ATADiskCommand(ATADisk disk) {
        __Disk = Preconditions.checkNotNull(disk);
        __IsNew = true;
    }

    /**
     * Frees the buffer that GetByteBuffer gave the thread; called when the thread stops.
     */
    public static void RemoveBuffers(Thread thread) {
        __ThreadBuffers.remove(thread);
    }

    public Object Result() {
        return __Result;
    }

    public boolean IsNew() {
        return __IsNew;
    }

    public void MakeOld() {
        __IsNew = false;
    }

    public void SetTimeout(int timeout) {
        __Timeout = timeout;
    }

    protected int OpenDevice(boolean readMode, boolean writeMode) {
        return __Disk.OpenDevice(readMode, writeMode);
    }

    /**
     * Marks the failed command in the channel's monitored status.
     */
    protected void SetErrorStatus() {
        __Disk.Channel().EmulateError((byte)0);
    }

    /**
     * Microseconds since startTime (a System.nanoTime() value).
     */
    protected long CalculateCommandTime(long startTime) {
        return (System.nanoTime() - startTime) / 1000;
    }

    /**
     * A direct 2 MiB transfer buffer: the common one for THREAD_THAT_USES_COMMON_BUFFERS threads,
     * otherwise one kept per thread until RemoveBuffers.
     */
    protected ByteBuffer GetByteBuffer() {
        Thread thread = Thread.currentThread();
        if (THREAD_THAT_USES_COMMON_BUFFERS.equals(thread.getName())) {
            synchronized (__ThreadBuffers) {
                if (__CommonBuffer == null) {
                    __CommonBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
                }
                return __CommonBuffer;
            }
        }
        return __ThreadBuffers.computeIfAbsent(thread, t -> ByteBuffer.allocateDirect(BUFFER_SIZE));
    }
}
