/*
 * Callbacks ChessClock fires when it starts, stops and runs out of time.
 */
package com.veldavia.checkersonline;

public interface ChessClockListener {
    void onStart();
    void onStop();
    void onEndTime();
}
