/*
 * Builds candidate moves for one side in Brazilian draughts from a board array with a two-cell
 * border, and turns each square into an index from its cell coordinates. generate walks the side's
 * enabled pieces. Queens go to queenMoves. Checkers go to checkersCaptures, then take simple
 * forward steps. All pieces add to one shared capture list. Both helpers search capture chains
 * recursively on the live position array: they lift the mover and tag each taken piece with bit
 * 0x80, then restore the cells afterwards. If any capture exists, only the sequences taking the
 * most pieces are returned; otherwise the quiet moves are.
 */
package com.veldavia.checkersonline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BrazCheckersGenerator extends Generator {
    /**
     * Overwritten from the board at the start of every generate call. The helpers use boardSize +
     * 1 as the row width when they compute square indices, so they depend on generate having set
     * it first.
     */
    private byte boardSize = 7;

    public BrazCheckersGenerator() {
        notationType = NotationType.Brazilian;
    }

    @Override
    public List<Move> generate(Board board, int color) {
        List<Move> moves = new ArrayList<>();
        List<Move> captureMoves = new ArrayList<>();
        Move move = Types.getEmptyMove();

        // Colors are 1 for white and 2 for black. The helpers get the opponent's color and use it
        // as a bitmask against cell values to spot enemy pieces.
        int oppositeColor = (color == 1) ? 2 : 1;

        boardSize = board.getBoardSize();
        int[][] position = board.getPosition();
        // Starts with the black list and switches to the white one for color 1. figure holds the
        // mover's own color bit, which later picks the forward direction.
        List<Field> figures = board.getBlackFigures();

        int figure = 0x2;

        if (color == 1) {
            figures = board.getWhiteFigures();
            figure = 0x1;
        }

        // A side with no pieces gets a fresh empty list, with nothing from the capture or quiet
        // lists.
        if (figures.size() == 0) {
            return new LinkedList<>();
        }


        for (byte i = 0; i < figures.size(); i++) {
            if (figures.get(i).enable) {
                byte y = figures.get(i).y;
                byte x = figures.get(i).x;

                // The cell coordinates lose the two-cell border, and the index is row times row
                // width plus column. For example, with boardSize 7, x = 3 and y = 4 give (2 * 8) +
                // 1 = 17.
                move.src = (byte) ((y - 2) * (boardSize + 1) + (x - 2));
                move.transformation = false;
                move.captured = null;
                move.fields = null;

                // Bit 0x8 marks a queen and 0x4 a plain checker. Queens collect quiet moves and
                // captures in one pass. Checkers look for captures first.
                if ((position[y][x] & 0x8) == 0x8) {
                    queenMoves(x, y, position, (byte) oppositeColor, captureMoves, moves, Types.getEmptyMove());
                } else if ((position[y][x] & 0x4) == 0x4) {
                    checkersCaptures(x, y, position, (byte) oppositeColor, captureMoves, Types.getEmptyMove());

                    // captureMoves is shared by all pieces. Once any earlier piece has found a
                    // capture, later checkers skip their simple steps, and any simple steps
                    // already collected are dropped at the return.
                    if (captureMoves.size() == 0) {
                        byte direction = (byte) ((figure == 1) ? -1 : 1);

                        // White steps toward smaller y and black toward larger y. A white checker
                        // at y = 3 lands on y = 2, the first playable row, so the move is marked
                        // as a promotion to queen.
                        if ((figure == 1 && (y + direction) == 2) || (figure == 2 && (y + direction) == (boardSize + 2))) {
                            move.transformation = true;
                            move.initFigure = Types.CHECKER;
                            move.finalFigure = Types.CHECKER_QUEEN;
                        }

                        // The two checks cover the two forward diagonals. Promoting moves are
                        // inserted at index 0, so they come before ordinary steps in the result.
                        if ((position[y + direction][x + 1]) == 0) {
                            move.dst = (byte) (((y - 2) + direction) * (boardSize + 1) + ((x - 2) + 1));
                            if (move.transformation)
                                moves.add(0, Types.copyMove(move));
                            else
                                moves.add(Types.copyMove(move));

                        }

                        if ((position[y + direction][x - 1]) == 0) {
                            move.dst = (byte) (((y - 2) + direction) * (boardSize + 1) + ((x - 2) - 1));
                            if (move.transformation)
                                moves.add(0, Types.copyMove(move));
                            else
                                moves.add(Types.copyMove(move));
                        }
                    }
                }
            }
        }

        // Each capture is appended only if it takes at least as many pieces as the last one in the
        // list, so the list never shrinks in length and its last entry has the maximum. For
        // example, counts 1, 2, 2 give maxSize 2 and return the last two moves.
        if (captureMoves.size() > 0) {
            List<Move> longestCaptures = new LinkedList<>();
            int maxSize = captureMoves.get(captureMoves.size() - 1).captured.size();

            for (int i = 0; i < captureMoves.size(); i++) {
                if (captureMoves.get(i).captured.size() >= maxSize) {
                    longestCaptures.add(captureMoves.get(i));
                }
            }
            return longestCaptures;
        } else {
            return moves;
        }
    }

    /**
     * Extends a checker's capture chain from (x, y). An empty move starts a new chain; a non-empty
     * move is the chain so far. Here color is the opponent's color. Only finished chains are added
     * to captures.
     */
    private void checkersCaptures(byte x, byte y, int[][] position, byte color,
                                  List<Move> captures, Move move) {
        Move m = Types.getEmptyMove();
        if (!Types.moveIsEmpty(move)) {
            m.src = move.src;
        } else {
            m.src = (byte) ((y - 2) * (boardSize + 1) + (x - 2));
        }

        for (byte q = 0; q <= 1; q++) {
            for (byte h = 0; h <= 1; h++) {
                // A jump needs an enemy piece on the diagonal neighbour and an empty cell two
                // steps away in the same direction.
                if (((position[y + DY_DIRECTION[q]][x + DX_DIRECTION[h]] & color) == color)
                        && (position[y + DY_DIRECTION[q] * 2][x + DX_DIRECTION[h] * 2] == 0)) {
                    // Skips pieces already tagged as taken earlier in this chain, so the same
                    // piece cannot be captured twice.
                    if ((position[y + DY_DIRECTION[q]][x + DX_DIRECTION[h]] & 0x80) == 0) {
                        m.transformation = false;
                        byte newX = (byte) (x + DX_DIRECTION[h] * 2);
                        byte newY = (byte) (y + DY_DIRECTION[q] * 2);
                        m.dst = (byte) ((newY - 2) * (boardSize + 1) + (newX - 2));
                        Field takenPiece = new Field();
                        takenPiece.x = (byte) (x + DX_DIRECTION[h]);
                        takenPiece.y = (byte) (y + DY_DIRECTION[q]);
                        takenPiece.figure = (byte) position[y + DY_DIRECTION[q]][x + DX_DIRECTION[h]];
                        takenPiece.enable = false;
                        takenPiece.numInList = 0;
                        m.captured = new LinkedList<>();
                        m.fields = new LinkedList<>();
                        // The prefix's captured pieces and landing squares are copied into new
                        // lists, so sibling branches built from the same prefix do not share them.
                        if (!Types.moveIsEmpty(move)) {
                            for (byte b = 0; b < move.captured.size(); b++) {
                                m.captured.add(move.captured.get(b));
                            }

                            for (byte b = 0; b < move.fields.size(); b++) {
                                m.fields.add(move.fields.get(b));
                            }
                        }

                        // color is the opponent, so color 1 means a black mover, which promotes on
                        // reaching y = boardSize + 2. A white mover promotes on reaching y = 2.
                        if ((color == 1) && (y + DY_DIRECTION[q] * 2) == (boardSize + 2)
                                || (color == 2) && (y + DY_DIRECTION[q] * 2) == 2) {
                            m.transformation = true;
                            m.initFigure = Types.CHECKER;
                            m.finalFigure = Types.CHECKER_QUEEN;
                        }
                        m.captured.add(takenPiece);
                        m.fields.add(m.dst);
                        // The size before recursing shows whether a deeper jump added a longer
                        // chain.
                        int oldSize = captures.size();

                        // lift the moving piece and mark the captured one (0x80) so it is not jumped twice
                        byte oldFigure = (byte) position[y][x];
                        // Clearing the start cell lets the chain pass through or land on the
                        // square the piece left. Both cells are restored right after the recursive
                        // call.
                        position[y][x] = 0;
                        position[y + DY_DIRECTION[q]][x + DX_DIRECTION[h]] = (byte) (position[y + DY_DIRECTION[q]][x + DX_DIRECTION[h]] | 0x80);
                        checkersCaptures(newX, newY, position, color, captures, m);
                        position[y][x] = oldFigure;
                        position[y + DY_DIRECTION[q]][x + DX_DIRECTION[h]] = (byte) (position[y + DY_DIRECTION[q]][x + DX_DIRECTION[h]] & 0x7f);
                        // m is added only when no deeper capture was found from its landing
                        // square, which makes it a complete chain. It must also not be shorter
                        // than the last stored chain, which keeps the list in non-decreasing
                        // order.
                        if ((oldSize >= captures.size()) && ((captures.size() <= 0) || (m.captured.size() >= captures.get(captures.size() - 1).captured.size())))
                            captures.add(Types.copyMove(m));
                    }
                }
            }
        }
    }


    /**
     * Handles a flying queen. It slides along each diagonal over empty cells, then tries to
     * capture the first enemy piece it meets, landing on any empty cell beyond. When the incoming
     * move is a capture prefix, m also copies that prefix's promotion fields.
     */
    private void queenMoves(byte x, byte y, int[][] position, byte color,
                            List<Move> captures, List<Move> moves, Move move) {
        Move m = Types.getEmptyMove();
        if (!Types.moveIsEmpty(move)) {
            m.src = move.src;
            m.initFigure = move.initFigure;
            m.finalFigure = move.finalFigure;
            m.transformation = move.transformation;
        } else {
            m.src = (byte) ((y - 2) * (boardSize + 1) + (x - 2));
        }

        byte newX = 0;
        byte newY = 0;

        byte d = 1;
        boolean capturing = false;

        // Quiet slides are collected only when no capture has been found yet and the incoming move
        // is not a capture according to Types.moveIsCapture. Inside a capture chain, no quiet
        // moves are added.
        if (((captures.size() > 0) || (!Types.moveIsEmpty(move) && (Types.moveIsCapture(move))))) {
            capturing = true;
        }

        for (byte q = 0; q <= 1; q++) {
            for (byte h = 0; h <= 1; h++) {
                d = 1;
                // d counts the steps along the diagonal. The loop stops at the first non-empty
                // cell, and each empty cell passed is a quiet destination, inserted at the front
                // of moves.
                while (position[y + DY_DIRECTION[q] * d][x + DX_DIRECTION[h] * d] == 0) {
                    if (!capturing) {
                        m.dst = (byte) ((y - 2 + DY_DIRECTION[q] * d) * (boardSize + 1) + (x - 2 + DX_DIRECTION[h] * d));
                        moves.add(0, Types.copyMove(m));
                    }
                    d++;
                }

                // The first occupied cell is a capture target only if it holds an enemy piece not
                // yet tagged with 0x80 in this chain.
                if (((position[y + DY_DIRECTION[q] * d][x + DX_DIRECTION[h] * d] & color) == color)
                        && ((position[y + DY_DIRECTION[q] * d][x + DX_DIRECTION[h] * d] & 0x80) == 0)) {
                    Field takenPiece = new Field();
                    takenPiece.x = (byte) (x + DX_DIRECTION[h] * d);
                    takenPiece.y = (byte) (y + DY_DIRECTION[q] * d);
                    takenPiece.figure = (byte) position[y + DY_DIRECTION[q] * d][x + DX_DIRECTION[h] * d];
                    takenPiece.enable = false;
                    takenPiece.numInList = 0;

                    // every empty square behind the captured piece is a possible landing square
                    int step = 1;
                    // Each landing square starts its own branch. The chain is continued
                    // recursively from there with the same lift-and-tag steps as for checkers, and
                    // the cells are restored before the next landing square is tried.
                    while (position[y + DY_DIRECTION[q] * (d + step)][x + DX_DIRECTION[h] * (d + step)] == 0) {
                        newX = (byte) (x + DX_DIRECTION[h] * (d + step));
                        newY = (byte) (y + DY_DIRECTION[q] * (d + step));
                        m.dst = (byte) ((newY - 2) * (boardSize + 1) + (newX - 2));
                        m.captured = new LinkedList<>();
                        m.fields = new LinkedList<>();
                        if (!Types.moveIsEmpty(move)) {
                            for (byte b = 0; b < move.captured.size(); b++) {
                                m.captured.add(move.captured.get(b));
                            }

                            for (byte b = 0; b < move.fields.size(); b++) {
                                m.fields.add(move.fields.get(b));
                            }
                        }

                        m.captured.add(takenPiece);
                        m.fields.add(m.dst);
                        byte oldSize = (byte) (captures.size());

                        byte oldFigure = (byte) position[y][x];
                        position[y][x] = 0;
                        position[y + DY_DIRECTION[q] * d][x + DX_DIRECTION[h] * d] = (byte) (position[y + DY_DIRECTION[q] * d][x + DX_DIRECTION[h] * d] | 0x80);
                        queenMoves(newX, newY, position, color, captures, moves, m);
                        position[y][x] = oldFigure;
                        position[y + DY_DIRECTION[q] * d][x + DX_DIRECTION[h] * d] = (byte) (position[y + DY_DIRECTION[q] * d][x + DX_DIRECTION[h] * d] & 0x7f);

                        // Same rule as for checkers: only chains that found no further capture are
                        // stored, and only if they are at least as long as the last stored chain.
                        if ((oldSize >= captures.size()) && ((captures.size() <= 0) || (m.captured.size() >= captures.get(captures.size() - 1).captured.size())))
                            captures.add(Types.copyMove(m));
                        step++;
                    }
                }
            }
        }
    }

}
