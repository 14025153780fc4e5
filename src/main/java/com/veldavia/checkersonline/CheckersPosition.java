/*
 * Holds a board grid: 14 by 14 cells when built for online play, otherwise 12 by 12.
 */
package com.veldavia.checkersonline;

public class CheckersPosition {
    public int[][] elements;
    public CheckersPosition(boolean forOnline) {
        if (forOnline)
            elements = new int[14][14];
        else
            elements = new int[12][12];
    }
}
