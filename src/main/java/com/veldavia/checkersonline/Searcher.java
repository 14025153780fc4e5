/*
 * Abstract base for move search: a subclass implements search using the shared board, generator
 * and evaluater, and stores its choice in fBestMove for getBestMove.
 */
package com.veldavia.checkersonline;

abstract public class Searcher {
    protected Move fBestMove;
    protected byte fSearchDepth;

    public Board board;
    public Generator generator;
    public Evaluater evaluater;

    public byte depth;
    public boolean overtime;

    public Move getBestMove() { return fBestMove; }

    abstract public Move search(byte depth);
}
