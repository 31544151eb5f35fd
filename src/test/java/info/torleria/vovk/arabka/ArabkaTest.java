/*
 * Unit tests for two static helpers of Arabka: splitting a server line into key/value pairs, and
 * reading the games list from the connection, with Peer scripting the server's reply and capturing
 * what is sent.
 */
package info.torleria.vovk.arabka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ArabkaTest {

    @Test
    public void serverStringsSplitAtTheFirstColonOfEachPiece() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("earlier", "kept");
        // Each ";" piece splits at its first colon and is trimmed, so "at 10:30" stays whole;
        // "junk" has no colon and is dropped; the repeated key "card" keeps its last value; the
        // existing entry stays, so five keys in all.
        Arabka.parseServerString("command: go;player:bob; note: at 10:30; junk; card: a1; card: b2", parameters);
        assertEquals("go", parameters.get("command"));
        assertEquals("bob", parameters.get("player"));
        assertEquals("at 10:30", parameters.get("note"));
        assertEquals("b2", parameters.get("card"));
        assertEquals("kept", parameters.get("earlier"));
        assertEquals(5, parameters.size());
    }

    @Test
    public void theGamesListIsSortedAndSplitIntoGamesAndCreators() {
        // Lines are sorted as strings before splitting, so "10,ann" comes before "3,cid"; a line
        // with no comma, "bob", goes whole into both lists.
        StringWriter sent = Peer.replyWith("games_count: 3\n3,cid\n10,ann\nbob\n");
        ArrayList<String> games = new ArrayList<>();
        ArrayList<String> players = new ArrayList<>();
        assertTrue(Arabka.getGamesList(games, players));
        assertEquals("command: get_games_list", sent.toString().trim());
        assertEquals(Arrays.asList("10", "3", "bob"), games);
        assertEquals(Arrays.asList("ann", "cid", "bob"), players);

        Peer.replyWith("games_count: 1\n4,dan\n");
        // A null games list is accepted, and players are appended rather than replaced: "dan"
        // lands at index 3.
        assertTrue(Arabka.getGamesList(null, players));
        assertEquals("dan", players.get(3));
    }

    @Test
    public void aShortOrBrokenGamesListLeavesTheListsUntouched() {
        // An empty reply, a blank count line, a wrong count key, fewer lines than counted and a
        // blank line inside the list each give false, with nothing added to either list.
        String[] replies = {"", "\n", "count: 1\n1,ann\n", "games_count: 2\n1,ann\n", "games_count: 2\n1,ann\n\n2,bob\n"};
        for (String reply : replies) {
            Peer.replyWith(reply);
            ArrayList<String> games = new ArrayList<>();
            ArrayList<String> players = new ArrayList<>();
            assertFalse(reply, Arabka.getGamesList(games, players));
            assertTrue(games.isEmpty() && players.isEmpty());
        }
    }
}
