/*
 * Shows the game rules layout and, like the other screens, installs ExceptionHandler so that an
 * uncaught failure closes this screen.
 */
package info.torleria.vovk.arabka;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

//окно с правилами игры
public class GameRulesActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_game_rules);
    }
}
