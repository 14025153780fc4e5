/*
 * Login screen: the enter button sends the typed login and the Utils.md5 value of the password to
 * MainActivity.login when both fields are filled, and the registration text switches to the
 * registration fragment. The button is disabled during an attempt and is enabled again, with the
 * error text cleared, whenever the fragment is hidden or shown.
 */
package com.veldavia.checkersonline;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterFragment extends Fragment{

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_enter, container, false);
    }

    public void onStart(){
        super.onStart();

        final Button enterButton = getActivity().findViewById(R.id.enter_button);

        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				String login = ((EditText)getActivity().findViewById(R.id.login_value)).getText().toString();
				String password = ((EditText)getActivity().findViewById(R.id.password_value)).getText().toString();
				String pass = Utils.md5(password);

				// An empty login or password does nothing and leaves the button enabled.
				if(login != null && !login.equals("") && pass != null && !password.equals("")){
                    // Keeps repeated taps from starting a second login; only onHiddenChanged turns
                    // the button back on.
                    enterButton.setEnabled(false);
					MainActivity.currentActivity.login(login, pass);
				}
            }
        });

        TextView registrationText = getActivity().findViewById(R.id.registration_text);

        registrationText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.currentActivity.showRegistrationFragment();
            }
        });
    }

    public void onHiddenChanged (boolean hidden){
        Button enterButton = getActivity().findViewById(R.id.enter_button);
        TextView enterError = getActivity().findViewById(R.id.enter_error);

        enterButton.setEnabled(true);

        enterError.setText("");
    }
}
