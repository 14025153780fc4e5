/*
 * Sends text commands to a server over a com.neovisionaries WebSocket and passes incoming events
 * to one registered WebSocketListener. Every request method builds an &-separated command and goes
 * through send(), which queues it and flushes only while a socket exists, the connection is open
 * and the client is not paused. Commands issued offline or paused wait until connect or start()
 * flushes them. connect() opens the socket on a worker thread and arms a timer that keeps retrying
 * the last address while no connection is open or underway; disconnect() disarms it.
 */
package com.veldavia.checkersonline;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Client {

    /**
     * Exceptions thrown by this listener are caught and dropped so they do not propagate into the
     * socket callbacks.
     */
    private WebSocketListener clientListener;
    private Timer reconnectionTimer;
    private static final int RECONNECT_TIMEOUT = 3000;
    private WebSocket socket;
    private boolean connected;
    /**
     * Pending commands in send order; one is removed only after sendText returns without throwing.
     */
    private List<String> requests;
    private boolean connectionBreak;
    private String lastAddress;
    private boolean pause;
    private boolean firstConnect;
    /**
     * True from connect() until the attempt connects, fails or disconnects, which stops
     * reconnect() from starting a second attempt.
     */
    private boolean isConnectionProcess;

    private void send(String request) {
        requests.add(request);
        sendRequests();
    }

    /**
     * Sends at most as many commands as were queued on entry, always from the head; a failing send
     * returns at once with that command still first, keeping order for the next flush.
     */
    private void sendRequests() {
        if (socket != null && connected && !pause) {
            String request = "";
            int size = requests.size();
            for (int i=0; i<size; i++) {
                try {
                    try {
                        request = requests.get(0);
                    } catch (Exception e) {
                        continue;
                    }
                    socket.sendText(request);
                    requests.remove(0);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Cancels any previous timer so the client holds one; it calls reconnect() after 3000 ms and
     * every 3000 ms after that.
     */
    private void startReconnectionTimer() {
        stopReconnectionTimer();
        reconnectionTimer = new Timer();
        reconnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                reconnect();
            }
        }, RECONNECT_TIMEOUT, RECONNECT_TIMEOUT);
    }

    private void stopReconnectionTimer() {
        if (reconnectionTimer != null){
            reconnectionTimer.cancel();
            reconnectionTimer.purge();
            reconnectionTimer = null;
        }
    }

    /**
     * Runs on every timer tick but does nothing while connected or while an attempt is pending.
     */
    public synchronized void reconnect() {
        if (!connected && !isConnectionProcess) {
            connect(lastAddress);
        }
    }

    /**
     * Connects on a new thread, because the library's connect() blocks. The queue is flushed once
     * the connection is open, and then by each send() or start().
     */
    public synchronized void connect(final String address) {
        // Stays false until onConnected, so send() only queues during the attempt.
        connected = false;
        lastAddress = address;
        isConnectionProcess = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebSocketFactory factory = new WebSocketFactory();
                    factory.setConnectionTimeout(0);
                    socket = factory.createSocket(address)
                        .addListener(new WebSocketAdapter() {
                            @Override
                            public void onConnected(WebSocket ws, Map<String, List<String>> headers) {
                                connected = true;
                                try {
                                    if (clientListener != null)
                                        clientListener.onConnected(ws, headers);
                                } catch (Exception e){}
                                isConnectionProcess = false;
                            }

                            @Override
                            public void onTextMessage(final WebSocket websocket, final String text) {
                                try {
                                    if (clientListener != null)
                                        clientListener.onTextMessage(websocket, text);
                                } catch (Exception e) {
                                    Log.d("onTextMessage", "msg");
                                }
                            }

                            @Override
                            public void onError(WebSocket ws, WebSocketException cause) {
                                connected = false;
                                // Dropping the socket and clearing connected makes later commands
                                // queue until a reconnect succeeds.
                                socket = null;
                                try {
                                    if (clientListener != null)
                                        clientListener.onError(ws, cause);
                                } catch (Exception e) {}
                                isConnectionProcess = false;
                            }

                            @Override
                            public void onDisconnected(WebSocket ws, WebSocketFrame serverCloseFrame,
                                                       WebSocketFrame clientCloseFrame, boolean closedByServer)
                            {
                                connected = false;
                                socket = null;
                                try {
                                    if (clientListener != null)
                                        clientListener.onDisconnected(ws, serverCloseFrame, clientCloseFrame, closedByServer);
                                } catch (Exception e) {}
                                isConnectionProcess = false;
                            }
                        }).addExtension("permessage-deflate").connect();
                    // Runs after the blocking connect() returns, sending what was queued while
                    // offline.
                    sendRequests();
                } catch (Exception e) {
                    // A failed attempt only clears the flags; the timer armed below retries it.
                    connected = false;
                    isConnectionProcess = false;
                }
            }
        }).start();
        // Armed on every connect, so attempts recur every 3000 ms while no connection is open,
        // until disconnect().
        startReconnectionTimer();
    }

    public void disconnect() {
        // Disarming the timer first keeps reconnect() from reopening the connection being closed.
        stopReconnectionTimer();
        if (connected && socket != null)
            socket.disconnect();
    }

    public Client() {
        connected = false;
        requests = new ArrayList<>();
        connectionBreak = false;
        lastAddress = "";
        pause = false;
        firstConnect = true;
        isConnectionProcess = false;
    }

    public void setClientListener(WebSocketListener clientListener) {
        this.clientListener = clientListener;
    }

    /**
     * Fields are joined with &; arguments other than chat text are inserted as given, so they must
     * not contain &.
     */
    public void sendMove(String gameId, Move move, int color, int number) {
        send("save_move&" + gameId + "&" + Types.moveToStr(move, (byte) color) + "&" + Integer.toString(number));
    }

    public void sendResult(String gameId, int result, long time1, long time2) {
        send("result&" + gameId + "&" + Integer.toString(result) + "&" + Long.toString(time1) +  "&" + Long.toString(time2));
    }

    public void addChallenge(JSONObject json) {
        send("add_game&" + json.toString());
    }

    public void addRematch(JSONObject json, String gameId, String rematchId) {
        send("add_rematch&" + gameId + "&" + rematchId + "&" +  json.toString());
    }

    public void getChallenges() {
        send("get_challenges");
    }

    public void startGame(String gameID, int userColor) {
        send("start_game&" + gameID + "&" + Integer.toString(userColor));
    }

    public void attach(String gameID, int userColor) {
        send("attach_game&" + gameID + "&" + Integer.toString(userColor));
    }

    public void getMoves(String gameID) {
        send("get_moves&" + gameID);
    }

    public void offerDraw(String gameID) {
        send("offer_draw&" + gameID);
    }

    public void cancelDraw(String gameID) {
        send("cancel_draw&" + gameID);
    }

    public void getGames(String userId, String sort, String order, String count, String whereId) {
        send("get_games&" + userId + "&" + sort + "&" + order + "&" + count + "&" + whereId);
    }

    public void cancelGame(String gameId, int userColor)  {
        send("cancel_game&" + gameId + "&" + Integer.toString(userColor));
    }

    public void cancelRematch(String gameId, String rematchId) {
        send("cancel_rematch&" + gameId + "&" + rematchId);
    }

    public void getIdForUser() {
        send("get_id_for_user");
    }

    public void setIdForUser(int clone) {
        send("set_id_for_user&" + Integer.toString(clone));
    }

    public void enter(String login, String password) {
        send("enter&" + login + "&" + password);
    }

    public void registration(String login, String password, String email) {
        send("registration_user&" + login + "&" + password + "&" + email);
    }

    public void logout() {
        send("logout");
    }

    public void getRatings(int gameType) {
        send("get_ratings&" + Integer.toString(gameType));
    }

    public void getTopPlayers() {
        send("get_top_players");
    }

    public void getPlayerGames(String id) {
        send("get_player_games&" + id);
    }

    public void sendChatMessage(int userID, String gameID, String message) {
        // Replacing & with ~~ keeps the text one field; length is counted after replacement, and
        // text longer than 255 characters is cut to its first 254, so 300 characters are sent as
        // 254.
        String newMessage = message.replace("&", "~~");
        newMessage = "chat&" + Integer.toString(userID) + "&" + gameID + "&" + (newMessage.length() > 255?newMessage.substring(0, 254):newMessage);
        send(newMessage);
    }

    public void closeGame(String id, int userColor) {
        send("close_game&" + id + "&" + userColor);
    }

    public void deleteAccount() {
        send("delete_account");
    }

    public void stop() {
        // Holds commands in the queue while the connection stays open; start() clears the flag and
        // flushes.
        pause = true;
    }

    public void start() {
        pause = false;
        sendRequests();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isStarted() {
        return !pause;
    }

}
