/*
 * Whether IdentifyDevice found a disk; ATAIdentifyStatusWithData pairs it with the identify data.
 */
package DalmeTix.Enums;

public enum ATAIdentifyStatus
{
    idsDiskDetected,
    idsNotDetected
}
