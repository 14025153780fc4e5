/*
 * Exercises the start screen and the challenge flow. Peers from the test base speak the server
 * protocol directly, to place challenges before the app starts and to read the server's view
 * afterwards. A fresh launch must come online with a guest id. The challenge list must show
 * computer challenges and another guest's unrated challenge, but hide that guest's rated one. The
 * new-game dialog must post a challenge whose fields come back from the server, and it must reopen
 * with the last choices.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class StartAndChallengesTest extends AppTestBase {
    @Test
    public void startShowsOnlineAndGetsAGuestId() throws Exception {
        launch();
        waitUntil(() -> text(R.id.user_status).equals("online"));
        // Guest ids are expected above 1000000000, so this check fails if no guest id arrived.
        assertTrue(activity.user.getId() > 1000000000);
        assertEquals("Guest", text(R.id.user_name));
    }

    @Test
    public void challengeListShowsComputerAndPeopleButNoRatedOnesToGuests() throws Exception {
        Peer author = peer().guest();
        // An unrated challenge of kind 4, which the list shows as International, with 5 minutes
        // and 3 seconds.
        author.send("add_game&{\"kind\":4,\"m\":5,\"s\":3,\"c\":2,\"m_r\":0,\"max_r\":3000,\"r_g\":0,\"id\":" + author.id + "}");
        // A rated challenge (r_g 1) of kind 1, which the list would show as Russian; the guest
        // viewer must not see it.
        author.send("add_game&{\"kind\":1,\"m\":1,\"s\":0,\"c\":1,\"m_r\":0,\"max_r\":3000,\"r_g\":1,\"id\":" + author.id + "}");
        // Waiting for both acknowledgements makes sure the server holds the challenges before the
        // app launches and fetches the list.
        author.next("challenge_added&");
        author.next("challenge_added&");
        launch();
        ListView list = activity.findViewById(R.id.challenges_list_view);
        // The list fills asynchronously, so the test polls for the row before reading it.
        waitUntil(() -> rowOf(list, "Guest", "International") >= 0);
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(rowOf(list, "Guest", "International"));
        // Row values are strings, so minutes and seconds compare as "5" and "3". An empty
        // raitingGame marks the unrated challenge.
        assertEquals("5", row.get("min_value"));
        assertEquals("3", row.get("sec_value"));
        assertEquals("\u25A0", row.get("author_color_black"));
        assertEquals("", row.get("raitingGame"));
        assertTrue(rowOf(list, "Computer 1", "Russian") >= 0);
        assertTrue(rowOf(list, "Computer 1", "Checkers") >= 0);
        assertEquals(-1, rowOf(list, "Guest", "Russian"));
    }

    @Test
    public void newGameDialogPutsTheChallengeOnTheServerAndRemembersTheChoices() throws Exception {
        launch();
        Peer other = peer().guest();
        navigate(R.id.nav_new_game);
        NewGameDialogFragment dialog = (NewGameDialogFragment) activity.getFragmentManager().findFragmentByTag("newGameDialog");
        android.app.AlertDialog alert = (android.app.AlertDialog) dialog.getDialog();
        ((Spinner) alert.findViewById(R.id.ng_game_kind)).setSelection(2);
        ((Spinner) alert.findViewById(R.id.ng_color_value)).setSelection(1);
        ((SeekBar) alert.findViewById(R.id.ng_min_value)).setProgress(0);
        ((SeekBar) alert.findViewById(R.id.ng_sec_value)).setProgress(0);
        // Seconds progress 0 is shown as 1, and the server later receives sec_value 1.
        assertEquals("1", ((TextView) alert.findViewById(R.id.ng_sec_value_text)).getText().toString());
        // The rated box is expected to be disabled here, and the server later reports raiting_game
        // 0.
        assertFalse(((CheckBox) alert.findViewById(R.id.rating_game_value)).isEnabled());
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(200);

        // Waiting until myChallenges holds the new challenge keeps the other peer from querying
        // the server too early.
        waitUntil(() -> activity.myChallenges.size() == 1);
        other.send("get_challenges");
        JSONObject mine = null;
        // The reply starts with "c&", which substring(2) strips before the array is parsed.
        org.json.JSONArray list = new org.json.JSONArray(other.next("c&").substring(2));
        // Other challenges, such as computer ones, share the list, so the one authored by this
        // app's user id is picked out.
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("author_id") == activity.user.getId()) mine = list.getJSONObject(i);
        }
        // Kind spinner position 2 arrives as kind 3, and color position 1 arrives as color 2.
        assertEquals(3, mine.getInt("kind"));
        assertEquals(2, mine.getInt("color"));
        assertEquals(0, mine.getInt("min_value"));
        assertEquals(1, mine.getInt("sec_value"));
        assertEquals(0, mine.getInt("raiting_game"));

        // Reopening the dialog must bring back the last choices. The seconds bar returns at
        // progress 1, matching the sec_value of 1 that was sent rather than the 0 it was set to.
        navigate(R.id.nav_new_game);
        dialog = (NewGameDialogFragment) activity.getFragmentManager().findFragmentByTag("newGameDialog");
        alert = (android.app.AlertDialog) dialog.getDialog();
        assertEquals(2, ((Spinner) alert.findViewById(R.id.ng_game_kind)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) alert.findViewById(R.id.ng_color_value)).getSelectedItemPosition());
        assertEquals(1, ((SeekBar) alert.findViewById(R.id.ng_sec_value)).getProgress());
    }
}
