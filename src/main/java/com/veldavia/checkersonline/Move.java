/*
 * Plain mutable record of a move's squares, captures, score and figure change; no logic or checks.
 */
package com.veldavia.checkersonline;

import java.util.List;

public class Move{

	public byte src;
	public byte dst;

	public List<Field> captured;
	public List<Byte> fields;

    public float score;

	public boolean transformation;
	public byte initFigure;
	public byte finalFigure;
}
