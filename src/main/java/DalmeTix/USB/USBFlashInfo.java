package DalmeTix.USB;

/**
 * What a flash drive tells of itself in place of IDENTIFY DEVICE data: its INQUIRY strings and
 * serial number, and its capacity from READ CAPACITY.
 */
public class USBFlashInfo {
    private final String __Vendor;
    private final String __Model;
    private final String __FirmwareRevision;
    private final String __SerialNumber;
    private final long __SectorCount;

    public USBFlashInfo(String vendor, String model, String firmwareRevision, String serialNumber, long sectorCount) {
        __Vendor = vendor;
        __Model = model;
        __FirmwareRevision = firmwareRevision;
        __SerialNumber = serialNumber;
        __SectorCount = sectorCount;
    }

    public String Vendor() {
        return __Vendor;
    }

    public String Model() {
        return __Model;
    }

    public String FirmwareRevision() {
        return __FirmwareRevision;
    }

    public String SerialNumber() {
        return __SerialNumber;
    }

    /**
     * The number of sectors: READ CAPACITY's last LBA plus one.
     */
    public long SectorCount() {
        return __SectorCount;
    }
}
