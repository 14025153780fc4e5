/*
 * Creates and opens the local SQLite database with one table of saved games, and exposes its
 * column names as constants for queries elsewhere. The table has an auto-increment _id key plus
 * text and integer columns for the players and their ids, ratings and rating changes, time
 * control, rated flag, game kind, game text, server game id and result.
 */
package com.veldavia.checkersonline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CheckersDBHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "chess.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file to decide whether
     * to call onCreate or onUpgrade.
     */
    public static final int DB_VERSION = 1;

    public static final String GAMES_TABLE_NAME = "games";
    public static final String GAMES_NAME_COLUMN = "games_name";
    public static final String GAMES_DATE_COLUMN ="games_date";
    public static final String GAMES_WHITE_PLAYER_COLUMN = "games_white_player";
    public static final String GAMES_BLACK_PLAYER_COLUMN = "games_black_player";
    public static final String GAMES_TEXT_COLUMN = "games_text";
    public static final String GAMES_KIND_COLUMN = "games_kind";
    public static final String GAMES_KIND_TEXT_COLUMN = "games_kind_text";
    public static final String GAMES_WHITE_PLAYER_ID_COLUMN = "games_white_player_id";
    public static final String GAMES_BLACK_PLAYER_ID_COLUMN = "games_black_player_id";
    public static final String GAMES_MIN_COLUMN = "games_min";
    public static final String GAMES_SEC_COLUMN = "games_sec";
    public static final String GAMES_RATED_COLUMN = "games_rated";
    public static final String GAMES_RATED_TEXT_COLUMN = "games_rated_text";
    public static final String GAMES_WHITE_RATING_COLUMN = "games_white_rating";
    public static final String GAMES_BLACK_RATING_COLUMN = "games_black_rating";
    public static final String GAMES_W_INC_COLUMN = "games_w_inc";
    public static final String GAMES_B_INC_COLUMN = "games_b_inc";
    public static final String GAMES_GAME_ID_COLUMN = "games_game_id";
    public static final String GAMES_RESULT_COLUMN = "games_result";


    /**
     * Lets a caller choose the file name, cursor factory and schema version instead of the
     * defaults below.
     */
    public CheckersDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public CheckersDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Several values that could be numbers are declared TEXT, such as the result and the game
        // id, so they are stored and compared as text. The *_TEXT columns store display strings
        // alongside the matching integer columns.
        sqLiteDatabase.execSQL("CREATE TABLE " + GAMES_TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GAMES_NAME_COLUMN + " TEXT, "
                + GAMES_DATE_COLUMN + " TEXT, "
                + GAMES_WHITE_PLAYER_COLUMN + " TEXT, "
                + GAMES_BLACK_PLAYER_COLUMN + " TEXT, "
                + GAMES_TEXT_COLUMN + " TEXT, "
                + GAMES_KIND_COLUMN + " INTEGER, "
                + GAMES_KIND_TEXT_COLUMN + " TEXT, "
                + GAMES_WHITE_PLAYER_ID_COLUMN + " INTEGER, "
                + GAMES_BLACK_PLAYER_ID_COLUMN + " INTEGER, "
                + GAMES_MIN_COLUMN + " INTEGER, "
                + GAMES_SEC_COLUMN + " INTEGER, "
                + GAMES_RATED_COLUMN + " INTEGER, "
                + GAMES_RATED_TEXT_COLUMN + " TEXT, "
                + GAMES_WHITE_RATING_COLUMN + " INTEGER, "
                + GAMES_BLACK_RATING_COLUMN + " INTEGER, "
                + GAMES_W_INC_COLUMN + " INTEGER, "
                + GAMES_B_INC_COLUMN + " INTEGER, "
                + GAMES_GAME_ID_COLUMN + " TEXT, "
                + GAMES_RESULT_COLUMN + " TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
