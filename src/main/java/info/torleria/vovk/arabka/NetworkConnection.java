/*
 * Holds the app-wide server connection and the signed-in user's credentials as static fields
 * shared across activities.
 */
package info.torleria.vovk.arabka;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class NetworkConnection {

    /**
     * Null until a connection is opened; GameActivity.beginGame writes through output.
     */
    public static Socket socket=null;
    public static InputStream inputStream=null;
    public static BufferedReader input=null;
    public static OutputStream outputStream=null;
    public static PrintWriter output=null;

    public static String userLogin=""; // логин текущего вошедшего пользователя
    public static String userPassword=""; // пароль текущего вошедшего пользователя

}
