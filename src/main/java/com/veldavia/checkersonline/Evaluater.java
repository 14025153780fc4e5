/*
 * Abstract scorer holding piece values, a material-only flag and the board.
 */
package com.veldavia.checkersonline;

public abstract class Evaluater{

	public int checkerValue;
	public int queenValue;

	public boolean onlyMaterial;

	public Board board;

	public abstract float evaluate(int color);
}
