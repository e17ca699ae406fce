package com.valtavik.ta.model;

import com.valtavik.ta.model.error.InvalidFigureException;

import java.util.List;

/**
 * The Class TACard.
 */
public final class TACard
{
	/**
	 * The color.
	 * The color of the card see {@link com.valtavik.ta.model.Color TAColor}.
	 */
	private int color;
	
	/**
	 * The figure of the card.
	 */
	private Figure figure;
	
	/**
	 * The unique key built from the color and the figure type.
	 */
	private int uniqueKey;
	
	/**
	 * Instantiates a new the card.
	 *
	 * @param cardColor the card color
	 * @param paramFigure the figure, must not be null
	 */
	TACard(final int cardColor, final Figure paramFigure){
		// The check runs before assignment, so the key computation below never reads a null
		// figure.
		if(paramFigure == null){
			throw new InvalidFigureException("Figure cannot be null", -1);
		}
		this.color = cardColor;
		this.figure = paramFigure;
		// Example: color 0 with type 0 gives 11, and color 2 with type 5 gives 36. Keys are
		// distinct for types 0 to 9; type 10 overlaps the next color, e.g. color 0 type 10 and
		// color 1 type 0 both give 21.
		this.uniqueKey = (cardColor + 1) *  10 + paramFigure.getType() + 1; 
	}

	/**
	 * Gets the color.
	 *
	 * @return the color value see {@link com.valtavik.ta.model.Color Color}.
	 */
	public final int getColor() {
		return color;
	}

	/**
	 * Gets the figure.
	 * 
	 * @return the figure of the card
	 */
	public final Figure getFigure() {
		// figure is only set in the constructor, which already rejects null.
		if(figure == null){
			throw new InvalidFigureException("Figure cannot be null", uniqueKey);
		}
		return figure;
	}

	/**
	 * Equals.
	 *
	 * @param obj the object
	 * @return true, if both object are equal
	 */
	@Override
	public final boolean equals(final Object obj){
		if(obj instanceof TACard){
			TACard card = (TACard)obj;
			// Cards are equal only when color and figure type match, so equal cards always
			// share a key, which keeps equals consistent with hashCode.
			return (card.color == color && card.figure.getType() == figure.getType());
		}
		return false;
	}

	/**
	 * hashCode.
	 *
	 * @return the integer
	 */
	@Override
	public final int hashCode(){
		return uniqueKey;
	}

	/**
	 * Gets the figure value.
	 *
	 * @return the figure value.
	 */
	public final int getFigureValue(){
		return getFigure().getNormalRank();
	}
	
	/**
	 * Returns the figure followed by the color symbol.
	 *
	 * @return the string
	 */
	@Override
	public final String toString(){
		StringBuilder sb = new StringBuilder(5);
		// Color 4 shows the numeric rank instead of the figure text.
		if(4 == this.color){
			sb.append(getFigure().getNormalRank());
			sb.append(" ");
		}else{
			sb.append(getFigure().toString());
			sb.append(" ");
		}
		sb.append(Color.getSymbol(this.color));
		return sb.toString();
	}
	
	/**
	 * Join cards using stringBuilder for performance to string method.
	 *
	 * @param cards the cards
	 * @return the string
	 */
	public static String joinCards(List<TACard> cards){
		// 7 characters per card is only a sizing estimate. A null list throws here.
		StringBuilder sb = new StringBuilder(cards.size() * 7);
		for(TACard card : cards){
			// The separator goes only between cards, so an empty list gives "".
			if(sb.length() > 0){
				sb.append(" | ");
			}
			sb.append(card.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Gets the uniqueKey.
	 *
	 * @return the int
	 */
	public final int getUniqueKey(){
		return uniqueKey;
	}
}
