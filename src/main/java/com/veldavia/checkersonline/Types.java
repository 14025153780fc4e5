/*
 * Holds the shared board codes, the padded starting layouts and the static helpers that turn moves
 * to and from text. A square is a single index, x + y * (boardSide + 1). strToMove and moveToStr
 * convert between that index and a pair of digits. The moveToStr* variants print a move in other
 * notations, assuming rows of 8 or 10 cells. copyMove and moveInMoves let callers clone a move, or
 * find the generated move that matches a parsed one, by comparing src, dst and the intermediate
 * fields.
 */
package com.veldavia.checkersonline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Types
{
	// GLOBAL CONSTANTS
	
	public static final int BOARD_SIZE = 7;
	public static final int EMPTY_FIELD = 0;
	public static final int WHITE_FIGURE = 1;
	public static final int BLACK_FIGURE = 2;
	public static final int BLACK_AND_WHITE = 3;
	/**
	 * getEmptyMove starts every move's score at MIN_SCORE.
	 */
	public static final int MIN_SCORE = -1000000;
	public static final int MAX_SCORE =  1000000;
	
	// Constants for chess
	public static final int ROOK = 16;
	public static final int QUEEN = 20;
	public static final int BISHOP = 12;
	public static final int KNIGHT = 8;	
	public static final int KING = 24;
	public static final int PAWN = 4;
	public static final int ROOK_M = 28;
	public static final int PAWN_M = 44;
	public static final int KING_M = 32;
	
	/**
	 * Matches the pieces per colour in INIT_CHECKERS_POSITION: 3 rows of 4.
	 */
	public static final int CHECKERS_COUNT = 12;
	/**
	 * Matches the pieces per colour in INIT_INTER_CHECKERS_POSITION: 4 rows of 5.
	 */
	public static final int INTER_CHECKERS_COUNT = 20;
	/**
	 * Each coloured code is CHECKER or CHECKER_QUEEN plus WHITE_FIGURE or BLACK_FIGURE: 5 = 4 + 1,
	 * 6 = 4 + 2, 9 = 8 + 1, 10 = 8 + 2.
	 */
	public static final int BLACK_CHECKER = 6;
	public static final int WHITE_CHECKER = 5;
	public static final int CHECKER = 4;
	public static final int CHECKER_QUEEN = 8;
	public static final int CHECKER_VALUE = 100;
	public static final int BLACK_QUEEN = 10;
	public static final int WHITE_QUEEN = 9;
	
	// constants for interchess and draughts
	public static final int INTER_BOARD_SIZE = 9;
	
	
	// Constant arrays
	public static int EMPTY_CHECKERS_POSITION[][] = {
		{252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252}
	};
	
	/**
	 * The same two-cell 252 frame, here around a 10 x 10 inner block, giving 14 x 14.
	 */
	public static int EMPTY_INTER_CHECKERS_POSITION[][] = {
		{252,252,252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252,252,252}
	};	
	
	/**
	 * Black checkers fill alternate cells of inner rows 2 to 4 and white ones rows 7 to 9, leaving
	 * rows 5 and 6 empty.
	 */
	public static int INIT_CHECKERS_POSITION[][] = {
		{252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,252,252},
		{252,252,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,252,252},
		{252,252,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252}
	};	
	
	/**
	 * Black fills alternate cells of rows 2 to 5 and white rows 8 to 11; rows 6 and 7 start empty.
	 */
	public static int INIT_INTER_CHECKERS_POSITION[][] = {
		{252,252,252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,252,252},
		{252,252,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,252,252},
		{252,252,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,BLACK_CHECKER,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,252,252},
		{252,252,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,252,252},
		{252,252,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,252,252},
		{252,252,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,WHITE_CHECKER,EMPTY_FIELD,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252,252,252},
		{252,252,252,252,252,252,252,252,252,252,252,252,252,252}
	};	
	
	
	// METHODS
	public static boolean moveIsCapture(Move current)
	{
		// Only captured decides this, and a null list counts as no capture; fields is not
		// consulted.
		return current.captured != null && current.captured.size() > 0;
	}
	
	public static boolean moveIsEmpty(Move cur_move)
	{
		// Only src and dst are checked; fields, captured and score are ignored.
		return cur_move.src == 0 && cur_move.dst == 0;
	}
	
	public static Move getEmptyMove()
	{
		// src and dst are left as new Move() sets them; both lists start null.
		Move temp = new Move();

		temp.fields = null;
		temp.captured = null;
		temp.initFigure = EMPTY_FIELD;
		temp.finalFigure = EMPTY_FIELD;
		temp.transformation = false;
		temp.score = MIN_SCORE;

		return temp;
	}

	public static Move copyMove(Move origin)
	{
		// Starting from getEmptyMove means a null list in origin stays null in the copy.
		Move move = getEmptyMove();

		move.src = origin.src;
		move.dst = origin.dst;
		move.initFigure = origin.initFigure;
		move.finalFigure = origin.finalFigure;
		move.transformation = origin.transformation;
		move.score = origin.score;

		if(origin.fields != null)
		{
			// Always an ArrayList, even when origin holds a LinkedList, such as one built by
			// strToMove.
			move.fields = new ArrayList<Byte>();
			for(int i = 0; i < origin.fields.size(); i++)
				move.fields.add( origin.fields.get(i) );
		}

		if(origin.captured != null)
		{
			move.captured = new ArrayList<Field>();
			for(int i = 0; i < origin.captured.size(); i++)
			{
				Field origin_captured_i = origin.captured.get(i);
				// Each captured Field is rebuilt, so editing the copy's entries leaves origin's
				// unchanged.
				Field captured_i = new Field();
				captured_i.enable = origin_captured_i.enable;
				captured_i.figure = origin_captured_i.figure;
				captured_i.numInList = origin_captured_i.numInList;
				captured_i.x = origin_captured_i.x;
				captured_i.y = origin_captured_i.y;
				move.captured.add(captured_i);
			}
		}

		return move;
	}
	
	public static Move strToMove(String strMove, byte boardSide)
	{
		Move move = getEmptyMove();

		boolean captureForm;

		// Without a ':' the array has one element, and the string is split again on '-'.
		String field[] = strMove.split(":");
		if(field.length > 1)
		{
			// Only the ':' form, a capture, fills fields.
			captureForm = true;
			move.fields = new LinkedList<Byte>();
		}
		else
		{
			captureForm = false;
			field = strMove.split("-");
		}

		// Each token's first two characters are single x and y digits, so each coordinate is 0 to
		// 9. With boardSide 7, "23:45:67" gives src 2 + 3*8 = 26 and middle field 4 + 5*8 = 44
		// (added to fields). It gives dst 6 + 7*8 = 62, which is then appended too, so fields is
		// [44, 62].
		for (int i = 0; i < field.length; i++) {
			if (i == 0) {
				move.src = (byte) (Integer.parseInt("" + field[i].charAt(0))
									+ Integer.parseInt("" + field[i].charAt(1))
									* (boardSide + 1));
			} 
			else {
				if (i == field.length - 1) {
					move.dst = (byte) (Integer.parseInt("" + field[i].charAt(0))
										+ Integer.parseInt("" + field[i].charAt(1))
										* (boardSide + 1));
				} 
				else {
					move.fields.add((byte) (Integer.parseInt("" + field[i].charAt(0))
										+ Integer.parseInt("" + field[i].charAt(1))
										* (boardSide + 1)));
				}
			}
		}
		
		// capture moves also list the destination as the last field
		if (captureForm)
			move.fields.add( move.dst );
		
		return move;
	}
	
	
	/**
	 * Returns the list's own element, not a copy, for the first variant with equal src, dst and
	 * intermediate fields. Returns null when none matches.
	 */
	public static Move moveInMoves(Move move, List<Move> variants)
	{
		for (int i = 0; i < variants.size(); i++) {
			
			Move temp = variants.get(i);
			if (move.src != temp.src || move.dst != temp.dst)
				continue;
			
			// Null and empty fields count as the same, so a plain move matches either.
			if ((temp.fields == null || temp.fields.size() == 0)
					&& (move.fields == null || move.fields.size() == 0))
				return temp;

			// If only one side has fields, or the lengths differ, this variant cannot match.
			if (temp.fields == null || move.fields == null || temp.fields.size() != move.fields.size()){
					continue;
			}

			boolean different = false;
			for (int j = 0; j < temp.fields.size(); j++) {
				if (temp.fields.get(j) != move.fields.get(j)) {
					different = true;
					break;
				}
			}
			if (!different){
				return variants.get(i);
			}
		}

		return null;
	}
	
	/**
	 * This is the inverse of strToMove's index. With boardSide 7, src 26 gives x 2, y 3, so "23".
	 * A plain move from 26 to 44 prints "23-45".
	 */
	public static String moveToStr(Move move, byte boardSide)
	{
		byte sourceX = (byte)(move.src % (boardSide + 1));
		byte sourceY = (byte) (move.src / (boardSide + 1));
		byte destX = (byte) (move.dst % (boardSide + 1));
		byte destY = (byte) (move.dst / (boardSide + 1));

		String str = Integer.toString(sourceX) + Integer.toString(sourceY);

		if (moveIsCapture(move))
		{
			// The destination is not written separately here, so the output ends at dst only when
			// fields ends with it, as strToMove builds it. Fields [44, 62] yield "23:45:67".
			for (int i = 0; i < move.fields.size(); i++) {
				byte field = move.fields.get(i);
				str += ":" + Integer.toString(field % (boardSide + 1))
								+ Integer.toString(field / (boardSide + 1));
			}
		} else {
			str += "-" + Integer.toString(destX) + Integer.toString(destY);
		}
		
		return str;
	}
	
	/**
	 * Two neighbouring cells in a row share a number. For example, src 10 and src 11 both print as
	 * 6.
	 */
	public static String moveToStrCheckers(Move move)
	{
		byte sourceX = (byte)(move.src % 8);
		byte sourceY = (byte)(move.src / 8);
		byte destX = (byte)(move.dst % 8);
		byte destY = (byte)(move.dst / 8);

		// y * 8 + x equals src, so this is src / 2 + 1. For example, src 10 gives 6.
		String str = Integer.toString((sourceY*8 + sourceX)/2 + 1);

		if (moveIsCapture(move))
		{
			str += "x";
		} else {
			str += "-";
		}
		
		str = str + Integer.toString((destY*8 + destX)/2 + 1);

		return str;
	}
	
	/**
	 * Same numbering as moveToStrCheckers, but a capture is joined with ':' instead of 'x'.
	 */
	public static String moveToStrBrazilian(Move move)
	{
		byte sourceX = (byte)(move.src % 8);
		byte sourceY = (byte)(move.src / 8);
		byte destX = (byte)(move.dst % 8);
		byte destY = (byte)(move.dst / 8);
		
		String str = Integer.toString((sourceY*8 + sourceX)/2 + 1);

		if (moveIsCapture(move)) {
			str += ":";
		} else {
			str += "-";
		}

		str += Integer.toString((destY*8 + destX)/2 + 1);

		return str;
	}
	
	/**
	 * Rows are 10 wide, so the number is src / 2 + 1. For example, src 45 prints as 23.
	 */
	public static String moveToStrInternational(Move move) 
	{
		byte sourceX = (byte)(move.src % 10);
		byte sourceY = (byte)(move.src / 10);
		byte destX = (byte)(move.dst % 10);
		byte destY = (byte)(move.dst / 10);

		String str = Integer.toString((sourceY*10 + sourceX)/2 + 1);

		if (moveIsCapture(move))
		{
			str += ":";
		} else {
			str += "-";
		}

		str += Integer.toString((destY*10 + destX)/2 + 1);

		return str;
	}
	
	/**
	 * Prints only the start and end squares, as a column letter from x and a rank from y.
	 * Intermediate fields are not printed. For src 26 and dst 35, this gives "c5-d4".
	 */
	public static String moveToStrRussian(Move move)
	{
		byte sourceX = (byte)(move.src % 8);
		byte sourceY = (byte)(move.src / 8);
		byte destX = (byte)(move.dst % 8);
		byte destY = (byte)(move.dst / 8);

		String str = "";
		// For non-negative src, x = src % 8 is 0 to 7, so exactly one letter is added.
		switch (sourceX) {
			case 0:
				str += "a";
				break;
			case 1:
				str += "b";
				break;
			case 2:
				str += "c";
				break;
			case 3:
				str += "d";
				break;
			case 4:
				str += "e";
				break;
			case 5:
				str += "f";
				break;
			case 6:
				str += "g";
				break;
			case 7:
				str += "h";
				break;
		}

		// Rank counts down from 8 at y = 0 to 1 at y = 7.
		str += Integer.toString(8 - sourceY);

		if (moveIsCapture(move))
		{
			str += ":";
		} else {
			str += "-";
		}

		switch (destX) {
			case 0:
				str += "a";
				break;
			case 1:
				str += "b";
				break;
			case 2:
				str += "c";
				break;
			case 3:
				str += "d";
				break;
			case 4:
				str += "e";
				break;
			case 5:
				str += "f";
				break;
			case 6:
				str += "g";
				break;
			case 7:
				str += "h";
				break;
		}

		str += Integer.toString(8 - destY);

		return str;
	}

	
}
