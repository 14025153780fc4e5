/*
 * Checks the chess clock attached to a Robolectric TextView: stopping it adds the increment to the
 * time left, a stopped clock holds its time, and running out fires the end-of-time callback once,
 * zeroes the clock and shows zero. Both tests sleep in real time, so the assertions allow ranges
 * instead of exact values.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChessClockTest {
    @Test
    public void stoppingCreditsTheIncrement() throws Exception {
        ChessClock clock = new ChessClock(new TextView(RuntimeEnvironment.getApplication()));
        clock.setGameTime(10);
        clock.setIncrement(3);
        clock.start();
        Thread.sleep(200);
        clock.stop();
        int left = clock.getRemainedTime();
        // Ten seconds plus a three-second increment is 13000 ms, less about 200 ms of sleep, which
        // gives 12800; the lower bound leaves room for timer lag.
        assertTrue(left > 12000 && left <= 12800);
        assertFalse(clock.isStarted());
        // a stopped clock keeps its time, and one set from outside before it starts shows that
        Thread.sleep(100);
        assertEquals(left, clock.getRemainedTime());
        ChessClock fresh = new ChessClock(new TextView(RuntimeEnvironment.getApplication()));
        fresh.setGameTime(60);
        fresh.setRemainedTime(45000);
        assertEquals(45000, fresh.getRemainedTime());
    }

    @Test
    public void theFlagFallsWhenTheTimeIsUsedUp() throws Exception {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        ChessClock clock = new ChessClock(view);
        int[] ended = {0};
        clock.setListener(new ChessClockListener() {
            public void onStart() {
            }

            public void onStop() {
            }

            // A counter in a one-element array, so the anonymous listener can change it while the
            // test reads it.
            public void onEndTime() {
                ended[0]++;
            }
        });
        clock.setGameTime(1);
        // The increment does not save the clock here, because it is added only on a stop and the
        // one-second game ends without one.
        clock.setIncrement(5);
        clock.start();
        AppTestBase.waitUntil(() -> ended[0] > 0, 5000);
        // The extra idle time would expose a second onEndTime call, which the next assertion rules
        // out.
        AppTestBase.idleFor(100);
        assertEquals(1, ended[0]);
        assertEquals(0, clock.getRemainedTime());
        assertFalse(clock.isStarted());
        assertEquals("00:00:00", view.getText().toString());

        // after a reset the next game credits the increment again
        clock.reset();
        clock.start();
        clock.stop();
        // The five-second increment is credited again, so the time left after an immediate stop is
        // more than 5000 ms.
        assertTrue(clock.getRemainedTime() > 5000);
    }
}
