package DalmeTix.IDEBridge;

/**
 * Outcome of a bulk-only transport command and the count of bytes its data phase moved.
 */
public class BotCommandResultWithData {
    private final BotCommandResult __Result;
    private final int __TransferredBytes;

    public BotCommandResultWithData(BotCommandResult result, int transferredBytes) {
        __Result = result;
        __TransferredBytes = transferredBytes;
    }

    public BotCommandResult Result() {
        return __Result;
    }

    public int TransferredBytes() {
        return __TransferredBytes;
    }
}
