/*
 * Robolectric tests of the registration screen against the server that Peer starts. A full
 * registration hands its result back to the launcher, which then logs in, opens the second screen
 * and goes on to the photo upload. A table of bad inputs checks the message of each validation.
 * After each test, Peer.cleanUp clears CommunicationThread's static screens and closes the shared
 * connection, so no thread from one test reaches the next.
 */
package info.torleria.vovk.arabka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    @After
    public void cleanUp() {
        Peer.cleanUp();
    }

    private static void fill(Activity screen, String login, String name, String password, String confirmation) {
        ((TextView) screen.findViewById(R.id.loginEdit)).setText(login);
        ((TextView) screen.findViewById(R.id.nameEdit)).setText(name);
        ((TextView) screen.findViewById(R.id.passwordEdit)).setText(password);
        ((TextView) screen.findViewById(R.id.confirmationEdit)).setText(confirmation);
    }

    @Test
    public void aNewPlayerRegistersAndTheLauncherLogsInWithIt() throws Exception {
        // This only makes sure the server runs, because the app itself registers the new login.
        Peer.startServer();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        launcher.onRegisterButtonClick(null);
        // The registration screen is opened through the launcher, so its result can be handed back
        // to the launcher below.
        RegistrationActivity registration = Peer.next(launcher, RegistrationActivity.class);
        String login = Peer.newLogin();
        fill(registration, login, "Вера Павловна", "pass_1", "pass_1");
        ((CheckBox) registration.findViewById(R.id.uploadPhotoCheck)).setChecked(true);
        registration.onRegisterClick(null);

        Peer.waitForDialog("Регистрация успешна.");
        // The neutral button of the success dialog is what finishes the registration screen with
        // RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Peer.waitFor(registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        // Robolectric does not pass results between activities by itself. receiveResult matches
        // the registration's starting intent and calls the launcher's onActivityResult with the
        // result code and intent, which makes the launcher log in.
        shadowOf(launcher).receiveResult(registration.getIntent(), Activity.RESULT_OK, shadowOf(registration).getResultIntent());

        SecondScreenActivity second = Peer.next(launcher, SecondScreenActivity.class);
        assertEquals(login, NetworkConnection.userLogin);
        assertEquals("Вера Павловна", ((TextView) second.findViewById(R.id.playerNameText)).getText().toString());
        // The "upload photo" choice goes on to the upload screen at once.
        Peer.next(second, UploadPhotoActivity.class);
    }

    @Test
    public void theLoginChecksGiveTheirMessages() throws Exception {
        String login = Peer.newLogin();
        // Registering this login first makes the last table row hit an existing player on the
        // server.
        new Peer(login, "Taken").socket.close();
        RegistrationActivity registration = Robolectric.setupActivity(RegistrationActivity.class);

        // Each row holds login, name, password, confirmation and the expected message. Each row
        // breaks one field while the fields before it are valid, so the message shows which check
        // caught it. The Cyrillic password and the ';' in the name fail the character checks.
        String[][] cases = {
                {"", "Имя", "pass", "pass", "Вы не ввели логин."},
                {"ivan-1", "Имя", "pass", "pass", "Логин должен включать только английские буквы, цифры или символ \"_\"."},
                {"ivan", "Иван; Петров", "pass", "pass", "В имени игрока не должно быть символов \"/:;,\"."},
                {"ivan", "Иван", "", "", "Вы не ввели пароль."},
                {"ivan", "Иван", "пароль", "пароль", "Пароль должен включать только английские буквы, цифры или символ \"_\"."},
                {"ivan", "Иван", "pass", "pas", "Не верное подтверждение пароля."},
                {login, "Другой", "pass", "pass", "Игрок с логином " + login + " уже существует."},
        };
        for (String[] c : cases) {
            fill(registration, c[0], c[1], c[2], c[3]);
            registration.onRegisterClick(null);
            Peer.waitForDialog(c[4]);
            // The dialog of each row is closed before the next attempt opens its own.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // No failed attempt may finish the screen.
        assertFalse(registration.isFinishing());
    }
}
