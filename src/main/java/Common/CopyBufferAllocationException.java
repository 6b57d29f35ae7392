package Common;

/**
 * No CopyBuffer could be handed out.
 */
public class CopyBufferAllocationException extends Exception
{
    public CopyBufferAllocationException(String message)
    {
        super(message);
    }
}
