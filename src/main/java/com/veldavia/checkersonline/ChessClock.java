/*
 * Runs a game clock shown in a TextView, counting down from a game time with a per-move increment,
 * or counting up when no game time is set. Times are held in milliseconds: fElapsedTime
 * accumulates across stops and the running segment is measured from fStartTime. While running, a
 * java.util.Timer posts an update message every millisecond to a Handler, whose thread redraws the
 * text and detects when time runs out.
 */
package com.veldavia.checkersonline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ChessClock {
    private int fCurrentTime;
    private int fTime;
    private int fIncrement;
    private String fStrTime;
    private long fStartTime;
    private long fElapsedTime;
    private boolean fStarted;
    private boolean endTime;
    private Timer fTimer;
    private TextView container;
    private ChessClockListener listener;
    private Handler handler;

    private long time() {
        Date date = new Date();
        return date.getTime();
    }

    private void setTime(int aTime) {
        fTime = aTime;
        setStrTime();
        container.setText(fStrTime);
    }

    /**
     * Returns hours*3600 + minutes*60 + seconds unchanged by passing it through Date, so
     * "00:00:00" yields 0.
     */
    private long strToTime(String aTime) {
        String[] arr = aTime.split(":");
        Date date = new Date(Integer.parseInt(arr[0], 10) * 3600 + Integer.parseInt(arr[1], 10) * 60 + Integer.parseInt(arr[2], 10));
        return date.getTime();
    }

    private void setStrTime() {
        int tempTime = fTime;
        fStrTime = secondsToStrTime(tempTime);
    }

    /**
     * Takes milliseconds despite the parameter name: 3725000 becomes 3725 s, giving "01:02:05";
     * anything under 1000 also gives 00:00:00.
     */
    private String secondsToStrTime(int seconds) {
        String result;
        if (seconds == 0) {
            result = "00:00:00";
        } else {
            String str = "";
            seconds /= 1000;
            int h = seconds / 3600;
            if (h < 10) str += "0";
            str += Integer.toString(h) + ":";
            seconds %= 3600;
            h = seconds / 60;
            if (h < 10) str += "0";
            str += Integer.toString(h) + ":";
            seconds %= 60;
            h = seconds % 60;
            if (h < 10) str += "0";
            str += Integer.toString(h);
            result = str;
        }
        return result;
    }

    /**
     * The task runs on the timer's own thread and only posts a message, so the TextView is changed
     * only on the Handler's thread.
     */
    private void createTimer() {
        fTimer = new Timer();
        fTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (fStarted) {
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("update", true);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }, 1, 1);
    }

    private void updateText() {
        // fTime above 0 means count down toward zero; otherwise the elapsed time is shown counting
        // up.
        long elapsed = fStarted ? time() - fStartTime + fElapsedTime : fElapsedTime;
        if (fTime > 0) {
            if (fTime > elapsed) {
                container.setText(secondsToStrTime(fTime - (int) elapsed));
            } else if (!endTime) {
                // Update messages still queued after the flag fell find endTime set and do nothing.
                endTime = true;
                if (listener != null) listener.onEndTime();
                container.setText("00:00:00");
                stop();
            }
        } else {
            container.setText(secondsToStrTime((int) elapsed));
        }
    }

    private void createHandler() {
        // The no-argument Handler binds to the Looper of the thread that builds the clock, so that
        // thread needs a Looper and all redraws run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (data.containsKey("update"))
                    updateText();
            }
        };
    }

    private void init() {
        fTime = 0;
        fIncrement = 0;
        fStrTime = "";
        fStartTime = 0;
        fElapsedTime = 0;
        fStarted = false;
        endTime = false;
        fTimer = null;

        fCurrentTime = (int) strToTime("00:00:00");
        setStrTime();
        container.setText(fStrTime);

        createHandler();
    }

    public ChessClock(TextView container) {
        // Must be set before init, which writes to it.
        this.container = container;
        init();
    }

    public int getGameTime() {
        return (fTime / 1000);
    }

    /**
     * Takes seconds and stores milliseconds.
     */
    public void setGameTime(int aValue) {
        setTime(aValue * 1000);
    }

    public int getIncrement() {
        return (fIncrement / 1000);
    }

    public void setIncrement(int aValue) {
        fIncrement = aValue * 1000;
    }

    public boolean isStarted() {
        return fStarted;
    }

    public int getRemainedTime() {
        long elapsed;

        // As in updateText, a stopped clock counts only the stored total.
        if (!fStarted)
            elapsed = fElapsedTime;
        else {
            elapsed = (time() - fStartTime) + fElapsedTime;
        }
        if (fTime >= elapsed) return fTime - (int) elapsed;
        else return 0;
    }

    /**
     * value is remaining milliseconds: with fTime 300000 and value 120000, fElapsedTime becomes
     * 180000; a running clock restarts its segment now so earlier time in it is not counted again.
     */
    public void setRemainedTime(int value) {
        fElapsedTime = fTime - value;
        if (fStarted)
            fStartTime = time();
        else updateText();
    }

    public void start() {
        if (listener != null)
            listener.onStart();
        fStartTime = time();
        fStarted = true;
        createTimer();
    }

    public void stop() {
        if (fTimer != null) {
            fTimer.cancel();
            fTimer.purge();
            fTimer = null;
        }
        // The segment is added to elapsed time and, unless the flag fell, the increment is taken
        // back: a 20000 ms move with a 5000 ms increment adds 15000.
        if (fStarted) {
            fStarted = false;
            fElapsedTime += time() - fStartTime;
            if (!endTime) {
                fElapsedTime -= fIncrement;
                updateText();
            }
            if (listener != null)
                listener.onStop();
        }
    }

    /**
     * Stops (possibly crediting the increment), clears the flag and sets elapsed time to 0.
     */
    public void reset() {
        stop();
        endTime = false;
        fCurrentTime = (int) strToTime("00:00:00");
        fElapsedTime = fCurrentTime;
        setStrTime();
    }

    public void setListener(ChessClockListener listener) {
        this.listener = listener;
    }

}
