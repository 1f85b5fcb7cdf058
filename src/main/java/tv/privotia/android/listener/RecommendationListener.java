/*
 * Single no-argument callback signalling that recommendation slides were updated.
 */
package tv.privotia.android.listener;

public interface RecommendationListener {
    public void onRecommendationSlidesUpdated();
}
