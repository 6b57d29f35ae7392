package Common.Pools;

/**
 * Where writers give back the large data arrays they are done with. Nothing in this library takes
 * arrays from it, and the arrays given back may still belong to a CopyBuffer, so none is kept for
 * reuse: Free only marks the end of the writer's use.
 */
public class LargeByteArrayPool
{
    public static void Free(byte[] array)
    {
    }
}
