package DalmeTix.Enums;

/**
 * Direction of a command's data phase, seen from the host: none, from the device, to the device.
 */
public enum DataDirection
{
    ddNone,
    ddIn,
    ddOut
}
