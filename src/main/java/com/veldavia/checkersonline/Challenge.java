/*
 * Holds one game challenge or game as plain public fields: author, the two players and their
 * ratings, rating limits and changes, time settings, result and whether the game has started.
 */
package com.veldavia.checkersonline;

public class Challenge {
    public int authorId;
    public String authorName;
    public int whitePlayer;
    public String gameDate;
    public String gameId;
    public int color;
    public int secValue;
    public int levelValue;
    public int minValue;
    public int kind;
    public int raitingGame;
    public int minRating;
    public int maxRating;
    public int wRatingInc;
    public int bRatingInc;
    public int gameResult;
    public int blackPlayer;
    public int whiteRating;
    public int blackRating;
    public long whiteTime;
    public long blackTime;
    public int isStarted;
}
