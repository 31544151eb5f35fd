package info.torleria.vovk.arabka;

import android.app.Activity;

/**
 * Installed by every screen as the default handler: an exception that no code caught, on any
 * thread, is printed and closes the screen that installed the handler; the process goes on.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public ExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        exception.printStackTrace();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
