package Common.Buffers;

public enum CopyBufferState
{
    /** Held by the owner that allocated it, or not managed. */
    Allocated,
    /** Back in the manager's pool, ready to be handed out again. */
    Free
}
