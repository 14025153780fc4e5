/*
 * Abstract move generator for a board and color, sharing ±1 step offsets.
 */
package com.veldavia.checkersonline;

import java.util.List;

public abstract class Generator{

    protected byte[] DX_DIRECTION = { -1, 1 };
    protected byte[] DY_DIRECTION = { -1, 1 };

    public NotationType notationType;

	public abstract  List<Move> generate(Board board, int color);
}
