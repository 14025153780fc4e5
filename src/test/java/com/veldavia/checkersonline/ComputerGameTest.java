/*
 * Plays against the built-in engine opponent, which is reached by accepting the "Computer 1"
 * challenge from the home list. The tests cover each game kind, a declined draw offer, a forced
 * move, resignation, the interstitial count, cancelling before both sides have moved, the board
 * controls, undo and a random rematch answer. Engine replies take real time, so most waits allow
 * up to 15 seconds.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ComputerGameTest extends AppTestBase {
    /**
     * Challenge kinds in the order the first test plays them; each name is also the first word of
     * the game title.
     */
    private static final String[] KINDS = {"Russian", "Brazilian", "Checkers", "International"};

    /**
     * Opens the home list, taps the computer's challenge of the given kind and waits until a game
     * runs with a board on screen.
     */
    private void acceptComputer(String kind) {
        navigate(R.id.nav_home);
        tapChallenge((ListView) activity.findViewById(R.id.challenges_list_view), "Computer 1", kind);
        waitUntil(() -> activity.game.isGame() && board() != null);
    }

    @Test
    public void playsAllFourKindsAgainstTheEngineWithDrawOfferForceMoveResignAndAds() throws Exception {
        launch();
        // the app counts started games down from 2 and shows an interstitial on a lost game at 0
        int countdown = 2, ads = 0;
        for (String kind : KINDS) {
            acceptComputer(kind);
            countdown--;
            assertEquals(kind + ", 3'+2''", activity.getTitle().toString());
            CheckersGraphBoard board = board();
            // The size is one less than the squares in a row: 7 for the 8x8 kinds and 9 for the
            // International 10x10 board.
            assertEquals(kind.equals("International") ? 9 : 7, board.getBoardSize());
            int user = activity.game.getUserColor();
            // Colour 1 moves first, so a white user plays before the engine's reply is awaited. As
            // black, the awaited move is the engine's opening move.
            if (user == 1) playAnyMove();
            int moves = board.getCountMoves();
            waitUntil(() -> board.getCountMoves() == moves + 1, 15000);
            playAnyMove();
            // the engine answers from its last finished search, which is even in the opening
            ShadowToast.reset();
            click(R.id.buttonDraw);
            waitUntil(() -> "Offer declined".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(activity.game.isGame());

            // a search cut short may leave the engine a score it resigns on
            click(R.id.buttonKick);
            // Three moves past the count means the forced engine move has been made. A finished
            // game means the engine resigned instead.
            waitUntil(() -> board.getCountMoves() == moves + 3 || !activity.game.isGame(), 15000);
            if (activity.game.isGame()) {
                click(R.id.buttonResign);
                answer(AlertDialog.BUTTON_POSITIVE);
                waitUntil(() -> !activity.game.isGame());
                // The user is the loser, so a white user's resignation gives 0-1.
                assertTrue(activity.getTitle().toString().endsWith(user == 1 ? ", 0-1" : ", 1-0"));
                // This mirrors the app's countdown: an interstitial is expected only when it has
                // reached zero at a loss, after which it restarts at 2.
                if (countdown <= 0) {
                    ads++;
                    countdown = 2;
                }
            }
        }
        // An effectively final copy, as the lambda below requires.
        int shown = ads;
        // Each interstitial shown writes one log entry under this tag. The idle time and the
        // exact-count check rule out any extra.
        waitUntil(() -> ShadowLog.getLogsForTag("InterstitialAd").size() >= shown);
        idleFor(500);
        assertEquals(shown, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertTrue(shown > 0);
    }

    @Test
    public void cancelBeforeBothMovedAndBoardControls() throws Exception {
        launch();
        acceptComputer("Russian");
        CheckersGraphBoard board = board();
        // Cancelling is still allowed here because neither side has moved yet.
        click(R.id.buttonCancel);
        waitUntil(() -> !activity.game.isGame());
        assertEquals("Game canceled", ShadowToast.getTextOfLatestToast());

        acceptComputer("Checkers");
        CheckersGraphBoard board2 = board();
        boolean rotated = board2.getRotate();
        tapInMoreDialog(R.id.id_more_flip_button);
        idleFor(100);
        assertEquals(!rotated, board2.getRotate());

        // As black, the user waits for the engine's first move so that the undo below takes back
        // only the user's move.
        if (activity.game.getUserColor() == 2) waitUntil(() -> board2.getCountMoves() == 1, 15000);
        int before = board2.getCountMoves();
        playAnyMove();
        click(R.id.buttonUndo);
        assertEquals(before, board2.getCountMoves());

        tapInMoreDialog(R.id.id_more_chat_button);
        waitUntil(() -> activity.chatFragment.isVisible());
        activity.onBackPressed();
        idleFor(100);
        assertFalse(activity.chatFragment.isVisible());
        // The reference to the first board is still held after the cancelled game.
        assertNotNull(board);

        // the move taken back is gone from the record too: the replay ends where the board was
        playAnyMove();
        click(R.id.buttonResign);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !activity.game.isGame());
        int played = board2.getCountMoves();
        click(R.id.buttonFirst);
        click(R.id.buttonLast);
        assertEquals(played, board2.getCountMoves());
    }

    @Test
    public void theComputerAcceptsOrDeclinesARematchAtRandom() throws Exception {
        launch();
        for (int attempt = 0; attempt < 3; attempt++) {
            acceptComputer("Russian");
            if (activity.game.getUserColor() == 1) playAnyMove();
            else waitUntil(() -> board().getCountMoves() == 1, 15000);
            String oldId = activity.game.getGameId();
            click(R.id.buttonResign);
            answer(AlertDialog.BUTTON_POSITIVE);
            waitUntil(() -> !activity.game.isGame());
            ShadowToast.reset();
            tapInMoreDialog(R.id.id_more_rematch_button);
            // The answer is not guaranteed, so each attempt gives up after nine seconds and moves
            // on to a fresh game.
            long end = System.currentTimeMillis() + 9000;
            waitUntil(() -> activity.game.isGame() || "Rematch declined".equals(ShadowToast.getTextOfLatestToast())
                    || System.currentTimeMillis() > end);
            if (activity.game.isGame()) {
                assertFalse(oldId.equals(activity.game.getGameId()));
                return;
            }
            if ("Rematch declined".equals(ShadowToast.getTextOfLatestToast())) return;
            // the computer had left the board before it answered: another game
        }
        // Reached only if none of the three attempts got an accepted game or a decline toast.
        throw new AssertionError("no answer to three rematch requests");
    }
}
