/*
 * Generates the legal moves for one side of a checkers position held as an int grid, where a
 * playable cell (x, y) runs over 2..9 and maps to square 8*(y-2)+(x-2). generate scans the side's
 * enabled pieces and lets kingMoves or mensCaptures collect capture chains into one list shared by
 * all pieces. It collects single-step moves only while that list is empty, so any capture causes
 * the quiet moves to be dropped. Both capture searches recurse jump by jump, temporarily editing
 * the grid, and restore it before returning.
 */
package com.veldavia.checkersonline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CheckersGenerator extends Generator {

    public CheckersGenerator() {
        notationType = NotationType.Checkers;
    }

    /**
     * Returns the capture chains for side from (1 is white, anything else black) if there is at
     * least one, else the single-step moves; a side with no pieces gets an empty list. The head of
     * the capture list is a chain with the largest capture count found.
     */
    @Override
    public List<Move> generate(Board p, int from) {
        List<Move> moves = new ArrayList<>();
        List<Move> result = new ArrayList<>();
        Move move = Types.getEmptyMove();
        // Bit tested in a cell to recognise an opponent piece: 2 when white moves, 1 otherwise.
        int opFrom = from == 1 ? 2 : 1;
        int[][] mtr = p.getPosition();
        List<Field> pieces = p.getBlackFigures();
        int firstPlayer = -1;
        if (from == 1) {
            pieces = p.getWhiteFigures();
            firstPlayer = 1;
        } else firstPlayer = 2;

        if (pieces.size() == 0) return new LinkedList<>();
        for (byte t = 0; t < pieces.size(); t++) if (pieces.get(t).enable) {

            byte y = pieces.get(t).y;
            byte x = pieces.get(t).x;

            // move is reused for every piece and only copies enter the lists, so these resets keep
            // one piece's data out of the next; e.g. x=3, y=2 gives square 1.
            move.src = (byte) (8 * (y - 2) + (x - 2));
            move.transformation = false;
            move.captured = null;
            move.fields = null;


            if ((mtr[y][x] & 8) == 8) {
                kingMoves(x, y, mtr, (byte) opFrom, result, Types.getEmptyMove());
                // Because result is shared, once any piece has a capture no later piece adds
                // steps, and steps gathered earlier are discarded by the return.
                if (result.size() == 0) {
                    if (mtr[y + 1][x + 1] == 0) {
                        // Each step target comes from the same formula: cell (x+1, y+1) gives
                        // 8*(y-1)+(x-1).
                        move.dst = (byte) (8 * (y - 1) + (x - 1));
                        moves.add(0, Types.copyMove(move));
                    }
                    if (mtr[y + 1][x - 1] == 0) {
                        move.dst = (byte) (8 * (y - 1) + (x - 3));
                        moves.add(0, Types.copyMove(move));
                    }
                    if (mtr[y - 1][x + 1] == 0) {
                        move.dst = (byte) (8 * (y - 3) + (x - 1));
                        moves.add(0, Types.copyMove(move));
                    }
                    if (mtr[y - 1][x - 1] == 0) {
                        move.dst = (byte) (8 * (y - 3) + (x - 3));
                        moves.add(0, Types.copyMove(move));
                    }
                }
            } else {
                // Bit 4 marks a man; a cell with neither bit 8 nor bit 4 yields no moves.
                if ((mtr[y][x] & 4) == 4) {
                    mensCaptures(x, y, mtr, (byte) opFrom, result, Types.getEmptyMove());
                    if (result.size() == 0) {
                        // White men step toward lower y and promote on y = 2, black men toward
                        // higher y and promote on y = 9; a white man on y = 3 gets only promoting
                        // steps, which are put at the front of the list.
                        int dir = firstPlayer == 1 ? -1 : 1;
                        if ((firstPlayer == 1 && y + dir == 2) || (firstPlayer == 2 && y + dir == 9)) {
                            move.transformation = true;
                            move.initFigure = Types.CHECKER;
                            move.finalFigure = Types.CHECKER_QUEEN;
                        }
                        if (mtr[y + dir][x + 1] == 0) {
                            move.dst = (byte) (8 * (y + dir - 2) + (x - 1));

                            if (move.transformation) moves.add(0, Types.copyMove(move));
                            else moves.add(Types.copyMove(move));
                        }
                        if (mtr[y + dir][x - 1] == 0) {
                            move.dst = (byte) (8 * (y + dir - 2) + (x - 3));

                            if (move.transformation) moves.add(0, Types.copyMove(move));
                            else moves.add(Types.copyMove(move));
                        }
                    }
                }
            }
        }
        return result.size() > 0 ? result : moves;
    }

    /**
     * Extends chain move from (x, y) by jumping an adjacent opponent onto the empty cell beyond,
     * for each pairing of DY_DIRECTION and DX_DIRECTION entries, and stores every chain that
     * cannot be extended. An empty move starts the chain here; otherwise its source is inherited.
     */
    private void kingMoves(byte x, byte y, int[][] mtr, byte opFrom, List<Move> result, Move move) {
        Move m = Types.getEmptyMove();
        if (!Types.moveIsEmpty(move))
            m.src = move.src;
        else m.src = (byte) (8 * (y - 2) + (x - 2));
        for (byte t1 = 0; t1 <= 1; t1++) {
            for (byte t2 = 0; t2 <= 1; t2++) {
                // A jump needs the neighbour to carry opFrom, the landing cell to be 0, and the
                // neighbour not yet marked with 128, so no piece is taken twice in one chain.
                if ((mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] & opFrom) == opFrom &&
                        mtr[y + DY_DIRECTION[t1] * 2][x + DX_DIRECTION[t2] * 2] == 0 &&
                        (mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] & 128) == 0) {
                    m.transformation = false;
                    byte lastx = (byte) (x + DX_DIRECTION[t2] * 2);
                    byte lasty = (byte) (y + DY_DIRECTION[t1] * 2);
                    m.dst = (byte) (8 * (lasty - 2) + (lastx - 2));

                    //Фигура, которую взяли
                    Field field = new Field();
                    field.x = (byte) (x + DX_DIRECTION[t2]);
                    field.y = (byte) (y + DY_DIRECTION[t1]);
                    field.figure = (byte) (mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]]);
                    field.enable = false;
                    field.numInList = 0;

                    // New lists for each jump, filled with the parent's captures and landings
                    // before this jump's are added, so sibling branches share no list.
                    m.captured = new LinkedList<>();
                    m.fields = new LinkedList<>();

                    if (!Types.moveIsEmpty(move)) {
                        for (byte t = 0; t < move.captured.size(); t++)
                            m.captured.add(move.captured.get(t));
                        for (byte t = 0; t < move.fields.size(); t++)
                            m.fields.add(move.fields.get(t));
                    }
                    m.captured.add(field);
                    m.fields.add(m.dst);

                    // The cell jumped from is emptied, so a chain can land back on its starting
                    // square, and the taken piece is marked: a cell of 2 becomes (byte)130 = -126,
                    // which still has bits 2 and 128 set, and & 127 gives back 2.
                    int old = result.size();
                    byte cache = ((byte) mtr[y][x]);
                    mtr[y][x] = 0;
                    mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] = (byte) (mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] | 128);
                    kingMoves(lastx, lasty, mtr, opFrom, result, m);
                    mtr[y][x] = cache;
                    mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] = (byte) (mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] & 127);
                    // If recursion added nothing, m is a finished chain; it goes to the front only
                    // when it has more captures than the current head, keeping the longest at
                    // index 0.
                    if (old >= result.size()) {
                        if (result.size() == 0 || (result.size() > 0 && m.captured.size() > result.get(0).captured.size()))
                            result.add(0, Types.copyMove(m));
                        else result.add(Types.copyMove(m));
                    }

                }
            }
        }
    }

    /**
     * Same jump search as kingMoves, but only along the one DY_DIRECTION entry chosen by side.
     */
    private void mensCaptures(byte x, byte y, int[][] mtr, byte opFrom, List<Move> result, Move move) {
        Move m = Types.getEmptyMove();
        if (!Types.moveIsEmpty(move))
            m.src = move.src;
        else m.src = (byte) (8 * (y - 2) + (x - 2));
        // opFrom 1 means black is moving, so black uses index 1 and white index 0.
        byte t1 = (byte) (opFrom == 1 ? 1 : 0);
        for (byte t2 = 0; t2 <= 1; t2++) {
            if ((mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] & opFrom) == opFrom &&
                    mtr[y + DY_DIRECTION[t1] * 2][x + DX_DIRECTION[t2] * 2] == 0 &&
                    (mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] & 128) == 0) {
                m.transformation = false;
                byte lastx = (byte) (x + DX_DIRECTION[t2] * 2);
                byte lasty = (byte) (y + DY_DIRECTION[t1] * 2);
                m.dst = (byte) (8 * (lasty - 2) + (lastx - 2));

                //Фигура, которую взяли
                Field field = new Field();
                field.x = (byte) (x + DX_DIRECTION[t2]);
                field.y = (byte) (y + DY_DIRECTION[t1]);
                field.figure = (byte) (mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]]);
                field.enable = false;
                field.numInList = 0;

                m.captured = new LinkedList<>();
                m.fields = new LinkedList<>();

                if (!Types.moveIsEmpty(move)) {
                    for (byte t = 0; t < move.captured.size(); t++)
                        m.captured.add(move.captured.get(t));
                    for (byte t = 0; t < move.fields.size(); t++)
                        m.fields.add(move.fields.get(t));
                }
                // Landing on y = 9 (black) or y = 2 (white) promotes, and such a chain is recorded
                // at once without searching further jumps.
                if ((opFrom == 1 && y + DY_DIRECTION[t1] * 2 == 9) || (opFrom == 2 && y + DY_DIRECTION[t1] * 2 == 2)) {
                    m.transformation = true;
                    m.initFigure = Types.CHECKER;
                    m.finalFigure = Types.CHECKER_QUEEN;
                }

                m.captured.add(field);
                m.fields.add(m.dst);

                if (m.transformation) {
                    if (result.size() == 0 || m.captured.size() > result.get(0).captured.size())
                        result.add(0, Types.copyMove(m));
                    else result.add(Types.copyMove(m));

                } else {
                    int old = result.size();
                    byte cache = ((byte) mtr[y][x]);
                    mtr[y][x] = 0;
                    mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] = (byte) (mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] | 128);
                    mensCaptures(lastx, lasty, mtr, opFrom, result, m);
                    mtr[y][x] = cache;
                    mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] = (byte) (mtr[y + DY_DIRECTION[t1]][x + DX_DIRECTION[t2]] & 127);
                    if (old >= result.size()) {
                        if (result.size() == 0 || (result.size() > 0 && m.captured.size() > result.get(0).captured.size()))
                            result.add(0, Types.copyMove(m));
                        else result.add(Types.copyMove(m));
                    }
                }
            }
        }
    }
}
