/*
 * Unit tests of the game rules with no app running. Positions are built square by square, each
 * kind's generator is checked for forced and longest captures, backward captures by men and
 * promotion, and the 10x10 board's size and edges are checked. Further tests cover the engine's
 * choice, the evaluators' material scores, the ordering of the hash move and the move text
 * formats. Square notation is two digits, column then row, and white men move toward row 0.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: move generation per kind, the engine's choice, move notation. */
public class RulesTest {
    @BeforeClass
    public static void keys() {
        Hash.stringKeysToLongKeys();
    }

    /** A board of the given size with pieces at "x,y,code" places. */
    static Board board(boolean international, int[]... pieces) {
        // The position arrays carry a two-square border around the playing area, hence the +2
        // offsets below.
        int[][] empty = international ? Types.EMPTY_INTER_CHECKERS_POSITION : Types.EMPTY_CHECKERS_POSITION;
        int[][] position = new int[empty.length][];
        // Each row is cloned so that placing pieces does not change the shared empty template.
        for (int y = 0; y < empty.length; y++) position[y] = empty[y].clone();
        // Each piece is x, y and a piece code, placed at row y+2 and column x+2.
        for (int[] p : pieces) position[p[1] + 2][p[0] + 2] = p[2];
        Board board = new Board(international);
        board.setPosition(position);
        return board;
    }

    private static String str(Move m, Board b) {
        return Types.moveToStr(m, b.getBoardSize());
    }

    private static final int W = Types.WHITE_CHECKER, B = Types.BLACK_CHECKER, BK = Types.BLACK_QUEEN;

    @Test
    public void capturesAreForcedInEveryKind() {
        Generator[] generators = {new RusCheckersGenerator(), new BrazCheckersGenerator(), new CheckersGenerator()};
        for (Generator g : generators) {
            // White could step with either man, but the only legal move is the capture from (2,5)
            // over (3,4) to (4,3).
            Board b = board(false, new int[]{2, 5, W}, new int[]{6, 5, W}, new int[]{3, 4, B});
            List<Move> moves = g.generate(b, 1);
            assertEquals(1, moves.size());
            assertEquals("25:43", str(moves.get(0), b));
        }
    }

    @Test
    public void menCaptureBackwardsExceptInCheckers() {
        int[][] pieces = {{2, 3, W}, {3, 4, B}};
        // Landing on row 5 is backwards for a white man. Russian and Brazilian allow it; Checkers
        // offers only non-capturing moves.
        assertEquals("23:45", str(new RusCheckersGenerator().generate(board(false, pieces), 1).get(0), board(false, pieces)));
        assertEquals("23:45", str(new BrazCheckersGenerator().generate(board(false, pieces), 1).get(0), board(false, pieces)));
        for (Move m : new CheckersGenerator().generate(board(false, pieces), 1)) assertFalse(Types.moveIsCapture(m));
    }

    @Test
    public void theLongestCaptureIsForcedInBrazilianButNotInRussian() {
        int[][] pieces = {{2, 5, W}, {1, 4, B}, {3, 4, B}, {3, 2, B}};
        List<Move> brazilian = new BrazCheckersGenerator().generate(board(false, pieces), 1);
        assertEquals(1, brazilian.size());
        assertEquals("25:43:21", str(brazilian.get(0), board(false, pieces)));
        List<Move> russian = new RusCheckersGenerator().generate(board(false, pieces), 1);
        // Russian allows both the single capture and the double one, and lists the double first.
        assertEquals(2, russian.size());
        assertEquals("25:43:21", str(russian.get(0), board(false, pieces)));
    }

    @Test
    public void aManPromotesOnTheLastRowAndARussianOneCapturesOnAsAKing() {
        // A man on row 1 steps onto row 0 and is crowned.
        Move step = new RusCheckersGenerator().generate(board(false, new int[]{1, 1, W}), 1).get(0);
        assertTrue(step.transformation);
        // The man jumps (3,1) onto row 0 and is crowned; in Russian it goes on as a king over
        // (5,1) to (6,2).
        Board b = board(false, new int[]{2, 2, W}, new int[]{3, 1, B}, new int[]{5, 1, B});
        Move russian = new RusCheckersGenerator().generate(b, 1).get(0);
        assertEquals(2, russian.captured.size());
        assertTrue(russian.transformation);
        b.makeMove(russian);
        // On 8x8 the destination index divided by 8 is the row and the remainder is the column,
        // each shifted by the border.
        assertEquals(Types.WHITE_QUEEN, b.getPosition()[russian.dst / 8 + 2][russian.dst % 8 + 2]);
        Move brazilian = new BrazCheckersGenerator().generate(board(false, new int[]{2, 2, W}, new int[]{3, 1, B}, new int[]{5, 1, B}), 1).get(0);
        assertEquals("22:40:62", str(brazilian, b));
        // The Brazilian capture ends on row 2 and is not a crowning.
        assertFalse(brazilian.transformation);
    }

    @Test
    public void theInternationalBoardIsTenByTen() {
        Board b = new Board(true);
        assertEquals(20, b.getWhiteFigures().size());
        List<Move> moves = new BrazCheckersGenerator().generate(b, 1);
        assertEquals(9, moves.size());
        Board far = board(true, new int[]{8, 8, W}, new int[]{1, 1, B});
        Move blackStep = new BrazCheckersGenerator().generate(far, 2).get(0);
        // Black men move toward higher rows, so a step from row 1 lands on row 2.
        assertEquals(2, blackStep.dst / 10);
        Move promotion = new BrazCheckersGenerator().generate(board(true, new int[]{1, 8, B}), 2).get(0);
        assertTrue(promotion.transformation);
        assertEquals(9, promotion.dst / 10);
        // a king on the last row has no square beyond it
        for (Move m : new BrazCheckersGenerator().generate(board(true, new int[]{0, 9, BK}), 2)) assertTrue(m.dst < 100);
    }

    @Test
    public void theEngineTakesTheKingRatherThanTheMan() {
        // Either black piece can be taken. At depth 2 the engine must choose the capture of the
        // king on (3,4).
        Board b = board(false, new int[]{2, 5, W}, new int[]{1, 4, B}, new int[]{3, 4, BK});
        NegaScoutSearcher searcher = new NegaScoutSearcher();
        searcher.generator = new RusCheckersGenerator();
        searcher.evaluater = new RusCheckersEvaluater();
        // A window wide enough not to cut off any score here.
        searcher.alpha = -1000000;
        searcher.beta = 1000000;
        searcher.depth = 2;
        searcher.board = b;
        assertEquals("25:43", str(searcher.search((byte) 1), b));
    }

    @Test
    public void theMaterialOnlyEvaluaterCountsNoSquareBonus() {
        Evaluater[] evaluaters = {new RusCheckersEvaluater(), new InterCheckersEvaluater()};
        for (Evaluater e : evaluaters) {
            e.board = board(e instanceof InterCheckersEvaluater, new int[]{2, 5, W}, new int[]{3, 2, BK});
            // The two sides' scores are exact negatives of each other, on either board size.
            assertEquals(-200, e.evaluate(1), 0);
            assertEquals(200, e.evaluate(2), 0);
        }
    }

    @Test
    public void theSearchPutsTheHashMoveFirstAndKeepsEveryOtherMove() throws Exception {
        // pick is private, so it is called through reflection.
        java.lang.reflect.Method pick = NegaScoutSearcher.class.getDeclaredMethod("pick", List.class, Move.class, byte.class);
        pick.setAccessible(true);
        List<Move> moves = new RusCheckersGenerator().generate(new Board(false), 1);
        List<Move> before = new java.util.ArrayList<>(moves);
        Move last = moves.get(moves.size() - 1);
        // A copy is passed, so pick must find the move by equality rather than by reference.
        pick.invoke(new NegaScoutSearcher(), moves, Types.copyMove(last), (byte) 0);
        assertEquals(last, moves.get(0));
        assertTrue(moves.containsAll(before));
    }

    @Test
    public void movesSurviveTheRoundTripThroughText() {
        for (boolean international : new boolean[]{false, true}) {
            // The value is one less than the row length, 7 for 8x8 and 9 for 10x10.
            byte side = (byte) (international ? 9 : 7);
            for (String text : new String[]{"25-34", "05-14"}) {
                assertEquals(text, Types.moveToStr(Types.strToMove(text, side), side));
            }
            Move capture = Types.strToMove("25:43:21", side);
            // Squares are indexed x + y * (side + 1). On 8x8 the landing square (4,3) is 4 + 3 * 8
            // = 28 and the end (2,1) is 2 + 8 = 10.
            assertEquals(java.util.Arrays.asList((byte) (4 + 3 * (side + 1)), (byte) (2 + side + 1)), capture.fields);
            assertEquals(2 + side + 1, capture.dst);
        }
        Board b = board(false, new int[]{2, 5, W}, new int[]{1, 4, B}, new int[]{3, 4, B}, new int[]{3, 2, B});
        Move played = Types.moveInMoves(Types.strToMove("25:43:21", (byte) 7), new RusCheckersGenerator().generate(b, 1));
        assertEquals("25:43:21", str(played, b));
        // a king's step and its capture with the same ends are told apart
        Board kings = board(false, new int[]{0, 7, Types.WHITE_QUEEN}, new int[]{1, 6, B});
        assertEquals(null, Types.moveInMoves(Types.strToMove("07-25", (byte) 7), new RusCheckersGenerator().generate(kings, 1)));
        // the game text gives each dark square its own number, from 1 to the last
        assertEquals("31-27", Types.moveToStrInternational(Types.strToMove("16-25", (byte) 9)));
        assertEquals("16-21", Types.moveToStrInternational(Types.strToMove("03-14", (byte) 9)));
        // Checkers and Brazilian text both give 05-14 as 21-17.
        assertEquals("21-17", Types.moveToStrCheckers(Types.strToMove("05-14", (byte) 7)));
        assertEquals("21-17", Types.moveToStrBrazilian(Types.strToMove("05-14", (byte) 7)));
    }
}
