/*
 * Drives a CommonThread through two actions and a stop. SetAction arms an action and Notify runs
 * it; IsActionAllowed stays true while it runs and turns false when it ends. Result then gives the
 * return value, or null when the action threw. The test waits on the result monitor and notifies
 * the action monitor so that the stopped thread ends.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class CommonThreadTest {

    private final Object __ActionMonitor = new Object();
    private final Object __ResultMonitor = new Object();

    /**
     * Waits in 100 ms steps for up to 5 s until the action is no longer allowed; on timeout it
     * just returns and the assertions after it fail.
     */
    private void AwaitResult(CommonThread thread) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (__ResultMonitor) {
            while (thread.IsActionAllowed() && System.currentTimeMillis() < end) {
                __ResultMonitor.wait(100);
            }
        }
    }

    @Test
    void RunsEachActionOnceAndStops() throws Exception {
        CommonThread thread = new CommonThread(__ActionMonitor, __ResultMonitor);
        thread.start();
        CountDownLatch release = new CountDownLatch(1);

        thread.SetAction(params -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                return null;
            }
            return (Integer)params[0] * 2;
        }, new Object[] {21});
        assertTrue(thread.IsActionAllowed());
        thread.Notify();
        // The action is blocked on the latch, so 50 ms later it must still count as running.
        Thread.sleep(50);
        assertTrue(thread.IsActionAllowed());
        release.countDown();
        AwaitResult(thread);
        assertFalse(thread.IsActionAllowed());
        // The parameter 21 doubled gives 42.
        assertEquals(42, thread.Result());

        thread.SetAction(params -> {
            throw new IllegalStateException("fails");
        }, new Object[] {});
        thread.Notify();
        AwaitResult(thread);
        assertFalse(thread.IsActionAllowed());
        assertNull(thread.Result());

        thread.Stop();
        assertTrue(thread.Stopped());
        // The notify on the action monitor wakes the stopped thread, which must then end within
        // the 2 s join.
        synchronized (__ActionMonitor) {
            __ActionMonitor.notify();
        }
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
