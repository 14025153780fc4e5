/*
 * Sets up one rated Russian game between two accounts through raw server messages before the app
 * starts. It then checks the Players screen: twelve kind-and-speed groups, with the ratings
 * shifted ten points by the win. From there it opens one player's game list and replays the game
 * with the navigation buttons.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;

public class PlayersTest extends AppTestBase {
    @Test
    public void topPlayersByGroupThenAPlayersGamesThenAReplay() throws Exception {
        Peer ann = peer().account("ann", "pw");
        Peer bob = peer().account("bob", "pw");
        // Ann posts a rated challenge and reads its id from the challenge_added reply. Bob accepts
        // it, and the two make one move each before ann reports a white win.
        ann.send("add_game&{\"kind\":1,\"m\":3,\"s\":2,\"c\":1,\"m_r\":0,\"max_r\":3000,\"r_g\":1,\"id\":" + ann.id + "}");
        String gameId = ann.next("challenge_added&").split("&")[1];
        bob.send("start_game&" + gameId + "&" + bob.id);
        ann.next("start_game&");
        ann.send("save_move&" + gameId + "&05-14&180");
        bob.next("move&");
        bob.send("save_move&" + gameId + "&12-03&180");
        ann.next("move&");
        ann.send("result&" + gameId + "&1&170&160");
        // The rating change is ten points each way.
        ann.next("rating_inc&10&-10&");

        launch();
        // the top players are asked for once, on connecting; Players shows what has arrived by then
        waitUntil(() -> activity.topPlayers != null);
        navigate(R.id.nav_players);
        ExpandableListView list = activity.findViewById(R.id.players_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(12, adapter.getGroupCount());
        assertEquals("Russian (blitz)", ((Map<?, ?>) adapter.getGroup(1)).get("groupName"));
        assertEquals("International (classical)", ((Map<?, ?>) adapter.getGroup(11)).get("groupName"));
        // Group 1 holds the blitz game just played, so the ratings are 1500 plus or minus 10;
        // group 0 still shows 1500.
        assertEquals("ann 1510", ((Map<?, ?>) adapter.getChild(1, 0)).get("name"));
        assertEquals("bob 1490", ((Map<?, ?>) adapter.getChild(1, 1)).get("name"));
        assertEquals("ann 1500", ((Map<?, ?>) adapter.getChild(0, 0)).get("name"));

        list.expandGroup(1);
        idleFor(100);
        // With group 0 collapsed and group 1 expanded, flat position 2 is the first child of group
        // 1, ann.
        list.performItemClick(null, 2, 0);
        waitUntil(() -> activity.findViewById(R.id.pg_list_view) != null);
        ListView games = activity.findViewById(R.id.pg_list_view);
        waitUntil(() -> games.getAdapter() != null && games.getAdapter().getCount() == 1);
        Map<?, ?> row = (Map<?, ?>) games.getAdapter().getItem(0);
        assertEquals("ann", row.get("white_name"));
        assertEquals("1 - 0", row.get("game_result_str"));

        games.performItemClick(null, 0, 0);
        waitUntil(() -> activity.findViewById(R.id.game_text) != null && text(R.id.game_text).startsWith("1. a3-b4 b6-a5"));
        CheckersGraphBoard board = board();
        assertEquals("Russian, 3'+2'', 1 - 0", activity.getTitle().toString());
        // A replay opens at the starting position, before any move.
        assertEquals(0, board.getCountMoves());
        click(R.id.buttonLast);
        assertEquals(2, board.getCountMoves());
        click(R.id.buttonPrev);
        assertEquals(1, board.getCountMoves());
        click(R.id.buttonFirst);
        assertEquals(0, board.getCountMoves());
        click(R.id.buttonNext);
        assertEquals(1, board.getCountMoves());
    }
}
