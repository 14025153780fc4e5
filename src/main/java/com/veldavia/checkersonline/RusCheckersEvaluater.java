/*
 * Scores a Russian checkers position from the board inherited from Evaluater as white's total
 * minus black's, with the sign flipped for side 2. Each enabled piece adds its material value.
 * Outside material-only mode, it also adds a square bonus from RusCheckersFieldsValues. The
 * constructor sets the inherited weights to 100 and 300 and turns material-only mode on.
 */
package com.veldavia.checkersonline;

import java.util.ArrayList;

public class RusCheckersEvaluater extends Evaluater {

	/**
	 * Material weights copied into the inherited fields by the constructor.
	 */
	protected final int CHECKER_VALUE = 100;
    protected final int QUEEN_VALUE = 300;

	public RusCheckersEvaluater(){
		super();
        checkerValue = CHECKER_VALUE;
        queenValue = QUEEN_VALUE;
        // With this flag set, evaluate returns the material count only.
        onlyMaterial = true;
	}

	 @Override
	 public float evaluate(int forSide){
	        if(onlyMaterial) return evaluateMaterial(forSide);
	        float result = 0;

	        // The positional part is reached only when onlyMaterial is false; pieces whose enable
	        // flag is false are skipped.
	        ArrayList<Field> pieces = board.getWhiteFigures();
	        if(pieces.size() > 0){
	            for(byte i = 0; i < pieces.size(); i++){
	                if(pieces.get(i).enable){
	                    // Figure code 4 scores as a checker with WHITE_CHECKER_FIELDS; any other
	                    // code scores with queenValue and QUEEN_FIELDS.
	                    if(pieces.get(i).figure == 4)
	                    {
	                        result += checkerValue;
	                        // Coordinates are offset by 2, so x and y from 2 to 9 index the 8 by 8
	                        // tables; a code-4 piece at x 2, y 3 adds 100 plus
	                        // WHITE_CHECKER_FIELDS[1][0], which is 50.
	                        result +=  RusCheckersFieldsValues.WHITE_CHECKER_FIELDS[pieces.get(i).y - 2][pieces.get(i).x - 2];
	                    } else {
	                        result += queenValue;
	                        result += RusCheckersFieldsValues.QUEEN_FIELDS[pieces.get(i).y - 2][pieces.get(i).x - 2];
	                    }
	                }
	            }
	        }

	        pieces = board.getBlackFigures();
	        if(pieces.size() > 0){
	            for(byte i = 0; i < pieces.size(); i++){
	                if(pieces.get(i).enable){
	                    if(pieces.get(i).figure == 4)
	                    {
	                        result -= checkerValue;
	                        result -= RusCheckersFieldsValues.BLACK_CHECKER_FIELDS[pieces.get(i).y - 2][pieces.get(i).x - 2];
	                    } else {
	                        result -= queenValue;
	                        result -= RusCheckersFieldsValues.QUEEN_FIELDS[pieces.get(i).y - 2][pieces.get(i).x - 2];
	                    }
	                }
	            }
	        }

	        // The total is white minus black; forSide 2 flips the sign, and any other value keeps
	        // it.
	        return forSide == 2 ? -result : result;
	    }

	    /**
	     * Counts piece values only; for example, white with three code-4 pieces and one other
	     * (600) against black with four code-4 pieces (400) gives 200, or -200 for side 2.
	     */
	    private float evaluateMaterial(int forSide){
	        float result = 0;

	        ArrayList<Field> pieces = board.getWhiteFigures();
	        if(pieces.size() > 0){
	            for(byte i = 0; i < pieces.size(); i++){
	                if(pieces.get(i).enable){
	                    result += (pieces.get(i).figure == 4) ? checkerValue : queenValue;
	                }
	            }
	        }

	        pieces = board.getBlackFigures();
	        if(pieces.size() > 0){
	            for(byte i = 0; i < pieces.size(); i++){
	                if(pieces.get(i).enable){
	                    result -= (pieces.get(i).figure == 4) ? checkerValue : queenValue;
	                }
	            }
	        }

	        return forSide == 2 ? -result : result;
	    }

	    /**
	     * Same positional sum as the second part of evaluate, computed whatever onlyMaterial
	     * holds.
	     */
	    private float evaluateWithMaterial(int forSide){
	        float result = 0;

	        ArrayList<Field> pieces = board.getWhiteFigures();
	        if(pieces.size() > 0){
	            for(byte i = 0; i < pieces.size(); i++){
	                if(pieces.get(i).enable){
	                    if(pieces.get(i).figure == 4)
	                    {
	                        result += checkerValue;
	                        result +=  RusCheckersFieldsValues.WHITE_CHECKER_FIELDS[pieces.get(i).y - 2][pieces.get(i).x - 2];
	                    } else {
	                        result += queenValue;
	                        result += RusCheckersFieldsValues.QUEEN_FIELDS[pieces.get(i).y - 2][pieces.get(i).x - 2];
	                    }
	                }
	            }
	        }

	        pieces = board.getBlackFigures();
	        if(pieces.size() > 0){
	            for(byte i = 0; i < pieces.size(); i++){
	                if(pieces.get(i).enable){
	                    if(pieces.get(i).figure == 4)
	                    {
	                        result -= checkerValue;
	                        result -= RusCheckersFieldsValues.BLACK_CHECKER_FIELDS[pieces.get(i).y - 2][pieces.get(i).x - 2];
	                    } else {
	                        result -= queenValue;
	                        result -= RusCheckersFieldsValues.QUEEN_FIELDS[pieces.get(i).y - 2][pieces.get(i).x - 2];
	                    }
	                }
	            }
	        }

	        return forSide == 2 ? -result : result;
	    }
}
