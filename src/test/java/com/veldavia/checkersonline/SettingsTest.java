/*
 * Drives the settings screen through its views and checks that each choice reaches the running
 * game's settings and survives an activity restart. The five checkboxes are clicked once each and
 * read back from activity.game.getSettings(). The two skin pickers are opened through picker and
 * answered through choose, which idles after the click so the dialog's handling has run before the
 * next assertion. The two language tests pick spinner entries: one during a live game, where the
 * locale changes while the game goes on, and one from the start screen, where a new activity
 * instance takes over and has to be followed.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

public class SettingsTest extends AppTestBase {
    /**
     * Clicks the preview image of a skin setting to open its picker, then finds the dialog
     * fragment by its tag and returns its AlertDialog. The tag must match the one the settings
     * screen uses, or findFragmentByTag gives null and the getDialog call throws a
     * NullPointerException.
     */
    private AlertDialog picker(int previewId, String tag) {
        click(previewId);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Checks a radio button of a picker and closes it with the given button. */
    private static void choose(AlertDialog picker, int radioId, int button) {
        ((RadioButton) picker.findViewById(radioId)).setChecked(true);
        picker.getButton(button).performClick();
        idleFor(100);
    }

    @Test
    public void everyOptionReachesTheGameAndComesBackAfterARestart() throws Exception {
        launch();
        navigate(R.id.nav_settings);
        ((CheckBox) activity.findViewById(R.id.sounds_setting)).performClick();
        ((CheckBox) activity.findViewById(R.id.legal_moves_setting)).performClick();
        ((CheckBox) activity.findViewById(R.id.automove_setting)).performClick();
        ((CheckBox) activity.findViewById(R.id.autosave_setting)).performClick();
        ((CheckBox) activity.findViewById(R.id.last_move_setting)).performClick();
        // One click on each box is expected to leave sounds, autosave and lastMove off, and
        // legalMoves and automove on.
        GameSettings s = activity.game.getSettings();
        assertFalse(s.sounds);
        assertTrue(s.legalMoves);
        assertTrue(s.automove);
        assertFalse(s.autosave);
        assertFalse(s.lastMove);

        // the pickers open on the current skin; Cancel keeps it, OK stores the choice
        AlertDialog boards = picker(R.id.fields_skin_setting, "boardsPictureDialog");
        assertTrue(((RadioButton) boards.findViewById(R.id.brown_field)).isChecked());
        // Cancel must leave fieldsSkin at 4 even though the metal field was checked before the
        // click.
        choose(boards, R.id.metal_field, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, activity.game.getSettings().fieldsSkin);
        boards = picker(R.id.fields_skin_setting, "boardsPictureDialog");
        // OK with the red field must store 1 and switch the preview image to the red drawable.
        choose(boards, R.id.red_field, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, activity.game.getSettings().fieldsSkin);
        assertEquals(R.drawable.red, imageOf(R.id.fields_skin_setting));
        // On reopening, the stored choice, red, is the checked one rather than brown.
        boards = picker(R.id.fields_skin_setting, "boardsPictureDialog");
        assertTrue(((RadioButton) boards.findViewById(R.id.red_field)).isChecked());
        boards.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The pieces picker follows the same rules: default pieces are checked at first, and
        // gold-silver is stored as 8.
        AlertDialog pieces = picker(R.id.figures_skin_setting, "piecesPictureDialog");
        assertTrue(((RadioButton) pieces.findViewById(R.id.default_pieces)).isChecked());
        choose(pieces, R.id.gold_silver_pieces, AlertDialog.BUTTON_POSITIVE);
        assertEquals(8, activity.game.getSettings().figuresSkin);
        assertEquals(R.drawable.gold_silver, imageOf(R.id.figures_skin_setting));

        // The controller tears the activity down before launch() builds a new one, so the values
        // read afterwards must have been kept across the restart rather than held by the destroyed
        // instance.
        controller.pause().stop().destroy();
        launch();
        s = activity.game.getSettings();
        assertFalse(s.sounds);
        assertTrue(s.legalMoves);
        assertTrue(s.automove);
        assertFalse(s.autosave);
        assertFalse(s.lastMove);
        assertEquals(1, s.fieldsSkin);
        assertEquals(8, s.figuresSkin);
        // The settings screen's own views must show the restored values as well, checked here with
        // the sounds box and the board preview.
        navigate(R.id.nav_settings);
        assertFalse(((CheckBox) activity.findViewById(R.id.sounds_setting)).isChecked());
        assertEquals(R.drawable.red, imageOf(R.id.fields_skin_setting));
    }

    @Test
    public void aLanguageChosenDuringAGameIsSetAtOnce() throws Exception {
        launch();
        // Starts a game with a guest peer first, so the language change happens mid-game.
        acceptChallengeOf(peer().guest(), 1, 5, 0, 2, 0);
        navigate(R.id.nav_settings);
        idleFor(300);
        ((Spinner) activity.findViewById(R.id.lang_setting)).setSelection(2);
        // The setting is applied asynchronously, so the test polls for lang "pt". It then checks
        // that the default Locale followed and that the game is still running.
        waitUntil(() -> "pt".equals(activity.game.getSettings().lang));
        assertEquals("pt", java.util.Locale.getDefault().getLanguage());
        assertTrue(activity.game.isGame());
    }

    @Test
    public void languageBringsTheScreenBackInThatLanguageAndStays() throws Exception {
        launch();
        navigate(R.id.nav_settings);
        idleFor(300);
        ((Spinner) activity.findViewById(R.id.lang_setting)).setSelection(1);
        // Picking index 1 outside a game replaces the activity, so the test waits for a new
        // currentActivity and switches to it; the old field would still point at the replaced
        // screen.
        waitUntil(() -> MainActivity.currentActivity != activity);
        activity = MainActivity.currentActivity;
        // The title is polled until it shows the French app name, because the new instance takes
        // over before its texts are settled.
        waitUntil(() -> "Dames en ligne".equals(String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle())));
        assertEquals("fr", activity.game.getSettings().lang);
        activity.finish();

        // A fresh launch after finish() must come up in French too: the toolbar title, the guest
        // name and the menu item all carry French strings.
        launch();
        assertEquals("Dames en ligne", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Invité", text(R.id.user_name));
        assertEquals("Paramètres", ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_settings).getTitle().toString());
    }
}
