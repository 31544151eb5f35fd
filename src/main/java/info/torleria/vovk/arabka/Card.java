package info.torleria.vovk.arabka;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Card instances come from GameActivity.cardsSet, and fromString hands back those same objects.
 * Without an equals override, indexOf, remove and contains on card lists match by identity.
 */
public class Card {
    public int seniority;
    public int type;
    public Bitmap originalBitmap = null; //Оригинальный вид карты.
    public Bitmap bitmap = null; //Вид используемый при отрисовке с учетом угла.
    public Bitmap reducedBitmap = null; //Вид при отрисовке скрытой карты. Например карты лежащей на столе.
    public int x;
    public int y;
    public int angle;

    public boolean isAnimated = false; //Признак, является ли карта анимированной, то есть движется ли она сейчас.
    public boolean isClosedWhenAnimated = false; //Признак, должна ли карта быть показана в закрытом виде во время анимации.
    public boolean isReducedWhenAnimated = false; //Признак, должна ли карта быть показана в сжатом виде во время анимации.
    public double startX; //Начало координат тректории полета анимированной карты.
    public double startY;
    public double curentX;
    public double curentY;
    public int animatedAngle;

    Card() {}

    /**
     * Seniorities below 4, and 10, count as bonus cards.
     */
    public boolean isBonus(){
        return ((seniority < 4) || (seniority == 10));
    }

    /**
     * The order of checks matters. A 3 can never be beaten, even by a bonus card. A bonus card
     * beats anything else, and any card beats a 2. Otherwise this card needs equal or higher
     * seniority.
     */
    public boolean canCloseOtherCard(Card card){
        //Возвращает true, если карта card может быть побита картой this, иначе false.
        if (card.seniority == 3) return false;
        if (isBonus()) return true;
        if(card.seniority == 2) return true;
        if (seniority < card.seniority) return  false;
        return true;
    }

    /**
     * Records the current position and angle as the start of the flight.
     */
    public void prepareForAnimation(boolean toClose, boolean toReduce){
        isAnimated = true;
        isClosedWhenAnimated = toClose;
        isReducedWhenAnimated = toReduce;
        startX = x;
        startY = y;
        curentX = x;
        curentY = y;
        animatedAngle = angle;
    }

    /**
     * Seniority 12 with type 3 gives "c3". Two characters result only for seniority 0–15 and a
     * one-digit type.
     */
    @Override
    public String toString() {
        //Возвращает текстовое представление карты.
        //Каждая карта - это 2 символа. Первый - значение старшинства в шестнадцатеричной системе исчисления, второй - значение типа карты.
        return Integer.toHexString(seniority) + String.valueOf(type);
    }

    /**
     * Uses only the first two characters, so a shorter string throws. Returns null when no card in
     * cardsSet matches.
     */
    public static Card fromString(String cardString){
        //Возвращает карту по ее текстовому представлению.
        char[] charArray = cardString.toCharArray();
        int cardSeniority = Integer.parseInt(String.valueOf(charArray[0]), 16);
        int cardType = Integer.parseInt(String.valueOf(charArray[1]));
        for(Card card : GameActivity.cardsSet){
            if ((card.seniority == cardSeniority) && (card.type == cardType)) return card;
        }
        return null;
    }

    public static Card getLast(List<Card> cardsList){
        //Возвращает последнюю карту из списка, или null в случае пустого спика.
        if (cardsList.isEmpty()){
            return null;
        }
        return cardsList.get(cardsList.size() - 1);
    }
}
