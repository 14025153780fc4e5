/*
 * Generates moves for one side in Russian checkers on a padded board array whose playable squares
 * sit at rows and columns 2 to 9. generate walks the side's enabled pieces, sending queens to
 * queenMoves and men to checkersCaptures plus simple forward steps. It returns the capture list
 * whenever it is non-empty, otherwise the quiet moves. Both capture routines extend a chain
 * recursively, temporarily lifting the mover and flagging each jumped piece with bit 128 in the
 * shared position array, then restoring both cells after the recursive call. A partial chain is
 * recorded only when no deeper continuation was added, and the capture list keeps a chain with the
 * most captures at index 0.
 */
package com.veldavia.checkersonline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RusCheckersGenerator extends Generator {
    /**
     * Finds jump chains for a man at (x, y) against pieces carrying the enemy bit and appends each
     * finished chain to moves. rootMove is the chain so far, or an empty move at the start, and
     * each new step copies its captured and fields lists so sibling branches don't share them. A
     * jump needs an enemy neighbour not yet flagged with 128 and an empty square directly beyond
     * it.
     */
    private void checkersCaptures(byte x, byte y, int[][] position, byte enemy, List<Move> moves, Move rootMove) {
        // i and j pick the row and column step from DY_DIRECTION and DX_DIRECTION, covering the
        // four diagonals.
        for (byte i = 0; i <= 1; i++)
            for (byte j = 0; j <= 1; j++)
                if ((position[y + DY_DIRECTION[i]][x + DX_DIRECTION[j]] & enemy) == enemy &&
                    (position[y + DY_DIRECTION[i] * 2][x + DX_DIRECTION[j] * 2] == 0) &&
                    (position[y + DY_DIRECTION[i]][x + DX_DIRECTION[j]] & 128) == 0) {

                    Move move = new Move();

                    // A continuation keeps the chain's start square. Square numbers are (row - 2)
                    // * 8 + column - 2, so x = 3, y = 4 gives 17.
                    if (!Types.moveIsEmpty(rootMove)) move.src = rootMove.src;
                    else move.src = (byte)((y - 2) * 8 + x - 2);

                    move.transformation = false;
                    byte newX = (byte)(x + DX_DIRECTION[j] * 2);
                    byte newY = (byte)(y + DY_DIRECTION[i] * 2);
                    move.dst = (byte)((newY - 2) * 8 + newX - 2);

                    // Add information about removed piece
                    Field field = new Field();
                    field.x = (byte)(x + DX_DIRECTION[j]);
                    field.y = (byte)(y + DY_DIRECTION[i]);
                    field.figure = (byte)position[y + DY_DIRECTION[i]][x + DX_DIRECTION[j]];
                    field.enable = false;
                    field.numInList = 0;

                    move.captured = new ArrayList<>();
                    move.fields = new ArrayList<>();
                    if (!Types.moveIsEmpty(rootMove)) {
                        for (byte k = 0; k < rootMove.captured.size(); k++)
                            move.captured.add(rootMove.captured.get(k));
                        for (byte k = 0; k < rootMove.fields.size(); k++)
                            move.fields.add(rootMove.fields.get(k));
                    }

                    // Landing on row 9 when the enemy is 1, or on row 2 when the enemy is 2,
                    // promotes the man, and the rest of the chain is searched with queen rules.
                    if ((enemy == 1 && (y + DY_DIRECTION[i] * 2) == 9) ||
                        (enemy == 2 && (y + DY_DIRECTION[i] * 2) == 2)) {
                        move.transformation = true;
                        move.initFigure = Types.CHECKER;
                        move.finalFigure = Types.CHECKER_QUEEN;
                    }

                    move.captured.add(field);
                    move.fields.add(move.dst);

                    int oldSize = moves.size();

                    // Lift the moving piece and mark the captured one while searching further captures
                    int oldFigure = position[y][x];
                    // Clearing the start square lets the chain pass back over it. The 128 flag
                    // keeps the jumped piece on the board as a blocker but stops it being captured
                    // twice in one chain.
                    position[y][x] = 0;
                    position[y + DY_DIRECTION[i]][x + DX_DIRECTION[j]] |= 128;

                    if (move.transformation) queenMoves(newX, newY, position, enemy, moves, null, move);
                    else checkersCaptures(newX, newY, position, enemy, moves, move);

                    // Both cells are restored, so the caller's position is unchanged after the
                    // search.
                    position[y][x] = oldFigure;
                    position[y + DY_DIRECTION[i]][x + DX_DIRECTION[j]] &= 127;

                    // If the recursion added nothing, this jump ends the chain. It is appended
                    // when it captures no more than the entry at index 0 and put in front
                    // otherwise, so index 0 always holds a chain with the highest capture count.
                    // For example, with a 1-capture chain first, a 2-capture chain goes to index
                    // 0.
                    if (oldSize >= moves.size()) {
                        if (moves.size() > 0 && move.captured.size() <= moves.get(0).captured.size())
                            moves.add(move);
                        else moves.add(0, move);
                    }
            }
    }

    /**
     * Queen moves and capture chains from (x, y). Chains go to captures and quiet slides go to
     * moves. Slides are generated only while no capture is known and the queen is not in the
     * middle of a chain.
     */
    private void queenMoves(byte x, byte y, int[][] position, byte enemy, List<Move> captures, List<Move> moves, Move rootMove) {
        // This flag is computed once per call, so slides added in an earlier direction stay in
        // moves even if a later direction finds a capture; generate then returns captures instead.
        boolean capturesOnly = false;
        if (captures.size() > 0 || (!Types.moveIsEmpty(rootMove) && Types.moveIsCapture(rootMove))) capturesOnly = true;

        for (byte i = 0; i <= 1; i++)
            for (byte j = 0; j <= 1; j++) {

                // k ends as the distance to the first non-empty cell on the diagonal. The scan
                // relies on cells outside the playable area being non-zero so that it stops inside
                // the array.
                byte k;
                // Loop through empty fields
                for (k = 1; position[y + DY_DIRECTION[i] * k][x + DX_DIRECTION[j] * k] == 0; k++)
                    if (!capturesOnly) {
                        Move move = new Move();
                        move.src = (byte)((y - 2) * 8 + x - 2);
                        move.dst = (byte)((y - 2 + DY_DIRECTION[i] * k) * 8 + x - 2 + DX_DIRECTION[j] * k);
                        moves.add(0, move);
                    }

                // Only an unflagged enemy piece at that first blocking cell can be jumped. An own
                // piece, a flagged piece or the border ends this direction.
                if ((position[y + DY_DIRECTION[i] * k][x + DX_DIRECTION[j] * k] & enemy) == enemy &&
                    (position[y + DY_DIRECTION[i] * k][x + DX_DIRECTION[j] * k] & 128) == 0) {

                    Field field = new Field();
                    field.x = (byte)(x + DX_DIRECTION[j] * k);
                    field.y = (byte)(y + DY_DIRECTION[i] * k);
                    field.figure = (byte)position[y + DY_DIRECTION[i] * k][x + DX_DIRECTION[j] * k];
                    field.enable = false;
                    field.numInList = 0;

                    int oldSize = captures.size();

                    List<Move> bestMoves = new ArrayList<>();
                    // z walks each empty landing square beyond the captured piece, starting one
                    // past it, and each landing square is tried as a separate branch.
                    for (byte z = 1;
                         position[y + DY_DIRECTION[i] * (k + z)][x + DX_DIRECTION[j] * (k + z)] == 0;
                         z++) {

                        Move move = new Move();
                        // Promotion fields are copied from the chain, so a man promoted mid-chain
                        // keeps them through its queen continuation.
                        if (!Types.moveIsEmpty(rootMove)) {
                            move.src = rootMove.src;
                            move.initFigure = rootMove.initFigure;
                            move.finalFigure = rootMove.finalFigure;
                            move.transformation = rootMove.transformation;
                        }
                        else move.src = (byte)((y - 2) * 8 + x - 2);

                        byte newX = (byte)(x + DX_DIRECTION[j] * (k + z));
                        byte newY = (byte)(y + DY_DIRECTION[i] * (k + z));
                        move.dst = (byte)((newY - 2) * 8 + newX - 2);

                        move.captured = new ArrayList<>();
                        move.fields = new ArrayList<>();
                        if (!Types.moveIsEmpty(rootMove)) {
                            for (byte k2 = 0; k2 < rootMove.captured.size(); k2++)
                                move.captured.add(rootMove.captured.get(k2));
                            for (byte k2 = 0; k2 < rootMove.fields.size(); k2++)
                                move.fields.add(rootMove.fields.get(k2));
                        }

                        move.captured.add(field);
                        move.fields.add(move.dst);

                        int oldSize2 = captures.size();
                        int oldFigure = position[y][x];
                        position[y][x] = 0;
                        position[y + DY_DIRECTION[i] * k][x + DX_DIRECTION[j] * k] |= 128;

                        queenMoves(newX, newY, position, enemy, captures, moves, move);

                        position[y][x] = oldFigure;
                        position[y + DY_DIRECTION[i] * k][x + DX_DIRECTION[j] * k] &= 127;

                        // A landing square whose recursion added nothing is a possible end of the
                        // chain and is held back in bestMoves.
                        if (oldSize2 >= captures.size()) bestMoves.add(move);
                    }

                    // The held-back endings are kept only if no landing square in this direction
                    // let the chain continue. For example, if the second landing square leads to
                    // another capture, endings on the first and third squares are dropped. Kept
                    // endings use the same index-0 ordering as checkersCaptures.
                    if (bestMoves.size() > 0 && oldSize >= captures.size()) for (byte k2 = 0; k2 < bestMoves.size(); k2++) {
                        Move move = bestMoves.get(k2);
                        if (captures.size() > 0 && move.captured.size() <= captures.get(0).captured.size()) captures.add(move);
                        else captures.add(0, move);
                    }
                }
            }
    }

    @Override
    public List<Move> generate(Board board, int color) {
        List<Move> moves = new ArrayList<>();
        List<Move> captures = new ArrayList<>();

        // Define enemy color
        int enemy;
        if (color == 1) enemy = 2;
        else enemy = 1;

        int[][] position = board.getPosition();
        List<Field> pieces = board.getBlackFigures();
        if (color == 1) pieces = board.getWhiteFigures();

        if (pieces.size() == 0) return new LinkedList<>();

        for (byte k = 0; k < pieces.size(); k++) {
            Field field = pieces.get(k);
            if (!field.enable) continue;

            byte y = field.y;
            byte x = field.x;

            // In the position cells, bit 8 marks a queen and bit 4 a man.
            if ((position[y][x] & 8) == 8) queenMoves(x, y, position, (byte)enemy, captures, moves, Types.getEmptyMove());
            else if ((position[y][x] & 4) == 4) {
                checkersCaptures(x, y, position, (byte)enemy, captures, Types.getEmptyMove());
                // Quiet steps are built only while no capture has been found among the pieces
                // processed so far, because captures take precedence.
                if (captures.size() == 0) {
                    // Color 1 steps toward lower row numbers and the other color toward higher
                    // ones; promotion happens on reaching row 2 or row 9 respectively.
                    byte dir = (byte) (color == 1 ? -1 : 1);

                    // Moves
                    boolean transformation = (color == 1 && (y + dir) == 2) || (color != 1 && (y + dir) == 9);

                    if (position[y + dir][x + 1] == 0) {
                        Move move = new Move();
                        move.src = (byte)((y - 2) * 8 + x - 2);
                        // The destination adds dir rows and one column: (y - 2 + dir) * 8 + (x +
                        // 1) - 2. For color 1 at x = 4, y = 7 this gives 4 * 8 + 3 = 35, from
                        // source 42.
                        move.dst = (byte)((y - 2 + dir) * 8 + x - 1);

                        if (transformation) {
                            move.transformation = true;
                            move.initFigure = Types.CHECKER;
                            move.finalFigure = Types.CHECKER_QUEEN;
                            moves.add(0, move);
                        }
                        else moves.add(move);
                    }

                    if (position[y + dir][x - 1] == 0) {
                        Move move = new Move();
                        move.src = (byte)((y - 2) * 8 + x - 2);
                        move.dst = (byte)((y - 2 + dir) * 8 + x - 3);

                        if (transformation) {
                            move.transformation = true;
                            move.initFigure = Types.CHECKER;
                            move.finalFigure = Types.CHECKER_QUEEN;
                            moves.add(0, move);
                        }
                        else moves.add(move);
                    }
                }
            }
        }

        if (captures.size() > 0) return captures;
        else return moves;
    }

    public RusCheckersGenerator() {
        notationType = NotationType.Russian;
    }
}
