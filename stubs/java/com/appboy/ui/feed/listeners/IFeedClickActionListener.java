// Stand-in for the Appboy (Braze) Android SDK 2.x: com.appboy.ui.feed.listeners.IFeedClickActionListener.
package com.appboy.ui.feed.listeners;

import android.content.Context;

import com.appboy.models.cards.Card;
import com.appboy.ui.actions.IAction;

public interface IFeedClickActionListener {

    /** True when the click was handled and the default action is to be skipped. */
    boolean onFeedCardClicked(Context context, Card card, IAction action);
}
