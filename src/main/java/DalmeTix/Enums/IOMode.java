/*
 * How a read sectors command from IReadWriteCommandFactory moves its data: PIO or DMA.
 */
package DalmeTix.Enums;

public enum IOMode
{
    PIO,
    DMA
}
