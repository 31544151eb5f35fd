/*
 * Static helpers shared by the screens show alert dialogs, read the games list and player photos
 * from the game server, parse the server's "key: value; key: value" lines and close sockets. The
 * games list, and the photo of the logged-in user, use NetworkConnection's shared streams: they
 * write a command and then read the reply from the same input. Photos of other players travel over
 * a new socket to gameServerAddress and gameServerPortNumber, which is closed before each return.
 * Downloaded photos are kept as files under the app's players_photos folder and decoded into
 * playerPhoto or into the matching GameActivity player.
 */
package info.torleria.vovk.arabka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class Arabka {

    /**
     * The host can be replaced through the arabka.gameServerAddress system property; without it
     * the built-in default is used.
     */
    public static final String gameServerAddress = System.getProperty("arabka.gameServerAddress", "203.0.113.10");
    public static final int gameServerPortNumber = 6599;
    public static final String arabkaVersion = "1.13";
    public static final String workExpiredDate = "1.1.2019 23:59"; //Дата и время, до которых работает программа.
    /**
     * Decoded photo of the logged-in user, set by getPlayerPhoto when the requested name equals
     * NetworkConnection.userLogin; it stays null until a photo is found or downloaded.
     */
    public static Bitmap playerPhoto = null;
    public static Bitmap anonymousPlayerPhoto = null;
    public static String playerFullName = null;

    /**
     * Shows a dialog whose single neutral Ok button only dismisses it. The dialog is created and
     * shown on the calling thread, so worker threads go through showMessageFromUiThread instead.
     */
    public static void showMessage(String message, Activity parentActiity){
        //Вывод сообщения
        AlertDialog alertDialog = new AlertDialog.Builder(parentActiity).create();
        alertDialog.setTitle("Arabka");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Posts showMessage through runOnUiThread so worker code such as the photo download can report
     * errors; when called from another thread, the dialog appears after this call has returned.
     */
    public static void showMessageFromUiThread(final String message, final Activity parentActiity) {
        parentActiity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(message, parentActiity);
            }
        });
    }

    public static boolean getGamesList(ArrayList<String> gamesList, ArrayList<String> playersList) {
        //Получение списка игр, заданных на сервере. Возвращает true при успехе.
        //gamesList - список порядоковых номеров игр, playersList - список имен игроков игры.
        ArrayList<String> gameRecords = new ArrayList<>();

        // The command is written before any reply is read, so the reply lines must not be taken by
        // another reader of NetworkConnection.input in between.
        NetworkConnection.output.println("command: get_games_list");

        String serverString;

        try{
            serverString = NetworkConnection.input.readLine();
            if (serverString == null) return false;
            if (serverString.isEmpty()) return false;
            HashMap<String, String> parameters = new HashMap<>();
            parseServerString(serverString, parameters);
            if (!parameters.containsKey("games_count")) return false;
            // games_count fixes how many of the following lines belong to this reply. A
            // non-numeric value throws NumberFormatException, which the IOException handler does
            // not catch.
            int countGames = Integer.parseInt(parameters.get("games_count"));

            for(int i = 0; i < countGames; i++){
                serverString = NetworkConnection.input.readLine();
                if (serverString == null) return false;
                if (serverString.isEmpty()) return false;
                gameRecords.add(serverString);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Records sort as whole strings, so numbers order by text: "10,x" comes before "2,y".
        Collections.sort(gameRecords);

        for(String record : gameRecords){
            // For a record "3,anna", gamesList gets "3" and playersList gets "anna". A record
            // without a comma goes into both lists unchanged.
            if(record.contains(",")){
                String[] recordParts = record.split(",");
                // gamesList may be null when only player names are wanted; playersList is filled
                // in every case.
                if(gamesList != null) gamesList.add(recordParts[0]);
                playersList.add(recordParts[1]);
            }
            else{
                if(gamesList != null) gamesList.add(record);
                playersList.add(record);
            }
        }

        return true;
    }

    /**
     * The player's photo is first looked for in the cache, under the player's name with .gif, .jpg
     * or .png in that order, and the first existing file is decoded without any network traffic.
     * If none exists, the server is asked for the photo status, and on ok the method downloads
     * photo_size bytes into a file with the reported extension. The bitmap goes to playerPhoto for
     * the logged-in user, and otherwise to the matching player of the activity.
     */
    public static boolean getPlayerPhoto(String playerName, Activity activity){
        //Получение фото игрока с именем playerName с сервера. Возвращает true при успехе.

        File playersFolder = new File(activity.getFilesDir().getPath() + "/players_photos");
        if (!playersFolder.exists()){
            if(!playersFolder.mkdir()){
                Arabka.showMessageFromUiThread("Не удалось создать директорию " + playersFolder.getPath() + ".", activity);
                return false;
            }
        }

        final String[] photoExtensions = new String[] {".gif", ".jpg", ".png"};

        for (String extension : photoExtensions) {
            File playerPhotoFile = new File(playersFolder.getPath() + "/" + playerName + extension);
            // The canonical-path check makes a name containing "../" that resolves outside
            // players_photos end the method with false.
            if (!isInsideFolder(playersFolder, playerPhotoFile)) return false;
            if (playerPhotoFile.exists()) {
                if (playerName.equals(NetworkConnection.userLogin)) {
                    playerPhoto = BitmapFactory.decodeFile(playerPhotoFile.getPath());
                }
                else {
                    // Players other than the logged-in user are looked up on a GameActivity, so
                    // for them the activity must be one, or the cast throws ClassCastException.
                    GameActivity game = (GameActivity) activity;
                    GameActivity.Player player = game.findPlayer(playerName);
                    if(player != null) player.photo = BitmapFactory.decodeFile(playerPhotoFile.getPath());
                }
                return true;
            }
        }

        //Попытка прочитать фото игрока с сервера.
        final int bufferSize = 2048;
        byte buf[] = new byte[bufferSize];
        Socket socket = null;
        InputStream inputStream;
        BufferedReader input;
        PrintWriter output;

        // The logged-in user's photo uses the shared connection's streams. For that user socket
        // stays null, so each closeSocket call below does nothing.
        if (playerName.equals(NetworkConnection.userLogin)){
            inputStream = NetworkConnection.inputStream;
            input = NetworkConnection.input;
            output = NetworkConnection.output;
        }
        else{
            //Подключение к серверу.
            try {
                InetAddress ipAddress = InetAddress.getByName(Arabka.gameServerAddress);
                socket = new Socket(ipAddress, Arabka.gameServerPortNumber);

                inputStream = socket.getInputStream();
                input = new BufferedReader(new InputStreamReader(inputStream));
                output = new PrintWriter(socket.getOutputStream(), true);

            } catch (IOException e) {
                e.printStackTrace();
                Arabka.showMessageFromUiThread("Не удалось подключится к игровому серверу " + Arabka.gameServerAddress + ".", activity);
                return false;
            }
        }

        // The status request carries the logged-in user's login and password on either connection.
        output.println("command: get_player_photo_status; login: " + NetworkConnection.userLogin + "; password: " + NetworkConnection.userPassword + "; player_name: " + playerName);
        String serverString = "";
        HashMap<String, String> parameters = new HashMap<>();

        try {
            serverString = input.readLine();
        } catch (IOException e) {
            closeSocket(socket);
            e.printStackTrace();
            return false;
        }
        if (serverString == null) {
            //Сервер закрыл соединение.
            closeSocket(socket);
            return false;
        }
        parseServerString(serverString, parameters);

        // A result other than ok ends the exchange but still returns true, and no photo is set.
        if (!parameters.get("result").equals("ok")){
            closeSocket(socket);
            return true;
        }

        // The file name joins playerName, "." and the reported extension, so an extension "png"
        // gives a name like anna.png, which the cache loop above finds next time.
        output.println("command: get_player_photo; player_name: " + playerName + "; photo_extension: " + parameters.get("photo_extension"));
        OutputStream outputFile;
        String playerPhotoPath = playersFolder.getPath() + "/" + playerName + "." + parameters.get("photo_extension");
        // The extension comes from the server reply, so the path is checked again against the
        // folder.
        if (!isInsideFolder(playersFolder, new File(playerPhotoPath))) {
            closeSocket(socket);
            return false;
        }
        try{
            outputFile = new FileOutputStream(playerPhotoPath);
        }
        catch (FileNotFoundException e) {
            closeSocket(socket);
            Arabka.showMessageFromUiThread("Не удалось открыть на запись файл " + playerPhotoPath + ".", activity);
            return false;
        }

        // Reads until photo_size bytes have arrived, and never asks for more than are still due,
        // so data that follows the photo stays on the stream. read may return fewer bytes than
        // asked for. For example, 5000 bytes take at least three reads: 2048, 2048 and 904.
        long photoSize = Long.parseLong(parameters.get("photo_size"));
        // Counts bytes written so far; it is compared against photoSize to know when the photo is
        // complete.
        long receivedBytesCount = 0;
        try{
            while (receivedBytesCount < photoSize) {
                // Math.min keeps the value at or below 2048, so the cast to int cannot overflow
                // even when photo_size exceeds the int range.
                int bufferSizeForRead = (int) Math.min(bufferSize, photoSize - receivedBytesCount);
                int bytesReadCount = inputStream.read(buf, 0, bufferSizeForRead);
                if (bytesReadCount < 0)
                    throw new IOException("Connection closed before the player photo was received.");
                // The server's error text is recognised only when it fills the first read. The
                // chunk is then not written, and the file just created is deleted.
                if (receivedBytesCount == 0){
                    if (new String(Arrays.copyOfRange(buf, 0, bytesReadCount)).trim().equals("Could not read the player photo.")){
                        outputFile.close();
                        closeSocket(socket);
                        deleteFile(playerPhotoPath);
                        Arabka.showMessageFromUiThread("На игровом сервере случилась ошибка чтения фото игрока " + playerName + ".", activity);
                        return false;
                    }
                }
                outputFile.write(buf, 0, bytesReadCount);
                receivedBytesCount += bytesReadCount;
            }
            outputFile.close();
        }
        catch (IOException e){
            // A failure to close the file is only logged, so the socket and the partial file are
            // still cleaned up.
            try {
                outputFile.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            closeSocket(socket);
            deleteFile(playerPhotoPath);
            e.printStackTrace();
            return false;
        }

        // Decoding starts only after the whole file has been written and closed.
        // BitmapFactory.decodeFile returns null for data it cannot decode, which leaves the photo
        // null.
        if (playerName.equals(NetworkConnection.userLogin)) playerPhoto = BitmapFactory.decodeFile(playerPhotoPath);
        else{
            GameActivity game = (GameActivity) activity;
            GameActivity.Player player = game.findPlayer(playerName);
            if(player != null) player.photo = BitmapFactory.decodeFile(playerPhotoPath);
        }

        closeSocket(socket);
        return true;
    }

    /**
     * Removes a partial download; the result of delete is ignored.
     */
    private static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) file.delete();
    }

    /**
     * Canonical paths resolve "..", and the added separator makes a sibling such as
     * players_photos2 fail the prefix test. Any IOException counts as outside the folder.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes the shared socket and sets every stream field to null, so later checks of these
     * fields see no connection.
     */
    public static void closeNetworkConnection(){
        closeSocket(NetworkConnection.socket);
        NetworkConnection.socket = null;
        NetworkConnection.inputStream = null;
        NetworkConnection.input = null;
        NetworkConnection.outputStream = null;
        NetworkConnection.output = null;
    }

    /**
     * Accepts null, so getPlayerPhoto can pass its socket even when the shared connection was used
     * and no socket was opened.
     */
    public static void closeSocket(Socket socket){
        if (socket != null){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits on ';', trims each part and cuts at its first ':', so "command: go; card: a1" gives
     * command=go and card=a1. Parts without a colon are skipped, a repeated key keeps its last
     * value, and a value may contain further colons. The map is added to, not cleared.
     */
    public static void parseServerString(String serverString, HashMap<String, String> parameters){
        String[] parametersStrings = serverString.split(";");
        for(String parameterString : parametersStrings){
            parameterString = parameterString.trim();
            int index = parameterString.indexOf(":");
            if (index != -1){
                parameters.put(parameterString.substring(0, index), parameterString.substring(index + 1).trim());
            }
        }
    }



}
