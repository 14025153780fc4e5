/*
 * Collects login, password and email, checks the login, and passes valid input to the activity's
 * client for registration. The click listener is set in onStart, and validData writes its message
 * into the error view found there. onHiddenChanged resets the button and clears the message.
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

public class RegistrationFragment extends Fragment {
	private TextView registrationError;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_registration, container,
				false);
	}

	@Override
	public void onStart(){
		super.onStart();

		// Stored for validData, which writes to it only when it is not null.
		registrationError = getActivity().findViewById(R.id.registration_error);

		final Button registrationButton = ((Button)getActivity().findViewById(R.id.registration_button));
		registrationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String login = ((EditText)getActivity().findViewById(R.id.reg_login_value)).getText().toString();
				String pass = ((EditText)getActivity().findViewById(R.id.reg_password_value)).getText().toString();
				String email = ((EditText)getActivity().findViewById(R.id.reg_email_value)).getText().toString();

				// All three fields must be non-empty; otherwise the click does nothing and shows
				// no message.
				if(login != null && !login.equals("") && pass != null && !pass.equals("")
						&& email != null && !email.equals("")){

					if(validData(login, pass)){
						// The button is disabled before the request, so further clicks cannot send
						// it again until onHiddenChanged enables it.
						registrationButton.setEnabled(false);
						MainActivity.currentActivity.showProgressDialog("");
						MainActivity.currentActivity.client.registration(login, pass, email);
					}
				}
			}
		});
	}

	private boolean validData(String login, String pass){
		boolean result = true;
		String mess = "";

		// At most one message is set; a 16-character login gets the length message and the space
		// check is skipped. The password is not checked here beyond being non-empty.
		if(login.length() > 15){
			result = false;
			mess += getResources().getString(R.string.error_length_name_mess);
		} else {
			if(login.contains(" ")){
				result = false;
				mess += getResources().getString(R.string.error_gaps_mess);
			}
		}

		if(registrationError != null)
        {
            // Valid input clears any earlier message.
            registrationError.setText(result == true ? "" : mess);
        }

		return result;
	}

	/**
	 * Runs on both hiding and showing, resetting the button and error text each time.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		((Button)getActivity().findViewById(R.id.registration_button)).setEnabled(true);
		((TextView)getActivity().findViewById(R.id.registration_error)).setText("");
	}
}
