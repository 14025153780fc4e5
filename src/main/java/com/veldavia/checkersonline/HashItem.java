/*
 * Plain record of a long key with a score, depth and move.
 */
package com.veldavia.checkersonline;

public class HashItem{

    public long key;
    public float score;
    public byte depth;
    public Move move;
}
