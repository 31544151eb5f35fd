package info.torleria.vovk.arabka;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

//окно создания игры: игрок ждет, пока к его игре подключатся другие игроки
public class CreateGameActivity extends ActionBarActivity {
    /**
     * Filled by CommunicationThread in step by index: logins here, the full names shown in the
     * adapter.
     */
    public ArrayList<String> joinedPlayers;
    public ArrayAdapter<String> joinedPlayersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_create_game);

        joinedPlayers = new ArrayList<>();
        joinedPlayersAdapter = new ArrayAdapter<String>(this, R.layout.simple_row, new ArrayList<String>());
        ((ListView)findViewById(R.id.joinedPlayersList)).setAdapter(joinedPlayersAdapter);

        //создаем игру на сервере и слушаем подключения игроков
        CommunicationThread.createGameActivity = this;
        NetworkConnection.output.println("command: create_game");
        new Thread(new CommunicationThread()).start();
    }

    //обработчик нажатия кнопки "Начать игру"
    public void onBeginGameButtonClick(View v) {
        ArrayList<String> joinedPlayersFullNames = new ArrayList<>();
        for (int i = 0; i < joinedPlayersAdapter.getCount(); i++) {
            joinedPlayersFullNames.add(joinedPlayersAdapter.getItem(i));
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("joinedPlayers", joinedPlayers);
        intent.putStringArrayListExtra("joinedPlayersFullNames", joinedPlayersFullNames);
        setResult(RESULT_OK, intent);
        CommunicationThread.createGameActivity = null;
        finish();
    }

    @Override
    public void onBackPressed() {
        //игрок отказался от игры; сервер завершит слушающий поток командой finish_listen
        NetworkConnection.output.println("command: player_exited");
        CommunicationThread.createGameActivity = null;
        super.onBackPressed();
    }
}
