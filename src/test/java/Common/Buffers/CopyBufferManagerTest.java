/*
 * Tests the shared CopyBufferManager instance. A buffer allocated with a count becomes free only
 * after that many frees, by the manager or by the buffer itself, and is then handed out again.
 * FreeAll frees only the buffers of the owner given.
 */
package Common.Buffers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CopyBufferManagerTest {

    @Test
    void BufferIsFreeAfterAsManyFreesAsItsCountAndIsHandedOutAgain() throws Exception {
        Object owner = new Object();
        CopyBufferManager manager = CopyBufferManager.Instance();
        CopyBuffer buffer = manager.Allocate(3, owner);

        manager.Free(buffer);
        // A free by the buffer itself counts too: two of three so far, so the buffer is still
        // taken.
        buffer.Free();
        assertFalse(buffer.IsFree());
        manager.Free(buffer);
        assertTrue(buffer.IsFree());
        assertSame(CopyBufferState.Free, buffer.State());

        // The buffer just freed is the one the next allocation returns.
        CopyBuffer again = manager.Allocate(1, owner);
        assertSame(buffer, again);
        assertFalse(again.IsFree());
        // The manager is shared between tests, so each test frees what it took.
        manager.FreeAll(owner);
    }

    @Test
    void FreeAllFreesOnlyWhatTheOwnerHolds() throws Exception {
        Object reader = new Object();
        Object writer = new Object();
        CopyBufferManager manager = CopyBufferManager.Instance();
        CopyBuffer first = manager.Allocate(2, reader);
        CopyBuffer second = manager.Allocate(5, reader);
        CopyBuffer other = manager.Allocate(1, writer);

        // Freeing the reader's two buffers must leave the writer's buffer allocated.
        manager.FreeAll(reader);

        assertTrue(first.IsFree());
        assertTrue(second.IsFree());
        assertFalse(other.IsFree());
        manager.FreeAll(writer);
        assertTrue(other.IsFree());
    }
}
