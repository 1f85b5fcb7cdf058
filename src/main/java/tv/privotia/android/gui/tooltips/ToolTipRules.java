/*
 * Chooses which tooltip kind a screen should show, if any, from the state in ToolTipData and the
 * limits in RemoteConfig. The two selection methods repeat one pattern per kind. When a kind
 * passes its gates but its skip counter is still below the max, the counter is incremented, so
 * each call is itself a counted skip and repeated calls move tips toward being shown.
 * checkNextTolTip chains one tip after another, and onToolTipActionDone feeds user actions back
 * into the counters.
 */
package tv.privotia.android.gui.tooltips;

import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.playlist.data.Cache;

/**
 * Decides which tooltip to offer. A kind qualifies only when its action count is below the ignore
 * threshold, it is not committed, and the capping time has passed since it was last shown; then its
 * skip counter must have reached the maximum.
 */
public class ToolTipRules {

    public static final ToolTipRules ourInstance = new ToolTipRules();

    public static ToolTipRules getInstance() {
        return ourInstance;
    }

    public enum ToolTipKind {
        AddFavorite,
        AutomaticDownload,
        PlayClip,
        OpenCatalog,
        RemoveShow
    }

    /**
     * The remote capping time (getToolTipCappingSecs), strictly exceeded.
     */
    private boolean isTimeFor(ToolTipKind tipToCheck) {

        // A last-shown of 0, as resetValues writes, makes the elapsed time the full epoch time, so
        // the check passes. With a capping of 60 s the threshold is 60000 ms, and a tip shown 30 s
        // ago fails because 30000 > 60000 is false.
        long lastShown = ToolTipData.getInstance().getToolTipLastShown(tipToCheck);
        long timeElapsed = System.currentTimeMillis() - lastShown;
        long minTimeElapsed = 1000 * RemoteConfig.getInstance().getToolTipCappingSecs();
        return timeElapsed > minTimeElapsed;
    }

    public ToolTipKind checkNextTolTip(ToolTipKind currentTolTip) {

        ToolTipData toolTipData = ToolTipData.getInstance();

        // Offers AutomaticDownload after AddFavorite outside instant apps while AddFavorite is not
        // committed. No counters, capping or AutomaticDownload state are checked, and any other
        // current kind, or null, gives null.
        if (ToolTipKind.AddFavorite.equals(currentTolTip)) {
            if (!InstantAppHelper.isInstantApp()) {
                if (!toolTipData.isToolTipCommited(ToolTipKind.AddFavorite)) {
                    return ToolTipKind.AutomaticDownload;
                }
            }
        }

        return null;
    }

    public ToolTipKind getToolTipTypeForProgramActivity() {

        ToolTipData toolTipData = ToolTipData.getInstance();
        RemoteConfig remoteConfig = RemoteConfig.getInstance();

        // 1 rule for open catalogue
        if (toolTipData.getActionCount(ToolTipKind.OpenCatalog) < remoteConfig.getToolTipIgnoreActionCount()) {
            if (!toolTipData.isToolTipCommited(ToolTipKind.OpenCatalog)) {
                if (isTimeFor(ToolTipKind.OpenCatalog)) {

                    int count = toolTipData.getToolTipCountNotShown(ToolTipKind.OpenCatalog);

                    if (count >= toolTipData.getMaxValueToolTipCount(ToolTipKind.OpenCatalog)) {
                        return ToolTipKind.OpenCatalog;
                    } else {
                        // With a max of 2, the first two qualifying calls raise the counter from 0
                        // to 1 and from 1 to 2, and the third returns OpenCatalog.
                        toolTipData.incrementToolTipCountNotShown(ToolTipKind.OpenCatalog);
                    }
                }
            }
        }

        return null;
    }

    /**
     * PlayClip is evaluated for every position, so its counter can advance even when another kind
     * ends up returned.
     */
    public ToolTipKind getToolTipTypeForSlotActivity(int position) {

        ToolTipKind kind = null;

        ToolTipData toolTipData = ToolTipData.getInstance();
        RemoteConfig remoteConfig = RemoteConfig.getInstance();

        // 1 rule for Play Clip
        if (toolTipData.getActionCount(ToolTipKind.PlayClip) < remoteConfig.getToolTipIgnoreActionCount()) {
            if (!toolTipData.isToolTipCommited(ToolTipKind.PlayClip)) {
                if (isTimeFor(ToolTipKind.PlayClip)) {

                    int count = toolTipData.getToolTipCountNotShown(ToolTipKind.PlayClip);

                    if (count >= toolTipData.getMaxValueToolTipCount(ToolTipKind.PlayClip)) {
                        kind = ToolTipKind.PlayClip;
                    } else {
                        toolTipData.incrementToolTipCountNotShown(ToolTipKind.PlayClip);
                    }
                }
            }
        }

        // 1 rule for First Slot tips
        if (position == 0) {

            //Add Favorites
            if (toolTipData.getActionCount(ToolTipKind.AddFavorite) < remoteConfig.getToolTipIgnoreActionCount()) {
                if (!toolTipData.isToolTipCommited(ToolTipKind.AddFavorite)) {
                    if (isTimeFor(ToolTipKind.AddFavorite)) {

                        int count = toolTipData.getToolTipCountNotShown(ToolTipKind.AddFavorite);

                        if (count >= toolTipData.getMaxValueToolTipCount(ToolTipKind.AddFavorite)) {
                            // At position 0 this overwrites a PlayClip choice made above.
                            kind = ToolTipKind.AddFavorite;
                        } else {
                            toolTipData.incrementToolTipCountNotShown(ToolTipKind.AddFavorite);
                        }
                    }
                }
            }
        }

        // 1 rule for Second Slot tips
        if (kind == null && position == 1) {

            //Automatic Download
            if (!InstantAppHelper.isInstantApp()) {
                // Reached only at position 1 with no PlayClip choice; this method never offers the
                // tip inside an instant app.
                if (toolTipData.getActionCount(ToolTipKind.AutomaticDownload) < remoteConfig.getToolTipIgnoreActionCount()) {
                    if (!toolTipData.isToolTipCommited(ToolTipKind.AutomaticDownload)) {
                        if (isTimeFor(ToolTipKind.AutomaticDownload)) {

                            int count = toolTipData.getToolTipCountNotShown(ToolTipKind.AutomaticDownload);

                            if (count >= toolTipData.getMaxValueToolTipCount(ToolTipKind.AutomaticDownload)) {
                                kind = ToolTipKind.AutomaticDownload;
                            } else {
                                toolTipData.incrementToolTipCountNotShown(ToolTipKind.AutomaticDownload);
                            }
                        }
                    }
                }
            }
        }

        // 1 rule for All Slot tips
        if (kind == null && position > 0) {
            //Remove Shows

            if (toolTipData.getActionCount(ToolTipKind.RemoveShow) < remoteConfig.getToolTipIgnoreActionCount()) {
                // Reached for any positive position with no kind chosen yet, so at position 1 a
                // chosen PlayClip or AutomaticDownload skips it.
                if (!toolTipData.isToolTipCommited(ToolTipKind.RemoveShow)) {
                    if (isTimeFor(ToolTipKind.RemoveShow)) {
                        // More than 10 cached slots are also required; with 10 or fewer the
                        // counter is left unchanged.
                        if (Cache.getSlots().size() > 10) {

                            int count = toolTipData.getToolTipCountNotShown(ToolTipKind.RemoveShow);

                            if (count >= toolTipData.getMaxValueToolTipCount(ToolTipKind.RemoveShow)) {
                                return ToolTipKind.RemoveShow;
                            } else {
                                toolTipData.incrementToolTipCountNotShown(ToolTipKind.RemoveShow);
                            }
                        }
                    }
                }
            }
        }

        return kind;
    }

    /**
     * The skip counter restarts at 0 and the action count rises. With an ignore count of 3, after
     * three actions the first gate (3 < 3) fails and the selection methods stop offering the kind.
     */
    public void onToolTipActionDone(ToolTipKind toolTipType) {

        ToolTipData toolTipData = ToolTipData.getInstance();
        toolTipData.setToolTipCountNotShown(0, toolTipType);
        toolTipData.incremnetActionCount(toolTipType);
    }
}
