package DalmeTix.Enums;

/**
 * How a disk reads and writes: plain use, or imaging to target disks or to the host.
 */
public enum ATADiskMode
{
    Standard,
    ImagingSourceToTarget,
    ImagingSourceToHost
}
