/*
 * Registers a new account. onRegisterClick validates the form on a worker thread, sends one
 * register_player line to the registration server and reads one reply line. On "ok", a dialog
 * confirms and the activity finishes with the login, password and photo-upload choice in its
 * result intent. Any other reply, or an IOException, shows a message instead.
 */
package info.torleria.vovk.arabka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class RegistrationActivity extends ActionBarActivity {

    /**
     * Can be overridden with the system property arabka.registrationServerAddress; otherwise a
     * built-in default host is used.
     */
    private static final String registrationServerAddress = System.getProperty("arabka.registrationServerAddress", "203.0.113.18");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_registration);
    }

    /**
     * Checks each byte of the string's default-charset encoding against ASCII A-Z, a-z, 0-9 and
     * '_'. For example, "ab_1" passes while "a-b" fails on '-'. Non-ASCII characters encode to
     * bytes outside these ranges and fail. An empty string passes, so callers test for emptiness
     * first.
     */
    private boolean isLoginCorrect(String login){
        boolean result=true;
        for (byte b:login.getBytes()){
            if (!((b>=65 && b<=90) || (b>=97 && b<=122) || (b>=48 && b<=57) || b==95)) result=false;
        }
        return result;
    }

    /**
     * Runs on a new thread because it opens a socket, and every message goes back through
     * Arabka.showMessageFromUiThread or runOnUiThread. Checks stop at the first failure, in this
     * order: empty login, login characters, name separators, empty password, password characters,
     * confirmation.
     */
    public void onRegisterClick(View v){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String login=((TextView)findViewById(R.id.loginEdit)).getText().toString();
                if (login.isEmpty())
                    Arabka.showMessageFromUiThread("Вы не ввели логин.", RegistrationActivity.this);
                else if (isLoginCorrect(login)) {
                    String name = ((TextView) findViewById(R.id.nameEdit)).getText().toString();
                    for (byte nameByte : name.getBytes()) {
                        // These characters separate fields in the register_player line and in
                        // begin_game's players_data, so names may not contain them. The return
                        // ends the worker thread with no request sent.
                        for (byte separatorByte : "/:;,".getBytes()) {
                            if (nameByte == separatorByte) {
                                Arabka.showMessageFromUiThread("В имени игрока не должно быть символов \"/:;,\".", RegistrationActivity.this);
                                return;
                            }
                        }
                    }
                    final String password=((TextView)findViewById(R.id.passwordEdit)).getText().toString();
                    if (password.isEmpty())
                        Arabka.showMessageFromUiThread("Вы не ввели пароль.", RegistrationActivity.this);
                    else if (!isLoginCorrect(password))
                        Arabka.showMessageFromUiThread("Пароль должен включать только английские буквы, цифры или символ \"_\".", RegistrationActivity.this);
                    else if (!password.equals(((TextView)findViewById(R.id.confirmationEdit)).getText().toString()))
                        Arabka.showMessageFromUiThread("Не верное подтверждение пароля.", RegistrationActivity.this);
                    else {
                        Socket socket = null;
                        try {
                            // Connects to the registration host on Arabka.gameServerPortNumber.
                            socket = new Socket(InetAddress.getByName(registrationServerAddress), Arabka.gameServerPortNumber);
                            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            PrintWriter output = new PrintWriter(socket.getOutputStream(), true);
                            output.println("command: register_player; login: " + login + "; password: " + password + "; name: " + name);
                            // Exactly one reply line is read, and the socket is closed before the
                            // reply is examined. A null reply, when the server closes the stream,
                            // falls into the error branch.
                            String feedback=input.readLine();
                            socket.close();
                            if ("ok".equals(feedback)){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                                        AlertDialog dialog = builder.create();
                                        dialog.setTitle("Arabka");
                                        dialog.setMessage("Регистрация успешна.");
                                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Returns the new credentials and the photo-upload
                                                // checkbox state to the calling activity, then
                                                // closes this screen.
                                                dialogInterface.dismiss();
                                                Intent intent = new Intent();
                                                intent.putExtra("login", login);
                                                intent.putExtra("password", password);
                                                intent.putExtra("uploadPlayerPhoto", ((CheckBox) findViewById(R.id.uploadPhotoCheck)).isChecked());
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                            }
                            else {
                                String message;
                                // Only this exact server reply gets a specific message; any other
                                // text, including null, is reported as a generic registration
                                // error.
                                if ("Player already exist.".equals(feedback)) message="Игрок с логином "+login+" уже существует.";
                                else message="Ошибка регистрации.";
                                Arabka.showMessageFromUiThread(message, RegistrationActivity.this);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Closes the socket, which is still null if connecting itself failed.
                            Arabka.closeSocket(socket);
                            Arabka.showMessageFromUiThread("Не удалось подключится к игровому серверу " + registrationServerAddress + ".",
                                    RegistrationActivity.this);

                        }
                    }
                }
                else Arabka.showMessageFromUiThread("Логин должен включать только английские буквы, цифры или символ \"_\".",
                            RegistrationActivity.this);
            }
        }).start();
    }

}
