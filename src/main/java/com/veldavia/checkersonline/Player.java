/*
 * Plays one side of a game for the computer: it keeps its own Board, runs a Searcher on a
 * background thread and plays the result on the CheckersGraphBoard. search starts a random delay
 * timer and, when there is a choice, either a timed search or a random pick. A move is played only
 * once both the delay has passed and a result exists, whichever comes last, with the lock on this
 * Player guarding that hand-off. A second timer sets the searcher's overtime flag when thinking
 * time runs out, and stopSearch drops any pending result. generator, searcher and the position
 * must be set before search.
 */
package com.veldavia.checkersonline;

import android.os.Handler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Player
{    
    public int color;
    private Board fBoard;
    public int timeForMove;
    public Searcher searcher;
    private Timer timer;
    private SearcherTimerTask timerTask;
    private Timer delayTimer;
    private Handler searchHandler;
    /**
     * Set by the delay task when the wait is over; a result arriving earlier is parked in
     * lastMove.
     */
    private boolean canMove = false;

    /**
     * Score of the latest result, read by the delay task to decide on resigning and by acceptDraw.
     */
    private float lastEval = 0.0f;

    /**
     * Set by stopSearch so a result that arrives afterwards is not played.
     */
    private boolean stopFlag;

    public Generator generator;
    public ChessClock clock;
    public CheckersGraphBoard graphBoard;
    private Move lastMove;

    /**
     * One-shot flag: the next search with a choice picks a random legal move, halves the longest
     * delay and clears the flag.
     */
    public boolean randomMove;
    
    public Player(int color)
    {    
        this.color = color;
        this.fBoard = new Board();
        
        timeForMove = 10;
        stopFlag = false;
        
        randomMove = false;
    }
    
    public Player(int color, boolean international)
    {    
        this.color = color;
        this.fBoard = new Board(international);
        
        timeForMove = 10;
        stopFlag = false;
        
        randomMove = false;
    }
    
    public void setPosition(final int position[][])
    {                
        fBoard.setPosition(position);
    }

    public void setPosition(final int position[][], int colorToMove)
    {
        fBoard.setPosition(position, colorToMove);
    }

    private void createTimer()
    {
        timer = new Timer(); 
        timerTask = new SearcherTimerTask();
        // The Handler binds to the calling thread's Looper, so posted results run on the thread
        // that called search.
        searchHandler = new Handler();
    }
    
    private void startTimer()
    {        
        // Without a running game clock the player thinks timeForMove seconds.
        int thinkingTime = timeForMove * 1000;
        
        if (clock != null && clock.getGameTime() > 0)
        {
            // A twentieth of the remaining clock time, e.g. 60000 gives 3000; a result of 0 is
            // raised to 100 rather than firing at once.
            thinkingTime = clock.getRemainedTime() / 20;
            if (thinkingTime == 0)
                thinkingTime = 100;
        }
        
        // A new Timer and task each time, since a cancelled Timer or an already scheduled
        // TimerTask cannot be scheduled again.
        createTimer();
        startTimer(thinkingTime);
    }
    
    private void startTimer(int thinkingTime)
    {        
        timer.schedule(timerTask, thinkingTime);        
    }
    
    private void stopTimer()
    {        
        if (timer != null)
        {
            try 
            {
                timer.cancel();
                timer.purge();
            } catch (Exception e) {}
            timer = null;
        }
    }
    
    /**
     * Runs on the Timer thread and only raises overtime, so the search returns its best move so
     * far through SearchThread.
     */
    private void overtime()
    {        
        forceMove();
        stopTimer();
    }
    
    /**
     * Every chosen move passes through here; clearing lastMove and cancelling the delay timer
     * keeps the same move from being played twice.
     */
    private void playerOnSearchMove(Move move)
    {                
        canMove = false;
        lastMove = null;

        try
        {
            delayTimer.cancel();
            delayTimer.purge();
        } catch (Exception e) {}

        delayTimer = null;

        if (!stopFlag)        
        {        
            if (timer != null)
                stopTimer();

            // Only plays when this player is player1 of the board.
            if (graphBoard != null)
                if (graphBoard.player1 == this)
                    graphBoard.makeMove(move);                                        
        }

        // Reset so the next search starts unstopped even if this result was discarded.
        stopFlag = false;                
    }
    
    class SearchThread extends Thread
    {
        Move move;

        @Override
        public void run()
        {
            searcher.board = fBoard;
            move = searcher.search((byte) color);

            // Written on the search thread and read by the delay task to decide on resigning.
            lastEval = move.score;

            searchHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A result that comes before the random delay has passed is kept in lastMove,
                    // unless the search was stopped. The delay task plays it later. The lock keeps
                    // the delay task from reading canMove and lastMove between the two.
                    synchronized (Player.this)
                    {
                        if (canMove)
                            playerOnSearchMove(move);
                        else if (!stopFlag)
                            lastMove = move;
                    }
                }
            });
        }
    }

    private void searchAsync()
    {        
        Thread thread = new SearchThread();
        thread.start();
    }
    
    public int[][] getPosition()
    {
        return fBoard.getPosition();
    }

    public void search()
    {
        double rnd = Math.random();

        int maxTime = 10;

        if (randomMove)
            maxTime = 5;

        // Delay in whole seconds because rnd * maxTime is truncated first: maxTime 10 gives 1000
        // to 10000 ms, e.g. rnd 0.37 gives 3 * 1000 + 1000 = 4000 ms.
        delayTimer = new Timer();
        delayTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (Player.this)
                {
                    canMove = true;
                    // An evaluation at or below -400 makes the player resign instead of moving,
                    // posted to the Handler's thread.
                    if (lastEval <= -400)
                    {
                        stopSearch();
                        searchHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                resign();
                            }
                        });
                    }
                    else if (lastMove != null)
                    {
                        searchHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                playerOnSearchMove(lastMove);
                            }
                        });
                    }
                }
            }
        }, (int) (rnd * maxTime) * 1000 + 1000);

        List<Move> moves = generator.generate(fBoard, color);
        // With no or one legal move there is nothing to search; the move is played at once, and
        // playerOnSearchMove cancels the delay timer.
        if (moves.size() == 0)
        {
            lastEval = 0;
            playerOnSearchMove(Types.getEmptyMove());
        }
        else if (moves.size() == 1)
        {
            lastEval = 0;
            playerOnSearchMove(moves.get(0));
        }
        else
        {
            if (randomMove)
            {
                randomMove = false;
                // The random path skips createTimer, so the Handler the delay task posts to is
                // made here; the pick is played when the delay fires.
                searchHandler = new Handler();

                double rnd2 = Math.random();
                // floor(rnd2 * size) is always from 0 to size-1 because rnd2 is below 1.
                lastMove = moves.get((int) (rnd2 * moves.size()));
            } else
            {
                // Cleared so a stop from an earlier search does not discard this one.
                stopFlag = false;

                startTimer();
                searchAsync();
            }
        }
    }
    
    public synchronized void stopSearch()
    {        
        stopFlag = true;
        // overtime ends negaScout's move loops, so the search thread finishes soon.
        searcher.overtime = true;
        // A move kept for the stopped search is dropped, and its delay task with it.
        canMove = false;
        lastMove = null;
        try
        {
            delayTimer.cancel();
        } catch (Exception e) {}
    }
    
    public void forceMove()
    {        
        searcher.overtime = true;
    }
            
    /**
     * The threshold is exclusive: -150 accepts, -100 refuses.
     */
    public boolean acceptDraw()
    {                
        // accept draw only if the last evaluation is below -100
        return (lastEval < -100);
    }
    
    public void resign()
    {                
        // This player's colour loses, so colour 1 gives BlackWin and any other colour WhiteWin.
        if (graphBoard != null)
            graphBoard.gameOverWithConfirm(color == 1 ? GameResult.BlackWin : GameResult.WhiteWin);
    }
        
    class SearcherTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            overtime();
        }
    }

}
