package DalmeTix.Enums;

/**
 * What ATADisk.WaitReadingWithRarePowerChecks reports about the read-ahead thread.
 */
public enum ReadingState
{
    IsReading,
    Finished,
    SourcePoweredOff,
    TargetPoweredOff
}
