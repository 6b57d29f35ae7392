package dalmetix.Enums;

/**
 * Position of a device on its channel. The ordinal is the device number that the USB IDE bridge
 * takes: 0 for master, 1 for slave.
 */
public enum ATADeviceLocation
{
    dlMaster,
    dlSlave
}
