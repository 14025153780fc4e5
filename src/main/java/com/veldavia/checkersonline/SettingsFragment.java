/*
 * Shows the game settings screen and writes every change straight back to the game. onStart binds
 * the widgets through the activity and fills them from the stored GameSettings, and only then
 * attaches listeners, so filling them saves nothing. Each checkbox, skin or language change
 * funnels into setSettings, which rebuilds a whole GameSettings from the current widget state. The
 * skin previews open picker dialogs that are given this fragment. setFieldsSkin and setPiecesSkin
 * take a chosen index, save it and refresh the preview image.
 */
package com.veldavia.checkersonline;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsFragment extends Fragment {
    private CheckBox soundsSetting;
    private CheckBox lastMoveSetting;
    private CheckBox legalMovesSetting;
    private CheckBox autosaveSetting;
    private CheckBox automoveSetting;
    private ImageView fieldsSkinSetting;
    private ImageView figuresSkinSetting;
    private Spinner langSetting;

    /**
     * Skin indices 0 to 8; they are stored in GameSettings and select the preview drawable.
     */
    private int currentFieldsSkin;
    private int currentPiecesSkin;

    /**
     * Kept so that anonymous listeners, where this names the listener, can hand the fragment to
     * the skin dialogs.
     */
    private SettingsFragment currentFragment = this;

    /**
     * Shows the preview for currentFieldsSkin; any index outside 0 to 8 falls back to the default
     * image.
     */
    private void updateFieldsSkinView() {
        switch (currentFieldsSkin) {
            case 0:
                fieldsSkinSetting.setImageResource(R.drawable.default_field_skin);
                break;
            case 1:
                fieldsSkinSetting.setImageResource(R.drawable.red);
                break;
            case 2:
                fieldsSkinSetting.setImageResource(R.drawable.blue);
                break;
            case 3:
                fieldsSkinSetting.setImageResource(R.drawable.green);
                break;
            case 4:
                fieldsSkinSetting.setImageResource(R.drawable.brown);
                break;
            case 5:
                fieldsSkinSetting.setImageResource(R.drawable.maple);
                break;
            case 6:
                fieldsSkinSetting.setImageResource(R.drawable.brown_2);
                break;
            case 7:
                fieldsSkinSetting.setImageResource(R.drawable.oldpaper);
                break;
            case 8:
                fieldsSkinSetting.setImageResource(R.drawable.metal);
                break;
            default:
                fieldsSkinSetting.setImageResource(R.drawable.default_field_skin);
        }
    }

    /**
     * Uses the same scheme for currentPiecesSkin, with the default image for unknown indices.
     */
    private void updatePiecesSkinView() {
        switch (currentPiecesSkin) {
            case 0:
                figuresSkinSetting.setImageResource(R.drawable.default_figures_skin);
                break;
            case 1:
                figuresSkinSetting.setImageResource(R.drawable.white_red_new);
                break;
            case 2:
                figuresSkinSetting.setImageResource(R.drawable.glass);
                break;
            case 3:
                figuresSkinSetting.setImageResource(R.drawable.wood);
                break;
            case 4:
                figuresSkinSetting.setImageResource(R.drawable.white_black);
                break;
            case 5:
                figuresSkinSetting.setImageResource(R.drawable.white_red);
                break;
            case 6:
                figuresSkinSetting.setImageResource(R.drawable.easycheckers_1);
                break;
            case 7:
                figuresSkinSetting.setImageResource(R.drawable.sample);
                break;
            case 8:
                figuresSkinSetting.setImageResource(R.drawable.gold_silver);
                break;
            default:
                figuresSkinSetting.setImageResource(R.drawable.default_figures_skin);
        }
    }

    /**
     * Selects the spinner entry for the activity's locale and shows anything unrecognized as
     * English. The positions en 0, fr 1, pt 2, ru 3 must match onItemSelected and setSettings.
     */
    private void setLanguage() {
        String lang = ((MainActivity)getActivity()).getCurrentLocale();
        switch (lang) {
            case "fr":
                langSetting.setSelection(1);
                break;
            case "pt":
                langSetting.setSelection(2);
                break;
            case "ru":
                langSetting.setSelection(3);
                break;
            case "en":
            default:
                langSetting.setSelection(0);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tells the activity that the settings screen is showing. The empty click listener that
        // follows makes the container clickable, so taps on it are consumed there.
        MainActivity.currentActivity.setCurrentFragment("settings");

        ((LinearLayout)getActivity().findViewById(R.id.settings_container)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

        // Widgets are looked up through the activity, so the fragment's layout must already be
        // attached when onStart runs.
        soundsSetting = getActivity().findViewById(R.id.sounds_setting);
        lastMoveSetting = getActivity().findViewById(R.id.last_move_setting);
        legalMovesSetting = getActivity().findViewById(R.id.legal_moves_setting);
        autosaveSetting = getActivity().findViewById(R.id.autosave_setting);
        automoveSetting = getActivity().findViewById(R.id.automove_setting);
        fieldsSkinSetting = getActivity().findViewById(R.id.fields_skin_setting);
        figuresSkinSetting = getActivity().findViewById(R.id.figures_skin_setting);
        langSetting = getActivity().findViewById(R.id.lang_setting);

        // Get settings

        final GameSettings settings = ((MainActivity)getActivity()).game.getSettings();

        soundsSetting.setChecked(settings.sounds);
        lastMoveSetting.setChecked(settings.lastMove);
        legalMovesSetting.setChecked(settings.legalMoves);
        autosaveSetting.setChecked(settings.autosave);
        automoveSetting.setChecked(settings.automove);

        currentFieldsSkin = settings.fieldsSkin;
        currentPiecesSkin = settings.figuresSkin;
        // The spinner is set before its listener exists. A selection callback that arrives once
        // the listener is attached is still filtered by the firstRun check in onItemSelected.
        setLanguage();

        updateFieldsSkinView();
        updatePiecesSkinView();

        // Event handlers

        soundsSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle saves the full settings, not just this box.
                setSettings();
            }
        });

        lastMoveSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSettings();
            }
        });

        legalMovesSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSettings();
            }
        });

        autosaveSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSettings();
            }
        });

        automoveSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSettings();
            }
        });

        fieldsSkinSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is given the current index to start from and this fragment.
                BoardsPictureFragment dialog = new BoardsPictureFragment();
                dialog.setCurrentValue(currentFieldsSkin);
                dialog.setSettingsFragment(currentFragment);
                dialog.show(getFragmentManager(), "boardsPictureDialog");
            }
        });

        figuresSkinSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PiecesPictureFragment dialog = new PiecesPictureFragment();
                dialog.setCurrentValue(currentPiecesSkin);
                dialog.setSettingsFragment(currentFragment);
                dialog.show(getFragmentManager(), "piecesPictureDialog");
            }
        });

        langSetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position outside 0 to 3 leaves lang as en.
                String lang = "en";
                switch (position) {
                    case 0:
                        lang = "en";
                        break;
                    case 1:
                        lang = "fr";
                        break;
                    case 2:
                        lang = "pt";
                        break;
                    case 3:
                        lang = "ru";
                        break;
                }

                // Acts only on a real change of language and not while the activity's firstRun
                // flag is set. The flag is cleared after every callback, so only the first
                // callback after it is set gets ignored.
                if (!lang.equals(settings.lang) && ((MainActivity)getActivity()).firstRun == false) {
                    // Settings are saved before the locale switch so the new language is stored.
                    // The activity is recreated to apply it only when no game is in progress.
                    setSettings();
                    ((MainActivity)getActivity()).setLocale(lang);
                    if (!MainActivity.currentActivity.game.isGame()) getActivity().recreate();
                }
                ((MainActivity)getActivity()).firstRun = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final TextView deleteAccLink = getActivity().findViewById(R.id.delete_acc_link);
        deleteAccLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.delete_account_text)
                        .setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity activity = (MainActivity)getActivity();
                                // The server is asked to delete the account only when a connected
                                // client exists, but logout and hiding the link happen either way.
                                if (activity.client != null && activity.client.isConnected()) activity.client.deleteAccount();
                                activity.logout();
                                deleteAccLink.setVisibility(View.GONE);
                            }
                        })
                        .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // The link is shown only to an authenticated user.
        deleteAccLink.setVisibility(((MainActivity)getActivity()).user.isAuth() ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the chosen board skin, saves it with the other settings and refreshes the preview.
     */
    public void setFieldsSkin(int value) {
        currentFieldsSkin = value;
        setSettings();
        updateFieldsSkinView();
    }

    public void setPiecesSkin(int value) {
        currentPiecesSkin = value;
        setSettings();
        updatePiecesSkinView();
    }

    /**
     * Builds a fresh GameSettings from the widgets and skin indices and hands it to the game, so
     * onStart must already have bound the widgets. A spinner position outside 0 to 3 leaves lang
     * at the value a new GameSettings starts with.
     */
    public void setSettings() {
        GameSettings settings = new GameSettings();
        settings.sounds = soundsSetting.isChecked();
        settings.lastMove = lastMoveSetting.isChecked();
        settings.legalMoves = legalMovesSetting.isChecked();
        settings.autosave = autosaveSetting.isChecked();
        settings.automove = automoveSetting.isChecked();
        settings.fieldsSkin = currentFieldsSkin;
        settings.figuresSkin = currentPiecesSkin;
        switch (langSetting.getSelectedItemPosition()) {
            case 0:
                settings.lang = "en";
                break;
            case 1:
                settings.lang = "fr";
                break;
            case 2:
                settings.lang = "pt";
                break;
            case 3:
                settings.lang = "ru";
                break;
        }
        ((MainActivity)getActivity()).game.setSettings(settings);
    }
}
