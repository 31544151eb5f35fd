/*
 * Runs one table of the card game on the device. onCreate reads the start intent and seats the
 * players. The game creator then deals after a two-second delay, while a client starts a
 * CommunicationThread instead. The creator's beginGame shuffles a copy of the static cardsSet,
 * deals nine cards per player and sends the whole deal as one begin_game line through
 * NetworkConnection.output. Cards travel as two-character codes that are turned back into the same
 * Card objects of cardsSet, so every list here holds shared instances. finishPlayerGo,
 * outBeatCards and canPlayerAddCard apply the turn rules to players, gameCards, beatCards and
 * outCards, and set gameView.redButtonAction for the local player.
 */
package info.torleria.vovk.arabka;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GameActivity extends Activity {

    // состав колоды
    public static ArrayList<Card> cardsSet=null;

    public GameView gameView;

    public boolean isGameCreator; // true - если игра создается

    /**
     * Null until beginGame sets it to the local login, then advanced by switchGoToNextPlayer.
     */
    public String currentGoPlayer; // логин игрока который ходит

    /**
     * Seating order is turn order: onCreate adds the creator first, then the joined players in
     * intent order.
     */
    public ArrayList<Player> players; // игроки сидящие за столом

    /**
     * Null until beginGame. Cards are dealt and drawn from index 0, and an empty deck enables the
     * endgame rules in isWiner and moveCardsFromTableToHandIfAllowed.
     */
    public ArrayList<Card> gameCards; // колода игры

    /**
     * Moved into outCards by outBeatCards; its last card decides the follow-up in finishPlayerGo.
     */
    public ArrayList<Card> beatCards; // все карты, побитые игроками

    public ArrayList<Card> outCards; // все карты, вышедшие из игры


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first, so exceptions thrown later in onCreate also reach ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Android requires requestWindowFeature before setContentView, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);
        gameView=(GameView)findViewById(R.id.gameView);
        Intent startIntent=getIntent();
        gameView.message=startIntent.getStringExtra("startMessage");
        isGameCreator=startIntent.getBooleanExtra("isGameCreator", false);
        players=new ArrayList<Player>();
        // cardsSet survives from earlier games because it is static, so stale animation flags are
        // reset here.
        if (cardsSet!=null){
            for (Card card:cardsSet) card.isAnimated=false;
        }
        gameCards=null;
        beatCards=new ArrayList<Card>();
        outCards=new ArrayList<Card>();
        currentGoPlayer=null;
        // Publishes this activity through CommunicationThread's static field before the client
        // thread below is started.
        CommunicationThread.game=this;
        if(isGameCreator){
            // The creator is always index 0, so after beginGame makes it currentGoPlayer the turn
            // cycles from it in seating order.
            players.add(new Player(NetworkConnection.userLogin, Arabka.playerFullName));
            final ArrayList<String> joinedPlayers=startIntent.getStringArrayListExtra("joinedPlayers");
            ArrayList<String> joinedPlayersFullNames=startIntent.getStringArrayListExtra("joinedPlayersFullNames");
            if (joinedPlayers!=null){
                for (int i=0; i<joinedPlayers.size(); i++){
                    // joinedPlayersFullNames is read by the same index as joinedPlayers, so both
                    // extras must have the same length and order.
                    players.add(new Player(joinedPlayers.get(i), joinedPlayersFullNames.get(i)));
                }
                // Photos are fetched off the UI thread, one login after another.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (String login:joinedPlayers) Arabka.getPlayerPhoto(login, GameActivity.this);
                    }
                }).start();
            }
            // postDelayed runs beginGame on the UI thread two seconds later, since it touches
            // gameView and the players list.
            gameView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    beginGame();
                }
            }, 2000);
        }
        else { // если игровой клиент
            new Thread(new CommunicationThread()).start(); // запускаем коннект для общения с сервером
        }
    }

    /**
     * Concatenates each card's toString. stringToCardsList reads the result back as two characters
     * per card.
     */
    public static String cardsListToString(ArrayList<Card> cards){
        String result="";
        for (Card card:cards){
            result+=card.toString();
        }
        return result;
    }

    /**
     * Each pair of characters is one card: the first is the seniority as a hex digit, the second
     * the type as a decimal digit. For example, "e3" gives seniority 14 and type 3. The matching
     * Card from cardsSet is added rather than a new object, so identity and flags are shared
     * across lists. Pairs with no match are skipped, and an odd-length string throws when
     * chars[i+1] is read.
     */
    public static ArrayList<Card> stringToCardsList(String str){
        ArrayList<Card> result=new ArrayList<Card>();
        char[] chars=str.toCharArray();
        for (int i=0; i<chars.length; i=i+2){
            int cardSeniority=Integer.parseInt(String.valueOf(chars[i]), 16);
            int cardType=Integer.parseInt(String.valueOf(chars[i+1]));
            for (Card card:cardsSet) {
                if (card.seniority==cardSeniority && card.type==cardType){
                    result.add(card);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only the creator deals. After the reset, a shuffled copy of cardsSet gives each player nine
     * cards from the front: the first six go on the table and the last three into the hand. With
     * 52 cards this covers at most five players, since six would need 54.
     */
    public void beginGame(){
        gameView.message=null;
        gameView.isCardChangeMode=true;
        for (Player p:players){
            p.cardsInHand.clear();
            p.cardsOnTable.clear();
        }
        outCards.clear();
        beatCards.clear();
        if (gameCards!=null) gameCards.clear();
        // Copying keeps cardsSet intact across games; the shuffle only reorders the copy.
        gameCards=new ArrayList<Card>(cardsSet);
        Collections.shuffle(gameCards);
        gameView.drawGameCards(null);
        for (Player p:players){
            p.cardsInHand.clear();
            p.cardsOnTable.clear();
            for (int i=0; i<9; i++){
                Card card=gameCards.remove(0);
                card.prepareForAnimation(true, true);
                if (i<6) p.cardsOnTable.add(card);
                else p.cardsInHand.add(card);
            }
            p.sortCardsInHand();
        }
        // The dealer moves first.
        currentGoPlayer=NetworkConnection.userLogin;
        gameView.postInvalidate();
        // Format: command: begin_game; game_cards: <codes>; players_data: name,fullName,hand,table
        // for each player, joined by "/". Player names therefore must not contain these
        // separators, which RegistrationActivity enforces.
        String beginGameCommand="command: begin_game; ";
        beginGameCommand+="game_cards: "+cardsListToString(gameCards)+"; ";
        ArrayList<String> playersDataList=new ArrayList<String>();
        for (Player p:players){
            String[] playerData={p.name, p.fullName, cardsListToString(p.cardsInHand), cardsListToString(p.cardsOnTable)};
            playersDataList.add(TextUtils.join(",", playerData));
        }
        beginGameCommand+="players_data: "+TextUtils.join("/", playersDataList);
        NetworkConnection.output.println(beginGameCommand);
    }

    /**
     * Advances to the next seat, wrapping from the last to the first; with three players, index 2
     * goes to index 0. A null or unknown current login leaves it unchanged.
     */
    public void switchGoToNextPlayer(){
        if (currentGoPlayer!=null){
            Player p=findPlayer(currentGoPlayer);
            if (p!=null) {
                int index=players.indexOf(p);
                if (index!=-1){
                    if (index==players.size()-1) currentGoPlayer=players.get(0).name;
                    else currentGoPlayer=players.get(index+1).name;
                }
            }
        }
    }

    /**
     * Linear search that returns the first player with that login, or null.
     */
    public Player findPlayer(String login){
        Player result=null;
        for (Player p:players)
            if (p.name.equals(login)){
                result=p;
                break;
            }
        return result;
    }

    /**
     * Returns null if the local login is not in players; canPlayerAddCard assumes it is.
     */
    public Player getThisPlayer(){
        return findPlayer(NetworkConnection.userLogin);
    }

    /**
     * Builds 52 cards from four types 'a' to 'd', mapped to 1 to 4, and seniorities 2 to 14. Each
     * bitmap comes from a drawable named by the type letter plus a two-digit seniority; for
     * example, 'c' and 7 give "c07" with type 3.
     */
    public void loadCards() {
        char[] types = {'a', 'b', 'c', 'd'};
        cardsSet = new ArrayList<Card>();
        for (char type : types) {
            for (int seniority = 2; seniority < 15; seniority++) {
                String resourceName = type + (seniority < 10 ? "0" + String.valueOf(seniority) : String.valueOf(seniority));
                Card card = new Card();
                card.originalBitmap = BitmapFactory.decodeResource(this.getResources(), this.getResources().getIdentifier(resourceName, "drawable", this.getApplicationContext().getPackageName()));
                card.seniority = seniority;
                card.type = type - 'a' + 1;
                cardsSet.add(card);
            }
        }
    }

    /**
     * Inner (non-static) so its methods can read the activity's gameCards.
     */
    public class Player {
        public String name; // логин
        public String fullName; // Имя фамилия игрока
        public ArrayList<Card> cardsInHand; // карты на руках
        public ArrayList<Card> cardsOnTable; // карты на столе
        public Bitmap photo;

        Player(String login, String fullNameText){
            name=login;
            fullName=fullNameText;
            cardsInHand=new ArrayList<Card>();
            cardsOnTable=new ArrayList<Card>();
            photo=null;
        }

        /**
         * Endgame step, taken only once the deck and the hand are both empty and all six table
         * cards remain. The cards at indices 5, 4 and 3 then move to the hand, leaving three on
         * the table. Removing from the top index downward keeps the lower indices valid during the
         * loop.
         */
        public void moveCardsFromTableToHandIfAllowed(){
            if (gameCards.isEmpty() && cardsInHand.isEmpty() && cardsOnTable.size()==6){
                for (int i=5; i>2; i--){
                    cardsOnTable.get(i).prepareForAnimation(false, true);
                    cardsInHand.add(cardsOnTable.remove(i));
                }
                sortCardsInHand();
            }
        }

        /**
         * Orders equal seniorities by type, puts bonus cards after non-bonus ones, and otherwise
         * sorts by ascending seniority.
         */
        public void sortCardsInHand(){
            Collections.sort(cardsInHand, new Comparator<Card>() {
                @Override
                public int compare(Card card1, Card card2) {
                    if (card1.seniority==card2.seniority)
                        return card1.type>card2.type?1:-1;
                    else if (card1.isBonus() && !card2.isBonus())
                        return 1;
                    else if (!card1.isBonus() && card2.isBonus())
                        return -1;
                    else
                        return card1.seniority>card2.seniority?1:-1;
                }
            });
        }

        /**
         * Tops the hand up to three cards from the front of the deck, stopping early if the deck
         * runs out; a hand of three or more gets nothing.
         */
        public void giveNewCards(){
            while (cardsInHand.size()<3 && !gameCards.isEmpty()){
                gameCards.get(0).prepareForAnimation(true, true);
                cardsInHand.add(gameCards.remove(0));
            }
            sortCardsInHand();
        }

    }

    /**
     * True only when the deck is empty and at least one player has neither hand nor table cards.
     * gameCards must already have been set by beginGame.
     */
    public boolean isWiner(){
        boolean result=false;
        if (gameCards.isEmpty()){
            for (Player p:players){
                if (p.cardsInHand.isEmpty() && p.cardsOnTable.isEmpty()){
                    result=true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the player has no hand but one to three table cards, or when nothing has
     * been played yet. Otherwise, a 3 or 10 on top blocks play while gameView reports the four
     * last cards as matching. Failing that, play is allowed by a hand card of the same seniority
     * or, in the four-matching case, a higher one.
     */
    public boolean canPlayerAddCard(){
        boolean result=true;
        Player player=getThisPlayer();
        if (player.cardsInHand.isEmpty() && !player.cardsOnTable.isEmpty() && player.cardsOnTable.size()<4);
        else {
            Card card=Card.getLast(gameView.goneCards);
            if (card!=null) {
                if (gameView.are4LastGoneCardsSame() && (card.seniority==3 || card.seniority==10)){
                    result=false;
                }
                else {
                    result=false;
                    for (Card c:player.cardsInHand){
                        if (c.seniority==card.seniority || (gameView.are4LastGoneCardsSame() && c.seniority>card.seniority)){
                            result=true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Polls every two seconds until gameView has no animation running, then moves the beaten pile
     * to outCards. Rescheduling itself through postDelayed keeps the wait on the UI thread without
     * blocking it.
     */
    public void outBeatCards(){
        gameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gameView.isAnimatedCard()){
                    outBeatCards();
                }
                else {
                    for (Card card:beatCards) card.prepareForAnimation(false, true);
                    outCards.addAll(beatCards);
                    beatCards.clear();
                    // Sets action 2 on the red button only on the local player's turn and while
                    // nobody has won.
                    if (currentGoPlayer.equals(NetworkConnection.userLogin) && !isWiner()) gameView.redButtonAction=2;
                    gameView.postInvalidate();
                }
            }
        }, 2000);
    }

    /**
     * Order matters: the hand is topped up before the endgame check, so
     * moveCardsFromTableToHandIfAllowed sees an empty hand only when the deck is also empty. A 10
     * on top of the beaten pile clears it and keeps the turn. Otherwise the turn passes and a 3
     * triggers gameView's card-3 action. If the turn lands on the local player with cards still
     * beaten, the red button gets action 3.
     */
    public void finishPlayerGo(Player player){
        player.giveNewCards();
        player.moveCardsFromTableToHandIfAllowed();
        Card card=null;
        if (!beatCards.isEmpty()) card=Card.getLast(beatCards);
        if (card!=null && card.seniority==10) outBeatCards();
        else {
            switchGoToNextPlayer();
            if (card!=null && card.seniority==3){
                gameView.performCard3Action();
            }
            else if (currentGoPlayer.equals(NetworkConnection.userLogin) && !beatCards.isEmpty() && !isWiner()) gameView.redButtonAction=3;
        }
    }

    @Override
    public void onBackPressed(){
        // игрок не сможет выйти кнопкой Назад
    }

}
