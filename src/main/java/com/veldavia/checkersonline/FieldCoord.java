/*
 * Plain pair of byte coordinates x and y.
 */
package com.veldavia.checkersonline;

public class FieldCoord{
	public byte x;
	public byte y;
}
