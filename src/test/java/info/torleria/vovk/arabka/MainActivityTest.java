/*
 * Robolectric tests of the launcher screen: the expiry dialog it shows on start, a login against
 * the local game server that Peer starts, the refusal messages, and a photo read from the shared
 * connection. Logins go through static NetworkConnection fields, so each test sets up its own
 * player or streams before it checks them.
 */
package info.torleria.vovk.arabka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theLauncherOpensBehindTheExpiryCheck() {
        // setupActivity creates, starts and resumes the launcher, so the expiry dialog is expected
        // to be up already; its neutral button should end the launcher.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Срок работы программы истек.", Peer.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // waitFor keeps running the main looper, so posted work that finishes the launcher gets
        // its turn.
        Peer.waitFor(launcher::isFinishing);
    }

    @Test
    public void loginOpensTheSecondScreenWithTheNameFromTheServer() throws Exception {
        String login = Peer.newLogin();
        // The peer registers the player and logs in once, then disconnects; only the registration
        // is needed for the app's own login below.
        new Peer(login, "Анна Каренина").socket.close();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ((TextView) launcher.findViewById(R.id.loginEdit)).setText(login);
        ((TextView) launcher.findViewById(R.id.passwordEdit)).setText(Peer.PASSWORD);
        launcher.onLoginButtonClick(null);

        // Peer.next waits for the launcher to start a screen, checks that it is
        // SecondScreenActivity and builds it from that intent.
        SecondScreenActivity second = Peer.next(launcher, SecondScreenActivity.class);
        assertEquals("Анна Каренина", ((TextView) second.findViewById(R.id.playerNameText)).getText().toString());
        assertEquals(login, NetworkConnection.userLogin);
    }

    @Test
    public void aRefusedLoginShowsTheReasonAndClosesTheConnection() throws Exception {
        String login = Peer.newLogin();
        new Peer(login, "Борис").socket.close();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        launcher.login(login, "wrong", false);
        Peer.waitForDialog("Неверный пароль.");
        // A refused login leaves the shared static socket null.
        assertNull(NetworkConnection.socket);

        launcher.login("", "", false);
        Peer.waitForDialog("Введите логин и пароль.");
    }

    @Test
    public void theOwnPhotoIsReadToItsSizeAndTheNextLineStaysOnTheConnection() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        NetworkConnection.userLogin = "own";
        // The status line comes from the in-memory reader that replyWith sets up, and the photo
        // bytes come from the byte stream set below.
        Peer.replyWith("result: ok; photo_extension: png; photo_size: 3000\n");
        // Worked case: 3000 zero bytes for the photo, then "next\r\n" (6 bytes), 3006 in all. The
        // file must be exactly 3000 bytes long and the next unread byte must be 'n', so the read
        // stops at photo_size.
        byte[] photoAndNextLine = new byte[3000 + 6];
        System.arraycopy("next\r\n".getBytes(), 0, photoAndNextLine, 3000, 6);
        NetworkConnection.inputStream = new ByteArrayInputStream(photoAndNextLine);
        assertTrue(Arabka.getPlayerPhoto("own", launcher));
        assertEquals(3000, new File(launcher.getFilesDir(), "players_photos/own.png").length());
        assertEquals('n', NetworkConnection.inputStream.read());
    }
}
