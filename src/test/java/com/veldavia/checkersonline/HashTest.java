/*
 * Checks the board's incremental position key. A move must change it, taking the move back must
 * restore it exactly, and after a capture with promotion it must equal a key computed from
 * scratch. It also checks that a position reached for the third time counts as a draw.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HashTest {
    /**
     * Converts the string keys to long keys once, before any board computes a hash.
     */
    @BeforeClass
    public static void keys() {
        Hash.stringKeysToLongKeys();
    }

    /**
     * For six plies, takes the last generated move for the side to move, checks that it changes
     * the key and that unmaking restores it, then replays it to go deeper.
     */
    private static void playAndTakeBack(Board board, Generator generator) {
        int color = 1;
        for (int ply = 0; ply < 6; ply++) {
            List<Move> moves = generator.generate(board, color);
            long before = board.hash;
            Move move = moves.get(moves.size() - 1);
            board.makeMove(move);
            assertTrue(board.hash != before);
            board.unmakeMove();
            assertEquals(before, board.hash);
            board.makeMove(move);
            // Flips the colour between 1 and 2.
            color = 3 - color;
        }
    }

    @Test
    public void makeThenUnmakeRestoresTheKeyOn8x8And10x10() {
        playAndTakeBack(new Board(false), new RusCheckersGenerator());
        playAndTakeBack(new Board(true), new BrazCheckersGenerator());
    }

    @Test
    public void capturesAndPromotionsChangeTheKeyAndNoTwoPiecesShareOne() {
        // a man captures two pieces and is crowned: the key is that of the position reached
        Board b = RulesTest.board(false, new int[]{2, 2, Types.WHITE_CHECKER}, new int[]{3, 1, Types.BLACK_CHECKER}, new int[]{5, 1, Types.BLACK_CHECKER});
        Move capture = new RusCheckersGenerator().generate(b, 1).get(0);
        long before = b.hash;
        b.makeMove(capture);
        // The incrementally updated key matches a full recomputation of the reached position.
        assertEquals(Hash.getPositionKeyWithoutColor(b), b.hash);
        b.unmakeMove();
        assertEquals(before, b.hash);
        // on 10x10 a black man on square 68 and a white man on square 4 are different positions
        assertTrue(RulesTest.board(true, new int[]{8, 3, Types.BLACK_CHECKER}).hash
                != RulesTest.board(true, new int[]{4, 9, Types.WHITE_CHECKER}).hash);
    }

    @Test
    public void aPositionRepeatedThreeTimesIsADraw() {
        Board board = RulesTest.board(false, new int[]{0, 7, Types.WHITE_QUEEN}, new int[]{7, 0, Types.BLACK_QUEEN});
        Generator generator = new CheckersGenerator();
        // each king steps out and back twice: the start position comes back after 4 and 8 plies
        String[] moves = {"07-16", "70-61", "16-07", "61-70", "07-16", "70-61", "16-07", "61-70", "07-16"};
        int color = 1;
        for (int i = 0; i < moves.length; i++) {
            // Checked before each move. The position after the first move recurs after the fifth
            // and ninth, its third appearance, and only after that is a draw expected.
            assertFalse(board.isDraw());
            // Looks up the parsed text among the generated moves, so the move applied is the
            // generator's own object.
            Move move = Types.moveInMoves(Types.strToMove(moves[i], board.getBoardSize()), generator.generate(board, color));
            board.makeMove(move);
            color = 3 - color;
        }
        assertTrue(board.isDraw());
    }
}
