/*
 * Possible game outcomes, with several kinds of draw and a cancel.
 */
package com.veldavia.checkersonline;

public enum GameResult{
    None,
    WhiteWin,
    BlackWin,
    Draw,
    DrawRepetitionPosition,
    DrawStalemate,
    DrawInsufficientMaterial,
    Cancel
}
