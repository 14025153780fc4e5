/*
 * Holds a board square's x and y coordinates together with a color value.
 */
package com.veldavia.checkersonline;

public class SelectFieldCoord {
    public byte x;
    public byte y;
    public int color;
}
