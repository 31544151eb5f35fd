package info.torleria.vovk.arabka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Another player's client speaking the protocol to the stand-in server of stubs/ (started here
 * when it isn't running), and the tests' waits on the app's own threads.
 */
class Peer {
    static final String PASSWORD = "secret_1";
    private static int count = 0;

    final String login;
    final Socket socket;
    final BufferedReader input;
    final PrintWriter output;

    /** Connects; when name is not null, registers the login first and logs in. */
    Peer(String login, String name) throws IOException {
        this.login = login;
        startServer();
        socket = new Socket("127.0.0.1", Arabka.gameServerPortNumber);
        socket.setSoTimeout(10000);
        input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        output = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        if (name != null) {
            assertEquals("ok", send("command: register_player; login: " + login + "; password: " + PASSWORD + "; name: " + name));
            assertEquals("result: ok; player_full_name: " + name, send("command: login; login: " + login + "; password: " + PASSWORD + "; version: 1"));
        }
    }

    /** A login that no test has used on this server. */
    static String newLogin() {
        return "p" + Long.toString(System.currentTimeMillis(), 36) + "_" + (++count);
    }

    String send(String line) throws IOException {
        output.println(line);
        return input.readLine();
    }

    static void startServer() throws IOException {
        try {
            new Socket("127.0.0.1", Arabka.gameServerPortNumber).close();
            return;
        } catch (IOException notRunning) {
            final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java")
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", Arabka.gameServerPortNumber).close();
                return;
            } catch (IOException starting) {
                sleep(200);
            }
        }
        fail("The stand-in server did not start.");
    }

    static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the UI thread's queue and clock until condition holds; the app's workers go on meanwhile. */
    static void waitFor(Callable<Boolean> condition) {
        for (int i = 0; i < 300; i++) {
            runUiFor(30);
            try {
                if (condition.call()) return;
            } catch (Exception notYet) {
                // Checked again after a pause.
            }
            sleep(30);
        }
        fail("Timed out.");
    }

    /** Runs what the UI thread has due within the next milliseconds of its clock. */
    static void runUiFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void waitForDialog(final String message) {
        waitFor(() -> message.equals(dialogMessage()));
    }

    /** The next screen that activity opened, created and shown. */
    static <T extends Activity> T next(Activity activity, Class<T> screen) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Registers a new player and logs the app in as it through the launcher. */
    static SecondScreenActivity logIn(String login, String name) throws IOException {
        new Peer(login, name).socket.close();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        launcher.login(login, PASSWORD, false);
        return next(launcher, SecondScreenActivity.class);
    }

    /** The shared connection answers reply and then ends, as when the server closes it; returns what the app sent. */
    static StringWriter replyWith(String reply) {
        StringWriter sent = new StringWriter();
        NetworkConnection.output = new PrintWriter(sent, true);
        NetworkConnection.input = new BufferedReader(new StringReader(reply));
        return sent;
    }

    /** Unregisters the screens before the connection closes, so no old thread reaches a later test. */
    static void cleanUp() {
        CommunicationThread.game = null;
        CommunicationThread.createGameActivity = null;
        Arabka.closeNetworkConnection();
    }
}
