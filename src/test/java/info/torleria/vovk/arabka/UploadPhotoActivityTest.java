package info.torleria.vovk.arabka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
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
        File folder = new File(Environment.getExternalStorageDirectory(), "photos");
        folder.mkdirs();
        File photo = new File(folder, "Me.Photo.PNG");
        byte[] bytes = Files.readAllBytes(new File("src/main/res/drawable/anonymous_user.png").toPath());
        Files.write(photo.toPath(), bytes);
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});
        String login = Peer.newLogin();
        SecondScreenActivity second = Peer.logIn(login, "Фотограф");

        second.onPlayerPhotoClick(null);
        UploadPhotoActivity upload = Peer.next(second, UploadPhotoActivity.class);
        upload.onUploadButtonClick(null);
        assertEquals("Не выбран файл фото.", ShadowToast.getTextOfLatestToast());

        upload.onSelectFileButtonClick(null);
        FileChooser chooser = Peer.next(upload, FileChooser.class);
        ListView list = (ListView) chooser.findViewById(R.id.filesList);
        shadowOf(list).performItemClick(rows(list).indexOf("photos/"));
        assertEquals(Arrays.asList("..", "Me.Photo.PNG"), rows(list));
        shadowOf(list).performItemClick(1);
        shadowOf(upload).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TextView path = (TextView) upload.findViewById(R.id.photoFileEdit);
        assertEquals(photo.getAbsolutePath(), path.getText().toString());

        upload.onUploadButtonClick(null);
        Peer.waitForDialog("Загрузка фото успешно завершена.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Peer.waitFor(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        Peer other = new Peer(Peer.newLogin(), "Зритель");
        assertEquals("result: ok; photo_extension: png; photo_size: " + bytes.length,
                other.send("command: get_player_photo_status; player_name: " + login));
        other.output.println("command: get_player_photo; player_name: " + login + "; photo_extension: png");
        InputStream in = other.socket.getInputStream();
        byte[] received = new byte[bytes.length];
        for (int n = 0; n < received.length; ) n += in.read(received, n, received.length - n);
        assertArrayEquals(bytes, received);
        other.socket.close();
    }
}
