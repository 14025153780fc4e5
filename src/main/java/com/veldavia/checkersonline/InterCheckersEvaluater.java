/*
 * Scores a board for the side given by color: white material counts plus, black material minus,
 * and the sign is flipped when color is 2. A figure code of 4 counts as a checker (100) and any
 * other enabled code as a king (300). With onlyMaterial false, each piece also adds a positional
 * bonus from the InterCheckersFieldsValues tables, where white and black checkers use their own
 * tables and kings share one. The constructor sets onlyMaterial true, so positional scoring runs
 * only after a caller clears the flag.
 */
package com.veldavia.checkersonline;

import java.util.ArrayList;

public class InterCheckersEvaluater extends Evaluater{

    protected final int CHECKER_VALUE = 100;
    protected final int QUEEN_VALUE = 300;

	public InterCheckersEvaluater(){
		super();

		checkerValue = CHECKER_VALUE;
		queenValue = QUEEN_VALUE;
		onlyMaterial = true;
	}

    public float evaluate(int color){
        if(onlyMaterial) return evaluateMaterial(color);
        float value = 0;

        ArrayList<Field> whiteFigures = board.getWhiteFigures();

        if(whiteFigures.size() > 0){
            for(byte i = 0; i < whiteFigures.size(); i++){
                Field fig = whiteFigures.get(i);

                if(fig.enable){

                    if(fig.figure == 4){  //CHECKER
                        value += checkerValue;
                        // Board coordinates carry an offset of 2, so subtracting 2 gives
                        // zero-based table indexes.
                        value += InterCheckersFieldsValues.WHITE_CHECKER_FIELDS[fig.y - 2][fig.x - 2];
                    } else{  //KING
                        value += queenValue;
                        value += InterCheckersFieldsValues.QUEEN_FIELDS[fig.y - 2][fig.x - 2];
                    }
                }
            }
        }

        ArrayList<Field> blackFigures = board.getBlackFigures();

        if(blackFigures.size() > 0){
            for(byte i = 0; i < blackFigures.size(); i++){
                Field fig = blackFigures.get(i);

                if(fig.enable){

                    if(fig.figure == 4){  //CHECKER
                        value -= checkerValue;
                        value -= InterCheckersFieldsValues.BLACK_CHECKER_FIELDS[fig.y - 2][fig.x - 2];
                    } else{  //KING
                        value -= queenValue;
                        value -= InterCheckersFieldsValues.QUEEN_FIELDS[fig.y - 2][fig.x - 2];
                    }
                }
            }
        }

        if(color == 2){  //score from black's side
            value = -value;
        }

        return value;
    }

	/**
	 * Material only. Example: three white checkers and one white king against two black checkers
	 * give 3×100 + 300 - 2×100 = 400, returned as -400 when color is 2.
	 */
	private float evaluateMaterial(int color){
		float value = 0;

		ArrayList<Field> whiteFigures = board.getWhiteFigures();

        if(whiteFigures.size() > 0){
            for(byte i = 0; i < whiteFigures.size(); i++){

				// Entries whose enable flag is false are skipped.
				if(whiteFigures.get(i).enable){
					value += (whiteFigures.get(i).figure == 4 ? checkerValue : queenValue);
				}
			}
		}

		ArrayList<Field> blackFigures = board.getBlackFigures();

        if(blackFigures.size() > 0){
            for(byte i = 0; i < blackFigures.size(); i++){

				if(blackFigures.get(i).enable){
					value -= (blackFigures.get(i).figure == 4 ? checkerValue : queenValue);
                }
			}
		}

		if(color == 2){
			value = -value;
		}

		return value;
	}
	
	/**
	 * Computes the same material-plus-position sum as the positional branch of evaluate.
	 */
	private float evaluateWithMaterial(int color){
		float value = 0;
		
		ArrayList<Field> whiteFigures = board.getWhiteFigures();
		
		if(whiteFigures.size() > 0){
			for(byte i = 0; i < whiteFigures.size(); i++){
				Field fig = whiteFigures.get(i); 
					
				if(fig.enable){

					if(fig.figure == 4){  //CHECKER
						value += checkerValue;
						value += InterCheckersFieldsValues.WHITE_CHECKER_FIELDS[fig.y - 2][fig.x - 2];
					} else{  //KING
						value += queenValue;
						value += InterCheckersFieldsValues.QUEEN_FIELDS[fig.y - 2][fig.x - 2];
					}
				}
			}
		}
		
		ArrayList<Field> blackFigures = board.getBlackFigures();
		
		if(blackFigures.size() > 0){
			for(byte i = 0; i < blackFigures.size(); i++){
				Field fig = blackFigures.get(i); 
					
				if(fig.enable){
					
					if(fig.figure == 4){  //CHECKER
						value -= checkerValue;
						value -= InterCheckersFieldsValues.BLACK_CHECKER_FIELDS[fig.y - 2][fig.x - 2];
					} else{  //KING
						value -= queenValue;
						value -= InterCheckersFieldsValues.QUEEN_FIELDS[fig.y - 2][fig.x - 2];
					}					
				}
			}
		}
		
		if(color == 2){
			value = -value;
		}
		
		return value;
	}
}
