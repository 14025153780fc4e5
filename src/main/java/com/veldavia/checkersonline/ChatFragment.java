/*
 * Keeps the chat log for one game as a single styled text buffer and shows it in the chat
 * TextView. Text sent with the send button or the Enter key goes to the server client and is also
 * added to the buffer. Incoming messages arrive through addMessage, filtered by game id when one
 * is given. The buffer is kept while the fragment is hidden, and it is pushed to the view on start
 * and whenever the fragment is shown again.
 */
package com.veldavia.checkersonline;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class ChatFragment extends Fragment {
    private String gameId = "";

    /**
     * Holds every message added since the last clear, already styled. The TextView is always set
     * from this buffer, never appended to directly.
     */
    private SpannableStringBuilder allText = new SpannableStringBuilder("");

    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String html) {
        Spanned result;
        // Below Android N only the single-argument fromHtml exists; later versions take the legacy
        // mode flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }

    private Spanned getPreparedMessage(String message, String userName) {
        // Lines from the current user are blue and all others red. The comparison is by name, so
        // the user name must not be null.
        boolean myMessage = userName.equals(MainActivity.currentActivity.user.getName());

        String color = "#ff0000";

        if (myMessage) {
            color = "#0000ff";
        }

        // Name and text are HTML-escaped before being placed in the markup, so characters such as
        // < show literally. String.valueOf turns a null message into the text "null".
        String msg = "<span><font color='" + color + "'>"
                + TextUtils.htmlEncode(userName) + ": </font><font color='#777777'>"
                + TextUtils.htmlEncode(String.valueOf(message)) + "</font></span><br>";

        return fromHtml(msg);
    }

    private void updateText() {
        TextView chat = getActivity().findViewById(R.id.chat_text);

        if (chat != null) {
            chat.setText(allText);
        }
    }

    private void sendMessage(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard first, whether or not anything is sent.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        EditText editText = getActivity().findViewById(R.id.chat_message);
        if (editText != null) {
            // Empty input is ignored. Otherwise the text goes to the server with the user id and
            // current gameId, is shown locally under the user's own name, and the field is
            // cleared.
            if (!editText.getText().toString().equals("")) {
                String text = editText.getText().toString();

                MainActivity.currentActivity.client.sendChatMessage(MainActivity.currentActivity.user.getId(), gameId, text);
                this.addMessage(text, MainActivity.currentActivity.user.getName());
                editText.setText("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        ImageButton btn = getActivity().findViewById(R.id.messageSendButton);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(v);
                }
            });
        }

        EditText editText = getActivity().findViewById(R.id.chat_message);
        if (editText != null) {
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    return handled;
                }
            });

            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down event of Enter sends a message. Returning true consumes
                    // it, so Enter does not also add a line break to the field.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        sendMessage(v);
                        return true;
                    }

                    return false;
                }
            });
        }

        updateText();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Messages that arrived while hidden are already in allText, so showing the fragment again
        // only needs the view refreshed.
        if (!hidden) {
            updateText();
        }
    }

    public void clear() {
        try {
            // The buffer is reset before the view lookup. If the lookup throws, for example when
            // there is no activity, the log is still emptied and the exception is ignored.
            allText = new SpannableStringBuilder("");
            TextView txt = getActivity().findViewById(R.id.chat_text);

            if (txt != null) {
                txt.setText(allText);
            }
        } catch (Exception ignored) {
        }
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void addMessage(String message, String userName) {
        Spanned s = getPreparedMessage(message, userName);
        allText.append(s);

        // The buffer always grows. The view is updated only while the fragment is visible, and
        // later messages reach the screen through onStart or onHiddenChanged.
        if (isVisible()) {
            TextView chat = getActivity().findViewById(R.id.chat_text);
            if (chat != null) {
                chat.setText(allText);
            }
        }
    }

    public void addMessage(String message, String userName, String gameId){
        // Messages for any other game id are dropped. Before setGameId is called, only an empty
        // game id matches.
        if (this.gameId.equals(gameId)) {
            this.addMessage(message, userName);
        }
    }
}
