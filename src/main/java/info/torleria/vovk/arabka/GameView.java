/*
 * A custom Android view draws a card-game table for the GameActivity that hosts it and turns
 * touches into moves. onDraw places this player's table cards and hand along the bottom, the other
 * players across the top, and the deck, out cards and beat pile in the middle, plus two buttons.
 * While drawing, it writes each card's x, y and angle, so getClickedCard hit-tests against the
 * positions from the last frame. Touch handlers change the activity's card lists, mostly send one
 * text command line through NetworkConnection.output, and request a redraw. drawCard moves
 * animated cards one step per frame, and onDraw reposts itself until no card in cardsSet is
 * animated.
 */
package info.torleria.vovk.arabka;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

public class GameView extends View {
    /**
     * Sizes given as percentages of the view height, turned into pixels by percentsToPx on each
     * draw.
     */
    public static final float roundedGrayRectangleHeightInPercents = 11f;
    private static final float playerPictureHeightInPercents = 25f;
    private static final float cardHeightInPercents = 24f;
    /**
     * Scale applied to card size for table cards, the deck, out cards and the beat pile; hand
     * cards use full size.
     */
    private static final float reducedCardFactor = 0.75f;
    private static final float spacesBesideRoundRectangleInPercents = 1f;
    /**
     * Gives a redraw delay of 1000 / 60 = 16 ms with integer division.
     */
    private static final int animationFramesPerSecond = 60;
    /**
     * Each animation frame moves a card by 1/30 of the distance from its start to its target, so a
     * move takes about 30 frames, or roughly half a second at 60 fps.
     */
    private static final int animationFactor = 30;

    /**
     * Card backs are static, so all instances share them. They are scaled on the first onDraw and
     * are not rescaled if the view size changes later.
     */
    private static Bitmap blackShirt = null;
    private static Bitmap reducedBlackShirt = null;
    private static Bitmap redShirt = null;
    private static Bitmap reducedRedShirt = null;

    /**
     * Reused drawing objects that avoid allocating on every frame. onDraw, drawPlayer and
     * scaleBitmap all overwrite sourceRect and destinationRect, so their contents never last
     * across calls.
     */
    private Matrix matrix;
    private Rect rect;
    private RectF rectF;
    private Rect sourceRect;
    private Rect destinationRect;
    /**
     * Text drawn in the middle of the table while it is non-null and no card is animating.
     */
    public String message;

    /**
     * Both rectangles are rewritten on every onDraw and read by onTouchEvent. Before the first
     * draw they are empty, so contains() is false.
     */
    private Rect redButtonRect;
    private Rect exitButtonRect;
    /**
     * Indexed by redButtonAction - 1.
     */
    private String[] redButtonTexts;
    public int redButtonAction;
    // 0 - Don't show button
    // 1 - "Начать игру"
    // 2 - "Готово"
    // 3 - "Беру"
    // 4 - "Новая игра"

    private Paint paint;

    /**
     * Rebuilt each frame for the triangle drawn above the selected table card.
     */
    private Path greenArrowPath;
    /**
     * A filtering paint used only while scaling card images, so resampling stays smooth.
     */
    private Paint scaleBitmapPaint;

    /**
     * Set for three seconds by showMessageAboutWrongGo.
     */
    private boolean showMsgAboutWrongGo;
    /**
     * An open table card chosen in card-change mode, waiting for a hand card to swap with. Tapping
     * it again clears it.
     */
    private Card selectedCardOnTable;
    /**
     * While true, the red button shows "Готово" whatever redButtonAction holds, open table cards
     * can be selected, and playing hand cards is blocked.
     */
    public boolean isCardChangeMode;
    /**
     * Cards this player has put on the beat pile during the current turn, in order;
     * finishThisPlayerGo clears it.
     */
    public ArrayList<Card> goneCards;
    /**
     * Debounce flag that disableTouchEvent turns off for 500 ms.
     */
    private boolean isTouchEnabled;

    public GameView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // getCardWidth reads cardsSet.get(0) and isAnimatedCard walks cardsSet, so the set must be
        // loaded and non-empty before the first draw.
        if (GameActivity.cardsSet == null) {
            game().loadCards();
        }

        isTouchEnabled = true;

        message = null;
        showMsgAboutWrongGo = false;

        selectedCardOnTable = null;
        isCardChangeMode = false;
        goneCards = new ArrayList<>();

        matrix = new Matrix();
        rect = new Rect();
        rectF = new RectF();
        sourceRect = new Rect();
        destinationRect = new Rect();

        redButtonRect = new Rect();
        exitButtonRect = new Rect();
        redButtonTexts = new String[] {
                "Начать игру",
                "Готово",
                "Беру",
                "Новая игра"
        };
        redButtonAction = 0;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        greenArrowPath = new Path();

        scaleBitmapPaint = new Paint();
        scaleBitmapPaint.setAntiAlias(true);
        scaleBitmapPaint.setFilterBitmap(true);
    }

    /**
     * The view only works inside a GameActivity; any other context makes this cast throw
     * ClassCastException.
     */
    private GameActivity game() { return (GameActivity) getContext(); }

    @Override
    protected void onDraw(Canvas canvas) {
        GameActivity game = game();
        GameActivity.Player thisPlayer = game.getThisPlayer();

        int pictureHeight;
        int pictureWidth;
        int x;
        int y;

        int cardWidth = getCardWidth();
        int cardHeight = percentsToPx(cardHeightInPercents);

        // Runs once per process because the fields are static. Both full and reduced backs are cut
        // from the same decoded image.
        if (blackShirt == null) {
            int reducedCardWidth = (int) (cardWidth * reducedCardFactor);
            int reducedCardHeight = (int) (cardHeight * reducedCardFactor);

            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.black_shirt);
            blackShirt = scaleBitmap(b, cardWidth, cardHeight);
            reducedBlackShirt = scaleBitmap(b, reducedCardWidth, reducedCardHeight);

            b = BitmapFactory.decodeResource(getResources(), R.drawable.red_shirt);
            redShirt = scaleBitmap(b, cardWidth, cardHeight);
            reducedRedShirt = scaleBitmap(b, reducedCardWidth, reducedCardHeight);
        }

        int roundedGrayRectangleHeight = percentsToPx(roundedGrayRectangleHeightInPercents);
        // This margin is taken from the view width; most other sizes use the height.
        int spacesBesideRoundRectangle = percentsToPx(spacesBesideRoundRectangleInPercents, true);

        // Draw round gray rectangle
        paint.setColor(Color.rgb(223, 228, 223));
        rectF.set(spacesBesideRoundRectangle, canvas.getHeight() - roundedGrayRectangleHeight, canvas.getWidth() - spacesBesideRoundRectangle, canvas.getHeight());
        canvas.drawRoundRect(rectF, 25, 25, paint);
        // Bottom rectangle (to get rid of round angles)
        rectF.top += roundedGrayRectangleHeight / 2;
        canvas.drawRect(rectF, paint);

        paint.setTextSize(percentsToPx(2.9f));

        // Draw current player's turn
        if (game.currentGoPlayer != null && !game.isWiner()) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.LEFT);

            if (game.currentGoPlayer.equals(NetworkConnection.userLogin)) {
                String msg = "Ваш ход.";
                canvas.drawText(msg, percentsToPx(5, true), canvas.getHeight() - roundedGrayRectangleHeight - percentsToPx(3), paint);
            } else {
                GameActivity.Player p = game.findPlayer(game.currentGoPlayer);
                if (p != null) {
                    String msg = p.fullName + " ходит.";
                    canvas.drawText(msg, percentsToPx(5, true), canvas.getHeight() - roundedGrayRectangleHeight - percentsToPx(3), paint);
                }
            }
        }

        // Show message "Неверный ход"
        if (showMsgAboutWrongGo) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Неверный ход.", canvas.getWidth() - percentsToPx(5, true), canvas.getHeight() - roundedGrayRectangleHeight - percentsToPx(3), paint);
        }

        paint.setTextAlign(Paint.Align.LEFT);

        // The photo is 1% of the height shorter than the gray bar and sits on the bottom edge; its
        // width keeps the aspect ratio. Example: bar 110 px, height 1000, so the picture is 100 px
        // tall; a 300x200 photo gets scale 2 and width 150.
        pictureHeight = roundedGrayRectangleHeight - percentsToPx(1);
        x = percentsToPx(4, true);
        y = canvas.getHeight() - pictureHeight;

        float scale = (float) Arabka.playerPhoto.getHeight() / pictureHeight;
        pictureWidth = (int) (Arabka.playerPhoto.getWidth() / scale);

        sourceRect.set(0, 0, Arabka.playerPhoto.getWidth() - 1, Arabka.playerPhoto.getHeight() - 1);
        destinationRect.set(x, y, x + pictureWidth, y + pictureHeight);

        canvas.drawBitmap(Arabka.playerPhoto, sourceRect, destinationRect, null);

        paint.setColor(Color.BLACK);
        paint.setTextSize(percentsToPx(3.6f));
        x = percentsToPx(11, true);
        canvas.drawText(Arabka.playerFullName, x, canvas.getHeight() - percentsToPx(6), paint);

        // The red button sits left of the exit button, with 4% of the width left free at the right
        // edge.
        int redButtonWidth = percentsToPx(11, true);
        int exitButtonWidth = percentsToPx(7, true);
        int red_button_x = canvas.getWidth() - redButtonWidth - exitButtonWidth - percentsToPx(4, true);

        if (thisPlayer != null) {
            int start_x;
            float card_distance;
            float card_x;
            int card_y;
            int reducedCardWidth = (int) (cardWidth * reducedCardFactor);
            int spaceBetweenCardsOnDesktop = percentsToPx(0.5f, true);

            // Puts the centre of the middle of three reduced cards exactly at width / 2. Example:
            // width 1000, reduced width 120, gap 5 gives start 320 + 60 - 5 = 375, so the centres
            // are 375, 500 and 625.
            start_x = (canvas.getWidth() - 3 * reducedCardWidth) / 2 + reducedCardWidth / 2 - spaceBetweenCardsOnDesktop;
            x = start_x;
            // Closed cards sit 2.3% of the height higher than open cards, and open cards are drawn
            // after them, so each open card partly covers a closed one.
            y = canvas.getHeight() - percentsToPx(13.5f) - cardHeight / 2;

            // Draw three closed cards
            for (int i = 0; i < thisPlayer.cardsOnTable.size() && i < 3; i++) {
                Card card = thisPlayer.cardsOnTable.get(i);

                if (i == 1) {
                    card.angle = 0;
                } else {
                    card.angle = i < 1 ? -4 : 4;
                }

                card.x = x;
                card.y = card.angle == 0 ? y - 2 : y;
                drawCard(canvas, card, true, true);
                x += reducedCardWidth + spaceBetweenCardsOnDesktop;
            }

            // Draw three open cards
            x = start_x;
            y = canvas.getHeight() - percentsToPx(11.2f) - cardHeight / 2;

            // Indices 3 and up are face-up cards, laid over the closed row in the same columns.
            for (int i = 3; i < thisPlayer.cardsOnTable.size(); i++) {
                Card card = thisPlayer.cardsOnTable.get(i);

                if (i == 4) {
                    card.angle = 0;
                } else {
                    card.angle = i < 4 ? -4 : 4;
                }

                card.x = x;
                card.y = card.angle == 0 ? y - 2 : y;
                drawCard(canvas, card, true);
                x += reducedCardWidth + spaceBetweenCardsOnDesktop;
            }

            // The default hand spacing lets cards overlap by 2% of the width. With more than four
            // cards, the hand spreads over a span centred on the screen that ends at the red
            // button. Example: width 1000, red button at 750, span 500, card 160 px, 10 cards
            // gives (500 - 3 - 160) / 9 = 37.4 px, capped at 140.
            int max_card_distance = cardWidth - percentsToPx(2, true);
            card_distance = max_card_distance;

            if (thisPlayer.cardsInHand.size() > 4) {
                int lenght = (red_button_x - (canvas.getWidth() / 2)) * 2;
                card_distance = (float) (lenght - percentsToPx(0.3f, true) - cardWidth) / (thisPlayer.cardsInHand.size() - 1);

                if ((int) card_distance > max_card_distance) {
                    card_distance = max_card_distance;
                }
            }

            // Centres the row of n cards on width / 2. Example: n = 3 and spacing 140 gives a
            // first centre of 500 - 210 + 70 = 360, then 500 and 640.
            card_x = canvas.getWidth() / 2 - thisPlayer.cardsInHand.size() * card_distance / 2f + card_distance / 2f;
            card_y = canvas.getHeight() - percentsToPx(3.3f) - cardHeight / 2;

            // The card at 1-based position n/2+1 stays upright and raised, earlier cards tilt -4
            // and later ones +4. Example: with 5 cards, the third is upright. Two cards tilt -4
            // and +4, and a single card keeps whatever angle it already had.
            int i = 1;
            for (Card c : thisPlayer.cardsInHand) {
                if (thisPlayer.cardsInHand.size() == 2) {
                    c.angle = (i == 1 ? -4 : 4);
                } else if (thisPlayer.cardsInHand.size() > 2) {
                    if (i == thisPlayer.cardsInHand.size() / 2 + 1) {
                        c.angle = 0;
                    } else {
                        c.angle = i <= thisPlayer.cardsInHand.size() / 2 ? -4 : 4;
                    }
                }

                c.x = (int) card_x;
                c.y = c.angle == 0 ? card_y - 2 : card_y;
                drawCard(canvas, c);
                card_x += card_distance;
                i++;
            }

        }

        // Draw 'other' players
        if (game.players.size() > 1) {
            paint.setColor(Color.WHITE);
            int player_x_step = canvas.getWidth() / game.players.size();
            int nextX = player_x_step;

            for (GameActivity.Player p : game.players) {
                if (!p.name.equals(NetworkConnection.userLogin)) {
                    drawPlayer(canvas, p, nextX);
                    nextX += player_x_step;
                }
            }
        }

        if (game.gameCards != null) {
            drawGameCards(canvas);
        }

        // Draw out cards
        int nextX = 1;
        for (Card c : game.outCards) {
            c.x = nextX;
            c.y = canvas.getHeight() / 2;
            c.angle = 90;
            drawCard(canvas, c, true, true);
            nextX += 5;
        }

        // Draw beat cards
        nextX = canvas.getWidth() / 2;
        for (Card c : game.beatCards) {
            c.x = nextX;
            c.y = canvas.getHeight() / 2;
            c.angle = -15;
            drawCard(canvas, c, true);
            nextX -= 15;
        }

        // Draws green arrow above selected card on table.
        if (selectedCardOnTable != null) {
            int greenArrowWidth = percentsToPx(3.3f);
            int greenArrowHeight = percentsToPx(4.5f);
            y = selectedCardOnTable.y - selectedCardOnTable.reducedBitmap.getHeight() / 2 - greenArrowHeight - 3;

            greenArrowPath.reset();
            greenArrowPath.setFillType(Path.FillType.EVEN_ODD);
            greenArrowPath.moveTo(selectedCardOnTable.x - greenArrowWidth / 2, y);
            greenArrowPath.lineTo(selectedCardOnTable.x + greenArrowWidth / 2, y);
            greenArrowPath.lineTo(selectedCardOnTable.x, y + greenArrowHeight);
            greenArrowPath.close();

            paint.setColor(Color.GREEN);
            canvas.drawPath(greenArrowPath, paint);
        }

        // Checked after this frame's drawCard calls, so cards that reached their target in this
        // frame no longer count. While it is true, buttons and messages stay hidden.
        boolean isCardAnimation = isAnimatedCard();

        paint.setTextSize(percentsToPx(2.9f));

        // Draws red button
        int space = percentsToPx(1.5f);
        // redButtonRect is updated even when the button is hidden, so a tap there still reaches
        // onRedButtonClick, which does nothing when the action is 0 and card-change mode is off.
        rectF.set(red_button_x, canvas.getHeight() - roundedGrayRectangleHeight + space, red_button_x + redButtonWidth, canvas.getHeight() - space);
        rectF.round(redButtonRect);
        paint.setTextAlign(Paint.Align.CENTER);
        if ((redButtonAction > 0 || isCardChangeMode) && !isCardAnimation) {
            paint.setColor(Color.rgb(196, 80, 88));
            canvas.drawRoundRect(rectF, 10, 10, paint);
            paint.setColor(Color.WHITE);
            // Card-change mode always shows index 1; otherwise action 3 shows index 2, for
            // example.
            drawCenteredText(canvas, redButtonTexts[isCardChangeMode ? 1 : redButtonAction - 1], rectF);
        }

        // Draws dark blue button ('Выход')
        paint.setColor(Color.rgb(25, 36, 110));
        // The exit button is always drawn, one gap to the right of the red button's area.
        rectF.left += redButtonWidth + space;
        rectF.right = rectF.left + exitButtonWidth;
        rectF.round(exitButtonRect);
        canvas.drawRoundRect(rectF, 10, 10, paint);
        paint.setColor(Color.WHITE);
        drawCenteredText(canvas, "Выход", rectF);

        if (message != null && !isCardAnimation) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // When the beat pile has cards, the message moves one card height below the centre so
            // it does not overlap them.
            canvas.drawText(message, canvas.getWidth() / 2, game.beatCards.isEmpty() ? canvas.getHeight() / 2 : canvas.getHeight() / 2 + cardHeight, paint);
        }

        if (isCardChangeMode && !isCardAnimation) {
            String msg = "Если нужно обменяйте карты и нажмите готово.";
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(percentsToPx(2.5f));
            canvas.drawText(msg, canvas.getWidth() - percentsToPx(2, true), canvas.getHeight() - roundedGrayRectangleHeight - 12, paint);
        }

        // Invalidate view if any card is playing animation.
        if (isCardAnimation) {
            // Schedules the next animation frame; the chain stops on the first frame with no
            // animated card.
            postInvalidateDelayed(1000 / animationFramesPerSecond);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hand cards are tested before table cards, and both before the buttons, so a card under a
        // button wins. The event is always consumed.
        performClick();

        if (isTouchEnabled) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            GameActivity.Player thisPlayer = game().getThisPlayer();

            if (thisPlayer != null) {
                // Hand cards are hit-tested with full-size bitmaps and table cards with reduced
                // ones, matching how they were drawn.
                Card card = getClickedCard(thisPlayer.cardsInHand, false, x, y);
                if (card != null) {
                    disableTouchEvent(); onCardInHandClick(card, thisPlayer);
                    return true;
                }
                card = getClickedCard(thisPlayer.cardsOnTable, true, x, y);
                if (card != null) {
                    disableTouchEvent();
                    onCardOnTableClick(card, thisPlayer);
                    return true;
                }
            }

            // The red button is ignored during animation, and only the change-mode path in
            // onRedButtonClick starts the touch pause.
            if (redButtonRect.contains(x, y)) {
                if (!isAnimatedCard()) {
                    onRedButtonClick();
                }
            } else if (exitButtonRect.contains(x, y)) {
                disableTouchEvent();
                onExitButtonClick();
            }
        }

        return true;
    }

    /**
     * The flag is set back to true on the UI thread after 500 ms.
     */
    private void disableTouchEvent() {
        isTouchEnabled = false;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                isTouchEnabled = true;
            }
        }, 500);
    }

    /**
     * Returns Card object if touched area
     * @param cardsList List of cards to check
     * @param isCardReduced Specifies if cards in list are using reduced bitmaps
     * @param x X coordinate of touched point
     * @param y Y coordinate of touched point
     */
    private Card getClickedCard(ArrayList<Card> cardsList, boolean isCardReduced, int x, int y) {
        // Walks from last to first because later cards are drawn on top, so the topmost card wins
        // where cards overlap. The hit box is the unrotated bitmap rectangle around the card
        // centre. Cards never drawn have no bitmap and are skipped.
        for (int i = cardsList.size() - 1; i >= 0; i--) {
            Card card = cardsList.get(i);
            int cardWidth;
            int cardHeight;

            if (isCardReduced) {
                if (card.reducedBitmap != null) {
                    cardWidth = card.reducedBitmap.getWidth();
                    cardHeight = card.reducedBitmap.getHeight();
                } else {
                    continue;
                }
            } else {
                if (card.bitmap != null) {
                    cardWidth = card.bitmap.getWidth();
                    cardHeight = card.bitmap.getHeight();
                } else {
                    continue;
                }
            }

            Rect cardRect = new Rect(card.x - cardWidth / 2, card.y - cardHeight / 2, card.x + cardWidth / 2, card.y + cardHeight / 2);
            if (cardRect.contains(x, y)) {
                return card;
            }
        }

        return null;
    }

    /**
     * The order of checks matters: a pending swap comes first, then change mode, then turn
     * ownership and a finished game, then move validation, and only then the play itself.
     */
    private void onCardInHandClick(Card card, GameActivity.Player player) {
        // If card is playing animation - do nothing and just return
        if (card.isAnimated) {
            return;
        }

        // Commands for changing cards between hand and table

        if (selectedCardOnTable != null) {
            // Swap selected card on table and card in hand
            Card[] cards = new Card[] {card, selectedCardOnTable};

            int i = player.cardsOnTable.indexOf(selectedCardOnTable);
            if (i != -1) {
                player.cardsOnTable.set(i, card);
            }

            i = player.cardsInHand.indexOf(card);
            if (i != -1) {
                player.cardsInHand.set(i, selectedCardOnTable);
            }

            player.sortCardsInHand();

            selectedCardOnTable = null;

            NetworkConnection.output.println("command: change_cards_between_hand_and_table; player: " + player.name + "; cards: " + GameActivity.cardsListToString(new ArrayList<Card>(Arrays.asList(cards))));

            postInvalidate();

            return;
        }

        if (isCardChangeMode) {
            return;
        }

        if (!game().currentGoPlayer.equals(player.name) || game().isWiner()) {
            return;
        }

        String finishGo = "0";

        // The first card of a turn must be able to close the top of the beat pile; on an empty
        // pile any card may be played.
        if (goneCards.isEmpty()) {
            if (!game().beatCards.isEmpty()) {
                Card c = Card.getLast(game().beatCards);
                if (!card.canCloseOtherCard(c))
                {
                    showMessageAboutWrongGo();
                    return;
                }
            }
        } else {
            // For later cards in the same turn, lower seniority is refused and equal seniority is
            // allowed. Higher seniority is allowed only right after four cards of equal seniority
            // in a row, and not when those four have seniority 3 or 10.
            Card lastGoneCard = Card.getLast(goneCards);

            if (lastGoneCard == null) {
                return;
            }

            if (card.seniority < lastGoneCard.seniority) {
                showMessageAboutWrongGo();
                return;
            } else if (card.seniority > lastGoneCard.seniority) {

                if (!are4LastGoneCardsSame()) {
                    showMessageAboutWrongGo();
                    return;
                } else if (are4LastGoneCardsSame() && (lastGoneCard.seniority == 3 || lastGoneCard.seniority == 10)) {
                    showMessageAboutWrongGo();
                    return;
                }
            }
        }

        card.prepareForAnimation(false, false);

        // The card moves from the hand to both goneCards and the beat pile before canPlayerAddCard
        // is asked, so that check sees the new state.
        goneCards.add(card);
        player.cardsInHand.remove(card);
        game().beatCards.add(card);

        // If more cards may be added, the red button becomes "Готово". Otherwise the turn ends now
        // and the command carries finish_go 1.
        if (game().canPlayerAddCard()) {
            redButtonAction = 2;
        } else {
            finishGo = "1";
            finishThisPlayerGo();
        }

        // Winning means the deck, the hand and the table cards are all empty. Only the game
        // creator gets the "Новая игра" button.
        if (game().gameCards.isEmpty() && player.cardsInHand.isEmpty() && player.cardsOnTable.isEmpty()) {
            message = "Вы победили!";
            if (game().isGameCreator) {
                redButtonAction = 4;
            }
        }

        postInvalidate();
        // The command is sent after the local state has already changed.
        NetworkConnection.output.println("command: go; player: " + player.name + "; card: " + card.toString() + "; finish_go: " + finishGo);

    }

    private void onCardOnTableClick(Card card, GameActivity.Player player) {
        int index = player.cardsOnTable.indexOf(card);

        if (index == -1) {
            return;
        }

        if (index < 3) { // Closed cards
            // Closed cards can be taken only when the hand is empty and no open cards remain
            if (player.cardsOnTable.size() >= 4 || !player.cardsInHand.isEmpty()) {
                return;
            }

            String finishGo = "0";

            card.prepareForAnimation(true, true);

            // Cards after the removed one move one slot left, so they also get ready to animate to
            // their new positions on the next draw.
            for(int i = index + 1; i < player.cardsOnTable.size(); i++) {
                Card c = player.cardsOnTable.get(i);
                c.prepareForAnimation(true, true);
            }

            player.cardsOnTable.remove(card);
            player.cardsInHand.add(card);

            // If a closed card is taken in the middle of a turn that already has plays, the turn
            // is checked again to see whether it can continue.
            if (player.name.equals(game().currentGoPlayer) && !goneCards.isEmpty()) {
                if (game().canPlayerAddCard()) {
                    redButtonAction = 2;
                } else {
                    finishGo = "1";
                    finishThisPlayerGo();
                }
            }

            postInvalidate();
            NetworkConnection.output.println("command: take_closed_card; player: " + player.name + "; card: " + card.toString() + "; finish_go: " + finishGo);

        } else { // Open cards
            // Open cards are selectable only in card-change mode. Selecting the same card twice
            // clears the selection.
            if (!isCardChangeMode) {
                return;
            }

            selectedCardOnTable = selectedCardOnTable == card ? null : card;

            postInvalidate();
        }
    }

    private void onRedButtonClick() {

        // Leaving card-change mode only resets local state and sends no command.
        if (isCardChangeMode) {
            isCardChangeMode = false;
            selectedCardOnTable = null;
            postInvalidate();
            disableTouchEvent();
        } else if (redButtonAction == 1 || redButtonAction == 4) {
            redButtonAction = 0;
            game().beginGame();
        } else if (redButtonAction == 2) {
            finishThisPlayerGo();
            postInvalidate();
            NetworkConnection.output.println("command: finish_go; player: " + NetworkConnection.userLogin);
        } else if (redButtonAction == 3) {
            redButtonAction = 0;
            GameActivity.Player player = game().getThisPlayer();

            for (Card card : game().beatCards) {
                card.prepareForAnimation(false, false);
            }

            player.cardsInHand.addAll(game().beatCards);
            game().beatCards.clear();

            player.sortCardsInHand();
            game().switchGoToNextPlayer();

            postInvalidate();

            NetworkConnection.output.println("command: take_cards; player: " + player.name);
        }
    }

    private void onExitButtonClick() {
        // The exit needs no confirmation when there are no players or the creator is alone;
        // otherwise a yes/no dialog asks first, and "Нет" is ignored by the shared listener.
        if (game().players.isEmpty() || (game().players.size() == 1 && game().isGameCreator)) {
            exitFromGame();
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        exitFromGame();
                    }
                }
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setMessage("Хотите завершить игру?")
                    .setPositiveButton("Да", dialogClickListener)
                    .setNegativeButton("Нет", dialogClickListener).show();
        }
    }

    private void exitFromGame() {
        // The exit command is sent first, then the static game reference is cleared before the
        // activity finishes.
        NetworkConnection.output.println("command: player_exited");
        CommunicationThread.game = null;
        game().finish();
    }

    private void finishThisPlayerGo() {
        // The button and goneCards are reset before the activity is told the turn is over.
        redButtonAction = 0;
        goneCards.clear();
        game().finishPlayerGo(game().getThisPlayer());
    }

    /**
     * Runs 2 seconds later on the UI thread, which draws the same lists, and schedules itself again
     * while any card is still animating.
     */
    public void performCard3Action() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // While any card is still animating, the check repeats every two seconds.
                if (isAnimatedCard()) {
                    performCard3Action();
                } else {
                    // Walking backwards keeps remove(i) from shifting indices that have not been
                    // visited yet. Cards with seniority 3 move to outCards.
                    for (int i = game().beatCards.size() - 1; i >= 0; i--) {
                        Card card = game().beatCards.get(i);
                        card.prepareForAnimation(false, true);
                        if (card.seniority == 3) {
                            game().outCards.add(game().beatCards.remove(i));
                        }
                    }

                    // Any cards left in the pile go to the current player's hand, and the turn
                    // passes on in every case.
                    if (!game().beatCards.isEmpty()) {
                        GameActivity.Player player = game().findPlayer(game().currentGoPlayer);

                        if (player != null) {
                            player.cardsInHand.addAll(game().beatCards);
                            game().beatCards.clear();
                            player.sortCardsInHand();
                        }
                    }

                    game().switchGoToNextPlayer();

                    postInvalidate();
                }
            }
        }, 2000);
    }

    public boolean isAnimatedCard() {
        // Scans the whole card set, not just the lists that are drawn.
        for (Card card : GameActivity.cardsSet) {
            if (card.isAnimated) return true;
        }
        return false;
    }

    /**
     * Counts the run of equal seniority at the end of goneCards and returns true only for exactly
     * four. Example: seniorities 7, 9, 9, 9, 9 give true; five 9s give false; an empty list gives
     * false.
     */
    public boolean are4LastGoneCardsSame() {
        Card lastCard = Card.getLast(goneCards);
        if (lastCard != null) {
            int n = 1;
            for (int i = goneCards.size() - 2; i >=0; i--) {
                if (goneCards.get(i).seniority == lastCard.seniority) {
                    n++;
                } else {
                    break;
                }
            }
            return n == 4;
        }
        return false;
    }

    private void showMessageAboutWrongGo() {
        // Calls made while the message is showing are ignored, so the three-second timer is not
        // restarted.
        if (showMsgAboutWrongGo) return;
        showMsgAboutWrongGo = true;
        postInvalidate();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showMsgAboutWrongGo = false;
                postInvalidate();
            }
        }, 3000);
    }

    private void drawCenteredText(Canvas canvas, String text, RectF r) {
        paint.getTextBounds(text, 0, text.length(), rect);
        // The baseline sits half the spare height above the bottom. Example: a 60 px box with 20
        // px text puts the baseline 21 px above the bottom.
        canvas.drawText(text, r.left + r.width() / 2f, r.bottom - (r.height() - rect.height()) / 2f - 1, paint);
    }

    private int getCardWidth() {
        // The width keeps the aspect ratio of the first card's original image at 24% of the
        // height. Example: height 1000 gives a card height of 240; a 200x300 image has scale 1.25
        // and width 160.
        Bitmap b = GameActivity.cardsSet.get(0).originalBitmap;
        float scale = (float) b.getHeight() / percentsToPx(cardHeightInPercents);
        return (int) (b.getWidth() / scale);
    }

    public int percentsToPx(float percents, boolean useViewWidth) {
        // Returns 0 before layout, when the view size is still 0. Example: height 800 at 2.9%
        // gives 23.
        return (int) ((useViewWidth ? getWidth() : getHeight()) / 100f * percents);
    }

    public int percentsToPx(float percents) {
        return percentsToPx(percents,false);
    }

    /**
     * A mirror of this player's layout, centred on player_x: tilts are reversed, upright cards
     * drop 2 px instead of rising, and the hand is shown face down at full size below the photo.
     */
    private void drawPlayer(Canvas canvas, GameActivity.Player player, int player_x) {
        int card_distance;

        int cardWidth = getCardWidth();
        int spaceBetweenCardsOnDesktop = percentsToPx(0.5f, true);
        int reducedCardWidth = (int) (cardWidth * reducedCardFactor);

        int start_x = player_x - (3 * reducedCardWidth) / 2 + reducedCardWidth / 2 - spaceBetweenCardsOnDesktop;
        int x = start_x;
        int y = percentsToPx(29);

        // Draw three closed cards
        for (int i = 0; i < player.cardsOnTable.size() && i < 3; i++) {
            Card card = player.cardsOnTable.get(i);

            if (i == 1) {
                card.angle = 0;
            } else {
                card.angle = i < 1 ? 4 : -4;
            }

            card.x = x;
            card.y = card.angle == 0 ? y + 2 : y;
            drawCard(canvas, card, true, true);
            x += reducedCardWidth + spaceBetweenCardsOnDesktop;
        }

        // Draw three open cards
        x = start_x;
        y = percentsToPx(27);

        for (int i = 3; i < player.cardsOnTable.size(); i++) {
            Card card = player.cardsOnTable.get(i);

            if (i == 4) {
                card.angle = 0;
            } else {
                card.angle = i < 4 ? 4 : -4;
            }

            card.x = x;
            card.y = card.angle == 0 ? y + 2 : y;
            drawCard(canvas, card, true);
            x += reducedCardWidth + spaceBetweenCardsOnDesktop;
        }

        // 60% of the width is split by hand size and by the number of other players, then capped.
        // Example: width 1000, five cards, three players gives 600 / 5 / 2 = 60. onDraw calls this
        // only with more than one player, so the divisor is never zero.
        card_distance = percentsToPx(60, true) / (player.cardsInHand.size() > 0 ? player.cardsInHand.size() : 1) / (game().players.size() - 1);
        int max_card_distance = cardWidth - percentsToPx(2, true);

        if (card_distance > max_card_distance) {
            card_distance = max_card_distance;
        }

        // Centres the hand on player_x in the same way as this player's hand.
        x = player_x - player.cardsInHand.size() * card_distance / 2 + card_distance / 2;
        y = percentsToPx(19);

        int i = 1;
        for (Card c : player.cardsInHand) {
            if (player.cardsInHand.size() == 2) {
                c.angle = (i == 1 ? 4 : -4);
            } else if (player.cardsInHand.size() > 2) {
                if (i == player.cardsInHand.size() / 2 + 1) {
                    c.angle = 0;
                } else {
                    c.angle = i <= player.cardsInHand.size() / 2 ? 4 : -4;
                }
            }

            c.x = x;
            c.y = c.angle == 0 ? y + 2 : y;
            drawCard(canvas, c, false, true);
            x += card_distance;
            i++;
        }

        Bitmap playerPhoto;
        if (player.photo == null) {
            playerPhoto = Arabka.anonymousPlayerPhoto;
        } else {
            playerPhoto = player.photo;
        }

        int playerPictureHeight = percentsToPx(playerPictureHeightInPercents);
        float scale = (float) playerPhoto.getHeight() / playerPictureHeight;
        int width = (int) (playerPhoto.getWidth() / scale);
        int x1 = player_x - width / 2;
        int y1 = percentsToPx(1);

        sourceRect.set(0, 0, playerPhoto.getWidth() - 1, playerPhoto.getHeight() - 1);
        destinationRect.set(x1, y1, x1 + width, y1 + playerPictureHeight);

        canvas.drawBitmap(playerPhoto, sourceRect, destinationRect, null);
        // Drawn with the shared paint's current colour, size and alignment as onDraw left them.
        canvas.drawText(player.fullName, player_x + (width / 2) - 5, percentsToPx(5f), paint);
    }

    public void drawGameCards(Canvas canvas) {
        int angle = -12;
        // With a null canvas the method only assigns positions from the view size and draws
        // nothing.
        int x = (canvas == null ? getWidth() : canvas.getWidth()) - getCardWidth() / 2 - 20;
        GameActivity game = game();

        // Walks from the last card to the first, so card 0 is drawn last, on top. The first card
        // drawn tilts -12 degrees, then 0, 1, 2 and so on, each 3 px further left.
        for (int i = game.gameCards.size() - 1; i >= 0; i--) {
            Card card = game.gameCards.get(i);
            card.x = x;
            card.y = canvas == null ? getHeight() / 2 : canvas.getHeight() / 2;
            card.angle = angle;
            if (canvas != null) drawCard(canvas, card, true, true);
            angle = angle == -12 ? 0 : angle + 1;
            x -= 3;
        }
    }

    Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight){

        // Creates a new bitmap with the source's config and draws the source stretched into it.
        Bitmap b = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());
        Canvas c = new Canvas(b);

        sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        destinationRect.set(1, 1, newWidth - 1, newHeight - 1); // Leaves a 1px border around the scaled image.

        c.drawBitmap(bitmap, sourceRect, destinationRect, scaleBitmapPaint);

        return b;
    }

    void drawCard(Canvas canvas, Card card, boolean reduce, boolean closed){
        Bitmap b;

        int cardX = card.x;
        int cardY = card.y;
        int cardAngle = card.angle;
        boolean reduceCard = reduce;
        boolean closedCard = closed;

        // Card images are scaled lazily on the first draw, at the view size of that moment.
        if (card.bitmap == null) {
            int cardWidth = getCardWidth();
            int cardHeight = percentsToPx(cardHeightInPercents);
            card.bitmap = scaleBitmap(card.originalBitmap, cardWidth, cardHeight);
            card.reducedBitmap = scaleBitmap(card.originalBitmap, (int) (cardWidth * reducedCardFactor), (int) (cardHeight * reducedCardFactor));
        }

        // The caller has already set card.x and card.y as the target. Example: start (100, 500)
        // and target (400, 200) step by (10, -10) per frame; once the current point is within 3 px
        // of the target, animation stops and the card is drawn at the target with the caller's
        // look.
        if (card.isAnimated) {
            double dx = (cardX - card.startX) / animationFactor;
            double dy = (cardY - card.startY) / animationFactor;

            card.curentX += dx;
            card.curentY += dy;

            rect.set(cardX - 3, cardY - 3, cardX + 3, cardY + 3);

            if (rect.contains((int) card.curentX, (int) card.curentY)) {
                card.isAnimated = false;
            } else {
                cardX = (int) card.curentX;
                cardY = (int) card.curentY;
                cardAngle = card.animatedAngle;
                reduceCard = card.isReducedWhenAnimated;
                closedCard = card.isClosedWhenAnimated;
            }
        }

        if (closedCard) {
            // Types below 3 use the red back and all others the black back.
            if (card.type < 3) {
                b = reduceCard ? reducedRedShirt : redShirt;
            } else {
                b = reduceCard ? reducedBlackShirt : blackShirt;
            }
        } else {
            b = reduceCard ? card.reducedBitmap : card.bitmap;
        }

        matrix.reset();
        // Centres the bitmap on the origin, rotates it about its centre, then moves it to the card
        // position.
        matrix.postTranslate(-b.getWidth() / 2, -b.getHeight() / 2);
        matrix.postRotate(cardAngle);
        matrix.postTranslate(cardX, cardY);

        canvas.drawBitmap(b, matrix, paint);
    }

    /**
     * Face-up card, reduced or full size.
     */
    void drawCard(Canvas canvas, Card card, boolean reduce) {
        drawCard(canvas, card, reduce, false);
    }

    /**
     * Face-up card at full size.
     */
    void drawCard(Canvas canvas, Card card) {
        drawCard(canvas, card, false, false);
    }

}
