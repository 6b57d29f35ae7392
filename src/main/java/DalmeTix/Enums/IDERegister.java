package DalmeTix.Enums;

/**
 * The ATA command block registers 1-7 (features/error, sector count, LBA low, LBA mid, LBA high,
 * device, command/status) and the alternate status/device control register.
 */
public enum IDERegister
{
    ir1,
    ir2,
    ir3,
    ir4,
    ir5,
    ir6,
    ir7,
    irAlt
}
