// Stand-in for the Appboy (Braze) Android SDK 2.x: com.appboy.ui.feed.AppboyFeedManager.
package com.appboy.ui.feed;

import com.appboy.ui.feed.listeners.IFeedClickActionListener;

/** Holds the listener for card clicks; the stand-in has no feed, so no card is clicked. */
public class AppboyFeedManager {

    private static final AppboyFeedManager INSTANCE = new AppboyFeedManager();

    private IFeedClickActionListener feedCardClickActionListener;

    private AppboyFeedManager() {}

    public static AppboyFeedManager getInstance() {
        return INSTANCE;
    }

    public void setFeedCardClickActionListener(IFeedClickActionListener listener) {
        feedCardClickActionListener = listener;
    }
}
