/*
 * Checks that BlockOfSectors works as a hash key on LBA and count only, ignoring the third
 * constructor argument.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BlockOfSectorsTest {

    @Test
    void KeysOnLbaAndCount() {
        Map<BlockOfSectors, String> map = new HashMap<>();
        map.put(new BlockOfSectors(1000, 256, 0L), "block");

        assertEquals("block", map.get(new BlockOfSectors(1000, 256)));
        assertNull(map.get(new BlockOfSectors(1000, 255)));
        assertNull(map.get(new BlockOfSectors(1001, 256)));
        // 1000 + 256 - 1 = 1255.
        assertEquals(1255, new BlockOfSectors(1000, 256).LastLBA());
    }
}
