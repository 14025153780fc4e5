/*
 * Runs a networked checkers client: a WebSocket listener splits each server text message on "&",
 * and most commands are turned into a Bundle with a boolean flag key and posted to a main-thread
 * Handler that updates the Game, the fragments and the login UI. Screens are fragments added,
 * shown and hidden by tag inside contentFrame, with currentFragment and isPopBackStack telling
 * Back what to do. onResume builds the handler, client and challenge list in that order, and
 * onStop and onDestroy disconnect and drop the client. A Timer polls for open challenges every
 * second while connected and outside a game, and connection loss cancels it. New games count down
 * toward an interstitial ad.
 */
package com.veldavia.checkersonline;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
   /**
    * Tag for the chat screen, used by showChatFragment, the hide helpers and onBackPressed.
    */
   public static final String CHAT_FRAGMENT = "chat_fragment";

    /**
     * Set once in onCreate and used by the handler and login() to reach the live activity for
     * toasts, views and the client.
     */
    public static MainActivity currentActivity;

    // fragments
    public static final String MAIN_FRAGMENT = "main";
    /**
     * Fragment tags are passed to findFragmentByTag and also stored in currentFragment;
     * onBackPressed and loginSuccess compare them with ==, so only these constants should be
     * stored there.
     */
    public static final String SETTINGS_FRAGMENT = "settings";
    public static final String PLAYERS_FRAGMENT = "players";
    public static final String ENTER_FRAGMENT = "enter";
    public static final String REGISTRATION_FRAGMENT = "registration";
    public static final String PLAYER_GAMES_FRAGMENT = "player_games";
    public static final String DB_FRAGMENT = "db";
    public static final String CHALLENGES_FRAGMENT = "challenges";
    /**
     * One preferences file holds the saved "login" and "pass", the optional "server" address and
     * the chosen "lang".
     */
    private static final String APP_PREFERENCES = "settings";
    /**
     * An empty string means no screen covers the challenge list. List item clicks act only in that
     * state.
     */
    private String currentFragment = "";
    /**
     * addFragment sets this to false. The next Back then hides all fragments and sets it to true,
     * and a further Back finishes the activity.
     */
    private boolean isPopBackStack = true;
    /**
     * Set by the "new game" drawer item so that playingRoom opens the new-game dialog after it
     * clears the screen.
     */
    private boolean newGameDialogFlag = false;
    // site
    private static final String SITE_ADDRESS = "ws://203.0.113.10:8090";
    public User user;
    /**
     * Author ids above this value, or equal to 0, are shown under the localized guest name in the
     * challenge list.
     */
    private static final int GUEST_ID = 1000000000;
    public Game game;
    public Client client;
    private NewGameDialogFragment newGameDialogFragment;
    public PlayerGamesFragment playerGamesFragment;
    // list
    private SimpleAdapter adapter;
    private List<HashMap<String, String>> challenges;
    private ListView listView;
    // handler
    private Handler handler;
    public static Window window;
    /**
     * Non-null only while challenge polling is scheduled. onConnected creates it and
     * closeConnection cancels it and sets it back to null.
     */
    private Timer challengesTimer;
    /**
     * Initial delay and period of challenge polling, in milliseconds.
     */
    private static int TIMER_INTERVAL = 1000;
    /**
     * Length of the draw-offer snackbar, in milliseconds.
     */
    private static int OFFER_DIALOG_TIMEOUT = 10000;
    /**
     * Together with lastPass, holds the most recent credentials given to login(); saveEnterData
     * persists them after a successful login.
     */
    private String lastLogin;
    private String lastPass;
    private ProgressDialog progressDialog;
    /**
     * Consecutive menu ids: 101, 102, 103 and 104.
     */
    private static final int IDM_NEW_GAME = 101;

    private static final int IDM_SETUP_POSITION = IDM_NEW_GAME + 1;
    // database
    private static final int IDM_DB = IDM_SETUP_POSITION + 1;
    private static final int IDM_SETTINGS = IDM_DB + 1;
    private FragmentManager fragmentManager;
    /**
     * onCreate builds the user, game, handler and shared fragments only while this is true.
     */
    public boolean firstRun = true;
    /**
     * Each challenge the player taps is appended here by challengeClick.
     */
    public List<HashMap<String, String>> lastChallenges = new ArrayList<HashMap<String, String>>(100);
    /**
     * Ids of challenges this client created, reported by "challenge_added". It is written from the
     * socket thread and read from the main thread, so both accessors are synchronized.
     */
    public List<String> myChallenges = new ArrayList<String>();
    /**
     * Rematch and rematch-decline messages are acted on only while this is true.
     */
    public Boolean isBoard = false;
    private static final int COUNT_CHALLENGES = 100;
    public Snackbar snackbar;
    /**
     * Replaced whenever a "top_players" message arrives.
     */
    public JSONObject topPlayers;
    /**
     * The last raw challenge JSON from a "c" message. createList replays it when the list view
     * already exists.
     */
    private String challengesString = "";
    public MoreDialogFragment moreDialogFragment;
    // ads
    private InterstitialAd mInterstitialAd;
    /**
     * currentAds counts down by one per started game. showInterstitial shows an ad once it reaches
     * 0 or below and resets it to COUNT_ADS. Starting from 2, two new games bring it to 0, and the
     * next call shows the ad and sets it back to 2.
     */
    private boolean isClickInterstitial = false;
    private int currentAds = 2;
    private static final int COUNT_ADS = 2;
    /**
     * Game metadata handed to loadGame and read later by the "load_game" handler branch.
     */
    public Map<String, String> currentGame;

    public MainActivity() {
    }

    /**
     * The WebSocket library calls these methods on its own thread, not the main thread, so UI work
     * is passed on through the handler or runOnUiThread. Callbacks that have nothing to do are
     * left empty.
     */
    private class ClientListener implements WebSocketListener {
        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {

        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            // The online status label lives in the navigation header, so the change is posted to
            // the main thread rather than applied here.
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("set_status", true);
            b.putString("status", "online");
            msg.setData(b);
            handler.sendMessage(msg);
            // Once connected, the client either logs in with saved credentials or re-establishes a
            // guest id, and then asks for the top players.
            loginFromSavedData();
            client.getTopPlayers();
            // start timer
            if (challengesTimer == null) {
                challengesTimer = new Timer();
                challengesTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // onStop may clear client meanwhile, so it is read once.
                                Client c = client;
                                // No polling happens during a game, so the challenge list is not
                                // refreshed while playing.
                                if (c != null && c.isConnected() && !game.isGame()) {
                                    c.getChallenges();
                                }
                            }
                        },
                        TIMER_INTERVAL, TIMER_INTERVAL);
            }
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            // Connect errors, disconnects and socket errors all go through closeConnection, which
            // stops polling, empties the list and shows "offline".
            closeConnection();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            closeConnection();
        }

        @Override
        public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        }

        @Override
        public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            // The protocol is positional: the first "&"-separated field names the command and the
            // rest are its arguments. A field therefore cannot contain "&", and each case indexes
            // its fields directly, so a "result" message, for example, must have at least five
            // parts.
            String[] command = text.split("&");
            if (command.length > 0) {
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                // Most cases copy their fields into a Bundle under a flag key that handleMessage
                // looks for. A few call helpers that build their own message, and some act
                // directly on this thread.
                switch (command[0]) {
                    case "start_game":
                        showMainFragment();
                        b.putBoolean("start_game", true);
                        b.putString("game_id", command[1]);
                        b.putString("challenge_string", command[2]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "move":
                        // makeMove, setResult, cancelDraw and cancelGame each post their own
                        // handler message, so the game is only touched on the main thread.
                        makeMove(command[1], command[2], command[3]);
                        break;
                    case "game_moves":
                        b.putBoolean("game_moves", true);
                        b.putString("game_id", command[1]);
                        b.putString("moves", command[2]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "result":
                        setResult(command[1], command[2], command[3], command[4]);
                        break;
                    case "offer_draw":
                        // Draw offers are posted with runOnUiThread because the snackbar must be
                        // created on the main thread.
                        runOnUiThread(new Runnable() { public void run() { showDrawDialog(command[1]); } });
                        break;
                    case "cancel_draw":
                        cancelDraw(command[1]);
                        break;
                    case "cancel_game":
                        cancelGame(command[1]);
                        break;
                    case "user_id":
                        // The user id and ratings are updated on the socket thread without going
                        // through the handler.
                        setUserId(command[1]);
                        break;
                    case "chat":
                        b.putBoolean("chat", true);
                        b.putString("game_id", command[1]);
                        b.putString("message", command[2]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "ratings":
                        user.setRatings(command[1]);
                        break;
                    case "rating_inc":
                        b.putBoolean("rating_inc", true);
                        b.putString("w_inc", command[1]);
                        b.putString("b_inc", command[2]);
                        b.putString("game_id", command[3]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    // "c" carries the open-challenge list as a JSON array. The raw text is kept so
                    // createList can rebuild the list after the activity resumes.
                    case "c":
                        challengesString = command[1];
                        updateListView(command[1]);
                        break;
                    case "attach_game":
                        b.putBoolean("attach_game", true);
                        b.putString("game_id", command[1]);
                        b.putString("client_id", command[2]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "attached_game_data":
                        b.putBoolean("attached_game_data", true);
                        b.putString("game_id", command[1]);
                        b.putString("time", command[2]);
                        b.putString("moves", command[3]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "close_game":
                        b.putBoolean("close_game", true);
                        b.putString("game_id", command[1]);
                        b.putString("client_id", command[2]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "result_success":
                        b.putBoolean("result_success", true);
                        b.putString("game_id", command[1]);
                        b.putString("result", command[2]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "result_error":
                        b.putBoolean("result_error", true);
                        b.putString("game_id", command[1]);
                        b.putString("result", command[2]);
                        b.putString("canceled", command[3]);
                        // The result_error payload has nine fields: result, cancel flag, both
                        // clocks, both rating increments and the move list.
                        b.putString("w_time", command[4]);
                        b.putString("b_time", command[5]);
                        b.putString("w_inc", command[6]);
                        b.putString("b_inc", command[7]);
                        b.putString("moves", command[8]);

                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "close_connection":
                        b.putBoolean("close_connection", true);
                        b.putString("client_id", command[1]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "success":
                        b.putBoolean("success", true);
                        b.putString("action", command[1]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "error":
                        b.putBoolean("error", true);
                        b.putString("action", command[1]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "login_success":
                        b.putBoolean("login_success", true);
                        b.putString("user_data", command[1]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "login_error":
                        b.putBoolean("login_error", true);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "registration_error":
                        b.putBoolean("registration_error", true);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "registration_success":
                        b.putBoolean("registration_success", true);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "update_begin":
                        // The server announces maintenance with update_begin and update_end, which
                        // show and hide a blocking progress dialog.
                        runOnUiThread(new Runnable() { public void run() { updateBegin(); } });
                        break;
                    case "update_end":
                        runOnUiThread(new Runnable() { public void run() { updateEnd(); } });
                        break;
                    case "player_games":
                        b.putBoolean("player_games", true);
                        b.putString("games", command[1]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "games":
                        // The fields are passed in reverse order: the second field is the games
                        // payload and the first is the player id.
                        insertGames(command[2], command[1]);
                        break;
                    case "top_players":
                        // The payload is parsed as JSON here; a malformed one throws out of this
                        // callback and topPlayers keeps its previous value.
                        topPlayers = new JSONObject(command[1]);
                        break;
                    case "rematch":
                        b.putBoolean("rematch", true);
                        b.putString("game_id", command[1]);
                        b.putString("old_id", command[2]);
                        b.putString("opponent_id", command[3]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "rematch_bot":
                        b.putBoolean("rematch_bot", true);
                        b.putString("game_id", command[1]);
                        b.putString("old_id", command[2]);
                        b.putString("bot_id", command[3]);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                    case "challenge_added":
                        // Remembered so these challenges can be withdrawn when a game starts or
                        // another challenge is accepted.
                        addMyChallenges(command[1]);
                        break;
                    case "cancel_rematch":
                        b.putBoolean("cancel_rematch", true);
                        msg.setData(b);
                        handler.sendMessage(msg);
                        break;
                }
            }
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {

        }

        @Override
        public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            closeConnection();
        }

        @Override
        public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {

        }

        @Override
        public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {

        }

        @Override
        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {

        }

        @Override
        public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {

        }

        @Override
        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {


        }

        @Override
        public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {

        }

        @Override
        public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {

        }
    }

    /**
     * Persists the credentials only when both are non-empty. login() must have run first, because
     * it sets both fields. The stored password is whatever login() received, which after
     * registration is an MD5 hash.
     */
    private void saveEnterData() {
        if (!lastLogin.equals("") && !lastPass.equals("")) {
            SharedPreferences.Editor e = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
            e.putString("login", lastLogin);
            e.putString("pass", lastPass);
            e.apply();
        }
    }

    /**
     * A new dialog instance is created and shown on each call.
     */
    private void showNewGameDialog() {
        newGameDialogFragment = new NewGameDialogFragment();
        newGameDialogFragment.show(getFragmentManager(), "newGameDialog");
    }


    /**
     * Adds the main fragment only if no fragment with its tag exists, and does so without a
     * back-stack entry.
     */
    private void addMainFragment() {
        currentFragment = MAIN_FRAGMENT;
        Fragment mf = fragmentManager.findFragmentByTag(MAIN_FRAGMENT);
        if (mf == null) {
            MainFragment mainFragment = new MainFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.contentFrame, mainFragment, MAIN_FRAGMENT);
            fragmentTransaction.commit();
        }
    }


    /**
     * When no fragment has the tag, or the tag is the settings tag, f is added as a new fragment.
     * Otherwise the existing instance is shown and f is discarded. Both paths push a back-stack
     * entry, record the tag as current and arm isPopBackStack so the next Back returns to the
     * list.
     */
    private void addFragment(Fragment f, String tag) {
        if ((fragmentManager.findFragmentByTag(tag) == null) || (tag == SETTINGS_FRAGMENT)) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.contentFrame, f, tag);
            fragmentTransaction.addToBackStack("stack");
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.show(fragmentManager.findFragmentByTag(tag));
            fragmentTransaction.addToBackStack("stack");
            fragmentTransaction.commit();
        }
        currentFragment = tag;
        isPopBackStack = false;
    }

    /**
     * Reports false when no fragment carries the tag.
     */
    private boolean isShowFragment(String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            return fragment.isVisible();
        }
        return false;
    }

    /**
     * Does nothing if no fragment has the tag.
     */
    private void removeFragment(String tag) {
        Fragment siteFragment = fragmentManager.findFragmentByTag(tag);
        if (siteFragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(siteFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Hides rather than removes, so the fragment keeps its state and a later addFragment with the
     * same tag shows the same instance again.
     */
    private void hideFragment(String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * executePendingTransactions makes the removal of any previous settings fragment finish before
     * the new one is added, so two settings screens never share the tag.
     */
    private void showSettingsFragment() {
        removeFragment(SETTINGS_FRAGMENT);
        fragmentManager.executePendingTransactions();
        SettingsFragment settingsFragment = new SettingsFragment();
        addFragment(settingsFragment, SETTINGS_FRAGMENT);
    }

    private void hideMainFragment() {
    }

    /**
     * Hides every screen, the board included, before showing the saved-games screen.
     */
    private void showDBFragment() {
        hideAllFragment();
        DBFragment dbFragment = new DBFragment();
        addFragment(dbFragment, DB_FRAGMENT);
    }

    /**
     * During a game the player must first confirm resigning. The resigning side loses: if the user
     * is the white player the result is BlackWin, otherwise WhiteWin. Only then does the screen
     * switch.
     */
    private void showDBFragmentWithQuery() {
        if (game.isGame()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.resign_message)
                    .setPositiveButton(R.string.resign_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            GameResult gr = GameResult.None;
                            int whitePlayerId = Integer.parseInt(game.getCurrentChallenge().get("white_player"));
                            if (whitePlayerId == user.getId()) {
                                gr = GameResult.BlackWin;
                            } else {
                                gr = GameResult.WhiteWin;
                            }
                            game.setResult(gr);
                            showDBFragment();
                        }
                    })
                    .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            showDBFragment();
        }
    }

    /**
     * Hides every screen except the board. Because the main fragment usually exists already,
     * addFragment shows that instance and the new MainFragment is dropped.
     */
    private void showMainFragment() {
        hideAdditionalFragments();
        MainFragment mainFragment = new MainFragment();
        addFragment(mainFragment, MAIN_FRAGMENT);
    }

    /**
     * Hides only the saved-games and settings screens, leaving the board and other screens as they
     * are.
     */
    private void showChallengesFragment() {
        hideFragment(DB_FRAGMENT);
        hideFragment(SETTINGS_FRAGMENT);
        ChallengesFragment challengesFragment = new ChallengesFragment();
        addFragment(challengesFragment, CHALLENGES_FRAGMENT);
    }

    /**
     * Clears every screen first so the requested one is the only one visible.
     */
    private void showFragment(Fragment f, String tag) {
        hideAllFragment();
        addFragment(f, tag);
    }

    /**
     * Uses the same resign confirmation as showDBFragmentWithQuery, then shows the requested
     * screen.
     */
    private void showFragmentWithQuery(Fragment f, String tag) {
        if (game.isGame()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.resign_message)
                    .setPositiveButton(R.string.resign_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            GameResult gr = GameResult.None;
                            int whitePlayerId = Integer.parseInt(game.getCurrentChallenge().get("white_player"));
                            if (whitePlayerId == user.getId()) {
                                gr = GameResult.BlackWin;
                            } else {
                                gr = GameResult.WhiteWin;
                            }
                            game.setResult(gr);
                            showFragment(f, tag);
                        }
                    })
                    .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            showFragment(f, tag);
        }
    }

    /**
     * Accepting joins the new game id. The negative button calls dialog.cancel(), which fires the
     * cancel listener, so both that button and dismissing the dialog with Back tell the server the
     * rematch was declined.
     */
    private void showRematchDialog(String gameId, String oldId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.offer_rematch)
                .setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        client.startGame(gameId, user.getId());
                    }
                })
                .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                client.cancelRematch(gameId, oldId);
            }
        });
        builder.create().show();
    }

    private void showMoreDialog() {
        moreDialogFragment = new MoreDialogFragment();
        moreDialogFragment.show(getFragmentManager(), "moreDialog");
    }

    /**
     * Exceptions from dismiss, for example when the dialog is no longer attached, are ignored.
     */
    private void hideMoreDialog() {
        if (moreDialogFragment != null) {
            try {
                moreDialogFragment.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. This method is
     * called from onCreate and onResume on the main thread, so every message is handled there.
     * Each call replaces the field, and messages already queued still go to the handler they were
     * sent to.
     */
    private void createHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                // "update_list" is checked on its own. Every key after it belongs to a single
                // else-if chain, so each message triggers at most one of those actions.
                if (b.containsKey("update_list")) {
                    try {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                    }
                }
                // Posted by closeConnection. Emptying the list inside the adapter's own list keeps
                // the view consistent.
                if (b.containsKey("clear_list")) {
                    try {
                        challenges.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                    }
                } else if (b.containsKey("str_to_challenges")) {
                    strToChallenges(b.getString("challenges_string"));
                } else if (b.containsKey("start_game")) {
                    startGame(b.getString("game_id"), b.getString("challenge_string"));
                } else if (b.containsKey("make_move")) {
                    game.makeMove(b.getString("game_id"), b.getString("move"), b.getString("time"));
                } else if (b.containsKey("set_result")) {
                    // Server result codes: 1 is a white win, 2 a black win and 3 a draw. Any other
                    // number leaves GameResult.None.
                    GameResult gr = GameResult.None;
                    int res = Integer.parseInt(b.getString("result"));
                    switch (res) {
                        case 1:
                            gr = GameResult.WhiteWin;
                            break;
                        case 2:
                            gr = GameResult.BlackWin;
                            break;
                        case 3:
                            gr = GameResult.Draw;
                            break;
                    }
                    game.setResultWithoutConfrim(gr);
                    game.setRemainedTime(b.getString("time1"), b.getString("time2"));
                } else if (b.containsKey("cancel_draw")) {
                    Toast.makeText(currentActivity, R.string.offer_declined, Toast.LENGTH_SHORT).show();
                } else if (b.containsKey("cancel_game")) {
                    game.cancel(b.getString("game_id"));
                } else if (b.containsKey("set_status")) {
                    // The status label is in the first header view of the navigation drawer and
                    // may be missing, so it is null-checked.
                    TextView status = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_status);
                    if (status != null) {
                        status.setText(b.getString("status"));
                    }

                } else if (b.containsKey("rating_inc")) {
                    updateRating(b.getString("game_id"), b.getString("w_inc"), b.getString("b_inc"));
                } else if (b.containsKey("login_error")) {
                    loginError();
                } else if (b.containsKey("login_success")) {
                    loginSuccess(b.getString("user_data"));
                } else if (b.containsKey("registration_error")) {
                    registrationError();
                } else if (b.containsKey("registration_success")) {
                    registrationSuccess();
                } else if (b.containsKey("player_games")) {
                    playerGamesFragment.setGames(b.getString("games"));
                } else if (b.containsKey("load_db_game")) {
                    // Replaying a saved game swaps the playing buttons for the history navigation
                    // buttons and hides the chat history button.
                    RelativeLayout br = findViewById(R.id.board_buttons);
                    if (br != null) {
                        br.setVisibility(View.INVISIBLE);
                    }
                    RelativeLayout hr = findViewById(R.id.history_buttons);
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }

                    ImageButton buttonChatHistory = currentActivity.findViewById(R.id.buttonChatHistory);
                    if (buttonChatHistory != null) {
                        buttonChatHistory.setVisibility(View.GONE);
                    }
                    game.loadGameFromDB(b.getLong("id"));
                } else if (b.containsKey("load_game")) {
                    RelativeLayout br = findViewById(R.id.board_buttons);
                    if (br != null) {
                        br.setVisibility(View.INVISIBLE);
                    }
                    RelativeLayout hr = findViewById(R.id.history_buttons);
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }

                    ImageButton buttonChatHistory = currentActivity.findViewById(R.id.buttonChatHistory);
                    if (buttonChatHistory != null) {
                        buttonChatHistory.setVisibility(View.GONE);
                    }
                    game.loadGame(currentGame);
                    // Only metadata is loaded here. The server's "game_moves" reply then fills in
                    // the moves through setMovesFromString.
                    client.getMoves(currentGame.get("game_id"));
                } else if (b.containsKey("game_moves")) {
                    setMovesFromString(b.getString("game_id"), b.getString("moves"));
                } else if (b.containsKey("chat")) {
                    showChatMessage(b.getString("game_id"), b.getString("message"));
                } else if (b.containsKey("rematch")) {
                    // A rematch offer is shown only when the board is visible and it refers to the
                    // game on screen. With old_id "42" and the current challenge's game_id "42",
                    // the dialog appears; any other id is ignored.
                    HashMap<String, String> challenge = game.getCurrentChallenge();
                    if (isBoard && challenge != null && challenge.get("game_id").equals(b.getString("old_id"))) {
                        showRematchDialog(b.getString("game_id"), b.getString("old_id"));
                    }
                } else if (b.containsKey("rematch_bot")) {
                    // A bot rematch uses the same matching rule but starts straight away without
                    // asking.
                    HashMap<String, String> challenge = game.getCurrentChallenge();
                    if (challenge != null) {
                        String gameId = challenge.get("game_id");
                        String oldId = b.getString("old_id");
                        if (isBoard && gameId.equals(oldId)) {
                            game.botRematch(b.getString("game_id"), b.getString("old_id"), b.getString("bot_id"));
                        }
                    }
                } else if (b.containsKey("cancel_rematch")) {
                    // A declined rematch is reported only when the board is visible and no game is
                    // in progress.
                    if (isBoard && (!game.isGame())) {
                        game.showMessage(getResources().getString(R.string.rematch_declined));
                    }
                } else if (b.containsKey("set_light_status")) {
                    if (b.getBoolean("online")) {
                        game.setStatusOnline(b.getInt("user_id"));
                    } else {
                        game.setStatusOffline(b.getInt("user_id"));
                    }
                } else if (b.containsKey("close_game")) {
                    // The client_id fields are parsed as the integer user id whose online
                    // indicator is turned off or on.
                    game.setStatusOffline(Integer.parseInt(b.getString("client_id")));
                } else if (b.containsKey("attach_game")) {
                    game.setStatusOnline(Integer.parseInt(b.getString("client_id")));
                } else if (b.containsKey("attached_game_data")) {
                    game.attachedGameData(b.getString("game_id"), b.getString("time"), b.getString("moves"));
                } else if (b.containsKey("result_success")) {
                    game.resultSuccess(b.getString("game_id"), b.getString("result"));
                } else if (b.containsKey("result_error")) {
                    game.resultError(b.getString("game_id"), b.getString("result"), b.getString("canceled"), b.getString("w_inc"), b.getString("b_inc"));
                } else if (b.containsKey("close_connection")) {
                    game.setStatusOffline(Integer.parseInt(b.getString("client_id")));
                } else if (b.containsKey("success")) {
                    successAction(b.getString("action"));
                } else if (b.containsKey("error")) {
                    errorAction(b.getString("action"));
                }
            }
        };
    }

    /**
     * After the server confirms a login or a guest-id exchange, a running game is re-attached so
     * the server links the new connection to it.
     */
    private void successAction(String action) {
        switch (action) {
            case "enter":
            case "get_id_for_user":
            case "set_id_for_user":
                if (game.isGame()) {
                    game.attachGame();
                }
                break;
        }
    }

    private void errorAction(String action) {
    }

    /**
     * A client is created only when none exists. onStop sets the field to null, so every resume
     * opens a new connection. The address comes from the "server" preference and falls back to the
     * built-in default.
     */
    private void createClient() {
        if (client == null) {
            client = new Client();
            client.setClientListener(new ClientListener());
            client.connect(getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE).getString("server", SITE_ADDRESS));
        }
    }

    /**
     * Initialises the Mobile Ads SDK and loads one interstitial. On a load failure the field is
     * cleared and loading starts again. When an ad is shown the reference is dropped and the next
     * ad starts loading.
     */
    private void createAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("Ads error", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("Ads error", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                mInterstitialAd = null;
                                createAds();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("Ads error", loadAdError.getMessage());
                        mInterstitialAd = null;
                        createAds();
                    }
                });
    }

    /**
     * The locale is applied before setContentView so the layout is inflated with localized
     * strings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLocale(getCurrentLocale());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.app_name));
        // NavigationDrawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The window is kept in a static field so code outside this class can reach it.
        window = getWindow();
        // The model objects, the handler, the shared fragments and ads are created only on this
        // path; the other path just marks settings as the current screen.
        if (firstRun) {
            fragmentManager = getFragmentManager();
            currentActivity = this;

            user = new User(getResources().getString(R.string.guest));
            game = new Game();
            createHandler();

            playerGamesFragment = new PlayerGamesFragment();

            chatFragment = new ChatFragment();

            createAds();
        } else {
            currentFragment = SETTINGS_FRAGMENT;
        }
        firstRun = true;
    }

    /**
     * Back is handled in this order: close an open drawer; hide settings or chat if either is
     * current; offer to resign during a game; hide all screens if a back-stack entry exists and
     * has not yet been consumed; otherwise finish. For example, after opening the players screen
     * one Back returns to the list and a second Back exits.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Reference comparison works because currentFragment is only ever assigned the tag
            // constants or "".
            if (currentFragment == SETTINGS_FRAGMENT) {
                hideFragment(SETTINGS_FRAGMENT);
                currentFragment = "";
            } else if (currentFragment == CHAT_FRAGMENT) {
                hideFragment(CHAT_FRAGMENT);
                currentFragment = "";
            } else {
                if (game.isGame()) {
                    playingRoom();
                } else {
                    int backStackCount = fragmentManager.getBackStackEntryCount();
                    if ((backStackCount > 0) && (isPopBackStack == false)) {
                        isPopBackStack = true;
                        hideAllFragment();
                        currentFragment = "";
                        setTitle(getResources().getString(R.string.app_name));
                    } else {
                        isPopBackStack = false;
                        finish();
                    }
                }
            }
        }
    }

    /**
     * No options menu is inflated here; returning true still lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.act_rotate:
                game.rotateBoard();
                break;
            case R.id.act_chat:
                game.chatButtonClick();
                break;
            case R.id.act_rematch:
                game.rematch();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_home:
                playingRoom();
                break;
            case R.id.nav_enter:
                if (client != null) {
                    if (client.isConnected()) {
                        showFragmentWithQuery(new EnterFragment(), ENTER_FRAGMENT);
                    }
                }
                break;
            case R.id.nav_logout:
                logoutWithQuery();
                break;
            case R.id.nav_new_game:
                newGameDialogFlag = true;
                playingRoom();
                break;
            case R.id.nav_players:
                showFragmentWithQuery(new PlayersFragment(), PLAYERS_FRAGMENT);
                break;
            case R.id.nav_my_games:
                showDBFragmentWithQuery();
                break;
            case R.id.nav_settings:
                showSettingsFragment();
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Hides every screen, the board included, and resets the navigation state so list clicks and
     * Back behave as on the home screen.
     */
    public void hideAllFragment() {
        hideFragment(SETTINGS_FRAGMENT);
        hideFragment(DB_FRAGMENT);
        hideFragment(MAIN_FRAGMENT);
        hideFragment(ENTER_FRAGMENT);
        hideFragment(REGISTRATION_FRAGMENT);
        hideFragment(PLAYERS_FRAGMENT);
        hideFragment(PLAYER_GAMES_FRAGMENT);
        hideFragment(CHAT_FRAGMENT);
        currentFragment = "";
        isPopBackStack = true;
    }

    /**
     * Same as hideAllFragment except that the board stays visible.
     */
    public void hideAdditionalFragments() {
        hideFragment(SETTINGS_FRAGMENT);
        hideFragment(DB_FRAGMENT);
        hideFragment(ENTER_FRAGMENT);
        hideFragment(REGISTRATION_FRAGMENT);
        hideFragment(PLAYERS_FRAGMENT);
        hideFragment(PLAYER_GAMES_FRAGMENT);
        hideFragment(CHAT_FRAGMENT);
        currentFragment = "";
        isPopBackStack = true;
    }

    public void showRegistrationFragment() {
        showFragment(new RegistrationFragment(), REGISTRATION_FRAGMENT);
    }

    /**
     * Returns to the challenge list. During a game it asks to resign first, and only when the
     * current challenge names a white player does it record a loss for the user's side. It then
     * opens the new-game dialog if one was requested from the drawer.
     */
    public void playingRoom() {
        if (game.isGame()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.resign_message)
                    .setPositiveButton(R.string.resign_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            HashMap<String, String> cu = game.getCurrentChallenge();
                            if (cu != null) {
                                String whitePlayerString = cu.get("white_player");
                                if (whitePlayerString != null) {
                                    if (!whitePlayerString.equals("")) {
                                        GameResult gr = GameResult.None;
                                        int whitePlayerId = Integer.parseInt(cu.get("white_player"));
                                        if (whitePlayerId == user.getId()) {
                                            gr = GameResult.BlackWin;
                                        } else {
                                            gr = GameResult.WhiteWin;
                                        }
                                        game.setResult(gr);
                                    }
                                }
                            }
                            hideAllFragment();
                            setTitle(getResources().getString(R.string.app_name));

                            if (newGameDialogFlag) {
                                newGameDialogFlag = false;
                                showNewGameDialog();
                            } else {
                                isPopBackStack = true;
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            hideAllFragment();
            setTitle(getResources().getString(R.string.app_name));

            if (newGameDialogFlag) {
                newGameDialogFlag = false;
                showNewGameDialog();
            } else {
                isPopBackStack = true;
            }
        }
    }

    /**
     * The same PlayerGamesFragment instance is reused. The server's "player_games" reply fills it
     * through setGames.
     */
    public void showPlayerGamesFragment(String playerId, String playerName) {
        if (client != null) {
            playerGamesFragment.setCurrentPlayer(playerName);
            showFragmentWithQuery(playerGamesFragment, PLAYER_GAMES_FRAGMENT);
            client.getPlayerGames(playerId);
        }
    }

    /**
     * Created once in onCreate. showChatFragment re-shows this instance instead of creating a new
     * one.
     */
    public ChatFragment chatFragment;
    public void showChatFragment() {
        addFragment(chatFragment, CHAT_FRAGMENT);
    }

    // button board clicks
    public void newGameWhite() {
        RelativeLayout br = findViewById(R.id.board_buttons);
        br.setVisibility(View.VISIBLE);
        RelativeLayout hr = findViewById(R.id.history_buttons);
        hr.setVisibility(View.INVISIBLE);
        game.newGameWhite();
        currentAds--;
    }

    public void newGameBlack() {
        RelativeLayout br = findViewById(R.id.board_buttons);
        br.setVisibility(View.VISIBLE);
        RelativeLayout hr = findViewById(R.id.history_buttons);
        hr.setVisibility(View.INVISIBLE);
        game.newGameBlack();
        currentAds--;
    }

    public void unmakeMoveButtonClick(View view) {
        game.unmakeMove();
    }

    public void rotateButtonClick(View view) {
        game.rotateBoard();
        hideMoreDialog();
    }

    public void rematchButtonClick(View view) {
        game.rematch();
        hideMoreDialog();
    }

    public void kickButtonClick(View view) {
        game.forceMove();
    }

    public void cancelButtonClick(View view) {
        game.cancel();
    }

    public void resignButtonClick(View view) {
        game.resign();
    }

    public void drawButtonClick(View view) {
        game.draw();
    }

    public void chatButtonClick(View view) {
        game.chatButtonClick();
        hideMoreDialog();
    }

    public void playerButtonClick(View view) {
        game.showOpponentProfile();
        hideMoreDialog();
    }

    public void moreButtonClick(View view) {
        showMoreDialog();
    }

    public void firstMoveButtonClick(View view) {
        game.firstMove();
    }

    public void lastMoveButtonClick(View view) {
        game.lastMove();
    }

    public void nextMoveButtonClick(View view) {
        game.nextMove();
    }

    public void prevMoveButtonClick(View view) {
        game.prevMove();
    }

    // db
    public void loadGameFromDB(long id) {
        showMainFragment();
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("load_db_game", true);
        b.putLong("id", id);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * The metadata is stored in a field, because the handler message that triggers the load
     * carries only a flag.
     */
    public void loadGame(Map<String,String> g) {
        showMainFragment();
        currentGame = g;
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("load_game", true);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    // list
    private void strToChallenges(String ch) {
        try {
            List<HashMap<String, String>> challengesList = new ArrayList<HashMap<String, String>>();
            JSONArray challengesJSON = new JSONArray(ch);
            for (int i = 0; i < challengesJSON.length(); i++) {
                JSONObject challengeJSON = challengesJSON.getJSONObject(i);
                HashMap<String, String> challenge = jsonObjectToChallenge(challengeJSON);
                if (user.isAuth() || (!challenge.get("raiting_game").equals("1"))) {
                    if ((user.getRating() >= Integer.parseInt(challenge.get("min_raiting"))) && (user.getRating() <= Integer.parseInt(challenge.get("max_raiting")))) {
                        challengesList.add(challenge);
                    }
                }
            }
            // The list is refilled in place because the SimpleAdapter holds a reference to this
            // same object.
            if (challenges == null) {
                challenges = new ArrayList<HashMap<String, String>>();
            } else {
                challenges.clear();
            }
            challenges.addAll(challengesList);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the text is not a valid JSON object.
     */
    private HashMap<String, String> strToChallenge(String ch) {
        try {
            JSONObject challengeJSON = new JSONObject(ch);
            return jsonObjectToChallenge(challengeJSON);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Builds the map the list row and the game read. The author's rating is taken from the white
     * or black side depending on which player the author is. Kinds 1 to 4 map to localized names,
     * and other kinds give an empty string. If a field is missing, the exception is swallowed and
     * the map holds only the keys put so far.
     */
    private HashMap<String, String> jsonObjectToChallenge(JSONObject challengeJSON) {
        HashMap<String, String> challenge = new HashMap<String, String>();
        try {
            String userName = challengeJSON.getString("author_name");
            int userId = challengeJSON.getInt("author_id");
            if ((userId == 0) || (userId > GUEST_ID)) {
                userName = getResources().getString(R.string.guest);
            }
            int whitePlayerId = challengeJSON.getInt("white_player");
            int blackPlayerId = challengeJSON.getInt("black_player");
            String userRating = "";
            if (userId == whitePlayerId) {
                userRating = challengeJSON.getString("white_rating");
            } else {
                userRating = challengeJSON.getString("black_rating");
            }
            String kindString = "";
            String kindNum = challengeJSON.getString("kind");
            switch (kindNum) {
                case "1":
                    kindString = getResources().getString(R.string.russian);
                    break;
                case "2":
                    kindString = getResources().getString(R.string.brazilian);
                    break;
                case "3":
                    kindString = getResources().getString(R.string.checkers);
                    break;
                case "4":
                    kindString = getResources().getString(R.string.international);
                    break;
            }
            String raitingGame = "";
            String rating = challengeJSON.getString("raiting_game");
            if (rating.equals("1")) {
                raitingGame = getResources().getString(R.string.rated);
            }
            challenge.put("author_name", userName);
            challenge.put("author_id", challengeJSON.getString("author_id"));
            challenge.put("author_rating", userRating);
            challenge.put("game_id", challengeJSON.getString("game_id"));
            challenge.put("min_value", challengeJSON.getString("min_value"));
            challenge.put("sec_value", challengeJSON.getString("sec_value"));
            challenge.put("kind", kindString);
            challenge.put("kind_num", challengeJSON.getString("kind"));
            challenge.put("raitingGame", raitingGame);
            challenge.put("raiting_game", challengeJSON.getString("raiting_game"));
            challenge.put("color", challengeJSON.getString("color"));
            challenge.put("level_value", challengeJSON.getString("level_value"));
            challenge.put("white_player", challengeJSON.getString("white_player"));
            challenge.put("black_player", challengeJSON.getString("black_player"));
            challenge.put("opponent_name", challengeJSON.getString("opponent_name"));
            challenge.put("white_rating", challengeJSON.getString("white_rating"));
            challenge.put("black_rating", challengeJSON.getString("black_rating"));
            challenge.put("min_raiting", challengeJSON.getString("min_raiting"));
            challenge.put("max_raiting", challengeJSON.getString("max_raiting"));

            // Color 1 places a marker glyph in the white column and leaves the black one empty;
            // any other color does the reverse.
            if (challengeJSON.getInt("color") == 1) {
                challenge.put("author_color_white", "\u25A0");
                challenge.put("author_color_black", "");
            } else {
                challenge.put("author_color_black", "\u25A0");
                challenge.put("author_color_white", "");
            }

        } catch (Exception e) {
        }
        return challenge;
    }

    /**
     * Ignored during a game. Otherwise it records the choice, asks the server to start that game
     * and withdraws every challenge this client posted, since an empty exception string matches
     * none of them.
     */
    private void challengeClick(HashMap<String, String> item) {
        if (!game.isGame()) {
            lastChallenges.add(item);
            client.startGame(item.get("game_id"), user.getId());
            cancelMyChallenges("");
        }
    }

    /**
     * On the first call it binds the challenge map keys to the row views, in the same order as the
     * two arrays. Later calls only re-parse the last received challenge string into the existing
     * list.
     */
    private void createList() {
        if (listView == null) {
            challenges = new ArrayList<HashMap<String, String>>();
            adapter = new SimpleAdapter(getApplicationContext(), challenges, R.layout.challenge_row, new String[]
                    {"author_name", "author_rating", "min_value", "sec_value", "kind", "raitingGame", "author_color_white", "author_color_black"},
                    new int[]{R.id.author_name, R.id.author_rating, R.id.min_value, R.id.sec_value, R.id.kind, R.id.raiting_game, R.id.author_color_white, R.id.author_color_black});
            listView = findViewById(R.id.challenges_list_view);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // For a SimpleAdapter the row id equals its position. Clicks are ignored while
                    // another screen covers the list.
                    if (currentFragment.equals("")) {
                        HashMap<String, String> item = null;
                        try {
                            item = challenges.get((int) id);
                        } catch (Exception e) {
                        }
                        if (item != null) {
                            challengeClick(item);
                        }
                    }
                }
            });
            listView.setAdapter(adapter);
        } else {
            strToChallenges(challengesString);
        }

    }

    /**
     * The handler must exist before the client connects, because connection callbacks post to it.
     */
    private void onStartApp() {
        createHandler();
        createClient();
        createList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        onStartApp();
    }

    /**
     * Disconnecting here triggers onDisconnected and then closeConnection. The client is set to
     * null so onResume reconnects.
     */
    @Override
    public void onStop() {
        if (client != null) {
            client.disconnect();
            client = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (client != null) {
            client.disconnect();
            client = null;
        }
        super.onDestroy();
    }

    /**
     * Empty payloads are skipped, and nothing is posted before createList has built the adapter.
     */
    public void updateListView(String ch) {
        if ((adapter != null) && (!ch.equals(""))) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("str_to_challenges", true);
            b.putString("challenges_string", ch);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * Withdraws this client's other challenges but not the one being started, then titles the
     * screen from the challenge. With min_value 5 and sec_value 3 the title reads "<kind>,
     * 5'+3''". It clears the rating-change labels, shows the playing buttons and counts the game
     * toward the next ad. Exceptions from game.newGame are swallowed.
     */
    public void startGame(String gameId, String challenge) {
        cancelMyChallenges(gameId);
        HashMap<String, String> c = strToChallenge(challenge);
        setTitle(c.get("kind") + ", " + c.get("min_value") + "'+" + c.get("sec_value") + "''");
        showMainFragment();
        TextView wInc = findViewById(R.id.w_inc);
        wInc.setText("");
        TextView bInc = findViewById(R.id.b_inc);
        bInc.setText("");
        RelativeLayout hr = findViewById(R.id.history_buttons);
        hr.setVisibility(View.INVISIBLE);
        RelativeLayout br = findViewById(R.id.board_buttons);
        br.setVisibility(View.VISIBLE);
        try {
            currentAds--;
            game.newGame(c);
        } catch (Exception e) {
        }
    }

    /**
     * Called on the socket thread. The move is marshalled to the handler so the Game is updated on
     * the main thread.
     */
    public void makeMove(String id, String move, String time) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("make_move", true);
        b.putString("game_id", id);
        b.putString("move", move);
        b.putString("time", time);
        msg.setData(b);
        handler.sendMessage(msg);

    }

    public void setMovesFromString(String id, String moves) {
        game.setMovesFromString(moves);
    }

    public void showChatMessage(String id, String m) {
        game.showChatMessage(id, m);
    }

    /**
     * The result code and both remaining clocks are passed as strings; the handler parses the
     * code.
     */
    public void setResult(String id, String res, String timeW, String timeB) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("set_result", true);
        b.putString("game_id", id);
        b.putString("result", res);
        b.putString("time1", timeW);
        b.putString("time2", timeB);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Draw offers that arrive outside a game are ignored. The snackbar stays up for
     * OFFER_DIALOG_TIMEOUT, and tapping Yes records a draw.
     */
    public void showDrawDialog(String id) {
        if (game.isGame()) {
            snackbar = Snackbar.make(findViewById(R.id.mainLayout), R.string.offer_draw_text, 1);
            snackbar.setDuration(OFFER_DIALOG_TIMEOUT);
            snackbar.setAction(R.string.yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    game.setResult(GameResult.Draw);
                }
            });
            snackbar.show();
        }
    }

    public void cancelDraw(String id) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("cancel_draw", true);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    public void cancelGame(String id) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("cancel_game", true);
        b.putString("game_id", id);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * A positive change is shown in green with a leading "+", and zero or a negative change in red
     * as received. "12" becomes "+12" in green, while "0" stays "0" in red.
     */
    public void updateRating(String id, String wInc, String bInc) {
        TextView wIncView = findViewById(R.id.w_inc);
        if (wIncView != null) {
            if (Integer.parseInt(wInc) > 0) {
                wIncView.setTextColor(Color.GREEN);
                wIncView.setText("+" + wInc);
            } else {
                wIncView.setTextColor(Color.RED);
                wIncView.setText(wInc);
            }
        }
        TextView bIncView = findViewById(R.id.b_inc);
        if (bIncView != null) {
            if (Integer.parseInt(bInc) > 0) {
                bIncView.setTextColor(Color.GREEN);
                bIncView.setText("+" + bInc);

            } else {
                bIncView.setTextColor(Color.RED);
                bIncView.setText(bInc);
            }
        }

        game.updateRating(id, wInc, bInc);
    }

    public void setUserId(String id) {
        user.setId(Integer.parseInt(id));
    }

    /**
     * Called from the socket thread, while cancelMyChallenges runs on the main thread;
     * synchronizing both keeps the list consistent.
     */
    public synchronized void addMyChallenges(String id) {
        myChallenges.add(id);
    }

    /**
     * Cancels each recorded challenge except the one with the given id, then forgets all of them.
     * Passing "" cancels every one.
     */
    public synchronized void cancelMyChallenges(String except) {
        for (int i = 0; i < myChallenges.size(); i++) {
            String game = myChallenges.get(i);
            if (!game.equals(except)) {
                client.cancelGame(game, user.getId());
            }
        }
        myChallenges.clear();
    }

    /**
     * Saved credentials are used only if both are non-empty. Otherwise the user stays a guest: an
     * id of 0 asks the server for a new id, and any other id is sent back so the server reuses it.
     */
    public void loginFromSavedData() {
        boolean login = false;
        SharedPreferences sharedPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if ((sharedPref.contains("login")) && (sharedPref.contains("pass"))) {
            String savedLogin = sharedPref.getString("login", "");
            String savedPass = sharedPref.getString("pass", "");
            if (!savedLogin.equals("") && !savedPass.equals("")) {
                login = true;
                login(savedLogin, savedPass);
            }
        }
        if (!login) {
            int id = user.getId();
            if (id == 0) {
                client.getIdForUser();
            } else {
                client.setIdForUser(id);
            }
        }
    }

    /**
     * The progress dialog stays up until the server answers with login_success or login_error,
     * both of which hide it.
     */
    public void login(String login, String pass) {
        lastLogin = login;
        lastPass = pass;
        currentActivity.showProgressDialog("");
        currentActivity.client.enter(login, pass);
    }

    /**
     * During a game the player first confirms resigning, with the same loss rule as the other
     * confirmation dialogs.
     */
    public void logoutWithQuery() {
        if (game.isGame()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.resign_message)
                    .setPositiveButton(R.string.resign_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            GameResult gr = GameResult.None;
                            int whitePlayerId = Integer.parseInt(game.getCurrentChallenge().get("white_player"));
                            if (whitePlayerId == user.getId()) {
                                gr = GameResult.BlackWin;
                            } else {
                                gr = GameResult.WhiteWin;
                            }
                            game.setResult(gr);
                            logout();
                        }
                    })
                    .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            logout();
        }
    }

    /**
     * Tells the server while connected, wipes local user data and the saved credentials, switches
     * the drawer back to guest mode and requests a fresh guest id.
     */
    public void logout() {
        if (client != null) {
            if (client.isConnected()) {
                client.logout();
            }
        }

        user.clearUserInfo();
        SharedPreferences sharedPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if ((sharedPref.contains("login")) && (sharedPref.contains("pass"))) {
            SharedPreferences.Editor sp = sharedPref.edit();
            sp.remove("login");
            sp.remove("pass");
            sp.apply();
        }
        TextView nameView = findViewById(R.id.user_name);
        String guest = getResources().getString(R.string.guest);
        nameView.setText(guest);
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem enter = menu.findItem(R.id.nav_enter);
        enter.setVisible(true);
        MenuItem logout = menu.findItem(R.id.nav_logout);
        logout.setVisible(false);
        if (client != null) {
            if (client.isConnected()) {
                client.getIdForUser();
            }
        }
    }

    /**
     * Re-enables the login button and shows the error. A user with no id yet falls back to a guest
     * id.
     */
    public void loginError() {
        hideProgressDialog();
        Button enterButton = findViewById(R.id.enter_button);
        if (enterButton != null) {
            enterButton.setEnabled(true);
        }
        TextView errorView = findViewById(R.id.enter_error);
        if (errorView != null) {
            errorView.setText(getResources().getString(R.string.login_error));
        }
        if (user.getId() == 0) {
            client.getIdForUser();
        }
    }

    /**
     * Saves the credentials used for this login, closes the login screen, fills in the drawer
     * header and menu, then asks for the user's ratings; the answer arrives as a "ratings"
     * message.
     */
    public void loginSuccess(String userInfo) {
        saveEnterData();
        hideProgressDialog();
        hideFragment(MainActivity.ENTER_FRAGMENT);
        if (currentFragment == MainActivity.ENTER_FRAGMENT) {
            currentFragment = "";
        }
        user.setUserInfo(userInfo);
        TextView userNameView = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_name);
        if (userNameView != null) {
            userNameView.setText(user.getName());
        }
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            if (menu != null) {
                MenuItem enter = menu.findItem(R.id.nav_enter);
                enter.setVisible(false);
                MenuItem logout = menu.findItem(R.id.nav_logout);
                logout.setVisible(true);
            }
        }
        try {
            client.getRatings(user.getId());
        } catch (Exception e) {
        }
    }

    public void registrationError() {
        hideProgressDialog();
        Button registrationButton = findViewById(R.id.registration_button);
        if (registrationButton != null) {
            registrationButton.setEnabled(true);
        }
        TextView errorView = findViewById(R.id.registration_error);
        if (errorView != null) {
            errorView.setText(getResources().getString(R.string.registration_error));
        }
    }

    /**
     * Reads the fields of the registration screen, which was only hidden and so can still be
     * found. The password is hashed with Utils.md5 before logging in, so the hash is what gets
     * saved.
     */
    public void registrationSuccess() {
        hideProgressDialog();
        hideFragment(MainActivity.REGISTRATION_FRAGMENT);
        String login = ((EditText) findViewById(R.id.reg_login_value)).getText().toString();
        String pass = ((EditText) findViewById(R.id.reg_password_value)).getText().toString();
        pass = Utils.md5(pass);
        if ((login != null) && (!login.equals("")) && (pass != null) && (!pass.equals(""))) {
            login(login, pass);
        }
    }

    /**
     * Each call replaces the field, so only the most recently shown dialog can be dismissed by
     * hideProgressDialog.
     */
    public void showProgressDialog(String message) {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Calling it with no dialog open throws inside the try and is ignored.
     */
    public void hideProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        progressDialog = null;
    }

    public void updateBegin() {
        showProgressDialog(getResources().getString(R.string.server_updating));
    }

    public void updateEnd() {
        hideProgressDialog();
    }

    public void insertGames(String games, String playerId) {
    }

    /**
     * Runs on the socket thread, so clearing the list and the offline status are posted to the
     * handler rather than applied directly.
     */
    public void closeConnection() {
        if (challengesTimer != null) {
            challengesTimer.cancel();
            challengesTimer.purge();
            challengesTimer = null;
        }

        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("clear_list", true);
        msg.setData(b);
        handler.sendMessage(msg);

        msg = handler.obtainMessage();
        b = new Bundle();
        b.putBoolean("set_status", true);
        b.putString("status", "offline");
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * With no ad loaded it starts a load instead. An ad is shown only once enough games have been
     * started to bring the counter to zero or below.
     */
    public void showInterstitial() {
        if (mInterstitialAd != null) {
            if (currentAds <= 0) {
                currentAds = COUNT_ADS;
                mInterstitialAd.show(MainActivity.this);
            }
        } else {
            createAds();
        }
    }

    // language
    public String getCurrentLocale() {
        return getCurrentLocale(this);
    }

    /**
     * The saved "lang" preference wins. Otherwise it uses the system's primary language, read
     * through the locale list on Android N and later.
     */
    public String getCurrentLocale(Context context) {
        String language = "en";
        SharedPreferences sharedPref = context.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if (sharedPref.contains("lang")) {
            language = sharedPref.getString("lang", "en");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                language = context.getResources().getConfiguration().locale.getLanguage();
            }
        }
        return language;
    }

    /**
     * Updates the resources configuration directly only up to Android N; on N and later
     * attachBaseContext already applies the locale, and at N itself both paths run.
     */
    public void setLocale(String lang) {
        if (!lang.equalsIgnoreCase("")) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, null);
            }
        }
    }

    /**
     * Runs before onCreate. On Android N and later the base context is wrapped in one configured
     * with the saved or system language.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = new Locale(getCurrentLocale(newBase));
            Locale.setDefault(locale);
            Configuration cfg = new Configuration();
            cfg.setLocale(locale);
            newBase = newBase.createConfigurationContext(cfg);
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(newBase);
        }

    }

    // current fragment
    public void setCurrentFragment(String f) {
        currentFragment = f;
    }

    public String getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Posted so the online indicator is changed on the main thread whichever thread calls this.
     */
    public void setLightStatus(int userId, boolean online) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("set_light_status", true);
        b.putInt("user_id", userId);
        b.putBoolean("online", online);
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
