package Common.Enums;

/**
 * Outcome of an ATA command.
 */
public enum ATAResult
{
    ataOk,
    /** The device ended the command with the ERR status bit. */
    ataERR,
    ataUserAborted,
    /** The data request (DRQ) phase did not come or did not end in time. */
    ataDRQTimeout,
    /** The device did not become ready (DRDY) in time. */
    ataRDYTimeout,
    /** The device stopped answering. */
    ataHangUp
}
