package DalmeTix.USB;

public class USBFlashInfo {
}
