/*
 * A loop on its own thread reads each line of the shared NetworkConnection.input, parses it with
 * Arabka.parseServerString and posts the command to the main thread, where processServerCommand
 * updates whichever of the two static screens is registered. Screens register by setting
 * createGameActivity or game. Once both are null, the loop returns after the next line arrives. A
 * read failure or a closed connection shows a dialog whose Ok finishes the screen and clears both
 * fields. Because this loop reads the shared input, the photo thread it starts skips the local
 * login.
 */
package info.torleria.vovk.arabka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A background loop that reads NetworkConnection.input while a create-game or game screen is
 * registered in the static fields. It stops on a read error, when the server closes the
 * connection, on finish_listen, or when both fields are null.
 */
public class CommunicationThread implements Runnable {

    /**
     * Set while the create-game screen waits for players; join_to_game and player_exited update
     * its two lists.
     */
    public static CreateGameActivity createGameActivity = null;
    /**
     * Set by the game screen. When both fields are set, errors are shown on this screen, while
     * player_exited updates only the create-game list.
     */
    public static GameActivity game = null;

    @Override
    public void run() {
        String serverString;
        HashMap<String, String> parameters = new HashMap<>();

        // The interrupt flag is checked only between lines; a readLine that is blocked on the
        // socket is not woken by an interrupt.
        while(!Thread.currentThread().isInterrupted()){
            try {
                serverString = NetworkConnection.input.readLine();
                // A null line means end of stream. It is turned into an IOException so both
                // endings share one handler.
                if (serverString == null) throw new IOException("The server closed the connection.");
            } catch (IOException e) {
                e.printStackTrace();
                // When no screen is registered, the loop ends without any message.
                if (createGameActivity != null || game != null){
                    final Activity activity;
                    // The screen is chosen now; the dialog's Ok finishes this captured activity
                    // even if the fields change later.
                    if (game == null) activity = createGameActivity; else activity = game;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setTitle("Arabka");
                            alertDialog.setMessage("Случилась сетевая ошиибка. Рекомендуеться выполнить повторный вход в игру.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.finish();
                                    createGameActivity = null;
                                    game = null;
                                }
                            });
                            alertDialog.show();
                        }
                    });
                }
                return;
            }

            // The check follows the blocking read, so the line that arrives after both fields are
            // cleared is discarded.
            if((createGameActivity == null) && (game == null)) return;

            // The map is reused for every line, so it is cleared first; otherwise keys from an
            // earlier line would remain.
            parameters.clear();
            Arabka.parseServerString(serverString, parameters);
            if (!parameters.containsKey("command")) continue;

            // finish_listen ends the loop without posting anything.
            if (parameters.get("command").equals("finish_listen")) return;

            final String command = parameters.get("command");
            // The reader clears and refills parameters for the next line before the posted task
            // may run, so the task gets its own copy.
            final HashMap<String, String> commandParameters = new HashMap<>(parameters);
            // Posting to the main looper runs the commands on the UI thread in the order the lines
            // arrived.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    processServerCommand(command, commandParameters);
                }
            });
        }
    }

    /**
     * Runs on the UI thread, posted by run(), so game state changes on the thread that draws the
     * table; redraws are requested through postInvalidate.
     */
    private void processServerCommand(String command, HashMap<String, String> parameters) {
        if (command.equals("join_to_game")){
            //К создаваемой игре подключился новый игрок.
            if(createGameActivity != null){
                final String playerName = parameters.get("player_name");
                final String playerFullName = parameters.get("player_full_name");
                // The call already runs on the UI thread, so runOnUiThread runs the update at
                // once. joinedPlayers holds logins and the adapter holds full names, appended
                // together so their indexes match.
                createGameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createGameActivity.joinedPlayers.add(playerName);
                        createGameActivity.joinedPlayersAdapter.add(playerFullName);
                    }
                });
            }
        }
        else if (command.equals("player_exited")){
            if (createGameActivity != null){
                final String player = parameters.get("player");
                createGameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The index found in joinedPlayers is used on the adapter, which relies on
                        // both lists being appended in step; an unknown player is ignored.
                        int playerIndex = createGameActivity.joinedPlayers.indexOf(player);
                        if(playerIndex != -1){
                            createGameActivity.joinedPlayers.remove(playerIndex);
                            createGameActivity.joinedPlayersAdapter.remove(createGameActivity.joinedPlayersAdapter.getItem(playerIndex));
                        }
                    }
                });
            }
            else if(game != null){
                // When a player leaves a running game, the table and every card list are emptied
                // and a message names who left.
                game.players.clear();
                game.outCards.clear();
                game.beatCards.clear();
                if(game.gameCards != null) game.gameCards.clear();
                game.gameView.isCardChangeMode = false;
                game.gameView.redButtonAction = 0;

                // player_disconnected equal to "1" selects the disconnected text; any other value
                // selects the text for leaving the game.
                if (parameters.get("player_disconnected").equals("1")) game.gameView.message = "Игрок " + parameters.get("player") + " отключился.";
                else game.gameView.message = "Игрок " + parameters.get("player") + " вышел из игры.";
                game.gameView.postInvalidate();
            }
        }
        else if(game != null){
            if (command.equals("begin_game")){
                //Сервер начал игру. Здесь приходят карты каждого из игроков и список игроков с порядком ходов.
                ArrayList<Card> hand = GameActivity.stringToCardsList(parameters.get("game_cards"));
                game.gameView.message = null;
                game.gameView.isCardChangeMode = true;
                // players_data separates players with '/'. Each player has four comma fields: the
                // two constructor arguments, the cards in hand and the cards on the table. The -1
                // limit keeps empty trailing fields, so a player with no table cards still has a
                // fourth field.
                String playerStrings[] = parameters.get("players_data").split("/");
                game.outCards.clear();
                game.beatCards.clear();
                game.players.clear();
                for (String playerString : playerStrings){
                    String playerFields[] = playerString.split(",", -1);
                    GameActivity.Player player = game.new Player(playerFields[0], playerFields[1]);
                    player.cardsInHand = GameActivity.stringToCardsList(playerFields[2]);
                    player.cardsOnTable = GameActivity.stringToCardsList(playerFields[3]);
                    game.players.add(player);
                }
                // The turn goes to the server's first player before the list is rotated.
                game.currentGoPlayer = game.players.get(0).name; //Ходит первый игрок в списке.
                while (!game.players.get(0).name.equals(NetworkConnection.userLogin)) game.players.add(game.players.remove(0));
                // gameCards briefly holds every dealt card, so drawGameCards(null) is called while
                // all cards are in it.
                game.gameCards = new ArrayList<>();
                for(GameActivity.Player player : game.players){
                    game.gameCards.addAll(player.cardsOnTable);
                    game.gameCards.addAll(player.cardsInHand);
                }
                game.gameCards.addAll(hand);
                game.gameView.drawGameCards(null);
                for (Card card : game.gameCards) {
                    // Every dealt card except the local hand starts its animation closed and
                    // reduced, from its current position.
                    if(!hand.contains(card)) card.prepareForAnimation(true, true);
                }
                // After the layout, gameCards holds only the local hand.
                game.gameCards = hand;
                game.gameView.postInvalidate();

                // Downloads run on a separate thread so the UI thread is not blocked, over a copy of
                // the players and this screen, which later commands may change or clear meanwhile.
                // The local login is skipped because fetching its photo would use the connection
                // the reader is reading.
                final GameActivity activity = game;
                final ArrayList<GameActivity.Player> players = new ArrayList<>(game.players);
                new Thread(new Runnable() {
                    public void run() {
                        //Определим фото игроков.
                        for(GameActivity.Player player : players){
                            if(player.name.equals(NetworkConnection.userLogin)) continue;
                            Arabka.getPlayerPhoto(player.name, activity);
                        }
                        // A single redraw after all downloads makes the photos appear together.
                        activity.gameView.postInvalidate();
                    }
                }).start();

            }
            else if (command.equals("change_cards_between_hand_and_table")){
                GameActivity.Player player = game.findPlayer(parameters.get("player"));
                if (player != null){
                    ArrayList<Card> cardsList = GameActivity.stringToCardsList(parameters.get("cards"));
                    // cards holds two cards: the first leaves the hand and the second leaves the
                    // table, each taking the other's index. A card that is not found leaves that
                    // side unchanged.
                    int index = player.cardsInHand.indexOf(cardsList.get(0));
                    if(index != -1) player.cardsInHand.set(index, cardsList.get(1));
                    index = player.cardsOnTable.indexOf(cardsList.get(1));
                    if(index != -1) player.cardsOnTable.set(index, cardsList.get(0));
                    player.sortCardsInHand();
                    game.gameView.postInvalidate();
                }
            }
            else if (command.equals("go")){
                //Ход игрока: карта убирается из руки и добавляется к битым картам.
                //Параметры: player(имя игрока), card(ход), finish_go(0 или 1).
                GameActivity.Player player = game.findPlayer(parameters.get("player"));
                if (player != null){
                    // Card.fromString returns the shared instance from GameActivity.cardsSet. Card
                    // does not override equals, so remove and indexOf match these instances by
                    // identity.
                    Card card = Card.fromString(parameters.get("card"));
                    if(card != null) {
                        card.prepareForAnimation(false, false);
                        player.cardsInHand.remove(card);
                        game.beatCards.add(card);
                        // A finish_go of "1" also ends the player's turn.
                        if(parameters.get("finish_go").equals("1")){
                            game.finishPlayerGo(player);
                        }
                        // When isWiner reports true on the game creator's device, redButtonAction
                        // becomes 4.
                        if(game.isWiner() && game.isGameCreator){
                            game.gameView.redButtonAction = 4;
                        }
                        game.gameView.postInvalidate();
                    }
                }
            }
            else if(command.equals("finish_go")){
                //Один из игроков завершил ход. Параметры: player(имя игрока).
                GameActivity.Player player = game.findPlayer(parameters.get("player"));
                if(player != null){
                    game.finishPlayerGo(player);
                    game.gameView.postInvalidate();
                }
            }
            else if (command.equals("take_cards")){
                //Игрок забирает все битые карты в руку.
                //Параметры: player(имя игрока).
                GameActivity.Player player = game.findPlayer(parameters.get("player"));
                if (player != null){
                    // All beaten cards animate into the taker's hand, and then the turn passes to
                    // the next player.
                    for(Card card : game.beatCards){
                        card.prepareForAnimation(false, false);
                    }
                    player.cardsInHand.addAll(game.beatCards);
                    game.beatCards.clear();
                    player.sortCardsInHand();
                    game.switchGoToNextPlayer();
                    game.gameView.postInvalidate();
                }
            }
            else if (command.equals("take_closed_card")){
                //Взятие закрытой карты. Параметры: player(имя игрока), card(карта, которую взяли), finish_go(0 или 1).
                GameActivity.Player player = game.findPlayer(parameters.get("player"));
                if(player != null){
                    Card card = Card.fromString(parameters.get("card"));
                    if (card != null){
                        card.prepareForAnimation(true, true);
                        // Removing the card moves each later table card down one index, so those
                        // cards animate too.
                        int index = player.cardsOnTable.indexOf(card);
                        if(index != -1){
                            for(int i = index + 1; i < player.cardsOnTable.size(); i++){
                                player.cardsOnTable.get(i).prepareForAnimation(true, true);
                            }
                        }
                        player.cardsOnTable.remove(card);
                        player.cardsInHand.add(card);
                        // A finish_go of "1" ends the turn after the card has been taken.
                        if(parameters.get("finish_go").equals("1")){
                            game.finishPlayerGo(player);
                        }
                        game.gameView.postInvalidate();
                    }
                }
            }
        }
    }
}
