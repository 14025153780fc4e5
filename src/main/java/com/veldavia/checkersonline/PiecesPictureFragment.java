/*
 * Shows a radio-button dialog for choosing the piece skin, stored as an integer from 0 to 8. The
 * caller sets the current value and the settings fragment before the dialog is built.
 * onCreateDialog checks the button matching currentValue; OK turns the checked button back into a
 * number and passes it to SettingsFragment.setPiecesSkin. Cancel leaves the skin unchanged.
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

public class PiecesPictureFragment extends DialogFragment
{
    private View layout;
    /**
     * Skin index; values outside 0 to 8 are shown as the default skin.
     */
    private int currentValue = 0;
    private SettingsFragment settingsFragment;

    public PiecesPictureFragment()
    {
    }

    /**
     * Does nothing if the id is not found in the inflated layout.
     */
    private void setRadioButton(int id)
    {
        RadioButton rb = layout.findViewById(id);
        if (rb != null)
            rb.setChecked(true);
    }

    /**
     * Must be called before onCreateDialog, which reads this value once to preselect a button.
     */
    public void setCurrentValue(int value)
    {
        currentValue = value;
    }

    /**
     * Receiver of the chosen value; when null, OK only updates currentValue.
     */
    public void setSettingsFragment(SettingsFragment f)
    {
        this.settingsFragment = f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        layout = inflater.inflate(R.layout.fragment_pieces_picture, (ViewGroup) getActivity().findViewById(R.id.pieces_picture_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                RadioGroup rg = layout.findViewById(R.id.pieces_group);
                if (rg != null)
                {
                    // This id-to-number table and the preselect switch below must list the same
                    // pairs, or the dialog reopens on a different skin than the one saved; no
                    // checked button (id -1) gives 0.
                    switch (rg.getCheckedRadioButtonId())
                    {
                        case R.id.default_pieces:
                            currentValue = 0;
                            break;
                        case R.id.white_red_new_pieces:
                            currentValue = 1;
                            break;
                        case R.id.glass_pieces:
                            currentValue = 2;
                            break;
                        case R.id.wood_pieces:
                            currentValue = 3;
                            break;
                        case R.id.white_black_pieces:
                            currentValue = 4;
                            break;
                        case R.id.white_red_pieces:
                            currentValue = 5;
                            break;
                        case R.id.easycheckers_1:
                            currentValue = 6;
                            break;
                        case R.id.sample_pieces:
                            currentValue = 7;
                            break;
                        case R.id.gold_silver_pieces:
                            currentValue = 8;
                            break;
                        default:
                            currentValue = 0;
                            break;
                    }
                    if (settingsFragment != null)
                        settingsFragment.setPiecesSkin(currentValue);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        // find current item
        switch (currentValue)
        {
            case 0:
                setRadioButton(R.id.default_pieces);
                break;
            case 1:
                setRadioButton(R.id.white_red_new_pieces);
                break;
            case 2:
                setRadioButton(R.id.glass_pieces);
                break;
            case 3:
                setRadioButton(R.id.wood_pieces);
                break;
            case 4:
                setRadioButton(R.id.white_black_pieces);
                break;
            case 5:
                setRadioButton(R.id.white_red_pieces);
                break;
            case 6:
                setRadioButton(R.id.easycheckers_1);
                break;
            case 7:
                setRadioButton(R.id.sample_pieces);
                break;
            case 8:
                setRadioButton(R.id.gold_silver_pieces);
                break;
            default:
                setRadioButton(R.id.default_pieces);
                break;
        }

        // The dialog closes only through its buttons.
        builder.setCancelable(false);

        return builder.create();
    }
}
