/*
 * Plain holder of user preferences: language, game kind, skins, display toggles, autosave, sounds,
 * level and opening-book use.
 */
package com.veldavia.checkersonline;

public class GameSettings{

    public String lang;

    public int gameKind;
    public int figuresSkin;
    public int fieldsSkin;

    public boolean automove;
    public boolean lastMove;
    public boolean legalMoves;
    public boolean autosave;
    public boolean sounds;

    public int level;
    public boolean useOpeningsBook;
}
