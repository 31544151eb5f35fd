/*
 * Robolectric tests of the card rules in Card, GameView and GameActivity, run on a real
 * GameActivity whose connection stays silent: input reads from a pipe that nothing writes to, and
 * output goes into a StringWriter. setUp seats three players, "me" to move, with an empty deck;
 * each test then fills hands, piles and the deck directly and calls the game methods. cleanUp
 * clears CommunicationThread.game and closes the pipe's writer.
 */
package info.torleria.vovk.arabka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/** The rules of Card, GameView and GameActivity on a game whose connection stays silent. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    private PipedWriter silence;
    private GameActivity game;
    private GameActivity.Player me;
    private GameActivity.Player you;
    private GameActivity.Player him;

    @Before
    public void setUp() throws Exception {
        // A PipedReader blocks until its writer writes or closes, so the game's listener waits and
        // never receives a command.
        silence = new PipedWriter();
        NetworkConnection.input = new BufferedReader(new PipedReader(silence));
        NetworkConnection.output = new PrintWriter(new StringWriter());
        NetworkConnection.userLogin = "me";
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        me = game.new Player("me", "Я");
        you = game.new Player("you", "Ты");
        him = game.new Player("him", "Он");
        game.players.add(me);
        game.players.add(you);
        game.players.add(him);
        // Replaces the activity's own deck with an empty one, so each test sets the deck exactly.
        game.gameCards = new ArrayList<>();
        game.currentGoPlayer = "me";
    }

    @After
    public void cleanUp() throws Exception {
        CommunicationThread.game = null;
        // Closing the writer lets a read blocked on the pipe end with end of stream.
        silence.close();
    }

    private static Card c(String card) {
        return Card.fromString(card);
    }

    private static ArrayList<Card> cards(String cards) {
        return GameActivity.stringToCardsList(cards);
    }

    @Test
    public void aCardClosesAnEqualOrLowerOneAndTheBonusCardsGoOnAnything() {
        // Ranks 2, 3 and a are bonus cards, while 4, 9 and e are not; a bonus 2 closes even an e,
        // but a 3 on the pile is closed neither by a nor by e.
        assertTrue(c("21").isBonus() && c("32").isBonus() && c("a3").isBonus());
        assertFalse(c("44").isBonus() || c("91").isBonus() || c("e1").isBonus());
        assertTrue(c("71").canCloseOtherCard(c("72")));
        assertTrue(c("81").canCloseOtherCard(c("72")));
        assertFalse(c("61").canCloseOtherCard(c("72")));
        assertTrue(c("41").canCloseOtherCard(c("22")));
        assertTrue(c("21").canCloseOtherCard(c("e2")));
        assertTrue(c("a1").canCloseOtherCard(c("d2")));
        assertFalse(c("a1").canCloseOtherCard(c("32")));
        assertFalse(c("e1").canCloseOtherCard(c("32")));
    }

    @Test
    public void cardsTravelAsTwoCharactersAndComeBackAsTheSameCards() {
        assertEquals("a1", c("a1").toString());
        // The first character is the seniority as a hex digit ("a" is 10, "e" is 14), the second
        // the type.
        assertEquals(10, c("a1").seniority);
        assertEquals(14, c("e4").seniority);
        assertEquals(4, c("e4").type);
        ArrayList<Card> list = cards("a1e452");
        assertEquals(3, list.size());
        // stringToCardsList returns shared instances from cardsSet, 13 per type starting at
        // seniority 2: e4 (type 4, seniority 14) sits at 13 * (4 - 1) + (14 - 2) = 51.
        assertSame(GameActivity.cardsSet.get(13 * 3 + 12), list.get(1));
        assertEquals("a1e452", GameActivity.cardsListToString(list));
        // An empty string gives an empty list, not null.
        assertTrue(cards("").isEmpty());
    }

    @Test
    public void moreCardsOfOneRankMayFollowAndFourOfAKindOpensHigherOnes() {
        // are4LastGoneCardsSame looks at the last four gone cards: 71 72 73 74 pass; after
        // dropping the first two, only 72 73 74 remain and the check fails.
        game.gameView.goneCards.addAll(cards("5171727374"));
        assertTrue(game.gameView.are4LastGoneCardsSame());
        game.gameView.goneCards.remove(0);
        game.gameView.goneCards.remove(0);
        assertFalse(game.gameView.are4LastGoneCardsSame());

        // With three 7s gone a 7 may follow but a 9 may not; adding 71 makes four 7s, and then the
        // 9 may be added.
        me.cardsInHand.addAll(cards("74"));
        assertTrue(game.canPlayerAddCard());
        me.cardsInHand.clear();
        me.cardsInHand.addAll(cards("91"));
        assertFalse(game.canPlayerAddCard());
        game.gameView.goneCards.add(c("71"));
        assertTrue(game.canPlayerAddCard());

        game.gameView.goneCards.clear();
        // After four a cards, c1 in hand may still not be added.
        game.gameView.goneCards.addAll(cards("a1a2a3a4"));
        me.cardsInHand.clear();
        me.cardsInHand.addAll(cards("c1"));
        assertFalse(game.canPlayerAddCard());
        // With an empty hand and only closed cards left, a closed card may still be taken.
        me.cardsInHand.clear();
        me.cardsOnTable.addAll(cards("2232"));
        assertTrue(game.canPlayerAddCard());
    }

    @Test
    public void aTenClearsThePileAndTheSamePlayerGoesOn() {
        // a1 on 81 clears the pile; the clearing ends after finishPlayerGo returns, so the test
        // waits for redButtonAction to reach 2 before checking.
        me.cardsInHand.addAll(cards("415161"));
        game.gameCards.addAll(cards("b1"));
        game.beatCards.addAll(cards("81a1"));
        game.finishPlayerGo(me);
        Peer.waitFor(() -> game.gameView.redButtonAction == 2);
        assertTrue(game.beatCards.isEmpty());
        assertEquals("81a1", GameActivity.cardsListToString(game.outCards));
        assertEquals("me", game.currentGoPlayer);
    }

    @Test
    public void aThreeHandsThePileToTheNextPlayerAndTheMoveGoesPastThem() {
        me.cardsInHand.addAll(cards("415161"));
        // Pile 81 31 32: the two 3s go out, the 81 below them goes to "you", and the move skips
        // "you" to "him".
        game.beatCards.addAll(cards("813132"));
        game.finishPlayerGo(me);
        Peer.waitFor(() -> game.beatCards.isEmpty());
        assertEquals("81", GameActivity.cardsListToString(you.cardsInHand));
        assertEquals(2, game.outCards.size());
        assertEquals("him", game.currentGoPlayer);
    }

    @Test
    public void aFinishedMoveDrawsUpToThreeAndPassesTheMove() {
        // The hand 41 draws from the front of the deck until it holds three cards, 41 51 61,
        // leaving three cards in the deck; the move then passes to "you".
        me.cardsInHand.addAll(cards("41"));
        game.gameCards.addAll(cards("5161718191"));
        game.beatCards.addAll(cards("e1"));
        game.finishPlayerGo(me);
        assertEquals("415161", GameActivity.cardsListToString(me.cardsInHand));
        assertEquals(3, game.gameCards.size());
        assertEquals("you", game.currentGoPlayer);

        // The next player to move with a pile on the table is offered to take it.
        you.cardsInHand.add(c("c3"));
        // From the last seat, "him", the move wraps round to "me", while e1 still lies in the
        // pile.
        game.currentGoPlayer = "him";
        game.finishPlayerGo(him);
        assertEquals("me", game.currentGoPlayer);
        assertEquals(3, game.gameView.redButtonAction);
    }

    @Test
    public void theOpenTableCardsComeToTheHandOnceTheDeckAndTheHandAreEmpty() {
        // Six table cards: nothing moves while b1 is in the deck; once the deck and the hand are
        // empty, the last three, 71 81 91, come to the hand and 21 41 61 stay.
        me.cardsOnTable.addAll(cards("214161718191"));
        game.gameCards.addAll(cards("b1"));
        me.moveCardsFromTableToHandIfAllowed();
        assertEquals(6, me.cardsOnTable.size());
        game.gameCards.clear();
        me.moveCardsFromTableToHandIfAllowed();
        assertEquals("214161", GameActivity.cardsListToString(me.cardsOnTable));
        assertEquals("718191", GameActivity.cardsListToString(me.cardsInHand));
    }

    @Test
    public void aPlayerWinsWithNoCardsLeftOnceTheDeckIsGone() {
        // isWiner is false while the deck holds a card; with the deck empty it turns true as soon
        // as one player, "you", has no table cards left.
        game.gameCards.addAll(cards("b1"));
        assertFalse(game.isWiner());
        game.gameCards.clear();
        for (GameActivity.Player player : game.players) player.cardsOnTable.addAll(cards("c2"));
        assertFalse(game.isWiner());
        you.cardsOnTable.clear();
        assertTrue(game.isWiner());
    }
}
