package dalmetix.Enums;

/**
 * The kind of port a channel reaches its device through.
 */
public enum PortCommutation
{
    None,
    IDE,
    SATA,
    USB
}
