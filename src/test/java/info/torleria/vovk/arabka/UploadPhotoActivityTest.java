/*
 * Robolectric tests of the photo upload screen. In the first test a file is picked through
 * FileChooser from external storage, sent to the server, and then fetched back byte for byte by
 * another peer. In the second test the shared connection is made to fail, first while writing and
 * then before any answer, and each failure must show the error dialog, keep the upload button
 * usable and leave no local copy.
 */
package info.torleria.vovk.arabka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UploadPhotoActivityTest {

    @After
    public void cleanUp() {
        Peer.cleanUp();
    }

    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void aChosenPhotoGoesUpAndAnotherPlayerGetsItsBytes() throws Exception {
        // The folder holds a photo named with two dots and an upper-case extension, plus a text
        // file that the chooser must not list.
        File folder = new File(Environment.getExternalStorageDirectory(), "photos");
        folder.mkdirs();
        File photo = new File(folder, "Me.Photo.PNG");
        // A real PNG from the app's resources gives the upload valid image bytes.
        byte[] bytes = Files.readAllBytes(new File("src/main/res/drawable/anonymous_user.png").toPath());
        Files.write(photo.toPath(), bytes);
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});
        String login = Peer.newLogin();
        SecondScreenActivity second = Peer.logIn(login, "Фотограф");

        second.onPlayerPhotoClick(null);
        UploadPhotoActivity upload = Peer.next(second, UploadPhotoActivity.class);
        upload.onUploadButtonClick(null);
        // Without a chosen file the upload stops at a toast.
        assertEquals("Не выбран файл фото.", ShadowToast.getTextOfLatestToast());

        upload.onSelectFileButtonClick(null);
        FileChooser chooser = Peer.next(upload, FileChooser.class);
        ListView list = (ListView) chooser.findViewById(R.id.filesList);
        // Folders are listed with a trailing "/"; opening one lists ".." and then the file.
        // notes.txt is absent from that list.
        shadowOf(list).performItemClick(rows(list).indexOf("photos/"));
        assertEquals(Arrays.asList("..", "Me.Photo.PNG"), rows(list));
        shadowOf(list).performItemClick(1);
        // The chooser's result is passed to the upload screen by hand, which fills in the absolute
        // path of the file.
        shadowOf(upload).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TextView path = (TextView) upload.findViewById(R.id.photoFileEdit);
        assertEquals(photo.getAbsolutePath(), path.getText().toString());

        upload.onUploadButtonClick(null);
        Peer.waitForDialog("Загрузка фото успешно завершена.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Peer.waitFor(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        Peer other = new Peer(Peer.newLogin(), "Зритель");
        // The server reports the extension as "png" although the file ends in ".PNG": the part
        // after the last dot, in lower case. The size equals the uploaded byte count.
        assertEquals("result: ok; photo_extension: png; photo_size: " + bytes.length,
                other.send("command: get_player_photo_status; player_name: " + login));
        // The photo comes back as raw bytes with no line around them, so it is read from the
        // socket stream directly.
        other.output.println("command: get_player_photo; player_name: " + login + "; photo_extension: png");
        InputStream in = other.socket.getInputStream();
        byte[] received = new byte[bytes.length];
        // read may return fewer bytes than asked, so the loop runs until the array is full.
        for (int n = 0; n < received.length; ) n += in.read(received, n, received.length - n);
        assertArrayEquals(bytes, received);
        other.socket.close();
    }

    @Test
    public void aBrokenUploadIsReportedAndKeepsNoCopy() throws Exception {
        UploadPhotoActivity upload = Robolectric.setupActivity(UploadPhotoActivity.class);
        File photo = new File(upload.getCacheDir(), "me.png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        ((TextView) upload.findViewById(R.id.photoFileEdit)).setText(photo.getPath());
        // The screen is opened without a login, so the login that names the local copy is set
        // directly.
        NetworkConnection.userLogin = "uploader";
        // The local copy would be players_photos/<login>.png in the files folder; both failures
        // must leave it absent.
        File copy = new File(upload.getFilesDir(), "players_photos/uploader.png");

        // The write of the bytes fails after the server's ok.
        Peer.replyWith("ok\n");
        // Any write of raw bytes throws, so the failure comes just after the "ok" line from
        // replyWith.
        NetworkConnection.outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("The connection broke.");
            }
        };
        upload.onUploadButtonClick(null);
        Peer.waitForDialog("Ошибка загрузки файла фото.");
        // After the failure the upload button is shown again, so the user can retry.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.uploadButton).getVisibility());
        assertFalse(copy.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // The server closes the connection instead of answering.
        Peer.replyWith("");
        upload.onUploadButtonClick(null);
        // The earlier dialog had the same message, so waitForDialog would match it at once.
        // Waiting for the latest dialog to be showing makes sure a new one appeared.
        Peer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Ошибка загрузки файла фото.", Peer.dialogMessage());
        assertFalse(copy.exists());
    }
}
