/*
 * A checked exception that carries only a message about a SCSI device.
 */
package DalmeTix.SCSI;

public class SCSIDeviceException extends Exception {

    public SCSIDeviceException(String message) {
        super(message);
    }
}
