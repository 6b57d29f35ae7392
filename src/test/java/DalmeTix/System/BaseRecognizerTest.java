/*
 * Tests DQ77KBRecognizer's controller list, with and without the IDE bridge, whose presence
 * follows the BRIDGE folder. Channels() checks every channel's port kind and returns the channel
 * indexes in list order. These let the tests compare controller order, type and channel layout.
 */
package DalmeTix.System;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.USB.USBController;

import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

class BaseRecognizerTest {
    /**
     * lsusb lists the IDE bridge while this folder exists.
     */
    private static final File BRIDGE = new File(System.getenv("IDE_BRIDGE_IMAGES"));

    @AfterEach
    void Unplug() {
        // Deleting the folder unplugs the bridge, so the next test starts without it.
        BRIDGE.delete();
    }

    private static List<Object> Channels(ATAController controller, PortCommutation port) {
        controller.Channels().forEach(channel -> assertEquals(port, channel.Port()));
        // The indexes come back as boxed Bytes, which is why the expected lists use (byte) values.
        return controller.Channels().stream().map(ATAChannel::Index).collect(Collectors.toList());
    }

    private static void AssertUsbAndBridge(ATAController usb, ATAController bridge) {
        assertTrue(usb instanceof USBController);
        assertEquals(List.of((byte) 0, (byte) 1, (byte) 2, (byte) 3), Channels(usb, PortCommutation.USB));
        assertTrue(bridge instanceof IDEBridgeController);
        assertEquals(List.of((byte) 0), Channels(bridge, PortCommutation.IDE));
        for (ATADeviceLocation location : ATADeviceLocation.values()) {
            // Before any identification, each device slot of the bridge channel holds an
            // ATAUnknownDevice.
            assertTrue(bridge.Channels().get(0).Devices()[location.ordinal()] instanceof ATAUnknownDevice);
        }
    }

    /**
     * Needs the AHCI stand-in (stubs/native/AHCI.c): the board's listing has the AHCI controller.
     */
    @Test
    void RecognizesTheBoardWithAndWithoutTheBridge() throws Exception {
        ATAController[] controllers = new DQ77KBRecognizer().Recognize();
        assertEquals(2, controllers.length);
        assertTrue(controllers[0] instanceof AHCIController);
        // The AHCI channels are listed with indexes 0, 1, 3, 2 in that order.
        assertEquals(List.of((byte) 0, (byte) 1, (byte) 3, (byte) 2), Channels(controllers[0], PortCommutation.SATA));
        assertTrue(controllers[1] instanceof USBController);

        BRIDGE.mkdirs();
        controllers = new DQ77KBRecognizer().Recognize();
        // With the bridge present, its controller comes third, after USB.
        assertEquals(3, controllers.length);
        AssertUsbAndBridge(controllers[1], controllers[2]);
    }

    @Test
    void ListingWithoutAhciControllerGivesNoAhciController() throws Exception {
        BRIDGE.mkdirs();
        String listing = Helper.RunShellCommand("lspci -v");
        // The listing is cut before "00:1f.2", which drops the AHCI entry and everything after it.
        // If that text were missing, indexOf would return -1 and substring would throw.
        ATAController[] controllers = new DQ77KBRecognizer().CreateControllers(listing.substring(0, listing.indexOf("00:1f.2")));
        assertEquals(2, controllers.length);
        AssertUsbAndBridge(controllers[0], controllers[1]);
    }
}
