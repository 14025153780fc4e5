/*
 * Runs the app against the test WebSocket server and checks what happens when connections drop. It
 * covers a server restart, the update-begin and update-end broadcasts, the opponent's connection
 * light, and a game that is reattached after either player drops. Moves sent while the app is
 * offline must reach the board only after it reconnects.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.java_websocket.WebSocket;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ConnectionEventsTest extends AppTestBase {
    @Test
    public void reconnectsAfterTheServerRestartsAndShowsServerUpdating() throws Exception {
        launch();
        waitUntil(() -> text(R.id.user_status).equals("online"));
        int id = activity.user.getId();
        server.stop(1000);
        waitUntil(() -> text(R.id.user_status).equals("offline"));
        startServer();
        waitUntil(() -> text(R.id.user_status).equals("online"));
        // The user keeps the same id after the reconnect.
        assertEquals(id, activity.user.getId());

        // Only the app is connected at this point, so the broadcast reaches just the app.
        waitUntil(() -> server.getConnections().size() == 1);
        server.broadcast("update_begin");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The server is updating…", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Dialog progress = ShadowDialog.getLatestDialog();
        server.broadcast("update_end");
        waitUntil(() -> !progress.isShowing());
    }

    @Test
    public void opponentsLightFollowsTheirConnectionAndTheGameIsReattachedAfterADrop() throws Exception {
        launch();
        Peer white = peer().guest();
        String gameId = acceptChallengeOf(white, 1, 5, 0, 1, 0);
        CheckersGraphBoard board = board();
        // A move message carries the game id, the move text and a time value in milliseconds.
        white.send("save_move&" + gameId + "&05-14&300000");
        waitUntil(() -> board.getCountMoves() == 1);
        assertEquals(R.drawable.g_light, imageOf(R.id.w_light));

        white.close();
        waitUntil(() -> imageOf(R.id.w_light) == R.drawable.r_light);
        Peer back = peer();
        // The reconnected peer claims the white player's old id and then attaches to the running
        // game.
        back.send("set_id_for_user&" + white.id);
        back.next("success&");
        back.send("attach_game&" + gameId + "&" + white.id);
        waitUntil(() -> imageOf(R.id.w_light) == R.drawable.g_light);

        play("12-03");
        back.next("move&" + gameId + "&12-03&");
        // Closes every server connection except the reconnected peer's, which leaves the app as
        // the one dropped.
        for (WebSocket conn : server.getConnections()) {
            if (conn.getRemoteSocketAddress().getPort() != back.getLocalSocketAddress().getPort()) conn.close();
        }
        waitUntil(() -> text(R.id.user_status).equals("offline"));
        back.send("save_move&" + gameId + "&25-34&290000");
        // The move sent while the app was offline has not reached the board yet. It arrives only
        // after the reconnect, as the wait on the next line shows.
        idleFor(200);
        assertEquals(2, board.getCountMoves());
        waitUntil(() -> board.getCountMoves() == 3);
        assertTrue(activity.game.isGame());
        assertEquals("online", text(R.id.user_status));
        assertFalse(activity.game.getBoardMode() == BoardMode.History);
    }
}
