/*
 * Shows a dialog where the user picks one of nine field skins through radio buttons, each button
 * standing for an index from 0 to 8. The caller sets the starting index and the receiving settings
 * fragment before the dialog is built, because the radio button is preselected only in
 * onCreateDialog. On OK, the checked button is mapped back to its index and passed to
 * setFieldsSkin. Cancel closes the dialog without changing anything.
 */
package com.veldavia.checkersonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class BoardsPictureFragment extends DialogFragment {
    private View layout;
    private int currentValue = 0;
    private SettingsFragment settingsFragment;

    /**
     * Works only after onCreateDialog has inflated the layout. An id not found in the layout is
     * skipped without error.
     */
    private void setRadioButton(int resId) {
        RadioButton rb = layout.findViewById(resId);
        if (rb != null)
            rb.setChecked(true);
    }

    /**
     * The index is read once, when the dialog is built. Setting it later does not move the
     * selection in a dialog that is already showing.
     */
    public void setCurrentValue(int value) {
        currentValue = value;
    }

    /**
     * If this is never set, OK still stores the chosen index in currentValue but passes it
     * nowhere.
     */
    public void setSettingsFragment(SettingsFragment aSettingsFragment) {
        settingsFragment = aSettingsFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is kept in a field so the OK handler and setRadioButton can look up the radio
        // buttons later.
        layout = inflater.inflate(R.layout.fragment_boards_picture, (ViewGroup) getActivity().findViewById(R.id.boar_picture_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);

        builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RadioGroup rg = layout.findViewById(R.id.fields_group);
                if (rg != null) {
                    // Turns the checked button id into a skin index, and the order must match the
                    // preselection switch below. For example, blue_field gives 2, and 2 preselects
                    // blue_field. With no button checked (id -1), the index falls back to 0.
                    switch (rg.getCheckedRadioButtonId()) {
                        case R.id.default_field:
                            currentValue = 0;
                            break;
                        case R.id.red_field:
                            currentValue = 1;
                            break;
                        case R.id.blue_field:
                            currentValue = 2;
                            break;
                        case R.id.green_field:
                            currentValue = 3;
                            break;
                        case R.id.brown_field:
                            currentValue = 4;
                            break;
                        case R.id.wood_field:
                            currentValue = 5;
                            break;
                        case R.id.brown_2_field:
                            currentValue = 6;
                            break;
                        case R.id.oldpaper_field:
                            currentValue = 7;
                            break;
                        case R.id.metal_field:
                            currentValue = 8;
                            break;
                        default:
                            currentValue = 0;
                    }

                    if(settingsFragment != null)
                    {
                        settingsFragment.setFieldsSkin(currentValue);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        // Runs after inflation so the lookups resolve. Any value outside 0–8, such as 9 or -1,
        // selects the default field.
        switch (currentValue) {
            case 0:
                setRadioButton(R.id.default_field);
                break;
            case 1:
                setRadioButton(R.id.red_field);
                break;
            case 2:
                setRadioButton(R.id.blue_field);
                break;
            case 3:
                setRadioButton(R.id.green_field);
                break;
            case 4:
                setRadioButton(R.id.brown_field);
                break;
            case 5:
                setRadioButton(R.id.wood_field);
                break;
            case 6:
                setRadioButton(R.id.brown_2_field);
                break;
            case 7:
                setRadioButton(R.id.oldpaper_field);
                break;
            case 8:
                setRadioButton(R.id.metal_field);
                break;
            default:
                setRadioButton(R.id.default_field);
                break;
        }

        builder.setCancelable(false);

        return builder.create();
    }
}
