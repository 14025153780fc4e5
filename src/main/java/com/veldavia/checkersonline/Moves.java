/*
 * Builds static tables of single-step checker moves on an 8 x 8 board, indexed by [row][col] of
 * the starting square, with square indexes row * 8 + col. fillMoves must be called before either
 * table is read, and squares with no step keep a null entry. Black checkers step to row + 1, and
 * each white move is the reverse of a black one.
 */
package com.veldavia.checkersonline;

import java.util.ArrayList;

public class Moves{

	public static ArrayList<Move> blackCheckerMoves[][];
	public static ArrayList<Move> whiteCheckerMoves[][]; 

	public static void fillMoves(){
		whiteCheckerMoves = new ArrayList[8][8];
		blackCheckerMoves = new ArrayList[8][8];

		// row stops at 6 because each step targets row + 1; the condition below keeps only squares
		// where row + col is odd.
		for(int row = 0; row < 7; row++)
            for(int col = 0; col <= 7 ; col++){

				if((row + 1) % 2 == 0 && (col + 1) % 2 != 0 ||
				   (row + 1) % 2 != 0 && (col + 1) % 2 == 0)
               {
					// Types.EMPTY_CHECKERS_POSITION is indexed with a +2 offset on both axes; a
					// step is added only where the target entry equals 0.
					if(Types.EMPTY_CHECKERS_POSITION[row + 2 + 1][col + 2 + 1] == 0){
						Move mov = new Move();
						mov.src = (byte)(row * 8 + col);
						mov.dst = (byte)((row + 1) * 8 + col + 1);

						// Example: row 6, col 1 gives src 49 and dst 58, a promoting black move;
						// its white reverse, 58 to 49, does not promote.
						if(row + 1 == 7){  //checker becomes king
							mov.transformation = true;
							mov.initFigure = Types.CHECKER;
							mov.finalFigure = Types.CHECKER_QUEEN;
						}

						if(blackCheckerMoves[row][col] == null){
							blackCheckerMoves[row][col] = new ArrayList<Move>();
						}

						blackCheckerMoves[row][col].add(mov);

						Move movWC = new Move(); //for white checker
						movWC.src = mov.dst;  //mov.src, mov.dst - indexes in empty board
						movWC.dst = mov.src;

						if(row == 0){  //checker becomes king
							movWC.transformation = true;
							movWC.initFigure = Types.CHECKER;
							movWC.finalFigure = Types.CHECKER_QUEEN;
						}

						if(whiteCheckerMoves[row + 1][col + 1] == null){
							whiteCheckerMoves[row + 1][col + 1] = new ArrayList<Move>();
						}

						whiteCheckerMoves[row + 1][col + 1].add(movWC);
					}

					// Same as above, for the step to col - 1.
					if(Types.EMPTY_CHECKERS_POSITION[row + 2 + 1][col + 2 - 1] == 0){
						Move mov = new Move();
						mov.src = (byte)(row * 8 + col);
						mov.dst = (byte)((row + 1) * 8 + col - 1);

						if(row + 1 == 7){
							mov.transformation = true;
							mov.initFigure = Types.CHECKER;
							mov.finalFigure = Types.CHECKER_QUEEN;
						}

						if(blackCheckerMoves[row][col] == null){
							blackCheckerMoves[row][col] = new ArrayList<Move>();
						}

						blackCheckerMoves[row][col].add(mov);

						Move movWC = new Move(); //for white checker
						movWC.src = mov.dst;  //mov.src, mov.dst - indexes in empty board
						movWC.dst = mov.src;

						if(row == 0){
							movWC.transformation = true;
							movWC.initFigure = Types.CHECKER;
							movWC.finalFigure = Types.CHECKER_QUEEN;
						}

						if(whiteCheckerMoves[row + 1][col - 1] == null){
							whiteCheckerMoves[row + 1][col - 1] = new ArrayList<Move>();
						}

						whiteCheckerMoves[row + 1][col - 1].add(movWC);
					}					
				}
			}
	}
}
