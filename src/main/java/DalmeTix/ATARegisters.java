package DalmeTix;

import DalmeTix.Enums.IDERegister;

/**
 * One set of ATA task-file registers: ir1 feature/error, ir2 sector count, ir3 LBA low, ir4 LBA
 * mid, ir5 LBA high, ir6 device, ir7 command/status, irAlt device control/alternate status. An
 * LBA48 command uses two sets, the second one holding the high bytes.
 */
public class ATARegisters {
    private final byte[] __Values = new byte[IDERegister.values().length];

    public void Set(IDERegister register, byte value) {
        __Values[register.ordinal()] = value;
    }

    public byte Get(IDERegister register) {
        return __Values[register.ordinal()];
    }
}
