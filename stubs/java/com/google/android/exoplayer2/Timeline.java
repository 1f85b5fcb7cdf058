// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.Timeline.
package com.google.android.exoplayer2;

/** The windows of the prepared media; the stand-in player shows one window per prepared source. */
public abstract class Timeline {

    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            throw new IndexOutOfBoundsException();
        }
    };

    /** One window of a timeline. */
    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
    }

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window);

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }
}
