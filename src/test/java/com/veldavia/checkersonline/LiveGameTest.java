/*
 * Plays live games against scripted peers on the test server. Moves, chat, draw offers, cancels
 * and rematches go out as "&"-separated messages and are checked on the peer side. The app's
 * reactions are checked on screen: board move count, clocks, title result, game text, rating
 * changes and the saved game list. Each test runs in order, so every step depends on the state
 * left by the steps before it.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LiveGameTest extends AppTestBase {
    @Test
    public void ratedLiveGameFromAcceptToResignationAndMyGames() throws Exception {
        // Both accounts exist before the app starts; ann then logs in through the screen.
        peer().account("ann", "pw");
        Peer bob = peer().account("bob", "pw");
        launch();
        enter("ann", "pw");
        waitUntil(() -> activity.user.isAuth());
        String gameId = acceptChallengeOf(bob, 1, 1, 5, 2, 1);
        CheckersGraphBoard board = board();
        assertEquals("Russian, 1'+5''", activity.getTitle().toString());
        assertEquals("ann 1500", text(R.id.w_player));
        assertEquals("bob 1500", text(R.id.b_player));

        tapSquare(1, 2);
        tapSquare(0, 3);
        tapSquare(3, 4);
        // None of these taps forms a legal move, so the board stays at zero moves.
        assertEquals(0, board.getCountMoves());
        play("05-14");
        bob.next("move&" + gameId + "&05-14&");
        // The opponent reports 65000 ms on its clock with each move.
        bob.send("save_move&" + gameId + "&12-23&65000");
        waitUntil(() -> board.getCountMoves() == 2);
        // After black's move the white clock runs.
        assertTrue(board.whiteClock.isStarted());
        play("14-03");
        bob.send("save_move&" + gameId + "&21-12&65000");
        waitUntil(() -> board.getCountMoves() == 4);
        // the double capture is forced: another man's step is not taken
        tapSquare(2, 5);
        tapSquare(3, 4);
        assertEquals(4, board.getCountMoves());
        tapSquare(0, 3);
        tapSquare(2, 1);
        assertEquals(4, board.getCountMoves());
        play("03:21:43");
        bob.next("move&" + gameId + "&03:21:43&");
        // One minute plus three five-second increments is 75000 ms, so even after some time spent
        // white's clock stays above 65000.
        assertTrue(board.whiteClock.getRemainedTime() > 65000);
        assertEquals("1. a3-b4 b6-c5  2. b4-a5 c7-b6  3. a5:e5", text(R.id.game_text));

        click(R.id.buttonResign);
        answer(AlertDialog.BUTTON_POSITIVE);
        // A rated resignation moves ten points from white to black.
        waitUntil(() -> text(R.id.b_inc).equals("+10"));
        assertEquals("-10", text(R.id.w_inc));
        assertTrue(activity.getTitle().toString().endsWith(", 0-1"));
        // The app reports the result to the opponent as 2, a black win.
        bob.next("result&" + gameId + "&2&");

        navigate(R.id.nav_my_games);
        waitUntil(() -> activity.findViewById(R.id.list_view) != null);
        ListView games = activity.findViewById(R.id.list_view);
        waitUntil(() -> games.getAdapter() != null && games.getAdapter().getCount() == 1);
        games.performItemClick(null, 0, games.getAdapter().getItemId(0));
        waitUntil(() -> activity.getTitle().toString().equals("Russian, 1'+5'', 0 - 1"));
        click(R.id.buttonLast);
        // The record holds all five moves of the game text above.
        assertEquals(5, board().getCountMoves());
        click(R.id.buttonFirst);
        assertEquals(0, board().getCountMoves());
    }

    @Test
    public void chatReachesTheOpponentAndTheOpponentsMessageLightsTheIcon() throws Exception {
        launch();
        Peer peer = peer().guest();
        String gameId = acceptChallengeOf(peer, 3, 5, 0, 2, 0);
        click(R.id.buttonChat);
        waitUntil(() -> activity.chatFragment.isVisible());
        EditText message = activity.findViewById(R.id.chat_message);
        // Sending with an empty field sends nothing. The next message the peer gets is "hello",
        // and the find below shows nothing followed.
        click(R.id.messageSendButton);
        message.setText("hello");
        click(R.id.messageSendButton);
        assertEquals("chat&" + gameId + "&hello", peer.next("chat&"));
        message.setText("by enter");
        // Pressing Enter in the field sends the message like the send button does.
        message.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("chat&" + gameId + "&by enter", peer.next("chat&"));
        assertEquals(null, peer.find("chat&"));

        activity.onBackPressed();
        idleFor(100);
        assertEquals(R.drawable.ic_chat, imageOf(R.id.buttonChat));
        // An incoming chat message carries the sender's id before the game id.
        peer.send("chat&" + peer.id + "&" + gameId + "&hi there");
        // While the chat is hidden, a received message switches the icon to the new-message one.
        waitUntil(() -> imageOf(R.id.buttonChat) == R.drawable.ic_new_mess);
        click(R.id.buttonChat);
        waitUntil(() -> text(R.id.chat_text).contains("Guest: hi there"));
        assertEquals(R.drawable.ic_chat, imageOf(R.id.buttonChat));
    }

    @Test
    public void opponentsDrawOfferDeclineByMovingAndCancel() throws Exception {
        launch();
        Peer peer = peer().guest();
        String gameId = acceptChallengeOf(peer, 2, 5, 0, 2, 0);
        // Without animation, makeMove applies the move at once.
        board().animation = false;
        board().makeMove(board().getMovesInPosition().get(0));
        peer.next("move&");
        click(R.id.buttonDraw);
        peer.next("offer_draw&" + gameId);
        // The opponent answers the draw offer with a move, and the app treats that as a decline.
        peer.send("save_move&" + gameId + "&12-23&300000");
        waitUntil(() -> "Offer declined".equals(ShadowToast.getTextOfLatestToast()));

        waitUntil(() -> board().getCountMoves() == 2);
        // without animation too, the clock passes to white after the second move
        assertTrue(board().whiteClock.isStarted());
        peer.send("offer_draw&" + gameId);
        waitUntil(() -> activity.snackbar != null && activity.snackbar.isShown());
        // The snackbar's action accepts the opponent's draw offer.
        activity.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> !activity.game.isGame());
        assertTrue(activity.getTitle().toString().endsWith(", 1/2-1/2"));
        // Draws are reported as result 3. Only the prefix is compared, because the message
        // continues past it.
        assertEquals("result&" + gameId + "&3", peer.next("result&").substring(0, ("result&" + gameId + "&3").length()));

        navigate(R.id.nav_home);
        String second = acceptChallengeOf(peer, 1, 5, 0, 2, 0);
        // The opponent cancels the second game before any move.
        peer.send("cancel_game&" + second + "&" + peer.id);
        waitUntil(() -> !activity.game.isGame());
        assertEquals("Game canceled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rematchDialogStartsTheNewGameAndCancelTellsTheRequester() throws Exception {
        launch();
        Peer peer = peer().guest();
        String gameId = acceptChallengeOf(peer, 1, 5, 0, 2, 0);
        play("05-14");
        click(R.id.buttonResign);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !activity.game.isGame());

        // The rematch's challenge settings as JSON, with the peer's id as the challenger.
        String json = "{\"kind\":\"1\",\"m\":\"5\",\"s\":\"0\",\"c\":\"1\",\"m_r\":0,\"max_r\":3000,\"r_g\":\"0\",\"id\":" + peer.id + ",\"l\":\"0\"}";
        peer.send("add_rematch&" + gameId + "&" + activity.user.getId() + "&" + json);
        waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && "Your opponent offers a rematch".equals(String.valueOf(shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage())));
        // Declining the dialog sends a cancel_rematch message to the requester.
        answer(AlertDialog.BUTTON_NEGATIVE);
        peer.next("cancel_rematch");

        peer.send("add_rematch&" + gameId + "&" + activity.user.getId() + "&" + json);
        waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        String start = peer.next("start_game&");
        waitUntil(() -> activity.game.isGame());
        // The app starts the accepted rematch under the game id carried in the second field of its
        // start_game message.
        assertEquals(start.split("&")[1], activity.game.getGameId());
        assertEquals(2, activity.game.getUserColor());

        // a rematch accepted while this game runs: the running game is saved as itself
        String second = activity.game.getGameId();
        peer.send("save_move&" + second + "&05-14&300000");
        waitUntil(() -> board().getCountMoves() == 1);
        // The same offer with kind changed to 2 arrives while this Russian game is still running.
        peer.send("add_rematch&" + second + "&" + activity.user.getId() + "&" + json.replace("\"kind\":\"1\"", "\"kind\":\"2\""));
        waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !second.equals(activity.game.getGameId()));
        // The newest saved row must be the interrupted game, stored under its own id and kind.
        Cursor saved = new CheckersDBHelper(activity).getReadableDatabase().rawQuery("select games_game_id, games_kind_text from games order by _id desc", null);
        saved.moveToFirst();
        assertEquals(second, saved.getString(0));
        assertEquals("Russian", saved.getString(1));
        saved.close();

        // The game is ended without a result, so the rematch button has a finished game to refer
        // to. The third field of the request carries its id.
        activity.game.finishGame(GameResult.None);
        tapInMoreDialog(R.id.id_more_rematch_button);
        String request = peer.next("rematch&");
        assertEquals(activity.game.getGameId(), request.split("&")[2]);
    }
}
