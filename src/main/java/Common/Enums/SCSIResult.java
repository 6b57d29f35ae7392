package Common.Enums;

/**
 * Outcome of a read, write or SCSI command.
 */
public enum SCSIResult
{
    scsiOk,
    scsiError,
    scsiTimeout,
    scsiAborted,
    /** The operating system's device could not be opened or used. */
    scsiLinuxDeviceDisabled,
    sourcePowerOff,
    targetPowerOff,
    /** Not done yet: the data is delivered later or was delivered elsewhere. */
    Postponed
}
