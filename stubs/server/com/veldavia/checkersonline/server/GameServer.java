// Stand-in for the app's game server, which can't be had: a small in-memory WebSocket server that
// speaks the protocol of Client.java and MainActivity.ClientListener (see shared/protocol.md). It
// keeps accounts, open challenges (standing computer challenges among them), games with their
// moves and results, and ratings, and answers from that state. A line typed on its standard
// input is sent to every connection (update_begin, update_end).
// Run: mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.veldavia.checkersonline.server.GameServer [-Dexec.args=PORT]
package com.veldavia.checkersonline.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer extends WebSocketServer {
    private static final int GUEST_ID = 1000000000;
    private static final int START_RATING = 1500;
    private static final int RATING_STEP = 10;
    /** The computer accounts' levels; each kind keeps an open challenge for each of them. */
    private static final int[] BOT_LEVELS = {1, 3, 6};

    static class Account {
        int id;
        String name;
        String md5;
        int level;
        Map<String, Integer> ratings = new HashMap<>();

        int rating(String group) {
            Integer r = ratings.get(group);
            return r == null ? START_RATING : r;
        }
    }

    static class Game {
        int id, author, color, kind, min, sec, rated, level, minRating, maxRating;
        int white, black, whiteRating, blackRating, result, wTime, bTime, wInc, bInc;
        int recipient, drawOfferBy;
        boolean started, canceled;
        String opponentName = "", lastTime = "0", date = "";
        List<String> moves = new ArrayList<>();

        int opponentOf(int id) {
            return id == white ? black : white;
        }

        String group() {
            return kind + "_" + (min < 3 ? 0 : min < 10 ? 1 : 2);
        }
    }

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private final Map<WebSocket, Integer> ids = new HashMap<>();
    private final Random random = new Random();
    private int nextAccountId = 1;
    private int nextGuestId = GUEST_ID + 1;
    private int nextGameId = 1;

    public GameServer(int port) throws Exception {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        for (int level : BOT_LEVELS) {
            Account bot = new Account();
            bot.id = nextAccountId++;
            bot.name = "Computer " + level;
            bot.level = level;
            accounts.put(bot.id, bot);
            for (int kind = 1; kind <= 4; kind++) addBotChallenge(bot, kind);
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("Game server stand-in on ws://127.0.0.1:" + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) server.broadcast(line.trim());
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Integer id = ids.remove(conn);
        if (id == null || ids.containsValue(id)) return;
        for (Game g : games.values()) {
            if (g.started && g.result == 0 && !g.canceled && (g.white == id || g.black == id)) {
                send(g.opponentOf(id), "close_connection&" + id);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        String[] c = text.split("&", -1);
        int me = ids.getOrDefault(conn, 0);
        try {
            switch (c[0]) {
                case "get_id_for_user":
                    ids.put(conn, nextGuestId);
                    conn.send("user_id&" + nextGuestId++);
                    conn.send("success&get_id_for_user");
                    break;
                case "set_id_for_user":
                    ids.put(conn, Integer.parseInt(c[1]));
                    conn.send("success&set_id_for_user");
                    break;
                case "registration_user":
                    if (findAccount(c[1]) != null) {
                        conn.send("registration_error");
                    } else {
                        Account a = new Account();
                        a.id = nextAccountId++;
                        a.name = c[1];
                        a.md5 = md5(c[2]);
                        accounts.put(a.id, a);
                        conn.send("registration_success");
                    }
                    break;
                case "enter": {
                    Account a = findAccount(c[1]);
                    if (a == null || a.md5 == null || !a.md5.equals(c[2])) {
                        conn.send("login_error");
                    } else {
                        ids.put(conn, a.id);
                        int best = START_RATING;
                        for (int r : a.ratings.values()) best = Math.max(best, r);
                        conn.send("login_success&" + new JSONObject().put("id", a.id).put("name", a.name).put("rating", best));
                        conn.send("success&enter");
                    }
                    break;
                }
                case "logout":
                    ids.remove(conn);
                    break;
                case "delete_account":
                    if (accounts.get(me) != null && accounts.get(me).level == 0) accounts.remove(me);
                    ids.remove(conn);
                    break;
                case "get_ratings": {
                    JSONObject r = new JSONObject();
                    Account a = accounts.get(Integer.parseInt(c[1]));
                    for (int kind = 1; kind <= 4; kind++) {
                        for (int t = 0; t < 3; t++) r.put(kind + "_" + t, a == null ? START_RATING : a.rating(kind + "_" + t));
                    }
                    conn.send("ratings&" + r);
                    break;
                }
                case "get_challenges": {
                    JSONArray list = new JSONArray();
                    for (Game g : games.values()) {
                        if (!g.started && g.recipient == 0) list.put(toJson(g));
                    }
                    conn.send("c&" + list);
                    break;
                }
                case "add_game": {
                    JSONObject j = new JSONObject(c[1]);
                    Game g = newGame(j.getInt("id"), j);
                    conn.send("challenge_added&" + g.id);
                    break;
                }
                case "add_rematch": {
                    Game old = games.get(Integer.parseInt(c[1]));
                    int recipient = Integer.parseInt(c[2]);
                    Game g = newGame(me, new JSONObject(c[3]));
                    g.recipient = recipient;
                    Account bot = accounts.get(recipient);
                    if (bot != null && bot.level > 0) conn.send("rematch_bot&" + g.id + "&" + old.id + "&" + recipient);
                    else send(recipient, "rematch&" + g.id + "&" + old.id + "&" + me);
                    break;
                }
                case "cancel_rematch": {
                    Game g = games.get(Integer.parseInt(c[1]));
                    if (g != null && !g.started) {
                        games.remove(g.id);
                        send(g.author, "cancel_rematch");
                    }
                    break;
                }
                case "start_game":
                    startGame(games.get(Integer.parseInt(c[1])), Integer.parseInt(c[2]));
                    break;
                case "cancel_game": {
                    Game g = games.get(Integer.parseInt(c[1]));
                    int id = Integer.parseInt(c[2]);
                    if (g == null) break;
                    if (!g.started && g.author == id) {
                        games.remove(g.id);
                    } else if (g.started && g.result == 0 && !g.canceled && g.moves.size() < 2) {
                        g.canceled = true;
                        send(g.opponentOf(id), "cancel_game&" + g.id);
                    }
                    break;
                }
                case "save_move": {
                    Game g = games.get(Integer.parseInt(c[1]));
                    g.moves.add(c[2]);
                    g.lastTime = c[3];
                    send(g.opponentOf(me), "move&" + g.id + "&" + c[2] + "&" + c[3]);
                    if (g.drawOfferBy != 0 && g.drawOfferBy != me) {
                        send(g.drawOfferBy, "cancel_draw&" + g.id);
                        g.drawOfferBy = 0;
                    }
                    break;
                }
                case "get_moves": {
                    Game g = games.get(Integer.parseInt(c[1]));
                    conn.send("game_moves&" + g.id + "&" + String.join(" ", g.moves));
                    break;
                }
                case "result":
                    result(conn, me, games.get(Integer.parseInt(c[1])), Integer.parseInt(c[2]), c[3], c[4]);
                    break;
                case "offer_draw": {
                    Game g = games.get(Integer.parseInt(c[1]));
                    g.drawOfferBy = me;
                    send(g.opponentOf(me), "offer_draw&" + g.id);
                    break;
                }
                case "chat": {
                    Game g = games.get(Integer.parseInt(c[2]));
                    send(g.opponentOf(Integer.parseInt(c[1])), "chat&" + g.id + "&" + c[3]);
                    break;
                }
                case "close_game":
                case "attach_game": {
                    Game g = games.get(Integer.parseInt(c[1]));
                    int id = Integer.parseInt(c[2]);
                    if (g == null || !g.started) break;
                    send(g.opponentOf(id), c[0] + "&" + g.id + "&" + id);
                    if (c[0].equals("attach_game")) {
                        conn.send("attached_game_data&" + g.id + "&" + g.lastTime + "&" + String.join(" ", g.moves));
                    }
                    break;
                }
                case "get_top_players":
                    conn.send("top_players&" + topPlayers());
                    break;
                case "get_player_games":
                    conn.send("player_games&" + playerGames(Integer.parseInt(c[1])).toString().replace("&", "~"));
                    break;
            }
        } catch (Exception e) {
            System.err.println("stand-in: " + text + ": " + e);
        }
    }

    private void send(int id, String message) {
        for (Map.Entry<WebSocket, Integer> e : ids.entrySet()) {
            if (e.getValue() == id && e.getKey().isOpen()) e.getKey().send(message);
        }
    }

    private Account findAccount(String name) {
        for (Account a : accounts.values()) {
            if (a.name.equals(name)) return a;
        }
        return null;
    }

    private String nameOf(int id) {
        Account a = accounts.get(id);
        return a == null ? "" : a.name;
    }

    private int ratingOf(int id, Game g) {
        Account a = accounts.get(id);
        return a == null ? START_RATING : a.rating(g.group());
    }

    private Game newGame(int author, JSONObject j) throws Exception {
        Game g = new Game();
        g.id = nextGameId++;
        g.author = author;
        g.kind = j.getInt("kind");
        g.min = j.getInt("m");
        g.sec = j.getInt("s");
        g.color = j.getInt("c");
        if (g.color != 1 && g.color != 2) g.color = 1 + random.nextInt(2);
        g.rated = j.optInt("r_g", 0);
        g.level = j.optInt("l", 0);
        g.minRating = j.optInt("m_r", 0);
        g.maxRating = j.optInt("max_r", 3000);
        seat(g, author, g.color == 1);
        games.put(g.id, g);
        return g;
    }

    private void seat(Game g, int id, boolean white) {
        if (white) {
            g.white = id;
            g.whiteRating = ratingOf(id, g);
        } else {
            g.black = id;
            g.blackRating = ratingOf(id, g);
        }
    }

    private void addBotChallenge(Account bot, int kind) throws Exception {
        newGame(bot.id, new JSONObject().put("kind", kind).put("m", 3).put("s", 2).put("c", 3).put("l", bot.level));
    }

    private void startGame(Game g, int acceptor) throws Exception {
        if (g == null || g.started || acceptor == g.author) return;
        g.started = true;
        g.recipient = 0;
        seat(g, acceptor, g.white == 0);
        g.opponentName = nameOf(acceptor);
        Account bot = accounts.get(g.author);
        if (bot != null && bot.level > 0 && g.level > 0) addBotChallenge(bot, g.kind);
        String message = "start_game&" + g.id + "&" + toJson(g);
        send(g.author, message);
        send(acceptor, message);
    }

    private void result(WebSocket conn, int me, Game g, int r, String wTime, String bTime) {
        if (g.result != 0 || g.canceled) {
            conn.send("result_error&" + g.id + "&" + g.result + "&" + (g.canceled ? 1 : 0) + "&" + g.wTime + "&" + g.bTime
                    + "&" + g.wInc + "&" + g.bInc + "&" + String.join(" ", g.moves));
            return;
        }
        g.result = r;
        g.wTime = Integer.parseInt(wTime);
        g.bTime = Integer.parseInt(bTime);
        g.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        conn.send("result_success&" + g.id + "&" + r);
        int opponent = g.opponentOf(me);
        send(opponent, "result&" + g.id + "&" + r + "&" + wTime + "&" + bTime);
        if (g.rated == 1 && r != 3) {
            g.wInc = r == 1 ? RATING_STEP : -RATING_STEP;
            g.bInc = -g.wInc;
        }
        if (g.rated == 1) {
            changeRating(g.white, g, g.wInc);
            changeRating(g.black, g, g.bInc);
            String inc = "rating_inc&" + g.wInc + "&" + g.bInc + "&" + g.id;
            conn.send(inc);
            send(opponent, inc);
        }
    }

    private void changeRating(int id, Game g, int inc) {
        Account a = accounts.get(id);
        if (a != null) a.ratings.put(g.group(), a.rating(g.group()) + inc);
    }

    private JSONObject toJson(Game g) throws Exception {
        return new JSONObject()
                .put("game_id", g.id).put("author_id", g.author).put("author_name", nameOf(g.author))
                .put("white_player", g.white).put("black_player", g.black)
                .put("white_rating", g.whiteRating).put("black_rating", g.blackRating)
                .put("kind", g.kind).put("min_value", g.min).put("sec_value", g.sec).put("color", g.color)
                .put("level_value", g.level).put("raiting_game", g.rated).put("opponent_name", g.opponentName)
                .put("min_raiting", g.minRating).put("max_raiting", g.maxRating);
    }

    private JSONObject topPlayers() throws Exception {
        JSONObject top = new JSONObject();
        for (int kind = 1; kind <= 4; kind++) {
            for (int t = 0; t < 3; t++) {
                String group = kind + "_" + t;
                List<Account> list = new ArrayList<>();
                for (Account a : accounts.values()) {
                    if (a.level == 0) list.add(a);
                }
                list.sort((a, b) -> b.rating(group) - a.rating(group));
                JSONArray players = new JSONArray();
                for (Account a : list.subList(0, Math.min(10, list.size()))) {
                    players.put(new JSONObject().put("user_id", a.id).put("name", a.name).put("rating_value", a.rating(group)));
                }
                top.put(group, players);
            }
        }
        return top;
    }

    private JSONArray playerGames(int id) throws Exception {
        JSONArray list = new JSONArray();
        for (Game g : games.values()) {
            if (g.result == 0 || (g.white != id && g.black != id)) continue;
            list.put(new JSONObject()
                    .put("white_player", g.white).put("black_player", g.black).put("game_id", g.id)
                    .put("white_name", nameOf(g.white)).put("black_name", nameOf(g.black))
                    .put("min_value", g.min).put("sec_value", g.sec)
                    .put("white_rating", g.whiteRating).put("black_rating", g.blackRating)
                    .put("w_rating_inc", g.wInc).put("b_rating_inc", g.bInc).put("game_date", g.date)
                    .put("kind", g.kind).put("raiting_game", g.rated).put("game_result", g.result));
        }
        return list;
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }
}
