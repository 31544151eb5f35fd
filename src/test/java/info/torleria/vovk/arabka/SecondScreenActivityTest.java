/*
 * Robolectric tests of the second screen, reached by a real login through Peer.logIn. They cover
 * the name change (checked by logging in again from another connection), the sound switch (kept
 * across a new instance), the rules screen and joining a random waiting game. Two more tests use
 * replyWith to make the shared connection end mid-exchange and check the error dialogs.
 */
package info.torleria.vovk.arabka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenActivityTest {

    @After
    public void cleanUp() {
        Peer.cleanUp();
    }

    /**
     * Opens the name dialog, types into its EditText view and confirms with the positive button.
     */
    private static void enterName(SecondScreenActivity second, String name) {
        second.onPlayerNameClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theShownNameChangesOnTheServerAndOnTheScreen() throws Exception {
        String login = Peer.newLogin();
        // Peer.logIn registers the login with Peer.PASSWORD, logs the launcher in and returns the
        // second screen it opens.
        SecondScreenActivity second = Peer.logIn(login, "Старое имя");
        TextView nameText = (TextView) second.findViewById(R.id.playerNameText);

        enterName(second, "Новое имя");
        Peer.waitFor(() -> nameText.getText().toString().equals("Новое имя"));
        // A peer built with a null name only connects, so the login line below reports the name
        // the server now stores.
        Peer other = new Peer(login, null);
        assertEquals("result: ok; player_full_name: Новое имя",
                other.send("command: login; login: " + login + "; password: " + Peer.PASSWORD + "; version: 1"));
        other.socket.close();

        // An empty name must bring the dialog and leave the shown name as it was.
        enterName(second, "");
        Peer.waitForDialog("Вы не ввели имя игрока.");
        assertEquals("Новое имя", nameText.getText().toString());
    }

    /**
     * Gives the drawable resource id from which the speaker image's bitmap was decoded, read
     * through Robolectric's bitmap shadow.
     */
    private static int soundPicture(SecondScreenActivity second) {
        ImageView image = (ImageView) second.findViewById(R.id.soundOnOffImage);
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void theSpeakerPictureTurnsTheSoundOffAndOnAndIsKept() throws Exception {
        SecondScreenActivity second = Peer.logIn(Peer.newLogin(), "Звук");
        assertEquals(R.drawable.sound_on, soundPicture(second));
        second.onSoundOnOffImageClick(null);
        assertEquals(R.drawable.sound_off, soundPicture(second));

        // A new instance opened without any login still shows sound_off, so the choice is kept
        // outside the first activity instance.
        SecondScreenActivity again = Robolectric.buildActivity(SecondScreenActivity.class).setup().get();
        assertEquals(R.drawable.sound_off, soundPicture(again));
        again.onSoundOnOffImageClick(null);
        assertEquals(R.drawable.sound_on, soundPicture(again));
    }

    @Test
    public void theRulesButtonShowsTheRules() throws Exception {
        SecondScreenActivity second = Peer.logIn(Peer.newLogin(), "Читатель");
        second.onGameRulesButtonClick(null);
        GameRulesActivity rules = Peer.next(second, GameRulesActivity.class);
        // The rules screen's content root holds a ScrollView whose first child is the rules
        // TextView; only the start of the text and one quoted term are checked.
        ScrollView scroll = (ScrollView) ((ViewGroup) rules.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text.startsWith("Колода: 52 карты") && text.contains("«Беру»"));
    }

    @Test
    public void aRandomPartnerIsOneOfTheWaitingGames() throws Exception {
        SecondScreenActivity second = Peer.logIn(Peer.newLogin(), "Случайный");
        second.onPlayWithRandomPlayerButtonClick(null);
        // With no game created yet, the random choice ends in this dialog.
        Peer.waitForDialog("Нет игрока который создал бы игру.");

        Peer creator = new Peer(Peer.newLogin(), "Создатель");
        // create_game gets no reply line from the server, so nothing is read here.
        creator.output.println("command: create_game");
        second.onPlayWithRandomPlayerButtonClick(null);
        GameActivity game = Peer.next(second, GameActivity.class);
        assertEquals("Вы подключились к игре с игроком " + creator.login + ". Ожидание начала игры.", game.gameView.message);
        // The server forwards the joiner's login and full name to the creator as a command line.
        assertEquals("command: join_to_game; player_name: " + NetworkConnection.userLogin + "; player_full_name: Случайный",
                creator.input.readLine());
        creator.socket.close();
    }

    @Test
    public void aConnectionClosedByTheServerIsReportedOnTheSecondScreen() {
        // This screen has no login. replyWith("") then makes the shared input end at once, as when
        // the server closes the connection.
        SecondScreenActivity second = Robolectric.buildActivity(SecondScreenActivity.class).setup().get();
        Peer.replyWith("");
        enterName(second, "Имя");
        Peer.waitForDialog("Случилась ошибка изменения имени игрока.");

        // The list arrives (one game, "1,bob"), but the input ends before any answer to the join.
        Peer.replyWith("games_count: 1\n1,bob\n");
        second.onPlayWithRandomPlayerButtonClick(null);
        Peer.waitForDialog("Ошибка подключения к игре.");
    }
}
