/*
 * Lets the player pick an image file, keeps a copy under the app's players_photos folder, and
 * uploads it to the game server. onSelectFileButtonClick opens FileChooser, and onActivityResult
 * puts the chosen path into the photoFileEdit field. onUploadButtonClick reads that field, checks
 * the size on the UI thread, then does the copying and the network exchange on a worker thread.
 * The server exchange is a header line, a one-line reply, then the raw file bytes. On success the
 * copy's path goes back to the caller as "photoFilePath", which SecondScreenActivity decodes with
 * BitmapFactory.decodeFile and shows.
 */
package info.torleria.vovk.arabka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

//это окно программы, где игрок выбирает своё фото и загружает его на сервер
public class UploadPhotoActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_upload_photo);
    }

    /**
     * Request code for the file chooser. It is compared only in this activity's onActivityResult,
     * so sharing the value 11 with GAME_CREATOR in SecondScreenActivity does not clash.
     */
    private static final int FILE_CHOOSER = 11;

    /**
     * Only a confirmed FILE_CHOOSER result changes the field, so a cancelled chooser keeps the
     * previously chosen path that onUploadButtonClick will read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //мы внутри обратного вызова окна выбора файла
        if (requestCode == FILE_CHOOSER && resultCode == RESULT_OK) {
            ((TextView)findViewById(R.id.photoFileEdit)).setText(data.getStringExtra("fileSelected"));
        }
    }

    //обрабатываем событие нажатие кнопки "Выбрать файл"
    public void onSelectFileButtonClick(View v) {
        //мы выбрали кнопку для выбора файла по которой нужно открыть диалоговое окно выбора файла
        Intent intent = new Intent(this, FileChooser.class);
        //устанавливаем фильтр для выбора файла только заданных расширений
        ArrayList<String> extensionsFilter = new ArrayList<>(Arrays.asList(".gif", ".jpg", ".png"));
        // The extensions carry the leading dot, the same form used when old copies are deleted
        // during upload.
        intent.putStringArrayListExtra("filterFileExtension", extensionsFilter);
        startActivityForResult(intent, FILE_CHOOSER);
    }

    //копируем исходный файл в новый
    private void copyFile(File srcFile, File dstFile) throws IOException {
        // The input stream is opened before the try, so if the FileOutputStream constructor
        // throws, the finally block still closes it, and the null check covers the output that was
        // never opened.
        FileInputStream inStream = new FileInputStream(srcFile);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(dstFile);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Copies the whole source, from byte 0 to its current size, through channels without a
            // user-space buffer.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            inStream.close();
            if (outStream != null) outStream.close();
        }
    }

    //обработчик нажатия на кнопку "Загрузить фото"
    public void onUploadButtonClick(View v) {
        // The path is read on the UI thread and held in a final local so the worker thread can use
        // it without touching views.
        final String selectedPhotoFilePath = ((TextView)findViewById(R.id.photoFileEdit)).getText().toString();
        if (selectedPhotoFilePath.isEmpty()) {
            Toast.makeText(this, "Не выбран файл фото.", Toast.LENGTH_LONG).show();
        } else {

            //определяем размер файла со фото
            final long photoSize = new File(selectedPhotoFilePath).length();
            // The limit is 200 * 1024 = 204800 bytes, and a file of exactly that size passes.
            // File.length() gives 0 for a missing path, so such a path passes here and fails later
            // in copyFile with an IOException.
            if (photoSize > 200 * 1024) {
                Toast.makeText(this, "Размер файла фото игрока должен быть не больше 200 кб.", Toast.LENGTH_LONG).show();
            } else {

                //копируем этот файл в папку для фото игроков в рамках приложения
                new Thread(new Runnable() {
                    public void run() {
                        // The extension is taken after the last dot, e.g. "/sdcard/Me.JPG" gives
                        // "jpg" after lowercasing. A path with no dot stops before any file work.
                        int dotIndex = selectedPhotoFilePath.lastIndexOf('.');
                        if (dotIndex == -1) {
                            Arabka.showMessageFromUiThread("Не удалось определить расширемне файла фото.", UploadPhotoActivity.this);
                        } else {
                            final String extension = selectedPhotoFilePath.substring(dotIndex + 1).toLowerCase();

                            File directory = new File(getFilesDir().getPath() + "/players_photos");
                            // mkdir() is tried only when the folder is absent, and a false result
                            // from both leads to the error in the else branch.
                            if (directory.exists() || directory.mkdir()) {
                                String[] possibleExtensions = {".gif", ".jpg", ".png"};
                                //пробуем удалить прежние файлы фото игрока, который загружает фото
                                for (String possibleExtension : possibleExtensions) {
                                    // Removes the login's .gif, .jpg and .png copies so that one
                                    // photo per login is left. Failing to delete one stops the
                                    // upload before anything is copied.
                                    File file = new File(directory.getPath() + "/" + NetworkConnection.userLogin + possibleExtension);
                                    if (file.exists() && !file.delete()) {
                                        Arabka.showMessageFromUiThread("Не удалось удалить файл " + file.getPath() + ".", UploadPhotoActivity.this);
                                        return;
                                    }
                                }

                                //путь к копии фото игрока в папке приложения
                                final String photoFilePath = directory.getPath() + "/" + NetworkConnection.userLogin + "." + extension;

                                // On a failed copy, a partially written destination is removed so
                                // it cannot later be mistaken for a valid photo.
                                try {
                                    copyFile(new File(selectedPhotoFilePath), new File(photoFilePath));
                                } catch (IOException e) {
                                    //удаляем файл если он существует - это мог быть неполностью скопированный файл
                                    File file = new File(photoFilePath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    Arabka.showMessageFromUiThread("Не удалось скопировать файл " + selectedPhotoFilePath + ".", UploadPhotoActivity.this);
                                    return;
                                }

                                //загружаем на сервер размер файла изображения
                                //устанавливаем фото игрока
                                try {
                                    // The size sent is the one measured before the copy, and the
                                    // bytes streamed below come from the original file, not the
                                    // copy.
                                    NetworkConnection.output.println("command: set_player_photo; photo_size: " +
                                            photoSize + "; photo_extension: " + extension);
                                    // The reply must be read before any bytes are sent, because
                                    // the server accepts the header first.
                                    String queryResult = NetworkConnection.input.readLine();
                                    // Any reply other than "ok", including null at end of stream,
                                    // discards the local copy and leaves the buttons visible.
                                    if ("ok".equals(queryResult)) {
                                        //скрываем кнопки и показываем сообщение о загрузке
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                findViewById(R.id.selectFileButton).setVisibility(View.INVISIBLE);
                                                findViewById(R.id.uploadButton).setVisibility(View.INVISIBLE);
                                                findViewById(R.id.messageText).setVisibility(View.VISIBLE);
                                            }
                                        });

                                        //копируем на сервер файл фото
                                        InputStream is = new FileInputStream(selectedPhotoFilePath);
                                        // Sends the file in 2048-byte chunks, writing only the
                                        // bytes each read filled. For example, 5000 bytes go out
                                        // as 2048, 2048 and 904.
                                        byte[] buffer = new byte[2048];
                                        int byteCount;
                                        try {
                                            // read returns -1 only at end of file, so the loop
                                            // ends after the last chunk.
                                            while ((byteCount = is.read(buffer)) >= 0) {
                                                NetworkConnection.outputStream.write(buffer, 0, byteCount);
                                            }
                                        } finally {
                                            is.close();
                                        }

                                        // The result is set only when the user presses Ok, so the
                                        // calling screen shows the new photo after the dialog is
                                        // closed.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //сообщаем, что загрузка файла завершена, возвращаемся на предыдущий экран программы
                                                AlertDialog alertDialog = new AlertDialog.Builder(UploadPhotoActivity.this).create();
                                                alertDialog.setTitle("Arabka");
                                                alertDialog.setMessage("Загрузка фото успешно завершена.");
                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        //возвращаемся на предыдущий экран программы
                                                        Intent intent = new Intent();
                                                        // This is the app-local copy, which still exists
                                                        // after the upload and is what the caller decodes.
                                                        intent.putExtra("photoFilePath", photoFilePath);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                    }
                                                });
                                                alertDialog.show();
                                            }
                                        });

                                    } else {
                                        //если сервер не принял спецификацию файла фото игрока, удаляем скопированный файл
                                        File file = new File(photoFilePath);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        Arabka.showMessageFromUiThread("Ошибка загрузки файла фото.", UploadPhotoActivity.this);
                                    }
                                } catch (IOException e) {
                                    // Reached from readLine, from opening or reading the source
                                    // file, or from writing to the socket. The copy is removed and
                                    // the buttons, possibly hidden after an "ok" reply, are shown
                                    // again.
                                    e.printStackTrace();
                                    //загрузка не удалась: удаляем копию, возвращаем кнопки и сообщаем об ошибке
                                    new File(photoFilePath).delete();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.selectFileButton).setVisibility(View.VISIBLE);
                                            findViewById(R.id.uploadButton).setVisibility(View.VISIBLE);
                                            findViewById(R.id.messageText).setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    Arabka.showMessageFromUiThread("Ошибка загрузки файла фото.", UploadPhotoActivity.this);
                                }
                            } else {
                                // Reached when the folder did not exist and could not be created.
                                Arabka.showMessageFromUiThread("Не удалось создать директорию " + directory.getPath() + ".", UploadPhotoActivity.this);
                            }
                        }
                    }
                }).start();
            }
        }
    }
}
