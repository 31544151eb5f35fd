package info.torleria.vovk.arabka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

//это второй экран игры, где указывается фото игрока, имя игрока; выбирается режим игры
public class SecondScreenActivity extends ActionBarActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed again on every screen, so uncaught exceptions from any thread, including the
        // worker threads started below, go to an ExceptionHandler bound to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_second_screen);

        //заносим фио игрока в соответствующую надпись на экране
        ((TextView)findViewById(R.id.playerNameText)).setText(Arabka.playerFullName);

        //определяем фото анонимного игрока (фото для игроков, которые анонимны)
        if (Arabka.anonymousPlayerPhoto == null) {
            Arabka.anonymousPlayerPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.anonymous_user);
        }

        //определяем фото игрока, если это не было сделано раньше
        if (Arabka.playerPhoto == null) {
            Arabka.playerPhoto = Arabka.anonymousPlayerPhoto;
        }
        //отображаем фото игрока на экране
        ((ImageView)findViewById(R.id.playerPhoto)).setImageBitmap(Arabka.playerPhoto);

        //определяем, включен ли звук в приложении. По умолчанию - включен
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        // getPreferences uses a file tied to this activity, so "isSoundOn" is shared only with
        // onSoundOnOffImageClick. A missing key means sound is on.
        boolean isSoundOn = sharedPref.getBoolean("isSoundOn", true);
        //в зависимости от того включен ли звук в приложении, отображаем соответствующую картинку - изображение колонки со звуком, или изображение колонки без звука
        ((ImageView)findViewById(R.id.soundOnOffImage)).setImageBitmap(BitmapFactory.decodeResource(getResources(), isSoundOn ? R.drawable.sound_on : R.drawable.sound_off));

        //если в запросе нам пришел призыв установить фото игрока - устанавливаем фото игрока
        if (getIntent().getBooleanExtra("uploadPlayerPhoto", false)) {
            changePlayerPhoto();
        } else {
            deletePlayersPhotos();
        }
    }

    /**
     * These request codes tell the results apart in onActivityResult. They need to be unique only
     * within this activity.
     */
    private final static int PHOTO_UPLOADER = 10;
    private final static int GAME_CREATOR = 11;
    private final static int GAME_SELECTOR = 12;

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child screen, for example after Back, returns another code. In that case
        // data is never read.
        if (resultCode == RESULT_OK) {
            if (requestCode == PHOTO_UPLOADER) {
                //пользователь изменил фото игрока
                //заносим новое фото игрока в соответствующую ячейку
                Arabka.playerPhoto = BitmapFactory.decodeFile(data.getStringExtra("photoFilePath"));
                //отображаем фото игрока на экране
                ((ImageView)findViewById(R.id.playerPhoto)).setImageBitmap(Arabka.playerPhoto);
            } else if (requestCode == GAME_CREATOR) {
                //пользователь хочет сам собрать команду для игры
                Intent intent = new Intent(this, GameActivity.class);
                //указываем, что существует игра созданная игроком
                intent.putExtra("isGameCreator", true);
                //передаем новому окну список игроков, которые готовы участвовать в игре
                intent.putStringArrayListExtra("joinedPlayers", data.getStringArrayListExtra("joinedPlayers"));
                //передаем новому окну список полных имен игроков, которые готовы участвовать в игре
                intent.putStringArrayListExtra("joinedPlayersFullNames", data.getStringArrayListExtra("joinedPlayersFullNames"));
                startActivity(intent);
            } else if (requestCode == GAME_SELECTOR) {
                //пользователь хочет подключиться к конкретной игре
                Intent intent = new Intent(this, GameActivity.class);
                // SelectGameActivity has already joined the game on the server, so only the
                // partner name for the message is passed on.
                intent.putExtra("startMessage", "Вы подключились к игре с игроком " + data.getStringExtra("selectedPlayer") +
                        ". Ожидание начала игры.");
                startActivity(intent);
            }
        }
    }

    private void changePlayerPhoto() {
        //сразу же переходим к закачке фото игрока
        Intent intent = new Intent(this, UploadPhotoActivity.class);
        startActivityForResult(intent, PHOTO_UPLOADER);
    }

    //метод удаляет фото других игроков из папки players_photos приложения, если там больше 20 файлов
    private void deletePlayersPhotos() {
        // The folder is a local cache of photos named "<login>.<extension>". Only the user's own
        // photo, the one whose base name equals NetworkConnection.userLogin, is kept.
        File directory = new File(getFilesDir().getPath() + "/players_photos");
        if (directory.exists()) {
            File[] files = directory.listFiles();
            // Pruning starts only above 20 entries, and then removes every other photo. For
            // example, 25 files including "bob.jpg" for login bob leaves just "bob.jpg". Files
            // without a dot are never deleted.
            if (files != null && files.length > 20) {
                for (File file : files) {
                    int indexDot = file.getName().lastIndexOf(".");
                    if (indexDot != -1) {
                        if (!file.getName().substring(0, indexDot).equals(NetworkConnection.userLogin)) {
                            // A failed delete shows a message and the loop moves on to the
                            // remaining files.
                            if (!file.delete()) {
                                Arabka.showMessage("Невозможно удалить файл " + file.getPath() + ".", this);
                            }
                        }
                    }
                }
            }
        }
    }

    public void onPlayerPhotoClick(View v) {
        changePlayerPhoto();
    }

    //обработчик нажатия на имя игрока
    public void onPlayerNameClick(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Arabka");
        alert.setMessage("Введите имя игрока.");
        //поле для ввода имени игрока
        final EditText input = new EditText(this);
        //задаем полю ввода тип - строка текста
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //имя игрока не должно содержать символов "/:;,"
                //узнаем имя игрока
                new Thread(new Runnable() {
                    public void run() {
                        final String playerFullName = input.getText().toString();

                        if (!playerFullName.isEmpty()) {
                            // The check compares bytes in the default charset, which is UTF-8 on
                            // Android. Multi-byte characters such as Cyrillic use only bytes of
                            // 0x80 and above, so they never match the four ASCII separators.
                            for (byte b : playerFullName.getBytes()) {
                                for (byte separatorByte : "/:;,".getBytes()) {
                                    if (b == separatorByte) {
                                        //в имени игрока присутствует запретный символ
                                        Arabka.showMessageFromUiThread("В имени игрока не должно быть символов \"/:;,\".", SecondScreenActivity.this);
                                        return;
                                    }
                                }
                            }

                            //отсылаем на сервер команду изменения имени игрока
                            NetworkConnection.output.println("command: set_player_full_name; player_full_name: " + playerFullName);
                            try {
                                // The server answers with exactly one line. Only "ok" counts as
                                // success, and any other reply, or none, keeps the old name.
                                String queryResult = NetworkConnection.input.readLine();
                                if ("ok".equals(queryResult)) {
                                    //если сервер корректно обработал запрос, меняем имя игрока в текущем окне
                                    Arabka.playerFullName = playerFullName;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((TextView)findViewById(R.id.playerNameText)).setText(playerFullName);
                                        }
                                    });
                                } else {
                                    Arabka.showMessageFromUiThread("Случилась ошибка изменения имени игрока.", SecondScreenActivity.this);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Arabka.showMessageFromUiThread("Случилась ошибка изменения имени игрока.", SecondScreenActivity.this);
                            }
                        } else {
                            Arabka.showMessageFromUiThread("Вы не ввели имя игрока.", SecondScreenActivity.this);
                        }
                    }
                }).start();

            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    //обрабатываем нажатие кнопки игры со случайным игроком
    public void onPlayWithRandomPlayerButtonClick(View v) {
        //получаем список игроков, создавших игры
        new Thread(new Runnable() {
            public void run() {
                ArrayList<String> otherPlayers = new ArrayList<>();
                // Only the player-name list is used here. A false result means the list request
                // failed.
                if (!Arabka.getGamesList(null, otherPlayers)) {
                    Arabka.showMessageFromUiThread("Случилась ошибка получения списка игроков.", SecondScreenActivity.this);
                    return;
                }

                if (otherPlayers.isEmpty()) {
                    Arabka.showMessageFromUiThread("Нет игрока который создал бы игру.", SecondScreenActivity.this);
                } else {
                    String partnerName = "";
                    if (otherPlayers.size() == 1) {
                        partnerName = otherPlayers.get(0);
                    } else {
                        // This maps random() to an index from 0 to size-1, each equally likely. For
                        // example, with 3 players random()*3 truncates to 0, 1 or 2.
                        int indexRandomPlayer = (int)(Math.random() * otherPlayers.size());
                        partnerName = otherPlayers.get(indexRandomPlayer);
                    }

                    //выбрали игру, пытаемся к ней подключиться
                    NetworkConnection.output.println("command: join_to_game; partner_name: " + partnerName);
                    String queryResult;
                    try {
                        queryResult = NetworkConnection.input.readLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Arabka.showMessageFromUiThread("Случилась ошибка сети.", SecondScreenActivity.this);
                        return;
                    }
                    if ("ok".equals(queryResult)) {
                        //выбрали игрока для парной игры
                        Intent intent = new Intent(SecondScreenActivity.this, GameActivity.class);
                        intent.putExtra("startMessage", "Вы подключились к игре с игроком " + partnerName + ". Ожидание начала игры.");
                        startActivity(intent);
                    } else {
                        Arabka.showMessageFromUiThread("Ошибка подключения к игре.", SecondScreenActivity.this);
                    }
                }
            }
        }).start();
    }

    //обрабатываем нажатие кнопки выбора режима игры, где создается игра
    public void onCreateGameButtonClick(View v) {
        Intent intent = new Intent(this, CreateGameActivity.class);
        startActivityForResult(intent, GAME_CREATOR);
    }

    //обрабатываем нажатие кнопки выбора режима игры, где игрок подключается к игре, созданной другим пользователем
    public void onJoinToGameButtonClick(View v) {
        Intent intent = new Intent(this, SelectGameActivity.class);
        startActivityForResult(intent, GAME_SELECTOR);
    }

    //обработчик нажатия кнопки "Правила игры"
    public void onGameRulesButtonClick(View v) {
        Intent intent = new Intent(this, GameRulesActivity.class);
        startActivity(intent);
    }

    //обработчик нажатия на изображение со звуком для выключения/включения звука
    public void onSoundOnOffImageClick(View v) {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        //при нажатии мы также меняем настройку звука на противоположную
        //если звук был включен, мы его выключаем, если звук был выключен, включаем его
        boolean isSoundOn = !sharedPref.getBoolean("isSoundOn", true);

        //меняем изображение со звуком для текущего окна
        ((ImageView)findViewById(R.id.soundOnOffImage)).
                setImageBitmap(BitmapFactory.decodeResource(getResources(), isSoundOn ? R.drawable.sound_on : R.drawable.sound_off));

        //меняем эту настройку в sharedPreferences
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isSoundOn", isSoundOn);
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so the
        // next read already sees it.
        editor.apply();
    }
}
