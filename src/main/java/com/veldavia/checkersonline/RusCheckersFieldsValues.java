/*
 * Holds the 8 by 8 square bonus tables that RusCheckersEvaluater adds to piece values, indexed as
 * [y - 2][x - 2].
 */
package com.veldavia.checkersonline;

public class RusCheckersFieldsValues {
	/**
	 * Bonus for a white checker, rising from 10 in row 6 to 50 in row 1; rows 0 and 7 and the
	 * alternate squares add nothing.
	 */
	public static final int[][] WHITE_CHECKER_FIELDS = new int[][]{
        { 0, 0, 0, 0, 0, 0, 0, 0 },
        { 50, 0, 50, 0, 50, 0, 50, 0 },
        { 0, 40, 0, 40, 0, 40, 0, 40 },
        { 35, 0, 35, 0, 35, 0, 35, 0 },
        { 0, 30, 0, 30, 0, 30, 0, 30 },
        { 20, 0, 20, 0, 20, 0, 20, 0 },
        { 0, 10, 0, 10, 0, 10, 0, 10 },
        { 0, 0, 0, 0, 0, 0, 0, 0 }
    };

    /**
     * Row-mirrored form of the white table, rising from 10 in row 1 to 50 in row 6.
     */
    public static final int[][] BLACK_CHECKER_FIELDS = new int[][]{
        { 0, 0, 0, 0, 0, 0, 0, 0 },
        { 10, 0, 10, 0, 10, 0, 10, 0 },
        { 0, 20, 0, 20, 0, 20, 0, 20 },
        { 30, 0, 30, 0, 30, 0, 30, 0 },
        { 0, 35, 0, 35, 0, 35, 0, 35 },
        { 40, 0, 40, 0, 40, 0, 40, 0 },
        { 0, 50, 0, 50, 0, 50, 0, 50 },
        { 0, 0, 0, 0, 0, 0, 0, 0 }
    };

    /**
     * Queen bonus, highest at 70 on the two central squares of the diagonal from row 6, column 1
     * to row 1, column 6.
     */
    public static final int[][] QUEEN_FIELDS = new int[][]
    {
        { 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 10, 0, 10, 0, 30, 0 },
        { 0, 10, 0, 10, 0, 60, 0, 0 },
        { 0, 0, 10, 0, 70, 0, 10, 0 },
        { 0, 10, 0, 70, 0, 10, 0, 0 },
        { 0, 0, 60, 0, 10, 0, 10, 0 },
        { 0, 30, 0, 10, 0, 10, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0 }
    };
}
