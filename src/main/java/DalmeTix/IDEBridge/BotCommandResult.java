package DalmeTix.IDEBridge;

/**
 * Outcome of a bulk-only transport command.
 */
public enum BotCommandResult {
    bcOk,
    bcError,
    bcTimeout,
    bcAborted
}
