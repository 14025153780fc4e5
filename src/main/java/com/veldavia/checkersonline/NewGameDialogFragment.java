/*
 * Shows the new-game dialog where the user picks game kind, colour, a minutes-and-seconds time
 * control and whether the game is rated. Pressing play sends these as a JSON challenge through
 * MainActivity.currentActivity.client. onCreateDialog wires the views and sets built-in defaults,
 * then loadSettings overrides them from the settings preferences. After a successful send,
 * saveSettings stores the choices for next time. The views live in fields so the listeners and
 * both settings methods share them.
 */
package com.veldavia.checkersonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public class NewGameDialogFragment extends DialogFragment
{
    private SeekBar minSeekBar;
    private SeekBar secSeekBar;
    private Spinner gameKind, colorValue;
    private CheckBox ratingGame;
    private String[] colors;
    private int result;

    private static final String APP_PREFERENCES = "settings";

    /**
     * Must run after the views are found: kind, minutes and seconds fall back to 0, 3 and 2, while
     * colour and rating fall back to what onCreateDialog already set.
     */
    private void loadSettings()
    {
        SharedPreferences mSettings = MainActivity.currentActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        gameKind.setSelection(mSettings.getInt("ng_game_kind", 0));
        colorValue.setSelection(mSettings.getInt("ng_color_value", colorValue.getSelectedItemPosition()));
        minSeekBar.setProgress(mSettings.getInt("ng_min_value", 3));
        secSeekBar.setProgress(mSettings.getInt("ng_sec_value", 2));

        // The rated flag is restored only when user.isAuth() is true; otherwise the box stays as
        // onCreateDialog left it, disabled.
        if(MainActivity.currentActivity.user.isAuth())
            ratingGame.setChecked(mSettings.getBoolean("ng_rating_game", ratingGame.isChecked()));
    }

    /**
     * Stores every choice, including the rated box even when it is disabled; apply writes to disk
     * in the background.
     */
    private void saveSettings()
    {
        SharedPreferences settings = MainActivity.currentActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("ng_game_kind", gameKind.getSelectedItemPosition());
        editor.putInt("ng_color_value", colorValue.getSelectedItemPosition());
        editor.putInt("ng_min_value", minSeekBar.getProgress());
        editor.putInt("ng_sec_value", secSeekBar.getProgress());
        editor.putBoolean("ng_rating_game", ratingGame.isChecked());

        editor.apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.new_game_dialog, (ViewGroup) getActivity().findViewById(R.id.new_game_dialog_root));

        gameKind = layout.findViewById(R.id.ng_game_kind);
        colorValue = layout.findViewById(R.id.ng_color_value);
        // Default colour position, used by loadSettings as the fallback when nothing is stored.
        colorValue.setSelection(2);

        minSeekBar = layout.findViewById(R.id.ng_min_value);
        secSeekBar = layout.findViewById(R.id.ng_sec_value);

        // Both listeners mirror the value in a text view and keep the time control from being 0
        // minutes and 0 seconds by raising seconds to 1.
        minSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView tv = layout.findViewById(R.id.ng_min_value_text);
                tv.setText(Integer.toString(progress));

                if (progress == 0 && secSeekBar.getProgress() == 0)
                    secSeekBar.setProgress(1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        secSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView tv = layout.findViewById(R.id.ng_sec_value_text);
                tv.setText (Integer.toString(progress));

                // Setting seconds to 1 here fires this listener again with progress 1, which then
                // only updates the text.
                if (progress == 0 && minSeekBar.getProgress() == 0)
                    secSeekBar.setProgress(1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        ratingGame = layout.findViewById(R.id.rating_game_value);
        // Authenticated users get a rated game by default, which loadSettings may override.
        if(MainActivity.currentActivity.user.isAuth()) {
            ratingGame.setEnabled(true);
            ratingGame.setChecked(true);
        }
        else
            ratingGame.setEnabled(false);

        loadSettings();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layout);
        builder.setTitle(R.string.new_game);
        builder.setPositiveButton(R.string.play_button_text, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                try {
                    JSONObject wrappedChallenge = new JSONObject();

                    // Spinner positions are zero-based and are sent one-based, so position 2 goes
                    // out as 3.
                    wrappedChallenge.put("kind", gameKind.getSelectedItemPosition() + 1);
                    wrappedChallenge.put("m", minSeekBar.getProgress());
                    wrappedChallenge.put("s", secSeekBar.getProgress());
                    wrappedChallenge.put("c", colorValue.getSelectedItemPosition() + 1);
                    // m_r and max_r are always sent as the fixed values 0 and 3000.
                    wrappedChallenge.put("m_r", 0);
                    wrappedChallenge.put("max_r", 3000);
                    wrappedChallenge.put("r_g", ratingGame.isChecked() ? 1 : 0);
                    wrappedChallenge.put("id", MainActivity.currentActivity.user.getId());

                    MainActivity.currentActivity.client.addChallenge(wrappedChallenge);
                    // Saving happens only after addChallenge returns; any exception before it
                    // skips the save and is otherwise ignored.
                    saveSettings();

                }
                catch (Exception e) {
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The back key and outside taps do not close the dialog; only its two buttons do.
        builder.setCancelable(false);

        return builder.create();
    }
}
