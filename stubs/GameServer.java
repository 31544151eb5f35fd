// A stand-in for the game server (and the registration server) of Arabka, not the real one: it
// serves the client's line protocol on 127.0.0.1, keeping players, photos and games in memory.
// Start it with: java stubs/GameServer.java [port]   (the port is 6599 when none is given)

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static class Player {
        String password;
        String name;
        byte[] photo;
        String photoExtension;
    }

    static class Game {
        int number;
        Client creator;
        List<Client> members = new ArrayList<>();
        boolean begun;
    }

    static final Map<String, Player> players = new HashMap<>();
    static final List<Game> games = new ArrayList<>();
    static int lastGameNumber = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6599;
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Arabka stand-in server on 127.0.0.1:" + port);
        while (true) {
            Client client = new Client(serverSocket.accept());
            new Thread(client::serve).start();
        }
    }

    /** Splits "key: value; key: value" at the first colon of each piece. */
    static Map<String, String> parse(String line) {
        Map<String, String> parameters = new HashMap<>();
        for (String piece : line.split(";")) {
            int index = piece.indexOf(':');
            if (index != -1) parameters.put(piece.substring(0, index).trim(), piece.substring(index + 1).trim());
        }
        return parameters;
    }

    static class Client {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        String login;
        Game game;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        /** Reads one line byte by byte, so that raw bytes after it stay in the stream. */
        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != '\n') {
                if (b == -1) return null;
                if (b != '\r') line.write(b);
            }
            return new String(line.toByteArray(), StandardCharsets.UTF_8);
        }

        synchronized void send(String line) {
            send((line + "\n").getBytes(StandardCharsets.UTF_8));
        }

        synchronized void send(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // The reading thread sees the broken connection and leaves the game.
            }
        }

        void serve() {
            try {
                String line;
                while ((line = readLine()) != null) {
                    Map<String, String> p = parse(line);
                    String command = p.getOrDefault("command", "");
                    if (command.equals("set_player_photo") && login != null) {
                        receivePhoto(Integer.parseInt(p.get("photo_size")), p.get("photo_extension"));
                        continue;
                    }
                    synchronized (players) {
                        handle(command, p, line);
                    }
                }
            } catch (IOException e) {
                // A dropped connection.
            }
            synchronized (players) {
                leaveGame(true);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }

        /** Answers "ok", then reads exactly size raw bytes from the same stream. */
        void receivePhoto(int size, String extension) throws IOException {
            send("ok");
            byte[] photo = in.readNBytes(size);
            if (photo.length < size) throw new IOException("The photo was cut short.");
            synchronized (players) {
                players.get(login).photo = photo;
                players.get(login).photoExtension = extension;
            }
        }

        /** The player of a login and password, or null. */
        Player authorized(String login, String password) {
            Player player = login == null ? null : players.get(login);
            return player != null && player.password.equals(password) ? player : null;
        }

        void handle(String command, Map<String, String> p, String line) {
            Player me = login == null ? null : players.get(login);
            switch (command) {
                case "register_player":
                    if (players.containsKey(p.get("login"))) {
                        send("Player already exist.");
                    } else {
                        Player player = new Player();
                        player.password = p.get("password");
                        player.name = p.get("name");
                        players.put(p.get("login"), player);
                        send("ok");
                    }
                    break;
                case "login":
                    if (!players.containsKey(p.get("login"))) {
                        send("result: Игрок с логином " + p.get("login") + " не зарегистрирован.");
                    } else if (authorized(p.get("login"), p.get("password")) == null) {
                        send("result: Неверный пароль.");
                    } else {
                        login = p.get("login");
                        send("result: ok; player_full_name: " + players.get(login).name);
                    }
                    break;
                case "get_player_photo_status":
                    if (me == null && authorized(p.get("login"), p.get("password")) != null) {
                        login = p.get("login");
                        me = players.get(login);
                    }
                    Player owner = players.get(p.get("player_name"));
                    if (me == null) send("result: not_logged_in");
                    else if (owner == null || owner.photo == null) send("result: no_photo");
                    else send("result: ok; photo_extension: " + owner.photoExtension + "; photo_size: " + owner.photo.length);
                    break;
                case "get_player_photo":
                    Player photoOwner = players.get(p.get("player_name"));
                    if (me == null || photoOwner == null || photoOwner.photo == null
                            || !photoOwner.photoExtension.equals(p.get("photo_extension"))) {
                        send("Could not read the player photo.");
                    } else {
                        send(photoOwner.photo);
                    }
                    break;
                default:
                    if (me == null) send("Not logged in.");
                    else handleOfPlayer(command, me, p, line);
            }
        }

        void handleOfPlayer(String command, Player me, Map<String, String> p, String line) {
            switch (command) {
                case "set_player_full_name":
                    me.name = p.get("player_full_name");
                    send("ok");
                    break;
                case "get_games_list":
                    StringBuilder list = new StringBuilder();
                    int count = 0;
                    for (Game g : games) {
                        if (!g.begun) {
                            list.append(g.number).append(',').append(g.creator.login).append('\n');
                            count++;
                        }
                    }
                    send(("games_count: " + count + "\n" + list).getBytes(StandardCharsets.UTF_8));
                    break;
                case "create_game":
                    leaveGame(false);
                    game = new Game();
                    game.number = ++lastGameNumber;
                    game.creator = this;
                    game.members.add(this);
                    games.add(game);
                    break;
                case "join_to_game":
                    Game found = null;
                    for (Game g : games) {
                        if (!g.begun && g.creator.login.equals(p.get("partner_name"))) found = g;
                    }
                    if (found == null || found.creator == this) {
                        send("Game not found.");
                    } else {
                        leaveGame(false);
                        game = found;
                        found.members.add(this);
                        send("ok");
                        found.creator.send("command: join_to_game; player_name: " + login + "; player_full_name: " + me.name);
                    }
                    break;
                case "begin_game":
                case "go":
                case "finish_go":
                case "take_cards":
                case "take_closed_card":
                case "change_cards_between_hand_and_table":
                    if (game != null) {
                        if (command.equals("begin_game")) game.begun = true;
                        for (Client member : game.members) {
                            if (member != this) member.send(line);
                        }
                    }
                    break;
                case "player_exited":
                    leaveGame(false);
                    send("command: finish_listen");
                    break;
                default:
                    send("Unknown command.");
            }
        }

        /** Tells the other players; a creator who leaves ends the game. */
        void leaveGame(boolean disconnected) {
            if (game == null) return;
            Game left = game;
            game = null;
            left.members.remove(this);
            for (Client member : left.members) {
                member.send("command: player_exited; player: " + login + "; player_disconnected: " + (disconnected ? 1 : 0));
            }
            if (left.creator == this) {
                games.remove(left);
                for (Client member : left.members) member.game = null;
            }
        }
    }
}
