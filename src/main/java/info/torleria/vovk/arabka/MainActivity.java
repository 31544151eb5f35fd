/*
 * First screen: logs a player in to the game server, or opens registration and then logs in with
 * the credentials it returns. onCreate installs the exception handler, relaxes StrictMode and,
 * once Arabka.workExpiredDate has passed, shows a dialog that can't be cancelled and closes the
 * screen. login runs on a worker thread: it replaces the shared NetworkConnection socket and
 * streams, sends one login line and reads one reply. On "result: ok" it stores the credentials and
 * the player name in shared static fields before opening SecondScreenActivity.
 */
package info.torleria.vovk.arabka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

//первый экран игры: вход игрока по логину и паролю или переход к регистрации
public class MainActivity extends ActionBarActivity {

    /**
     * Request code that onActivityResult matches to recognise the registration result.
     */
    private final static int REGISTRATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        // The game screen writes its moves to the server from the UI thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
        setContentView(R.layout.activity_main);

        //проверяем, не истек ли срок работы программы
        Date workExpiredDate;
        try {
            // Parsed in the device's default time zone; a malformed constant is rethrown
            // unchecked, so start-up fails instead of running with no expiry check.
            workExpiredDate = new SimpleDateFormat("d.M.yyyy HH:mm").parse(Arabka.workExpiredDate);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        // Checked on each creation; the dialog can't be cancelled, so its Ok button, which closes
        // the activity, is the only way out.
        if (new Date().after(workExpiredDate)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Arabka");
            alertDialog.setMessage("Срок работы программы истек.");
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    //обработчик нажатия кнопки "Войти"
    public void onLoginButtonClick(View v) {
        login(((TextView)findViewById(R.id.loginEdit)).getText().toString(),
                ((TextView)findViewById(R.id.passwordEdit)).getText().toString(), false);
    }

    //обработчик нажатия кнопки "Регистрация"
    public void onRegisterButtonClick(View v) {
        // The result comes back to onActivityResult under REGISTRATION.
        startActivityForResult(new Intent(this, RegistrationActivity.class), REGISTRATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //игрок зарегистрировался - входим под его логином
        if (requestCode == REGISTRATION && resultCode == RESULT_OK) {
            // The extras are read only on RESULT_OK; uploadPlayerPhoto falls back to false when
            // registration did not set it.
            login(data.getStringExtra("login"), data.getStringExtra("password"), data.getBooleanExtra("uploadPlayerPhoto", false));
        }
    }

    /**
     * Connects to the game server on a worker thread, logs in and opens SecondScreenActivity,
     * which goes on to the photo upload when uploadPlayerPhoto is true.
     */
    public void login(final String login, final String password, final boolean uploadPlayerPhoto) {
        new Thread(new Runnable() {
            public void run() {
                // The check runs on the worker thread as well, so its message goes back through
                // showMessageFromUiThread.
                if (login.isEmpty() || password.isEmpty()) {
                    Arabka.showMessageFromUiThread("Введите логин и пароль.", MainActivity.this);
                    return;
                }

                // Any earlier connection is closed first, so the static NetworkConnection fields
                // below all belong to this attempt.
                Arabka.closeNetworkConnection();
                String serverString;
                try {
                    NetworkConnection.socket = new Socket(InetAddress.getByName(Arabka.gameServerAddress), Arabka.gameServerPortNumber);
                    NetworkConnection.inputStream = NetworkConnection.socket.getInputStream();
                    NetworkConnection.input = new BufferedReader(new InputStreamReader(NetworkConnection.inputStream));
                    NetworkConnection.outputStream = NetworkConnection.socket.getOutputStream();
                    // Autoflush is on, so each println goes out at once; the single request and
                    // reply below depend on that.
                    NetworkConnection.output = new PrintWriter(NetworkConnection.outputStream, true);

                    // One line of ";"-separated "key: value" pairs, the format that
                    // Arabka.parseServerString reads back from the reply.
                    NetworkConnection.output.println("command: login; login: " + login + "; password: " + password + "; version: " + Arabka.arabkaVersion);
                    // readLine gives null when the server closes without replying; that case and
                    // any IOException are handled alike just below.
                    serverString = NetworkConnection.input.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                    serverString = null;
                }
                if (serverString == null) {
                    Arabka.closeNetworkConnection();
                    Arabka.showMessageFromUiThread("Не удалось подключится к игровому серверу " + Arabka.gameServerAddress + ".", MainActivity.this);
                    return;
                }

                HashMap<String, String> parameters = new HashMap<>();
                Arabka.parseServerString(serverString, parameters);
                // E.g. "result: ok; player_full_name: Ann" passes; "result: no such user" shows
                // "no such user"; a reply with no result key is shown as received.
                if (!"ok".equals(parameters.get("result"))) {
                    Arabka.closeNetworkConnection();
                    Arabka.showMessageFromUiThread(parameters.containsKey("result") ? parameters.get("result") : serverString, MainActivity.this);
                    return;
                }

                // Set only after the server has accepted the login; later screens take the
                // player's identity from these static fields.
                NetworkConnection.userLogin = login;
                NetworkConnection.userPassword = password;
                Arabka.playerFullName = parameters.get("player_full_name");
                //фото прежнего игрока не должно остаться у нового
                Arabka.playerPhoto = null;
                Arabka.getPlayerPhoto(login, MainActivity.this);

                Intent intent = new Intent(MainActivity.this, SecondScreenActivity.class);
                intent.putExtra("uploadPlayerPhoto", uploadPlayerPhoto);
                startActivity(intent);
            }
        }).start();
    }
}
