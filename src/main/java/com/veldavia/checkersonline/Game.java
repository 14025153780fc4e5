/*
 * Runs one checkers game at a time for the main activity. It loads and saves user settings in
 * shared preferences, builds a move generator, evaluater, NegaScout searcher and computer player
 * for the chosen rule set, and attaches them to the board view taken from the activity. A
 * challenge map passed to newGame(HashMap) picks a game against the computer when level_value is
 * nonzero and a live game when it is zero. Its fields supply names, clocks, colors and the saved
 * record. Board callbacks send moves and game ends back here, and finishGame stops the search and
 * clocks, puts the board into History mode and stores the game in the local SQLite games table.
 * Finished games can be replayed from that table or from a map, and server callbacks for moves,
 * results, chat and status are matched to the current game by game_id.
 */
package com.veldavia.checkersonline;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Holds all game state in instance fields and reaches the UI through MainActivity.currentActivity,
 * which most methods dereference directly, so the activity must exist whenever they run.
 */
public class Game {
    /**
     * The board view is looked up by id in newGame(HashMap) or in the load methods and stays null
     * until one of them runs. Wrappers such as unmakeMove, rotateBoard and cancel use it without a
     * check.
     */
    private CheckersGraphBoard board;

    private Generator generator;
    private Player player;
    private Evaluater evaluater;
    /**
     * A new searcher is built for every computer game; its depth of 6 is a starting value that
     * setLevel overwrites for challenge games.
     */
    private NegaScoutSearcher searcher;

    /**
     * Created on the thread that builds the Game; draw posts the declined-offer toast through it
     * from a Timer thread.
     */
    private Handler handler;

    /**
     * At most one bot-offline countdown is kept here; startBotStatusTimer cancels any earlier one
     * before scheduling a new one.
     */
    private Timer botStatusTimer;

    private AssetManager assetManager;

    private SQLiteDatabase db;

    /**
     * The game-kind number that selects the international board, its starting position, the
     * international evaluater and the international flag passed to Player; every other kind uses
     * the standard position.
     */
    private final int INTERNATIONAL_CHECKERS = 4;
    /**
     * The kind of the game on the board. It comes from settings.gameKind in newGame(BoardMode),
     * from kind_num in challenge games and loaded maps, and from games_kind for database rows, so
     * it can differ from settings.gameKind.
     */
    private int currentGameKind;
    private Sounds sounds;
    private GameSettings settings;

    private String[] drawText;

    private Context context;

    /**
     * Replaced on every createClocks call; they get a time control and listeners only when a
     * challenge is present, and otherwise are bare clocks bound to the views.
     */
    private ChessClock wClock, bClock;
    /**
     * String map for the current or loaded game: player ids and names, ratings, time control, kind
     * and game_id. It is null before the first game and after loadGameFromDB, and getUserColor and
     * setNamesFromChallenge read it without a null check.
     */
    private HashMap<String, String> currentChallenge;
    /**
     * Starts true so the first newGame has nothing to finish. The start paths set it false and
     * finishGame sets it true.
     */
    private boolean gameOver = true;
    /**
     * Blocks a second draw offer until the next move, where onMoveHandler clears it.
     */
    private boolean isDrawOffer = false;
    private boolean showGameText = true;
    /**
     * None while a game runs; isGame requires both this and gameOver to report a running game.
     */
    private GameResult result;

    /**
     * True while the computer opponent of a comp game counts as present. Bot rematch replies need
     * it, and the offline countdown clears it.
     */
    private boolean botHere = false;
    /**
     * Set while a finished game is shown for replay; showOpponentProfile does nothing while it is
     * true, and a new challenge game resets it.
     */
    public boolean isLoad = false;
    /**
     * Set by rematch before any of its checks, so it is true even when no request is sent; a new
     * challenge game resets it.
     */
    public boolean isRematchButtonClick = false;

    /**
     * Name of the private shared-preferences file read by loadSettings and written by
     * saveSettings.
     */
    public static final String APP_PREFERENCES = "settings";
    private SharedPreferences preferences;

    /**
     * The order matters. Defaults come before loadSettings so keys absent from preferences keep
     * them, and applySettings has no effect yet because board is still null. initSounds runs last
     * because it needs both context and the loaded sounds flag.
     */
    public Game() {
        // Reads the activity statically, so a Game can only be built after
        // MainActivity.currentActivity has been assigned.
        assetManager = MainActivity.currentActivity.getAssets();
        preferences = MainActivity.currentActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        setDefaultSettings();
        loadSettings();
        Hash.stringKeysToLongKeys();
        applySettings();
        context = MainActivity.currentActivity.getApplicationContext();
        CheckersDBHelper checkersDBHelper = new CheckersDBHelper(context);
        // One writable database handle is kept for the object's whole lifetime and shared by
        // saveInDB, loadGameFromDB and updateRating.
        db = checkersDBHelper.getWritableDatabase();
        createHandler();
        initSounds();
    }

    private void createHandler() {
        handler = new Handler();
    }

    /**
     * Maps the four raw sound resource ids to Sounds methods. Nothing plays when sounds are off or
     * no Sounds object exists, and any other id is ignored.
     */
    private void playSound(int soundID) {
        if(settings.sounds && sounds != null) {
            switch  (soundID) {
                case R.raw.game_over:
                    sounds.playGameOverSound();
                    break;
                case R.raw.new_game:
                    sounds.playNewGameSound();
                    break;
                case R.raw.move:
                    sounds.playMoveSound();
                    break;
                case R.raw.applause:
                    sounds.playApplauseSound();
                    break;
            }
        }
    }

    /**
     * Turns settings.level into search depth and the player's timeForMove; for example, level 2
     * gives depth 4 and timeForMove 10, and levels 3 to 6 all use 60. Values outside 0..6 leave
     * the values from createSearcher and Player unchanged, and the method does nothing unless
     * createSearcher and createPlayer have run.
     */
    private void setLevel() {
        if(searcher != null && player != null) {
            switch(settings.level) {
                case 0:
                    searcher.depth = 0;
                    player.timeForMove = 1;
                    break;
                case 1:
                    searcher.depth = 2;
                    player.timeForMove = 3;
                    break;
                case 2:
                    searcher.depth = 4;
                    player.timeForMove = 10;
                    break;
                case 3:
                    searcher.depth = 6;
                    player.timeForMove = 60;
                    break;
                case 4:
                    searcher.depth = 8;
                    player.timeForMove = 60;
                    break;
                case 5:
                    searcher.depth = 10;
                    player.timeForMove = 60;
                    break;
                case 6:
                    searcher.depth = 12;
                    player.timeForMove = 60;
                    break;
                default:
            }
        }
    }

    /**
     * Pushes the display settings (last-move and legal-move marks, field and figure skins) onto
     * the board, and does nothing until a board has been found.
     */
    private void applySettings() {
        if(board != null) {
            board.lastMove = settings.lastMove;
            board.legalMoves = settings.legalMoves;
            board.setFieldsSkin(settings.fieldsSkin);
            board.setFiguresSkin(settings.figuresSkin);
        }
    }

    /**
     * Replaces a default only when its key is present in preferences. Skins and level are stored
     * as longs and narrowed back to int, gameKind is an int, and useOpeningsBook lives under the
     * key "book".
     */
    private void loadSettings() {
        if(preferences.contains("sounds")) {
            settings.sounds = preferences.getBoolean("sounds", settings.sounds);
        }
        if(preferences.contains("lastMove")) {
            settings.lastMove = preferences.getBoolean("lastMove", settings.lastMove);
        }
        if(preferences.contains("legalMoves")) {
            settings.legalMoves = preferences.getBoolean("legalMoves", settings.legalMoves);
        }
        if(preferences.contains("autosave")) {
            settings.autosave = preferences.getBoolean("autosave", settings.autosave);
        }
        if(preferences.contains("automove")) {
            settings.automove = preferences.getBoolean("automove", settings.automove);
        }
        if(preferences.contains("gameKind")) {
            settings.gameKind = preferences.getInt("gameKind", settings.gameKind);
        }
        if(preferences.contains("fieldsSkin")) {
            settings.fieldsSkin = (int)preferences.getLong("fieldsSkin", settings.fieldsSkin);
        }
        if(preferences.contains("figuresSkin")) {
            settings.figuresSkin = (int)preferences.getLong("figuresSkin", settings.figuresSkin);
        }
        if(preferences.contains("level")) {
            settings.level = (int)preferences.getLong("level", settings.level);
        }
        if(preferences.contains("book")) {
            settings.useOpeningsBook = preferences.getBoolean("book", settings.useOpeningsBook);
        }
        if(preferences.contains("lang")) {
            settings.lang = preferences.getString("lang", settings.lang);
        }
    }

    /**
     * Writes every field under the same keys and types that loadSettings reads; apply() stores the
     * change asynchronously.
     */
    private void saveSettings() {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("sounds", settings.sounds);
        e.putBoolean("lastMove", settings.lastMove);
        e.putBoolean("legalMoves", settings.legalMoves);
        e.putBoolean("autosave", settings.autosave);
        e.putBoolean("automove", settings.automove);
        e.putInt("gameKind", settings.gameKind);
        e.putLong("fieldsSkin", settings.fieldsSkin);
        e.putLong("figuresSkin", settings.figuresSkin);
        e.putLong("level", settings.level);
        e.putBoolean("book", settings.useOpeningsBook);
        e.putString("lang", settings.lang);
        e.apply();
    }

    /**
     * Creates a fresh settings object, so it must come before loadSettings and anything else that
     * reads settings.
     */
    private void setDefaultSettings() {
        settings = new GameSettings();
        settings.sounds = true;
        settings.lastMove = true;
        settings.legalMoves = false;
        settings.autosave = true;
        settings.automove = false;
        settings.gameKind = 0;
        settings.fieldsSkin = 4;
        settings.figuresSkin = 0;
        settings.level = 0;
        settings.useOpeningsBook = true;
        settings.lang = "en";
    }

    private void clearGameText() {
        TextView textView = MainActivity.currentActivity.findViewById(R.id.game_text);
        if(textView != null) {
            textView.setText("");
        }
    }

    /**
     * Picks the move generator for currentGameKind. Kinds 2 and 4 both get BrazCheckersGenerator,
     * 3 gets CheckersGenerator, and 1 or any unlisted kind gets RusCheckersGenerator.
     */
    private void createGenerator() {
        switch(currentGameKind) {
            case 1:
                generator = new RusCheckersGenerator();
                break;
            case 2:
                generator = new BrazCheckersGenerator();
                break;
            case 3:
                generator = new CheckersGenerator();
                break;
            case INTERNATIONAL_CHECKERS:
                generator = new BrazCheckersGenerator();
                break;
            default:
                generator = new RusCheckersGenerator();
        }
    }

    /**
     * Only international games get InterCheckersEvaluater; every other kind uses
     * RusCheckersEvaluater, and both have onlyMaterial turned off.
     */
    private void createEvaluater() {
        if(currentGameKind == INTERNATIONAL_CHECKERS) {
            evaluater = new InterCheckersEvaluater();
        } else {
            evaluater = new RusCheckersEvaluater();
        }
        evaluater.onlyMaterial = false;
    }

    /**
     * Wires the generator and evaluater built just before into a new searcher, so it must follow
     * createGenerator and createEvaluater. It starts with the full window from MIN_SCORE to
     * MAX_SCORE.
     */
    private void createSearcher() {
        searcher = new NegaScoutSearcher();
        searcher.generator = generator;
        searcher.evaluater = evaluater;
        searcher.alpha = Types.MIN_SCORE;
        searcher.beta = Types.MAX_SCORE;
        searcher.depth = 6;
    }

    /**
     * Always builds new clocks on the w_clock and b_clock views. With a challenge, each side gets
     * min*60+sec as game time and sec as increment; for example, min_value 3 and sec_value 2 give
     * setGameTime(182) and setIncrement(2). A non-numeric value throws NumberFormatException.
     */
    private void createClocks() {
        wClock = new ChessClock(MainActivity.currentActivity.findViewById(R.id.w_clock));
        bClock = new ChessClock(MainActivity.currentActivity.findViewById(R.id.b_clock));

        if(currentChallenge != null) {
            int minutes = Integer.parseInt(currentChallenge.get("min_value"));
            int seconds = Integer.parseInt(currentChallenge.get("sec_value"));

            wClock.setGameTime(minutes * 60 + seconds);
            wClock.setIncrement(seconds);
            wClock.setListener(new ChessClockListener() {
                @Override
                public void onStart() {
                    // A running clock's view gets one background color and a stopped one another,
                    // so the side to move is highlighted.
                    TextView textView = MainActivity.currentActivity.findViewById(R.id.w_clock);
                    if (textView != null) {
                        textView.setBackgroundColor(0xff333333);
                    }
                }
                @Override
                public void onStop() {
                    TextView textView = MainActivity.currentActivity.findViewById(R.id.w_clock);
                    if (textView != null) {
                        textView.setBackgroundColor(0xff222222);
                    }
                }
                @Override
                public void onEndTime() {board.gameOverWithConfirm(GameResult.BlackWin);}
            });

            bClock.setGameTime(minutes * 60 + seconds);
            bClock.setIncrement(seconds);
            bClock.setListener(new ChessClockListener() {
                @Override
                public void onStart() {
                    TextView textView = MainActivity.currentActivity.findViewById(R.id.b_clock);
                    if (textView != null) {
                        textView.setBackgroundColor(0xff333333);
                    }
                }
                @Override
                public void onStop() {
                    TextView textView = MainActivity.currentActivity.findViewById(R.id.b_clock);
                    if (textView != null) {
                        textView.setBackgroundColor(0xff222222);
                    }
                }
                @Override
                public void onEndTime() {board.gameOverWithConfirm(GameResult.WhiteWin);}
            });
        }
    }

    /**
     * Links a new player to the current searcher and generator, so it must follow createSearcher,
     * and passes whether the game is international.
     */
    private void createPlayer() {
        player = new Player(2, currentGameKind == INTERNATIONAL_CHECKERS);
        player.searcher = searcher;
        player.generator = generator;
    }

    /**
     * Keeps an existing Sounds object while sounds stay on and drops it when they are turned off;
     * playSound's null check then covers the off state.
     */
    private void initSounds() {
        if(settings.sounds) {
            if(this.sounds == null) this.sounds = new Sounds(context);
        } else this.sounds = null;
    }

    /**
     * Resets the board for the current kind and attaches the generator, mode and current clocks.
     * White (color 1, as in getUserColor) is set to move first. When an engine player exists,
     * board and player are linked in both directions.
     */
    private void initBoard(BoardMode mode) {
        board.setInternationalBoard(currentGameKind == INTERNATIONAL_CHECKERS);
        board.reset();
        board.generator = generator;
        board.mode = mode;
        board.currentColor = 1;
        board.whiteClock = wClock;
        board.blackClock = bClock;
        if(player != null) {
            board.player1 = player;
            player.graphBoard = board;
        }
    }

    /**
     * Sets the same position on both the board and the player so they stay in step; it needs a
     * non-null player.
     */
    private void setPosition(int[][] position) {
        board.setPosition(position);
        player.setPosition(position);
    }

    /**
     * Starts an offline game from settings. Any running game is finished with None, the engine
     * chain is rebuilt in dependency order, and then side and orientation follow the mode. No
     * challenge clocks are set up here, since createClocks is not called.
     */
    private void newGame(BoardMode mode) {
        if(!gameOver) {
            finishGame(GameResult.None);
        }
        gameOver = false;
        currentGameKind = settings.gameKind;

        createGenerator();
        createEvaluater();
        createSearcher();
        createPlayer();

        initBoard(mode);
        applySettings();

        player.randomMove = true;
        // The player gets the starting position separately from the board's reset; international
        // games use their own initial position.
        player.setPosition((currentGameKind == INTERNATIONAL_CHECKERS) ? Types.INIT_INTER_CHECKERS_POSITION : Types.INIT_CHECKERS_POSITION);

        playSound(R.raw.new_game);

        switch(mode) {
            // Live modes need nothing extra here.
            case WhiteLive:
            case BlackLive:
                break;
            case HumanVsComp:
                board.setRotate(false);
                player.color = 2;
                break;
            case CompVsHuman:
                // The engine plays White, so the board is turned to show Black at the bottom and
                // the search starts at once.
                board.setRotate(true);
                player.color = 1;
                player.search();
                break;
            default:
        }
    }

    /**
     * Starts a game against the computer from a challenge. level_value is written into
     * settings.level without being saved, and setLevel turns it into depth and time. If
     * white_player equals the user id, the user is White and the engine runs on bClock. Otherwise
     * the engine plays White on wClock and begins searching immediately.
     */
    private void newGameComp(final HashMap<String, String> challenge) {

        int gameKind = Integer.parseInt(challenge.get("kind_num"));

        gameOver = false;
        currentGameKind = gameKind;
        settings.level = Integer.parseInt(challenge.get("level_value"));
        createGenerator();
        // Clocks are created before initBoard so the board receives these new clock objects.
        createClocks();
        createEvaluater();
        createSearcher();
        createPlayer();

        applySettings();
        setLevel();
        // Relies on currentChallenge having been set by newGame(HashMap) before this method was
        // called.
        setNamesFromChallenge();
        botHere = true;

        player.randomMove = true;
        player.setPosition((currentGameKind == INTERNATIONAL_CHECKERS) ? Types.INIT_INTER_CHECKERS_POSITION : Types.INIT_CHECKERS_POSITION);

        if(Integer.parseInt(challenge.get("white_player")) == MainActivity.currentActivity.user.getId()) {
            initBoard(BoardMode.HumanVsComp);
            board.setRotate(false);
            player.clock = bClock;
            player.color = 2;
        } else {
            initBoard(BoardMode.CompVsHuman);
            board.setRotate(true);
            player.clock = wClock;
            player.color = 1;
            player.search();
        }
        playSound(R.raw.new_game);
    }

    private void compRematch(final HashMap<String, String> challenge) {
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int rand = (int) (Math.random() * 1);
                if(rand == 1 && MainActivity.currentActivity.isBoard) {

                }
            }
        }, (int)(Math.random() * 7));
    }

    /**
     * Starts a live game against another user with no engine. player is set to null, so initBoard
     * attaches no player and draw sends offers to the server. Board mode and rotation depend on
     * whether the user is white_player.
     */
    private void newGameLive(final HashMap<String, String> challenge) {

        int gameKind = Integer.parseInt(challenge.get("kind_num"));

        botHere = false;
        gameOver = false;
        currentGameKind = gameKind;

        player = null;
        createGenerator();
        createClocks();
        applySettings();
        setNamesFromChallenge();

        if(Integer.parseInt(challenge.get("white_player")) == MainActivity.currentActivity.user.getId()) {
            initBoard(BoardMode.WhiteLive);
            board.setRotate(false);
        } else {
            initBoard(BoardMode.BlackLive);
            board.setRotate(true);
        }
        playSound(R.raw.new_game);
    }


    private void liveRematch(final HashMap<String, String> challenge) {

    }

    /**
     * White is the author when white_player equals author_id, and the opponent otherwise. An empty
     * name becomes the localized guest label with no rating; a non-empty one gets its color's
     * rating appended, so name X with white_rating 1500 shows "X 1500".
     */
    private void setNamesFromChallenge() {
        TextView whiteView = MainActivity.currentActivity.findViewById(R.id.w_player);
        TextView blackView = MainActivity.currentActivity.findViewById(R.id.b_player);
        String whiteName, blackName;

        if(currentChallenge.get("white_player").equals(currentChallenge.get("author_id"))) {
            whiteName = currentChallenge.get("author_name");
            blackName = currentChallenge.get("opponent_name");
        } else {
            whiteName = currentChallenge.get("opponent_name");
            blackName = currentChallenge.get("author_name");
        }

        if(whiteName.equals("")) whiteName = MainActivity.currentActivity.getResources().getString(R.string.guest);
        else whiteName = whiteName + " " + currentChallenge.get("white_rating");

        if(blackName.equals("")) blackName = MainActivity.currentActivity.getResources().getString(R.string.guest);
        else blackName = blackName + " " + currentChallenge.get("black_rating");

        whiteView.setText(whiteName);
        blackView.setText(blackName);
    }

    /**
     * Stores a game only when autosave is on and at least one move was played. Names are resolved
     * as in setNamesFromChallenge but without ratings, the date is formatted day/month/year, and
     * numeric challenge fields are parsed to int, so a non-numeric one throws
     * NumberFormatException.
     */
    private void saveInDB() {
        if(!settings.autosave || board.getCountMoves() <= 0) return;

        String whiteName = (Integer.parseInt(currentChallenge.get("white_player")) ==
                Integer.parseInt(currentChallenge.get("author_id"))) ? currentChallenge.get("author_name") : currentChallenge.get("opponent_name");
        if(whiteName.equals("")) whiteName = MainActivity.currentActivity.getResources().getString(R.string.guest);
        String blackName = (Integer.parseInt(currentChallenge.get("white_player")) ==
                Integer.parseInt(currentChallenge.get("author_id"))) ? currentChallenge.get("opponent_name") : currentChallenge.get("author_name");
        if(blackName.equals("")) blackName = MainActivity.currentActivity.getResources().getString(R.string.guest);

        long time = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        ContentValues cv = new ContentValues();
        cv.put("games_white_player", whiteName);
        cv.put("games_black_player", blackName);
        // DateFormat.format accepts the millisecond timestamp as a Number.
        cv.put("games_date", sdf.format(time));
        // Reads the result field, which finishGame sets just before calling saveInDB.
        cv.put("games_result", gamesResultToString());
        cv.put("games_text", board.getMovesAsString());
        cv.put("games_kind", currentGameKind);
        cv.put("games_kind_text", currentChallenge.get("kind"));
        cv.put("games_white_player_id", Integer.parseInt(currentChallenge.get("white_player")));
        cv.put("games_black_player_id", Integer.parseInt(currentChallenge.get("black_player")));
        cv.put("games_min", Integer.parseInt(currentChallenge.get("min_value")));
        cv.put("games_sec", Integer.parseInt(currentChallenge.get("sec_value")));
        cv.put("games_rated", Integer.parseInt(currentChallenge.get("raiting_game")));
        cv.put("games_rated_text", currentChallenge.get("raitingGame"));
        cv.put("games_white_rating", Integer.parseInt(currentChallenge.get("white_rating")));
        cv.put("games_black_rating", Integer.parseInt(currentChallenge.get("black_rating")));
        // game_id is stored so updateRating can later find this row.
        cv.put("games_game_id", currentChallenge.get("game_id"));

        // games_name is passed as the nullColumnHack argument of SQLiteDatabase.insert.
        db.insert("games", "games_name", cv);
    }

    /**
     * Gives text only for Draw ("1/2 - 1/2"), WhiteWin ("1 - 0") and BlackWin ("0 - 1"). Any other
     * result, including Cancel and the repetition, stalemate and material draws, gives an empty
     * string.
     */
    private String gamesResultToString() {
        String res = "";

        switch (result) {
            case None:
                break;
            case Draw:
                res = "1/2 - 1/2";
                break;
            case WhiteWin:
                res = "1 - 0";
                break;
            case BlackWin:
                res = "0 - 1";
                break;
            default:
        }
        return res;
    }

    /**
     * The four draw kinds share one branch. Any other result counts as a win only when it matches
     * the user's color (1 White, 2 Black); everything else shows the loss message and an
     * interstitial.
     */
    private void onGameOverHandler(GameResult r) {
        if(r == GameResult.Draw || r == GameResult.DrawRepetitionPosition || r == GameResult.DrawInsufficientMaterial
                || r == GameResult.DrawStalemate) {
            // The result is stored here for draws; finishGame below assigns it again for every
            // outcome.
            this.result = r;
            String message = "";
            switch (r) {
                case DrawRepetitionPosition:
                    message = MainActivity.currentActivity.getResources().getString(R.string.repetition_of_position);
                    break;
                case DrawStalemate:
                    message = MainActivity.currentActivity.getResources().getString(R.string.draw_text);
                    break;
                // Plain Draw and DrawInsufficientMaterial fall through to the general draw text.
                default:
                    message = MainActivity.currentActivity.getResources().getString(R.string.draw_text);
            }
            showMessage(message);
        } else {
            // getUserColor reads currentChallenge, so this branch expects a challenge game.
            int myColor = getUserColor();
            if((r == GameResult.WhiteWin && myColor == 1) || (r == GameResult.BlackWin && myColor == 2)) {
                playSound(R.raw.applause);
                String message = context.getResources().getString(R.string.win);
                showMessage(message);
            } else {
                playSound(R.raw.game_over);
                String message = context.getResources().getString(R.string.lose);
                showMessage(message);
                MainActivity.currentActivity.showInterstitial();
            }
        }
        // Called after the message and sound, so the saved record and the title carry this result.
        finishGame(r);
        // After a computer game ends, the bot is scheduled to show as offline after a random
        // delay.
        if(botHere) {
            if(currentChallenge != null) {
                startBotStatusTimer(currentChallenge.get("game_id"));
            }
        }
    }

    /**
     * Runs after every board move. It dismisses a visible snackbar, clears a pending draw offer so
     * a new one may be made, and plays the move sound.
     */
    private void onMoveHandler() {
        if(MainActivity.currentActivity.snackbar != null) {
            if(MainActivity.currentActivity.snackbar.isShown()) {
                MainActivity.currentActivity.snackbar.dismiss();
                MainActivity.currentActivity.snackbar = null;
            }
        }
        // Two moves is the same limit cancel uses, so the cancel button disappears exactly when
        // cancelling stops being allowed.
        if(board.getCountMoves() >= 2) {
            ImageButton buttonCancel = MainActivity.currentActivity.findViewById(R.id.buttonCancel);
            if (buttonCancel != null && buttonCancel.getVisibility() == View.VISIBLE) {
                buttonCancel.setVisibility(View.GONE);
            }
        }
        isDrawOffer = false;
        playSound(R.raw.move);
    }

    /**
     * Automove: when it is the user's turn outside History and Translation modes and the position
     * has exactly one legal move, that move is played at once for the user.
     */
    private void onUserMoveHandler() {
        boolean history = (board.mode == BoardMode.History);
        boolean translation = (board.mode == BoardMode.Translation);
        if(settings.automove && generator != null && board != null && !history && !translation &&
                getUserColor() == board.currentColor) {
            List<Move> moves = board.getMovesInPosition();
            if(moves.size() == 1) board.makeMove(moves.get(0));
        }
    }

    /**
     * Empties the w_inc and b_inc labels when they exist.
     */
    private void clearIncView() {
        TextView wInc = MainActivity.currentActivity.findViewById(R.id.w_inc);
        if(wInc != null) wInc.setText("");
        TextView bInc = MainActivity.currentActivity.findViewById(R.id.b_inc);
        if(bInc != null) bInc.setText("");
    }

    private void clearChat() {
        if(MainActivity.currentActivity.chatFragment != null) {
            MainActivity.currentActivity.chatFragment.clear();
        }
    }

    private void setChatGameId(String gameId) {
        if(MainActivity.currentActivity.chatFragment != null) {
            MainActivity.currentActivity.chatFragment.setGameId(gameId);
        }
    }

    private void switchChatButton(boolean state) {
        showGameText = state;
    }

    /**
     * Sets the status lamp of the side that userID plays to green for online or red for offline.
     * Ids belonging to neither player, and any parse failure, leave the lamps unchanged.
     */
    private void setStatus(int userID, boolean isOnline) {
        if(currentChallenge != null) {
            try {
                int whiteId = Integer.parseInt(currentChallenge.get("white_player"));
                int blackId = Integer.parseInt(currentChallenge.get("black_player"));
                if(userID == whiteId || userID == blackId) {
                    int viewId = whiteId == userID ? R.id.w_light : R.id.b_light;
                    ImageView imageView = MainActivity.currentActivity.findViewById(viewId);
                    if (imageView != null) {
                        imageView.setImageResource(isOnline ? R.drawable.g_light : R.drawable.r_light);
                    }
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Switches both chat buttons between the new-message and plain icons. When no exception was
     * raised, the history chat button is then made visible.
     */
    private void updateChatButtonIcon(boolean isNewMessage) {
        try {
            ImageButton imageButton = MainActivity.currentActivity.findViewById(R.id.buttonChat);
            ImageButton chatButtonHistory = MainActivity.currentActivity.findViewById(R.id.buttonChatHistory);
            if (imageButton != null) {
                imageButton.setImageResource(isNewMessage ? R.drawable.ic_new_mess : R.drawable.ic_chat);
            }
            if (chatButtonHistory != null) {
                chatButtonHistory.setImageResource(isNewMessage ? R.drawable.ic_new_mess : R.drawable.ic_chat);
            }
        } catch(Exception ex) {
            return;
        }
        ImageButton chatButtonHistory = MainActivity.currentActivity.findViewById(R.id.buttonChatHistory);
        if(chatButtonHistory != null) {
            chatButtonHistory.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts a server result code: 1 is WhiteWin, 2 BlackWin, 3 Draw, and any other number None.
     * A non-numeric string throws NumberFormatException.
     */
    private GameResult strToResult(String result) {
        GameResult r = GameResult.None;
        int it = Integer.parseInt(result);

        switch(it) {
            case 1:
                r = GameResult.WhiteWin;
                break;
            case 2:
                r = GameResult.BlackWin;
                break;
            case 3:
                r = GameResult.Draw;
                break;
        }
        return r;
    }

    /**
     * The delay is 2000 ms plus a whole number of seconds from 0 to 19, so 2 to 21 seconds; a
     * random value of 0.37 gives 7*1000+2000 = 9000 ms.
     */
    private void startBotStatusTimer(final String gameId) {
        // Cancels any earlier countdown so only one bot timer is pending.
        stopBotStatusTimer();
        botStatusTimer = new Timer();

        // After a random delay the bot opponent is shown as offline
        botStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(currentChallenge != null) {
                    try {
                        // Acts only if the same game is still current; a newer game makes the
                        // pending task do nothing.
                        if (currentChallenge.get("game_id").equals(gameId)) {
                            int whiteId = Integer.parseInt(currentChallenge.get("white_player"));
                            int blackId = Integer.parseInt(currentChallenge.get("black_player"));
                            int uid = MainActivity.currentActivity.user.getId();
                            botHere = false;
                            // The bot is whichever of the two player ids is not the user.
                            MainActivity.currentActivity.setLightStatus((whiteId == uid) ? blackId : whiteId, false);
                            // The timer cancels itself after firing, so the bot goes offline at
                            // most once per countdown.
                            stopBotStatusTimer();
                        }
                    } catch (Exception ex) {
                        return;
                    }
                }
            }
        }, (int)(Math.random() * 20) * 1000 + 2000);
    }

    /**
     * Cancelling and purging are wrapped so any exception is ignored, and the field is always
     * cleared to null.
     */
    private void stopBotStatusTimer() {
        if(botStatusTimer != null) {
            try {
                botStatusTimer.cancel();
                botStatusTimer.purge();
            } catch (Exception e) {
            }
            botStatusTimer = null;
        }
    }

    /**
     * For a loaded game, marks only the user's own side green and every other side red.
     */
    private void setStatuses() {
        if(currentChallenge != null) {
            int white = Integer.parseInt(currentChallenge.get("white_player"));
            int black = Integer.parseInt(currentChallenge.get("black_player"));
            int myId = MainActivity.currentActivity.user.getId();
            ImageView w_light = MainActivity.currentActivity.findViewById(R.id.w_light);
            if (w_light != null) {
                w_light.setImageResource(white == myId ? R.drawable.g_light : R.drawable.r_light);
            }
            ImageView b_light = MainActivity.currentActivity.findViewById(R.id.b_light);
            if (b_light != null) {
                b_light.setImageResource(black == myId ? R.drawable.g_light : R.drawable.r_light);
            }
        }
    }

    private void setLight(boolean w, boolean onLine) {
        ImageView light = MainActivity.currentActivity.findViewById(w ? R.id.w_light : R.id.b_light);
        if(light != null) {
            light.setImageResource(onLine ? R.drawable.g_light : R.drawable.r_light);
        }
    }

    /**
     * Marks both sides online. A new challenge game calls this before the board is set up.
     */
    public void setStatusesOnline() {
        try {
            ImageView w_light = MainActivity.currentActivity.findViewById(R.id.w_light);
            if (w_light != null) {
                w_light.setImageResource(R.drawable.g_light);
            }
            ImageView b_light = MainActivity.currentActivity.findViewById(R.id.b_light);
            if (b_light != null) {
                b_light.setImageResource(R.drawable.g_light);
            }
        } catch (Exception e) {
            return;
        }
    }

    public void setStatusesOffline() {
        try {
            ImageView w_light = MainActivity.currentActivity.findViewById(R.id.w_light);
            if (w_light != null) {
                w_light.setImageResource(R.drawable.r_light);
            }
            ImageView b_light = MainActivity.currentActivity.findViewById(R.id.b_light);
            if (b_light != null) {
                b_light.setImageResource(R.drawable.r_light);
            }
        } catch (Exception e) {
            return;
        }
    }

    public void setStatusOffline(int id) {
        setStatus(id, false);
    }
    public void setStatusOnline(int id) {
        setStatus(id, true);
    }

    /**
     * Returns 1 when the user is white_player and 2 otherwise, including for a viewer who plays
     * neither side. It requires currentChallenge to be set.
     */
    public int getUserColor() {
        return (Integer.parseInt(currentChallenge.get("white_player")) == MainActivity.currentActivity.user.getId()) ? 1 : 2;
    }

    /**
     * Needs an engine player, so it only applies to computer games.
     */
    public int getCompColor() {
        return player.color;
    }

    /**
     * The user plays White and the engine answers as Black.
     */
    public void newGameWhite() {
        newGame(BoardMode.HumanVsComp);
    }

    /**
     * The engine plays White and moves first.
     */
    public void newGameBlack() {
        newGame(BoardMode.CompVsHuman);
    }

    public void newGame(HashMap<String, String> challenge) {

        // An unfinished game is closed here, for newGameComp and newGameLive, while
        // currentChallenge still describes it.
        if(!gameOver) {
            finishGame(GameResult.None);
        }

        try {
            // Keeps the screen on while playing; finishGame clears the flag again. Any exception
            // from the window is ignored.
            MainActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        clearIncView();
        clearGameText();
        clearChat();
        updateChatButtonIcon(false);

        ImageButton buttonCancel = MainActivity.currentActivity.findViewById(R.id.buttonCancel);
        // The cancel button reappears for each new game, and onMoveHandler hides it again after
        // two moves.
        buttonCancel.setVisibility(View.VISIBLE);

        // The new challenge replaces the old one only after the old game was finished above, and
        // before newGameComp or newGameLive, which both read it.
        currentChallenge = challenge;
        board = MainActivity.currentActivity.findViewById(R.id.board);
        board.setGameId(challenge.get("game_id"));
        setChatGameId(challenge.get("game_id"));

        setStatusesOnline();

        TextView textView = MainActivity.currentActivity.findViewById(R.id.game_text);
        board.setGameTextView(textView);

        // Listeners are registered again for every game, so board events always reach this
        // instance's handlers.
        board.setOnMoveListener(new OnMoveListener() {
            @Override
            public void onMove() {
                onMoveHandler();
            }
        });

        board.setOnUserMoveListener(new OnUserMoveListener() {
            @Override
            public void onMove() {
                onUserMoveHandler();
            }
        });

        board.setOnGameOverListener(new OnGameOverListener() {
            @Override
            public void onGameOver(GameResult r) {
                onGameOverHandler(r);
            }
        });

        // Resetting result makes isGame true once the start path below sets gameOver false.
        result = GameResult.None;
        isLoad = false;
        isRematchButtonClick = false;

        // A nonzero level_value marks a computer opponent, and zero marks a live game.
        if(Integer.parseInt(challenge.get("level_value")) != 0) {
            newGameComp(challenge);
        } else {
            newGameLive(challenge);
        }
    }

    /**
     * Shared end path for every result, including Cancel and None. It unlocks the screen, stops
     * the search and both clocks, puts the board into History mode, saves the game, swaps the
     * board buttons for the history buttons and appends the score to the activity title.
     */
    public void finishGame(GameResult r) {
        try {
            MainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        gameOver = true;
        result = r;

        if(player != null) player.stopSearch();
        if(wClock != null) wClock.stop();
        if(bClock != null) bClock.stop();
        if(board != null) board.mode = BoardMode.History;

        saveInDB();

        RelativeLayout boardButtons = MainActivity.currentActivity.findViewById(R.id.board_buttons);
        if(boardButtons != null) boardButtons.setVisibility(View.INVISIBLE);
        RelativeLayout historyButtons = MainActivity.currentActivity.findViewById(R.id.history_buttons);
        if(historyButtons != null) historyButtons.setVisibility(View.VISIBLE);
        ImageButton chatButtonHistory = MainActivity.currentActivity.findViewById(R.id.buttonChatHistory);
        if(chatButtonHistory != null) chatButtonHistory.setVisibility(View.VISIBLE);

        CharSequence title = MainActivity.currentActivity.getTitle();
        // Title suffixes are ", 1-0" for WhiteWin, ", 0-1" for BlackWin and ", 1/2-1/2" for Draw
        // or repetition; other results add nothing.
        switch (r) {
            case WhiteWin:
                title = title + ", 1-0";
                break;
            case Draw:
                title = title + ", 1/2-1/2";
                break;
            case BlackWin:
                title = title + ", 0-1";
                break;
            case DrawRepetitionPosition:
                title = title + ", 1/2-1/2";
                break;
        }
        // The title is changed only while the board screen is showing.
        if(MainActivity.currentActivity.isBoard == false) return;
        MainActivity.currentActivity.setTitle(title);
    }

    public void unmakeMove() {
        board.unmakeMove();
    }

    public void rotateBoard() {
        board.rotate();
    }

    public void setRotate(boolean rotate) {
        board.setRotate(rotate);
    }

    /**
     * Asks the engine to move now; it does nothing once the game is over.
     */
    public void forceMove() {
        if (!gameOver) player.forceMove();
    }

    /**
     * User abort, allowed only before the second move. It notifies the server, finishes the game
     * as Cancel, shows a toast and, in a bot game, starts the bot-offline countdown.
     */
    public void cancel() {
        if (gameOver || board.getCountMoves() >= 2) return;

        String gameId = currentChallenge.get("game_id");
        int uid = MainActivity.currentActivity.user.getId();
        MainActivity.currentActivity.client.cancelGame(gameId, uid);

        finishGame(GameResult.Cancel);
        showMessage(context.getString(R.string.game_canceled));
        if(botHere) {
            startBotStatusTimer(gameId);
        }
    }

    /**
     * Server-side abort of the given game. The same two-move limit applies, nothing is sent back,
     * and an id that does not match the current game is ignored.
     */
    public void cancel(String gameId) {
        if (gameOver || board.getCountMoves() >= 2 || currentChallenge == null) return;

        String curId = currentChallenge.get("game_id");
        if(curId == null || gameId == null) return;
        if(!curId.equals(gameId)) return;

        finishGame(GameResult.Cancel);
        showMessage(context.getString(R.string.game_canceled));
    }

    /**
     * Allowed after at least one move. Once confirmed, the user's own color loses, so a White user
     * produces BlackWin; the loss sound and message play before the result is passed to the board.
     */
    public void resign() {
        if (gameOver || board.getCountMoves() <= 0) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
        builder.setMessage(R.string.resign_message)
                .setPositiveButton(R.string.resign_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        playSound(R.raw.game_over);
                        String message = context.getResources().getString(R.string.lose);
                        showMessage(message);

                        GameResult result = (getUserColor() == 1) ? GameResult.BlackWin : GameResult.WhiteWin;
                        board.gameOverWithConfirm(result);
                    }
                })
                .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * One offer per move: isDrawOffer blocks repeats until onMoveHandler clears it. The engine
     * answers at once; a refusal is reported after 2000 ms through handler, so the toast is made
     * on the handler's thread. In live games the offer goes to the server.
     */
    public void draw() {
        if(isDrawOffer || gameOver || board.getCountMoves() <= 0) return;

        isDrawOffer = true;
        if(player != null) {
            boolean ret = player.acceptDraw();
            if(ret) {
                board.gameOverWithConfirm(GameResult.Draw);
            } else {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = context.getResources().getString(R.string.offer_declined);
                                showMessage(message);
                            }
                        });
                    }
                }, 2000);
            }
        } else {
            MainActivity.currentActivity.client.offerDraw(currentChallenge.get("game_id"));
        }
    }

    public void chatButtonClick() {
        updateChatButtonIcon(false);
        MainActivity.currentActivity.showChatFragment();
    }

    /**
     * Move navigation is passed straight to the board for browsing the history.
     */
    public void firstMove() {board.firstMove();}
    public void lastMove() {board.lastMove();}
    public void nextMove() {board.nextMove();}
    public void prevMove() {board.prevMove();}

    /**
     * Copies the fields into the existing settings object, leaving useOpeningsBook as it was.
     * Sounds are then created or dropped, everything is saved, and the board is updated. gameKind
     * takes effect only when newGame(BoardMode) next starts a game.
     */
    public void setSettings(GameSettings settings) {
        this.settings.autosave = settings.autosave;
        this.settings.automove = settings.automove;
        this.settings.gameKind = settings.gameKind;
        this.settings.fieldsSkin = settings.fieldsSkin;
        this.settings.figuresSkin = settings.figuresSkin;
        this.settings.lastMove = settings.lastMove;
        this.settings.legalMoves = settings.legalMoves;
        this.settings.level = settings.level;
        this.settings.sounds = settings.sounds;
        this.settings.lang = settings.lang;
        initSounds();
        saveSettings();
        applySettings();
    }

    /**
     * Returns a copy, so changes made by the caller take effect only when passed back through
     * setSettings.
     */
    public GameSettings getSettings() {
        GameSettings s = new GameSettings();
        s.autosave = settings.autosave;
        s.automove = settings.automove;
        s.fieldsSkin = settings.fieldsSkin;
        s.figuresSkin = settings.figuresSkin;
        s.gameKind = settings.gameKind;
        s.lastMove = settings.lastMove;
        s.legalMoves = settings.legalMoves;
        s.level = settings.level;
        s.sounds = settings.sounds;
        s.useOpeningsBook = settings.useOpeningsBook;
        s.lang = settings.lang;
        return(s);
    }

    /**
     * Shows a saved row for replay. It clears the challenge, sets isLoad, rebuilds the generator
     * and board in History mode, replays the stored moves, and fills names with ratings, the title
     * and the lamps from the row. If no row has that id, the board stays as it was, but the
     * challenge is still cleared.
     */
    public void loadGameFromDB(long pos) {

        clearIncView();

        currentChallenge = null;
        isLoad = true;

        if(board == null) {
            board = MainActivity.currentActivity.findViewById(R.id.board);
        }

        applySettings();

        Cursor c = db.rawQuery("select * from games where _id = " + Long.toString(pos), null);
        if (c.getCount() > 0 && board != null) {
            c.moveToFirst();

            if(player != null) {
                // Stops any engine search still running from the previous game before the board is
                // reused.
                player.stopSearch();
            }

            String whiteName = c.getString(c.getColumnIndex("games_white_player"));
            if(whiteName == null) whiteName = "";
            if(whiteName.equals("")) whiteName = MainActivity.currentActivity.getResources().getString(R.string.guest);
            // The saved rating is appended even to the guest label.
            whiteName += " " + Integer.toString(c.getInt(c.getColumnIndex("games_white_rating")));

            String blackName = c.getString(c.getColumnIndex("games_black_player"));
            if(blackName == null) blackName = "";
            if(blackName.equals("")) blackName = MainActivity.currentActivity.getResources().getString(R.string.guest);
            blackName += " " + Integer.toString(c.getInt(c.getColumnIndex("games_black_rating")));

            TextView whitePlayer = MainActivity.currentActivity.findViewById(R.id.w_player);
            whitePlayer.setText(whiteName);

            TextView blackPlayer = MainActivity.currentActivity.findViewById(R.id.b_player);
            blackPlayer.setText(blackName);

            // With currentChallenge null, this only builds bare clocks with no time control.
            createClocks();

            currentGameKind = c.getInt(c.getColumnIndex("games_kind"));
            createGenerator();

            board.generator = generator;
            initBoard(BoardMode.History);
            TextView textView = MainActivity.currentActivity.findViewById(R.id.game_text);
            board.setGameTextView(textView);

            String moves = c.getString(c.getColumnIndex("games_text"));
            board.setMovesFromString(moves, 1);
            board.setRotate(false);

            String gameResult = c.getString(c.getColumnIndex("games_result"));
            // The result text is appended after the move text that setMovesFromString has just put
            // into the view.
            textView.setText(textView.getText() + " " + gameResult);

            // Builds a title such as "K, 5'+3'', 1 - 0" from kind text K, minutes 5, seconds 3 and
            // the result string.
            String title = c.getString(c.getColumnIndex("games_kind_text")) + ", " +
                    Integer.toString(c.getInt(c.getColumnIndex("games_min"))) + "'" +
                    "+" + Integer.toString(c.getInt(c.getColumnIndex("games_sec"))) + "''" +
                    ", " + gameResult;
            MainActivity.currentActivity.setTitle(title);

            int uid = MainActivity.currentActivity.user.getId();
            int whiteId = c.getInt(c.getColumnIndex("games_white_player_id"));
            int blackId = c.getInt(c.getColumnIndex("games_black_player_id"));
            // Only the user's own side is lit green; each other side is red.
            setLight(true, whiteId == uid);
            setLight(false, blackId == uid);
        }
        c.close();
    }

    /**
     * Sets up replay from a game map the same way as loadGameFromDB, but without applying any
     * moves; setMovesFromString adds them later. The map must be a HashMap because it is cast to
     * one.
     */
    public void loadGame(Map<String, String> game) {
        clearIncView();
        currentChallenge = null;
        isLoad = true;
        if(board == null) {
            board = MainActivity.currentActivity.findViewById(R.id.board);
        }
        applySettings();
        if(board != null) {
            if(player != null) {
                player.stopSearch();
            }

            String whiteName = game.get("white_name");
            if(whiteName == null) whiteName = "";
            if(whiteName.equals("")) whiteName = MainActivity.currentActivity.getResources().getString(R.string.guest);
            whiteName += " " + game.get("white_rating");

            String blackName = game.get("black_name");
            if(blackName == null) blackName = "";
            if(blackName.equals("")) blackName = MainActivity.currentActivity.getResources().getString(R.string.guest);
            blackName += " " + game.get("black_rating");

            TextView whitePlayerView = MainActivity.currentActivity.findViewById(R.id.w_player);
            whitePlayerView.setText(whiteName);

            TextView blackPlayerView = MainActivity.currentActivity.findViewById(R.id.b_player);
            blackPlayerView.setText(blackName);

            createClocks();

            currentGameKind = Integer.parseInt(game.get("kind_num"));
            createGenerator();

            board.generator = generator;
            initBoard(BoardMode.History);
            TextView textView = MainActivity.currentActivity.findViewById(R.id.game_text);
            board.setGameTextView(textView);
            board.setRotate(false);

            String gameResult = game.get("game_result_str");
            String title = game.get("kind") + ", " +
                    game.get("min_value") + "'" + "+" + game.get("sec_value") + "''" +
                    ", " + gameResult;
            MainActivity.currentActivity.setTitle(title);
        }
        // The map becomes currentChallenge only at the end, after the null reset above, so
        // setStatuses and setMovesFromString can read its fields.
        currentChallenge = (HashMap<String, String>)game;
        setStatuses();
    }

    /**
     * Applies move text to the board and, when a game map is loaded, appends its game_result_str
     * to the game text; exceptions from that part are ignored.
     */
    public void setMovesFromString(String moves) {
        if(board != null) {
            board.setMovesFromString(moves, 1);
            if(currentChallenge != null) {
                try {
                    TextView textView = MainActivity.currentActivity.findViewById(R.id.game_text);
                    String gameResult = currentChallenge.get("game_result_str");
                    textView.setText(textView.getText() + " " + gameResult);
                } catch (Exception e) {
                }
            }
        }
    }

    public void setGameTextView(TextView textView) {
        board.setGameTextView(textView);
    }

    public void setAbbr(String[] abbr) {
        board.setAbbr(abbr);
    }

    public void setDrawText(String[] drawText) {
        this.drawText = drawText;
    }

    /**
     * True only between a game start and finishGame while no result has been recorded.
     */
    public boolean isGame() {
        return (!gameOver && result == GameResult.None);
    }

    /**
     * Ignored unless a game is running, so late or repeated results cannot end a game twice.
     */
    public void setResult(GameResult r, boolean confirm) {
        if(isGame()) board.gameOver(r, confirm);
    }

    public void setResult(GameResult r) {
        setResult(r, true);
    }

    public void setResultWithoutConfrim(GameResult r) {
        setResult(r, false);
    }

    /**
     * Applies a move received from the server. The velocity string is parsed for the board size
     * and kept only if it matches a legal move in the current position; otherwise nothing happens.
     */
    public void makeMove(String move, String velocity, String time) {
        if(!isGame()) return;
        Move m = Types.strToMove(velocity, board.getBoardSize());
        List<Move> moves = board.getMovesInPosition();
        m = Types.moveInMoves(m, moves);
        if(m != null) {
            board.makeMove(m, Integer.parseInt(time));
        }
    }

    public void setRemainedTime(int wTime, int bTime) {
        if(wClock != null) wClock.setRemainedTime(wTime);
        if(bClock != null) bClock.setRemainedTime(bTime);
    }
    /**
     * Both strings must be numeric; otherwise NumberFormatException is thrown.
     */
    public void setRemainedTime(String w, String b) {
        setRemainedTime(Integer.parseInt(w), Integer.parseInt(b));
    }

    /**
     * Stores the rating changes on the saved row whose games_game_id matches. If no row was saved
     * for that game, the update changes nothing.
     */
    public void updateRating(String gameId, String wInc, String bInc) {
        ContentValues cv = new ContentValues();
        cv.put("games_w_inc", wInc);
        cv.put("games_b_inc", bInc);
        db.update("games", cv, "games_game_id = ?", new String[] {gameId});
    }

    public HashMap<String, String> getCurrentChallenge() {
        return currentChallenge;
    }

    public BoardMode getBoardMode() {
        return board == null ? null : board.mode;
    }

    /**
     * The sender is whichever of author and opponent is not the user, with an empty name shown as
     * the guest label. The new-message icon appears only when the message belongs to the current
     * game and the chat is hidden.
     */
    public void showChatMessage(String gameId, String message) {
        if(currentChallenge == null) return;
        if(MainActivity.currentActivity.chatFragment != null) {
            String whoName;
            if(Integer.parseInt(currentChallenge.get("author_id")) == MainActivity.currentActivity.user.getId())
                whoName = currentChallenge.get("opponent_name");
            else whoName = currentChallenge.get("author_name");
            if(whoName.equals("")) {
                whoName = MainActivity.currentActivity.getResources().getString(R.string.guest);
            }
            MainActivity.currentActivity.chatFragment.addMessage(message, whoName, gameId);

            if(currentChallenge.get("game_id").equals(gameId) &&
                    (MainActivity.currentActivity.chatFragment.isVisible() == false)) {
                updateChatButtonIcon(true);
            }
        }
    }

    /**
     * Returns an empty string when no challenge is set, so callers get no null.
     */
    public String getGameId() {
        return currentChallenge != null ? currentChallenge.get("game_id") : "";
    }

    /**
     * Works only after the game has ended and only for one of its two players. A challenge built
     * from the old one is sent to the other player. When the user authored the old challenge, its
     * color is flipped, so "1" becomes "2".
     */
    public void rematch() {
        isRematchButtonClick = true;
        if (currentChallenge == null || isGame()) return;

        int white = Integer.parseInt(currentChallenge.get("white_player"));
        int black = Integer.parseInt(currentChallenge.get("black_player"));
        int id = MainActivity.currentActivity.user.getId();

        if (id != white && id != black) return;

        String recipientId = currentChallenge.get((white == id) ? "black_player" : "white_player");
        JSONObject rematchChallenge = Utils.challengeToJSON(currentChallenge, id);

        if (Integer.parseInt(currentChallenge.get("author_id")) == id) {
            try {
                String color = currentChallenge.get("color").equals("1") ? "2" : "1";
                rematchChallenge.put("c", color);
            } catch (Exception e) {}
        }
        MainActivity.currentActivity.client.addRematch(rematchChallenge, currentChallenge.get("game_id"), recipientId);
    }

    public void botRematch(String gameId, String gameIdForDelete, String oppId) {

        final String oldId = gameIdForDelete;
        final String newId = gameId;
        final String playerId = oppId;

        // The bot accepts or declines the rematch at random after a short delay
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(currentChallenge != null) {
                    String curId = currentChallenge.get("game_id");
                    // The reply is dropped if a different game has become current or the board
                    // screen is closed.
                    if(!curId.equals(oldId)) return;
                    if(!MainActivity.currentActivity.isBoard) return;

                    // rand is 0 or 1 with equal chance.
                    int rand = (int)(Math.random() * 2);
                    if(botHere) {
                        // Accepting also requires the old game to be finished; it stops the
                        // bot-offline countdown and asks the server to start the new game.
                        if (rand == 1 && !isGame()) {
                            stopBotStatusTimer();
                            MainActivity.currentActivity.client.startGame(newId, Integer.parseInt(playerId));
                        } else {
                            MainActivity.currentActivity.client.cancelRematch(newId, gameIdForDelete);
                        }
                    }
                }
            }
        }, ((int)(Math.random() * 7) * 1000 + 1000));
    }

    /**
     * Shows a short toast centered on the screen using the application context.
     */
    public void showMessage(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0,0);
        toast.show();
    }

    /**
     * Not available for loaded games. The opponent is the player who is not the user, and the name
     * comes from author_name when that player authored the challenge.
     */
    public void showOpponentProfile() {
        if (currentChallenge == null || isLoad) return;

        int white = Integer.parseInt(currentChallenge.get("white_player"));
        int black = Integer.parseInt(currentChallenge.get("black_player"));
        int user = MainActivity.currentActivity.user.getId();

        int opp = (white == user) ? black : white;
        int author = Integer.parseInt(currentChallenge.get("author_id"));
        String name = currentChallenge.get((opp == author) ? "author_name" : "opponent_name");
        MainActivity.currentActivity.showPlayerGamesFragment(Integer.toString(opp), name);
    }

    /**
     * Attaches again to the current game on the server, but only when a client and user exist, the
     * user id is positive and game_id is not empty.
     */
    public void attachGame() {
        if(currentChallenge != null && MainActivity.currentActivity.client != null && MainActivity.currentActivity.user != null) {
            int id = MainActivity.currentActivity.user.getId();
            String gameId = currentChallenge.get("game_id");
            if(id > 0 && !gameId.equals("")) {
                MainActivity.currentActivity.client.attach(gameId, id);
            }
        }
    }

    /**
     * Catch-up after attaching. If the server's space-separated move list is longer than the
     * board's history, its last move is parsed and played when legal; with 4 moves on the board
     * and 5 from the server, the fifth is played.
     */
    public void attachedGameData(String gameId, String time, String moves) {
        if(currentChallenge != null && currentChallenge.get("game_id").equals(gameId)) {
            String [] sarr = moves.split(" ");

            if(board != null && board.getCountMoves() < sarr.length) {
                Move m = Types.strToMove(sarr[sarr.length - 1], board.getBoardSize());

                List<Move> movesInPosition = board.getMovesInPosition();
                m = Types.moveInMoves(m, movesInPosition);

                if(m != null) {
                    board.makeMove(m, Integer.parseInt(time));
                }
            }
        }
    }

    /**
     * Only a result for the current game is handled.
     */
    public void resultSuccess(String gameId, String result) {
        if(currentChallenge != null && currentChallenge.get("game_id").equals(gameId)) {
            GameResult r = strToResult(result);
            onGameOverHandler(r);
        }
    }

    /**
     * An empty abort value counts as 0. A positive value cancels the game; otherwise the result
     * code ends it normally and, for a rated game (raiting_game "1"), the rating changes are
     * passed to the activity. Any exception, such as from a non-numeric code, is swallowed.
     */
    public void resultError(String gameId, String result, String abort, String w_inc, String b_inc) {
        try {
            if (currentChallenge != null && currentChallenge.get("game_id").equals(gameId)) {
                int isAbort = Integer.parseInt(abort.equals("") ? "0" : abort);
                if (isAbort > 0) {
                    finishGame(GameResult.Cancel);
                    showMessage(context.getString(R.string.game_canceled));
                } else {
                    GameResult r = strToResult(result);
                    onGameOverHandler(r);
                    if (currentChallenge.get("raiting_game").equals("1")) {
                        MainActivity.currentActivity.updateRating(gameId, w_inc, b_inc);
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }
}
