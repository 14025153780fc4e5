/*
 * Holds one square's enable flag, figure code, coordinates and numInList.
 */
package com.veldavia.checkersonline;

public class Field{
	public boolean enable;
	public byte figure;

	public byte x;
	public byte y;
	public byte numInList;
}
