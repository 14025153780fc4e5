/*
 * Board screen: on each start it flags the activity as showing the board, sizes the board view to
 * the display, and places the board and history button rows to the right of the board in landscape
 * or below it in portrait. setSize derives orientation from the display, and the button setup then
 * reads it. Hiding the fragment, unless the activity reports settings as the current fragment,
 * clears the board flag and asks the client to close the current game for the current user; any
 * other change sets the flag again.
 */
package com.veldavia.checkersonline;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainFragment extends Fragment {

    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 1;

    /**
     * Used as-is, in pixels, as the left margin of the button rows in landscape.
     */
    private int offset = 16;

    private CheckersGraphBoard board;

    private int orientation;   //0 - portrait, 1 - landscape

    private int boardSize;

    private boolean isStart = false;
    private boolean isCreate = false;

    /**
     * The board is a square: in portrait its side is the display width; in landscape it is the
     * height minus 72 dp (16 * 2 + 40). Example: 1920 x 1080 px at density 3 gives 1080 - 216 =
     * 864 px. A square display (w == h) counts as landscape.
     */
    private void setSize(){
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dispMet = new DisplayMetrics();

        disp.getMetrics(dispMet);

        int w = dispMet.widthPixels;
        int h = dispMet.heightPixels;
        int size;

        if(w < h){
            size = w;
            orientation = PORTRAIT;
        } else{
            size = h - (int)pxFromDp(16 * 2 + 40);
            orientation = LANDSCAPE;
        }

        int off = (int)pxFromDp(2 * offset);

        boardSize = size;
        board.setSize(size);
    }

    /**
     * Divides by the display density; at density 2, 64 px is 32 dp.
     */
    private float dpFromPx(float px){
        Context context = getActivity().getApplicationContext();
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density; at density 2, 16 dp is 32 px.
     */
    private float pxFromDp(float dp){
        Context context = getActivity().getApplicationContext();
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * initBoard sets orientation through setSize, and both button setups read it, so initBoard
     * must stay first.
     */
    private void initInterface(){
        initBoard();
        initBoardButtons();
        initHistoryButtons();
    }

    private void initBoard(){
        board = getActivity().findViewById(R.id.board);

        setSize();
    }

    private void initBoardButtons(){
        RelativeLayout rl = getActivity().findViewById(R.id.board_buttons);
        LinearLayout ll = getActivity().findViewById(R.id.board_buttons_layout);

        // Fresh params replace the ones from the layout, so each call applies exactly one
        // placement rule.
        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                               LinearLayout.LayoutParams.WRAP_CONTENT);

        // Landscape stacks the buttons vertically to the board's right; portrait lays them out in
        // a row below it.
        if(orientation == LANDSCAPE){
            rlparams.addRule(RelativeLayout.RIGHT_OF, R.id.board);
            rlparams.leftMargin = offset;
            ll.setOrientation(LinearLayout.VERTICAL);
        } else{ //PORTRAIT
            rlparams.addRule(RelativeLayout.BELOW, R.id.board);
            ll.setOrientation(LinearLayout.HORIZONTAL);
        }

        rl.setLayoutParams(rlparams);
    }

    private void initHistoryButtons(){
        RelativeLayout rl = getActivity().findViewById(R.id.history_buttons);
        LinearLayout ll = getActivity().findViewById(R.id.history_buttons_layout);

        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                               LinearLayout.LayoutParams.WRAP_CONTENT);

        if(orientation == LANDSCAPE){
            rlparams.addRule(RelativeLayout.RIGHT_OF, R.id.board);
            rlparams.leftMargin = offset;
            ll.setOrientation(LinearLayout.VERTICAL);
        } else{ //PORTRAIT
            rlparams.addRule(RelativeLayout.BELOW, R.id.board);
            ll.setOrientation(LinearLayout.HORIZONTAL);
        }

        rl.setLayoutParams(rlparams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        return view;
    }

    public void onStart(){
        super.onStart();

        // Marks the board as shown at each start; onHiddenChanged also updates this flag.
        MainActivity.currentActivity.isBoard = true;

        isStart = true;

        // Runs on every start, so size and placement are recomputed from the current display.
        initInterface();

        if(!isCreate){
            isCreate = true;
        }

        // Consume clicks so they do not fall through to views below
        TextView gameText = getActivity().findViewById(R.id.game_text);
        // The null checks let layouts without these panels still start.
        if(gameText != null){
            gameText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }});
        }

        LinearLayout playersContainer = getActivity().findViewById(R.id.players_container);
        if(playersContainer != null){
            playersContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }});
        }

        LinearLayout clocksContainer = getActivity().findViewById(R.id.clocks_container);
        if(clocksContainer != null){
            clocksContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }});
        }
    }

    public void onHiddenChanged(boolean hidden){
        // The else branch covers showing and also hiding while settings is current, so the game
        // stays open while settings are visible.
        if(hidden && !(MainActivity.currentActivity.getCurrentFragment() == "settings")){
            MainActivity.currentActivity.isBoard = false;

            String gameId = MainActivity.currentActivity.game.getGameId();
            int userId = MainActivity.currentActivity.user.getId();
            MainActivity.currentActivity.client.closeGame(gameId, userId);
        } else{
            MainActivity.currentActivity.isBoard = true;
        }
    }

    private void initActButtons(){
    }

    private void initScrollView(){
    }
}
