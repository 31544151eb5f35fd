/*
 * Robolectric tests of the game list screen. In one test a real peer creates a game and the app
 * joins it by a tap on the list, and the result goes back to the second screen, which opens the
 * game. In the other test a canned list is followed by a closed connection, which must end in an
 * error toast.
 */
package info.torleria.vovk.arabka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectGameActivityTest {

    @After
    public void cleanUp() {
        Peer.cleanUp();
    }

    @Test
    public void aTapOnAListedGameJoinsItAndOpensTheGameScreen() throws Exception {
        SecondScreenActivity second = Peer.logIn(Peer.newLogin(), "Гость");
        Peer creator = new Peer(Peer.newLogin(), "Хозяин");
        creator.output.println("command: create_game");
        // The list reply is a count line followed by one "number,login" line for each waiting
        // game. For "7,pabc_3" the split keeps "7".
        assertEquals("games_count: 1", creator.send("command: get_games_list"));
        String gameNumber = creator.input.readLine().split(",")[0];

        second.onJoinToGameButtonClick(null);
        SelectGameActivity select = Peer.next(second, SelectGameActivity.class);
        ListView list = (ListView) select.findViewById(R.id.gamesList);
        // The list fills in asynchronously, so the test waits for its single row.
        Peer.waitFor(() -> list.getAdapter().getCount() == 1);
        // Rows hold game numbers as strings.
        assertEquals(gameNumber, list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        // The tap sends the join and finishes the select screen; the creator then receives the
        // forwarded join line.
        Peer.waitFor(select::isFinishing);
        assertEquals("command: join_to_game; player_name: " + NetworkConnection.userLogin + "; player_full_name: Гость",
                creator.input.readLine());
        // The select screen's result is handed to the second screen by hand, as Robolectric does
        // not deliver it.
        shadowOf(second).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        GameActivity game = Peer.next(second, GameActivity.class);
        assertEquals("Вы подключились к игре с игроком " + creator.login + ". Ожидание начала игры.", game.gameView.message);
        creator.socket.close();
    }

    @Test
    public void aConnectionClosedByTheServerAfterTheJoinIsReported() {
        // replyWith comes before the screen is built, so the screen's list request reads this
        // reply. Nothing follows it, so the join after the tap hits the end of input, and the
        // toast names game 1.
        Peer.replyWith("games_count: 1\n1,bob\n");
        SelectGameActivity select = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.gamesList);
        Peer.waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Peer.waitFor(() -> "Ошибка подключения к игре 1.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
