package com.veldavia.checkersonline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.veldavia.checkersonline.server.GameServer;

import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the game server stand-in on a free port, points the app's server setting at it and
 * launches MainActivity; helpers drive the screens by their views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected GameServer server;
    protected int port;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final List<Peer> peers = new CopyOnWriteArrayList<>();

    protected void startServer() throws Exception {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        server = new GameServer(port);
        server.start();
        waitUntil(() -> {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    protected MainActivity launch() throws Exception {
        if (server == null) startServer();
        prefs().edit().putString("server", "ws://127.0.0.1:" + port).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> activity.user.getId() != 0);
        return activity;
    }

    protected static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        for (Peer p : peers) p.close();
        if (controller != null) {
            if (activity.game.isGame()) activity.game.finishGame(GameResult.None);
            controller.pause().stop().destroy();
        }
        if (server != null) server.stop(1000);
    }

    /** Runs the main looper until the condition holds, or fails after 30 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 30000);
    }

    protected static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // the main looper's clock goes on with real time, so delayed tasks (frames) run too
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Runs the main looper for the given time. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end, millis + 5000);
    }

    protected String text(int id) {
        TextView view = activity.findViewById(id);
        return view.getText().toString();
    }

    /** The drawable resource an ImageView (or ImageButton) shows. */
    protected int imageOf(int id) {
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected void navigate(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idleFor(100);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idleFor(100);
    }

    /** Opens the board's More dialog and taps one of its buttons. */
    protected void tapInMoreDialog(int buttonId) {
        click(R.id.buttonMore);
        ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("moreDialog")).getDialog()
                .findViewById(buttonId).performClick();
    }

    protected void enter(String login, String password) {
        navigate(R.id.nav_enter);
        ((android.widget.EditText) activity.findViewById(R.id.login_value)).setText(login);
        ((android.widget.EditText) activity.findViewById(R.id.password_value)).setText(password);
        click(R.id.enter_button);
    }

    protected CheckersGraphBoard board() {
        return activity.findViewById(R.id.board);
    }

    /** Plays the first legal move of the side to move by taps, and returns it. */
    protected String playAnyMove() {
        CheckersGraphBoard board = board();
        String move = Types.moveToStr(board.getMovesInPosition().get(0), board.getBoardSize());
        play(move);
        return move;
    }

    /** Answers the latest AlertDialog with the given button. */
    protected static void answer(int button) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idleFor(100);
    }

    /** Taps the list row whose author and kind match. */
    protected void tapChallenge(ListView list, String author, String kind) {
        waitUntil(() -> rowOf(list, author, kind) >= 0);
        int row = rowOf(list, author, kind);
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
    }

    protected static int rowOf(ListView list, String author, String kind) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            java.util.Map<?, ?> row = (java.util.Map<?, ?>) list.getAdapter().getItem(i);
            if (author.equals(row.get("author_name")) && kind.equals(row.get("kind"))) return i;
        }
        return -1;
    }

    /**
     * The peer puts a challenge on the server (c: the peer's colour) and the app accepts it from
     * its list; returns the game id once both sides have started.
     */
    protected String acceptChallengeOf(Peer peer, int kind, int minutes, int seconds, int c, int rated) {
        peer.send("add_game&{\"kind\":" + kind + ",\"m\":" + minutes + ",\"s\":" + seconds + ",\"c\":" + c
                + ",\"m_r\":0,\"max_r\":3000,\"r_g\":" + rated + ",\"id\":" + peer.id + "}");
        String gameId = peer.next("challenge_added&").split("&")[1];
        ListView list = activity.findViewById(R.id.challenges_list_view);
        String[] kinds = {"", "Russian", "Brazilian", "Checkers", "International"};
        tapChallenge(list, peer.name == null ? "Guest" : peer.name, kinds[kind]);
        peer.next("start_game&" + gameId + "&");
        waitUntil(() -> activity.game.isGame());
        return gameId;
    }

    /** Taps square (x, y) of the board as it is drawn, rotation included. */
    protected void tapSquare(int x, int y) {
        CheckersGraphBoard board = board();
        int n = board.getBoardSize();
        if (board.getRotate()) {
            x = n - x;
            y = n - y;
        }
        // the screen shows a frame of the board before a finger can tap it
        board.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(board.getWidth(), board.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        float size = (float) Math.ceil(board.getWidth() / (double) (n + 1));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * size + size / 2, y * size + size / 2, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a move in the protocol's notation ("xy-xy", or "xy:xy:xy" for captures) by taps. */
    protected void play(String move) {
        for (String square : move.split("[-:]")) {
            tapSquare(square.charAt(0) - '0', square.charAt(1) - '0');
        }
        CheckersGraphBoard board = board();
        int count = board.getCountMoves();
        waitUntil(() -> board.getCountMoves() > count);
    }

    /** A second device: a protocol client of the stand-in, as another copy of the app would be. */
    protected Peer peer() throws Exception {
        if (server == null) startServer();
        Peer p = new Peer(new URI("ws://127.0.0.1:" + port));
        peers.add(p);
        p.connectBlocking();
        return p;
    }

    protected static class Peer extends WebSocketClient {
        final List<String> received = new CopyOnWriteArrayList<>();
        int id;
        String name;

        Peer(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /** Waits (running the app's looper) for a message starting with the prefix and takes it. */
        String next(String prefix) {
            waitUntil(() -> find(prefix) != null);
            String m = find(prefix);
            received.remove(m);
            return m;
        }

        String find(String prefix) {
            for (String m : received) {
                if (m.startsWith(prefix)) return m;
            }
            return null;
        }

        /** Registers the account (if new) and logs in with it. */
        Peer account(String name, String password) {
            send("registration_user&" + name + "&" + password + "&" + name + "@example.org");
            waitUntil(() -> find("registration_") != null);
            received.clear();
            this.name = name;
            send("enter&" + name + "&" + Utils.md5(password));
            id = Integer.parseInt(next("login_success&").replaceAll(".*\"id\":(\\d+).*", "$1"));
            return this;
        }

        Peer guest() {
            send("get_id_for_user");
            id = Integer.parseInt(next("user_id&").split("&")[1]);
            return this;
        }
    }
}
