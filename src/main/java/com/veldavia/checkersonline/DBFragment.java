/*
 * Shows the saved games from the local SQLite table games as a list, newest first, and, for a
 * logged-in user, a web view with that user's ratings page. The database is opened in onStart and
 * closed in onStop. Both views are rebuilt in onResume and whenever the fragment is shown again,
 * so the list always reads through the connection opened for the current start. Tapping a row
 * passes its row id to MainActivity.loadGameFromDB.
 */
package com.veldavia.checkersonline;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class DBFragment extends Fragment{

    /**
     * Open only between onStart and onStop; updateListView queries it, so it must not run outside
     * that window.
     */
    private SQLiteDatabase db;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_db, container, false);
    }

    public void onStart(){
        super.onStart();

        CheckersDBHelper helper = new CheckersDBHelper(getActivity().getApplicationContext());
        db = helper.getReadableDatabase();
    }

    public void onStop(){
        super.onStop();
        db.close();
    }

    public void onResume(){
        super.onResume();
        updateWebView();
        updateListView();
    }

    private void updateListView(){
        Cursor cursor;
        SimpleCursorAdapter adapter;
        String db_name = "games";
        // db_from and db_to pair by position: the nth column fills the nth view in db_row, so both
        // arrays must keep the same length and order.
        String[] db_from = { "games_white_player", "games_black_player",
                             "games_white_rating", "games_black_rating",
                             "games_min", "games_sec",
                             "games_kind_text", "games_rated_text",
                             "games_date", "games_result" };
        int[] db_to = { R.id.white_player_column, R.id.black_player_column,
                        R.id.white_rating, R.id.black_rating,
                        R.id.db_min_value, R.id.db_sec_value,
                        R.id.db_kind, R.id.raiting_game,
                        R.id.date_column, R.id.result_column };

        // Distinct query over all columns, ordered by _id descending so the most recently inserted
        // game comes first; the cursor adapter also needs the _id column.
        cursor = db.query(true, db_name, null,
                          null, null, null, null, "_id desc", null);
        adapter = new SimpleCursorAdapter(getActivity().getApplicationContext(),
                                          R.layout.db_row, cursor, db_from, db_to, 0);
        ListView listView = getActivity().findViewById(R.id.list_view);
        // The cursor of the list shown before is closed when the new one replaces it.
        if (listView.getAdapter() != null) ((SimpleCursorAdapter)listView.getAdapter()).getCursor().close();
        // For a cursor-backed adapter the id argument is the row's _id, which identifies the game
        // to load.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity)getActivity()).loadGameFromDB(id);
            }
        });
        listView.setAdapter(adapter);
    }

    private void updateWebView(){
        final WebView webView = getActivity().findViewById(R.id.web_view);

        if(MainActivity.currentActivity.user.isAuth()){
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            // Width and height are read once the view has been laid out.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String url = "http://draughts.example/index.php/users/ratings/" +
                          MainActivity.currentActivity.user.getName() + "/" + webView.getWidth() + "/" +
                          webView.getHeight();
                    webView.loadUrl(url);
                }
            });
        } else{
            // GONE also removes the view from the layout, so a user who is not logged in sees only
            // the list.
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Called for both hiding and showing; only showing refreshes, so the login check and the list
     * are redone each time the fragment comes back.
     */
    public void onHiddenChanged (boolean hidden){
        if(!hidden){
            updateWebView();
            updateListView();
        }
    }
}
