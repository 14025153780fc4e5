/*
 * Shows one player's game history as a list under a web page with that player's ratings.
 * setCurrentPlayer and setGames store their input in fields, and they refresh the matching view at
 * once only while the fragment is visible. onResume and onHiddenChanged rebuild both views from
 * those fields when the fragment appears. setGames parses a JSON array into one string map per
 * game, holding both display text and raw codes, and tapping a row passes that map to
 * MainActivity.currentActivity.loadGame. Both views are looked up through the activity, so the
 * fragment's layout must already be in place before any update runs.
 */
package com.veldavia.checkersonline;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerGamesFragment extends Fragment {
    /**
     * Id of the player whose rating page is shown; the empty string hides the web view instead.
     */
    private String currentPlayer = "";
    /**
     * One map per game, rebuilt by setGames and read by position by both the list adapter and the
     * row click handler.
     */
    private ArrayList<Map<String, String>> games = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_games, container, false);
    }

    /**
     * The page reloads at once only while visible; otherwise the stored id is used by the next
     * onResume or onHiddenChanged.
     */
    public void setCurrentPlayer(String currentPlayer){
        this.currentPlayer = currentPlayer;
        if(isVisible()){
            updateWebView();
        }
    }

    public void setGames(String responseString){
        // Every '~' in the response is turned into '&' before parsing, so the parsed strings hold
        // '&' wherever the response had '~'.
        responseString = responseString.replace("~", "&");

        // Old rows are dropped first, so a parse that fails partway leaves only the games read
        // before the failure.
        games.clear();

        // The catch is outside the loop, so the first game with a missing key or a date shorter
        // than ten characters ends parsing, and every later game is skipped without notice.
        try {
            JSONArray jArr = new JSONArray(responseString);
            for (int i = 0; i < jArr.length(); i++) {

                JSONObject game = jArr.getJSONObject(i);

                Map<String, String> m = new HashMap<String, String>();

                String white_player = "", black_player = "", game_id = "", white_name = "", black_name = "", min_value = "", sec_value = "";
                String white_rating = "", black_rating = "", w_rating_inc = "", b_rating_inc = "", game_date = "", kind = "", raitingGame = "";
                String kind_int = "", raiting_game = "", game_result_int = "", game_result_str = "";

                white_player = game.getString("white_player");
                black_player = game.getString("black_player");
                game_id = game.getString("game_id");
                white_name = game.getString("white_name");
                // An empty name or the literal text "null" is shown as the localized guest string.
                if(white_name == null || white_name.equals("") || white_name.equals("null")){
                    white_name = getResources().getString(R.string.guest);
                }
                black_name = game.getString("black_name");
                if(black_name == null || black_name.equals("") || black_name.equals("null")){
                    black_name = getResources().getString(R.string.guest);
                }
                min_value = game.getString("min_value");
                sec_value = game.getString("sec_value");

                white_rating = game.getString("white_rating");
                black_rating = game.getString("black_rating");
                w_rating_inc = game.getString("w_rating_inc");
                b_rating_inc = game.getString("b_rating_inc");

                // Keeps the first ten characters and swaps '-' for '/', so a value beginning
                // yyyy-mm-dd shows as yyyy/mm/dd; a shorter value throws and ends parsing.
                game_date = game.getString("game_date").substring(0, 10).replace("-", "/");

                kind_int = game.getString("kind");

                // Codes 1 to 4 become localized variant names; any other code leaves the kind
                // column blank.
                switch(kind_int){
                    case "1":
                        kind = getResources().getString(R.string.russian);
                        break;
                    case "2":
                        kind = getResources().getString(R.string.brazilian);
                        break;
                    case "3":
                        kind = getResources().getString(R.string.checkers);
                        break;
                    case "4":
                        kind = getResources().getString(R.string.international);
                        break;
                }

                raiting_game = game.getString("raiting_game");
                // Only the code "1" gets the rated label; every other value leaves that column
                // blank.
                if(raiting_game.equals("1")){
                    raitingGame = getResources().getString(R.string.rated);
                }

                game_result_int = game.getString("game_result");
                // Result codes 1, 2 and 3 become 1 - 0, 0 - 1 and 1/2 - 1/2; any other code leaves
                // the column blank.
                switch(game_result_int){
                    case "1":
                        game_result_str = "1 - 0";
                        break;
                    case "2":
                        game_result_str = "0 - 1";
                        break;
                    case "3":
                        game_result_str = "1/2 - 1/2";
                        break;
                }

                m.put("white_player", white_player);
                m.put("black_player", black_player);
                m.put("game_id", game_id);
                m.put("white_name", white_name);
                m.put("black_name", black_name);
                m.put("min_value", min_value);
                m.put("sec_value", sec_value);
                m.put("white_rating", white_rating);
                m.put("black_rating", black_rating);
                m.put("w_rating_inc", w_rating_inc);
                m.put("b_rating_inc", b_rating_inc);
                m.put("game_date", game_date);
                m.put("kind", kind);
                // The raw codes are stored next to the display strings under their own keys, so
                // the map handed to loadGame carries both forms.
                m.put("kind_num", game.getString("kind"));
                m.put("raitingGame", raitingGame);
                m.put("raiting_game", game.getString("raiting_game"));
                m.put("game_result_str", game_result_str);
                m.put("game_result", game.getString("game_result"));

                games.add(m);
            }
        } catch (Exception e) {}

        // While hidden, the list is refreshed later by onResume or onHiddenChanged instead.
        if(isVisible()){
            updateListView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both views are rebuilt on every resume, because the setters skip the refresh while the
        // fragment is not visible.
        update();
    }

    private void update() {
        updateWebView();
        updateListView();
    }

    private void updateListView() {
        // The adapter is replaced on every update, also with no games, so the list never shows
        // rows of an earlier response.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), games,
                R.layout.pg_row, new String[] {"white_name",
                "black_name", "white_rating", "black_rating",
                "min_value", "sec_value", "kind", "raitingGame",
                "game_date", "game_result_str"}, new int[] { R.id.pg_white_player_column,
                R.id.pg_black_player_column, R.id.pg_white_rating, R.id.pg_black_rating,
                R.id.pg_db_min_value, R.id.pg_db_sec_value, R.id.pg_db_kind, R.id.pg_raiting_game,
                R.id.pg_date_column, R.id.pg_result_column });

        ListView lv = getActivity().findViewById(R.id.pg_list_view);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // SimpleAdapter reports each row's position as its id, so the id indexes the games
                // list directly.
                MainActivity.currentActivity.loadGame(games.get((int)id));
            }
        });

        lv.setAdapter(adapter);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void updateWebView() {
        final WebView wv = getActivity().findViewById(R.id.pg_web_view);

        // An empty player id hides the page instead of loading it.
        if(!(currentPlayer.equals(""))){
            wv.setVisibility(View.VISIBLE);

            // JavaScript is enabled and both clients are set before loading, so the page can run
            // its scripts and its links open inside this view.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setWebViewClient(new WebViewClient());
            wv.setWebChromeClient(new WebChromeClient());

            // Width and height are read once the view has been laid out.
            wv.post(new Runnable() {
                @Override
                public void run() {
                    // The path ends with the player id, then the width and height in pixels, so a
                    // 480 by 320 view adds /480/320.
                    wv.loadUrl("http://games.example/index.php/users/ratings/" + currentPlayer
                            + "/" + wv.getWidth() + "/" + wv.getHeight());
                }
            });

        } else {
            wv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding does nothing here; showing again rebuilds both views, as onResume does.
        if (!hidden) {
            update();
        }
    }
}
