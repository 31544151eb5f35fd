package info.torleria.vovk.arabka;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

//это окно программы, в котором выбирается конкретная игра, к которой игрок хочет подключиться. Для этого предоставлен список игр
public class SelectGameActivity extends ActionBarActivity {
    //массив адаптера списка игр
    private ArrayAdapter<String> gamesListAdapter;
    /**
     * Parallel to the adapter: row i of the list is the game of playersList.get(i). Both lists are
     * filled by the same getGamesList call and cleared together.
     */
    private ArrayList<String> playersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_select_game);

        //получаем видимый компонент списка доступных игр
        final ListView gamesList = (ListView)findViewById(R.id.gamesList);
        //создаем адаптер для списка доступных игр
        gamesListAdapter = new ArrayAdapter<String>(this, R.layout.simple_row, new ArrayList<String>());
        playersList = new ArrayList<>();
        //присоединяем массив-адаптер к видимому компоненту списка доступных игр
        gamesList.setAdapter(gamesListAdapter);
        //создаем обработчик нажатий на список доступных игр
        gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Read here on the UI thread, before a refresh can clear the lists.
                final String partnerName = playersList.get(position);
                final String partnerGame = gamesListAdapter.getItem(position);

                //отсылаем на сервер запрос подключения к конкретной игре
                new Thread(new Runnable() {
                    public void run() {
                        // The server gets the player name at the clicked position, not the text
                        // shown in the row.
                        NetworkConnection.output.println("command: join_to_game; partner_name: " + partnerName);
                        String queryResult;
                        try {
                            queryResult = NetworkConnection.input.readLine();
                        } catch (IOException e) {
                            e.printStackTrace();
                            showMessageAboutError("Случилась ошибка сети.");
                            return;
                        }
                        if ("ok".equals(queryResult)) {
                            //если сервер корректно принял от нас запрос подключение к игре
                            //выбрали игрока для парной игры игры - возвращаем управление предыдущему экрану
                            Intent intent = new Intent();
                            intent.putExtra("selectedPlayer", partnerName);
                            // The result is set before finish(), so SecondScreenActivity receives
                            // RESULT_OK together with selectedPlayer.
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // The error message uses the displayed row text for the same position.
                            showMessageAboutError("Ошибка подключения к игре " + partnerGame + ".");
                        }
                    }
                }).start();
            }
        });

        //отсылаем запрос на сервер получения списка ожидающих игр
        getGamesList();
    }

    //метод отображает во всплывающем окошке закрывающемся сообщение об ошибке, которое передается ему в параметре message
    private void showMessageAboutError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    //метод отсылает запрос на сервер получения списка игр и отображает его в списке доступных игр
    private void getGamesList() {
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<String> games = new ArrayList<>();
                final ArrayList<String> players = new ArrayList<>();
                if (!Arabka.getGamesList(games, players)) {
                    Arabka.showMessageFromUiThread("Случилась ошибка получения списка игр.", SelectGameActivity.this);
                    return;
                }

                //помещаем полученный список игр в список-адаптер
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Adapter changes have to happen on the main thread because the adapter is
                        // bound to the ListView.
                        gamesListAdapter.addAll(games);
                        playersList.addAll(players);
                    }
                });
            }
        }).start();
    }

    //обработчик нажатия на кнопку обновления списка игр
    public void onRefreshListButtonClick(View v) {
        //очищаем список игр
        gamesListAdapter.clear();
        //очищаем список игроков
        playersList.clear();
        //отсылаем запрос на сервер получения списка ожидающих игр
        getGamesList();
    }
}
