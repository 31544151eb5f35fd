/*
 * End-to-end Robolectric tests that drive the app's screens through a game, with Peer acting as
 * the other player's client on its own socket. The helpers draw GameView into an offscreen bitmap
 * until no card moves, then find drawn words and card positions and send touch events there, so
 * every step goes through the same touch handling a player uses. Each test checks both the local
 * model (hands, piles, currentGoPlayer, redButtonAction) and the exact command lines the other
 * client reads, in the order they are sent. cleanUp lets Peer reset shared state after each test.
 */
package info.torleria.vovk.arabka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Games between the app and another player's client, tapped on a laid-out table. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameTest {

    /**
     * Set by each test once Peer.next has moved on from SecondScreenActivity; every helper reads
     * the table from it.
     */
    private GameActivity game;

    @After
    public void cleanUp() {
        Peer.cleanUp();
    }

    /** Draws the table until no card moves; returns the texts that the last frame shows. */
    private List<ShadowCanvas.TextHistoryEvent> draw() {
        ShadowCanvas frame;
        int frames = 0;
        // Each pass draws a full frame and animations move on per draw, so drawing repeats while a
        // card is animated, at most 100 frames, so an animation that never ends can't hang the
        // test.
        do {
            // Sized to the view's laid-out width and height, which follow the w800dp-h480dp-land
            // qualifier on the class.
            Canvas canvas = new Canvas(Bitmap.createBitmap(game.gameView.getWidth(), game.gameView.getHeight(), Bitmap.Config.ARGB_8888));
            game.gameView.draw(canvas);
            frame = shadowOf(canvas);
        } while (game.gameView.isAnimatedCard() && ++frames < 100);
        List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<>();
        // Only the last frame's texts are kept, each with the point it was drawn at, which tapText
        // taps.
        for (int i = 0; i < frame.getTextHistoryCount(); i++) texts.add(frame.getDrawnTextEvent(i));
        return texts;
    }

    private boolean shows(String text) {
        for (ShadowCanvas.TextHistoryEvent event : draw()) if (event.text.equals(text)) return true;
        return false;
    }

    private void tap(float x, float y) {
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // 550 ms runs past that lock and gives the work the tap posts to the UI thread time to
        // run.
        Peer.runUiFor(550); // a tap on a card blocks the next for 500 ms
    }

    private void tapCard(Card card) {
        // Drawing first refreshes card.x and card.y, the card's centre that the tap aims at.
        draw();
        tap(card.x, card.y);
    }

    /** Table cards lie under the hand: a tap finds their visible top edge. */
    private void tapTableCard(Card card) {
        draw();
        // E.g. a card 100 px tall centred at y = 400 is tapped at y = 353, 3 px inside its top
        // edge, where the hand does not cover it.
        tap(card.x, card.y - card.reducedBitmap.getHeight() / 2 + 3);
    }

    /** Taps a button by its word, as it is drawn. */
    private void tapText(String text) {
        for (ShadowCanvas.TextHistoryEvent event : draw()) {
            if (event.text.equals(text)) {
                // Text is drawn from its baseline, so 3 px above the baseline lands on the word
                // itself.
                tap(event.x, event.y - 3);
                return;
            }
        }
        fail("The table shows no " + text);
    }

    private static Card card(String text) {
        return Card.fromString(text);
    }

    private String hand(String login) {
        return GameActivity.cardsListToString(game.findPlayer(login).cardsInHand);
    }

    @Test
    public void aJoinedPlayerPlaysByTheRulesToItsWin() throws Exception {
        // The opponent uploads a photo and creates a game, so that this player's random-play
        // button joins that game.
        Peer other = new Peer(Peer.newLogin(), "Соперник");
        byte[] photo = Files.readAllBytes(new File("src/main/res/drawable/anonymous_user.png").toPath());
        // The photo's size is announced first; the raw bytes follow the "ok" on the same socket.
        assertEquals("ok", other.send("command: set_player_photo; photo_size: " + photo.length + "; photo_extension: png"));
        other.socket.getOutputStream().write(photo);
        other.output.println("command: create_game");
        String o = other.login;

        SecondScreenActivity second = Peer.logIn(Peer.newLogin(), "Игрок");
        String me = NetworkConnection.userLogin;
        second.onPlayWithRandomPlayerButtonClick(null);
        game = Peer.next(second, GameActivity.class);
        // The other client's first line is the join notice; it is read only to get past it.
        other.input.readLine(); // the join
        // The deal: the deck a1 42, my hand 5 5 3 and the other's 7 8, no table cards; I go first.
        other.output.println("command: begin_game; game_cards: a142; players_data: " + me + ",Игрок,515231,/" + o + ",Соперник,7181,");
        // The deal is applied by the listening thread; once the other's photo is in, both players
        // are seated and the table can be drawn.
        Peer.waitFor(() -> game.findPlayer(o) != null && game.findPlayer(o).photo != null);
        assertEquals("515231", hand(me));
        assertTrue(shows("Соперник"));
        tapText("Готово"); // nothing to swap
        assertFalse(game.gameView.isCardChangeMode);

        // A legal card reaches the other side; a second 5 may follow, or the move ends.
        tapCard(card("51"));
        // finish_go is 0 because a second 5 could still follow; the move stays open until
        // "Готово".
        assertEquals("command: go; player: " + me + "; card: 51; finish_go: 0", other.input.readLine());
        tapText("Готово");
        assertEquals("command: finish_go; player: " + me, other.input.readLine());
        // 51 was played from 51 52 31, and a1 is drawn from the front of the deck, leaving 42
        // there.
        assertEquals("5231a1", hand(me)); // drawn up to three
        assertEquals(o, game.currentGoPlayer);

        // A 5 can't beat the other's 7: the pile is taken instead.
        other.output.println("command: go; player: " + o + "; card: 71; finish_go: 1");
        Peer.waitFor(() -> game.gameView.redButtonAction == 3);
        // The other played 71 from 71 81 and drew the last deck card, 42.
        assertEquals("4281", hand(o));
        tapCard(card("52"));
        // 52 can't close 71: the move is refused with a message, and nothing is sent, since the
        // next line the other reads is take_cards.
        assertTrue(shows("Неверный ход."));
        tapText("Беру");
        assertEquals("command: take_cards; player: " + me, other.input.readLine());
        // The pile's 71 joins 51 52 31 a1 in the hand.
        assertEquals("51527131a1", hand(me));
        assertTrue(game.beatCards.isEmpty());

        // A 3 on the other's 8 hands the pile to the other, and the move comes back.
        other.output.println("command: go; player: " + o + "; card: 81; finish_go: 1");
        Peer.waitFor(() -> game.gameView.redButtonAction == 3);
        tapCard(card("31"));
        assertEquals("command: go; player: " + me + "; card: 31; finish_go: 1", other.input.readLine());
        // draw() inside the condition keeps animations moving; the pile empties once the 81 goes
        // to the other and the move returns here.
        Peer.waitFor(() -> draw() != null && game.beatCards.isEmpty() && me.equals(game.currentGoPlayer));
        assertEquals("4281", hand(o));
        assertTrue(game.outCards.contains(card("31")));

        // A 10 clears the pile, and the same player goes on.
        tapCard(card("a1"));
        assertEquals("command: go; player: " + me + "; card: a1; finish_go: 1", other.input.readLine());
        // The tapped 10 sends the pile out; redButtonAction 2 marks the end of the clearing, as in
        // CardRulesTest.
        Peer.waitFor(() -> draw() != null && game.outCards.contains(card("a1")) && game.gameView.redButtonAction == 2);
        assertEquals(me, game.currentGoPlayer);

        // Two 5s in one move; the other takes them; my last card wins.
        tapCard(card("51"));
        // The first 5 keeps the move open and the second closes it, so finish_go goes from 0 to 1.
        assertEquals("command: go; player: " + me + "; card: 51; finish_go: 0", other.input.readLine());
        tapCard(card("52"));
        assertEquals("command: go; player: " + me + "; card: 52; finish_go: 1", other.input.readLine());
        other.output.println("command: take_cards; player: " + o);
        Peer.waitFor(() -> me.equals(game.currentGoPlayer));
        // The other takes 51 52 into 42 81.
        assertEquals("42515281", hand(o));
        tapCard(card("71"));
        // The deck is empty and 71 was the last card in hand, so this move wins.
        assertEquals("command: go; player: " + me + "; card: 71; finish_go: 1", other.input.readLine());
        assertEquals("Вы победили!", game.gameView.message);
        assertTrue(shows("Вы победили!"));

        // Leaving asks first, tells the other player and frees the connection.
        tapText("Выход");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Хотите завершить игру?", shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Peer.waitFor(game::isFinishing);
        // Sent only after the positive button; player_disconnected is 0 here.
        assertEquals("command: player_exited; player: " + me + "; player_disconnected: 0", other.input.readLine());
        // After a short pause the app's connection must still answer a games-list request, so it
        // is usable again.
        Peer.sleep(300);
        assertTrue(Arabka.getGamesList(null, new ArrayList<String>()));
        other.socket.close();
    }

    /** Creates a game through the screens, lets other join it and starts; returns the deal that other got. */
    private HashMap<String, String> createGameJoinedBy(Peer other) throws Exception {
        // Logs in as the creator, opens the create-game screen and waits there for the other
        // client to join.
        SecondScreenActivity second = Peer.logIn(Peer.newLogin(), "Хозяйка");
        second.onCreateGameButtonClick(null);
        CreateGameActivity create = Peer.next(second, CreateGameActivity.class);
        // Join is retried until it succeeds, since the game is created on the server after the
        // screen opens.
        Peer.waitFor(() -> other.send("command: join_to_game; partner_name: " + NetworkConnection.userLogin).equals("ok"));
        // CommunicationThread adds the joined player's full name to the adapter.
        Peer.waitFor(() -> create.joinedPlayersAdapter.getCount() == 1);
        assertEquals("Гость", create.joinedPlayersAdapter.getItem(0));

        create.onBeginGameButtonClick(null);
        assertTrue(create.isFinishing());
        // The finished screen's result intent is handed to SecondScreenActivity by hand, which
        // then opens the game screen.
        shadowOf(second).receiveResult(create.getIntent(), Activity.RESULT_OK, shadowOf(create).getResultIntent());
        game = Peer.next(second, GameActivity.class);
        HashMap<String, String> deal = new HashMap<>();
        Peer.runUiFor(2000); // the creator deals after 2 s
        // The other client's next line is the deal the creator sent.
        Arabka.parseServerString(other.input.readLine(), deal);
        assertEquals("begin_game", deal.get("command"));
        return deal;
    }

    @Test
    public void theCreatorSeesAJoinAndDealsToBothPlayers() throws Exception {
        Peer other = new Peer(Peer.newLogin(), "Гость");
        HashMap<String, String> deal = createGameJoinedBy(other);
        String me = NetworkConnection.userLogin;
        // Players are "/"-separated, creator first; each is login, full name, hand and table
        // cards, comma-separated.
        String[] players = deal.get("players_data").split("/");
        assertEquals(2, players.length);
        assertTrue(players[0].startsWith(me + ",Хозяйка," + hand(me) + ","));
        assertEquals(other.login + ",Гость," + hand(other.login) + ","
                + GameActivity.cardsListToString(game.findPlayer(other.login).cardsOnTable), players[1]);
        // Two characters per card: 6 is three cards in hand, 12 is six table cards, and 2 × (3 +
        // 6) = 18 cards leave 34 of the 52 in the deck.
        assertEquals(6, hand(me).length());
        assertEquals(12, GameActivity.cardsListToString(game.getThisPlayer().cardsOnTable).length());
        assertEquals(GameActivity.cardsListToString(game.gameCards), deal.get("game_cards"));
        assertEquals(52 - 18, game.gameCards.size());
        other.socket.close();
    }

    @Test
    public void backOnTheCreatedGameUnlistsItAndFreesTheConnection() throws Exception {
        Peer other = new Peer(Peer.newLogin(), "Гость");
        SecondScreenActivity second = Peer.logIn(Peer.newLogin(), "Хозяйка");
        second.onCreateGameButtonClick(null);
        CreateGameActivity create = Peer.next(second, CreateGameActivity.class);
        // Waits until the other client sees exactly one listed game; the second readLine takes the
        // line that follows the count.
        Peer.waitFor(() -> other.send("command: get_games_list").equals("games_count: 1") && other.input.readLine() != null);

        create.onBackPressed();
        assertTrue(create.isFinishing());
        // After back is pressed the server no longer lists the game.
        Peer.waitFor(() -> other.send("command: get_games_list").equals("games_count: 0"));
        Peer.sleep(300);
        assertTrue(Arabka.getGamesList(null, new ArrayList<String>()));
        other.socket.close();
    }

    @Test
    public void theCreatorSwapsCardsAndStartsANewGameWhenTheOtherWins() throws Exception {
        Peer other = new Peer(Peer.newLogin(), "Гость");
        createGameJoinedBy(other);
        String me = NetworkConnection.userLogin;
        GameActivity.Player mine = game.getThisPlayer();
        GameActivity.Player others = game.findPlayer(other.login);
        assertTrue(shows("Если нужно обменяйте карты и нажмите готово."));

        // The swap phase: my open table card and my hand card change places, on both sides.
        Card open = mine.cardsOnTable.get(3);
        Card held = mine.cardsInHand.get(0);
        tapTableCard(open);
        tapCard(held);
        assertEquals(held, mine.cardsOnTable.get(3));
        assertTrue(mine.cardsInHand.contains(open));
        assertEquals("command: change_cards_between_hand_and_table; player: " + me + "; cards: " + held + open,
                other.input.readLine());
        Card othersHeld = others.cardsInHand.get(0);
        Card othersOpen = others.cardsOnTable.get(4);
        other.output.println("command: change_cards_between_hand_and_table; player: " + other.login + "; cards: " + othersHeld + othersOpen);
        // The other's swap arrives through the listening thread, so the test waits for both moves
        // to show in the model.
        Peer.waitFor(() -> others.cardsOnTable.get(4) == othersHeld && others.cardsInHand.contains(othersOpen));
        tapText("Готово");
        assertFalse(game.gameView.isCardChangeMode);

        // The other plays out its last card once the deck is gone: the creator may deal again.
        game.gameCards.clear();
        others.cardsOnTable.clear();
        Card last = others.cardsInHand.get(0);
        others.cardsInHand.retainAll(Collections.singletonList(last));
        other.output.println("command: go; player: " + other.login + "; card: " + last + "; finish_go: 1");
        // redButtonAction 4 is the state in which the table offers "Новая игра".
        Peer.waitFor(() -> game.gameView.redButtonAction == 4);
        assertTrue(game.isWiner());
        tapText("Новая игра");
        HashMap<String, String> deal = new HashMap<>();
        Arabka.parseServerString(other.input.readLine(), deal);
        assertEquals("begin_game", deal.get("command"));
        assertNotNull(deal.get("players_data"));
        // The new deal leaves 34 cards in the deck again, as at the first deal.
        assertEquals(34, game.gameCards.size());
        other.socket.close();
    }

    @Test
    public void aConnectionClosedByTheServerEndsTheGameWithANetworkError() {
        // An empty reply means the server closes at once; the game's listener reaches end of
        // stream and shows the network-error dialog, whose Ok button finishes the screen.
        Peer.replyWith("");
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Peer.waitForDialog("Случилась сетевая ошиибка. Рекомендуеться выполнить повторный вход в игру.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Peer.waitFor(game::isFinishing);
    }
}
