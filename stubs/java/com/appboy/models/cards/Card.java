// Stand-in for the Appboy (Braze) Android SDK 2.x: com.appboy.models.cards.Card.
package com.appboy.models.cards;

/** A news feed card. */
public abstract class Card {

    /** The card's link, or null. */
    public abstract String getUrl();
}
