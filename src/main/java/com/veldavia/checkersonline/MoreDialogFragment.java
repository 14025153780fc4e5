/*
 * Builds the More options dialog from the more_dialog layout and trims its options by game state.
 * A loaded game hides rematch, chat and opponent, while a live game hides only rematch once the
 * rematch button has been clicked.
 */
package com.veldavia.checkersonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MoreDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inf = getActivity().getLayoutInflater();

        ViewGroup root = getActivity().findViewById(R.id.more_dialog_root);
        View v = inf.inflate(R.layout.more_dialog, root);

        LinearLayout rematchLayout = v.findViewById(R.id.id_more_rematch_button);
        LinearLayout flipLayout = v.findViewById(R.id.id_more_flip_button);
        LinearLayout chatLayout = v.findViewById(R.id.id_more_chat_button);
        LinearLayout oponentLayout = v.findViewById(R.id.id_more_opponent_button);

        // isLoad takes precedence: when it is set, isRematchButtonClick is not checked.
        if(MainActivity.currentActivity.game.isLoad){
            rematchLayout.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
            oponentLayout.setVisibility(View.GONE);
        } else if(MainActivity.currentActivity.game.isRematchButtonClick){
            rematchLayout.setVisibility(View.GONE);
        }

        // The dialog gets no title or buttons of its own; all of its content comes from the
        // inflated layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);

        AlertDialog dialog = builder.create();

        return dialog;
    }
}
