package DalmeTix.IDEBridge;

public class BotCommandResultWithData {
    private final BotCommandResult __Result;

    public BotCommandResultWithData(BotCommandResult result) {
        __Result = result;
    }

    public BotCommandResult Result() {
        return __Result;
    }
}
