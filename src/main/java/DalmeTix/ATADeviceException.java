package DalmeTix;

/**
 * A device operation failed; wraps the failure a command result carried.
 */
public class ATADeviceException extends Exception {

    public ATADeviceException(String message) {
        super(message);
    }

    public ATADeviceException(Throwable cause) {
        super(cause);
    }
}
