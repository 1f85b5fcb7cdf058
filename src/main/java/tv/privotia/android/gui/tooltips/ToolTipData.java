/*
 * Keeps the per-kind tooltip state that ToolTipRules reads and updates: a skip counter, a
 * committed flag, a last-shown time and an action count. Each value is stored through
 * PreferenceManager under the string id from getToolTipId. Per-kind starting values and limits
 * come from RemoteConfig through switches over ToolTipKind. The class has no fields besides its
 * shared instance, so every stored value is read back through PreferenceManager.
 */
package tv.privotia.android.gui.tooltips;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import tv.privotia.android.R;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.util.PreferenceManager;

public class ToolTipData {

    public static ToolTipData instance = new ToolTipData();

    /**
     * Starting value of a kind's skip counter, read from RemoteConfig on each call. Every current
     * kind has a case, so the trailing 0 is unreached for this enum, and a null kind throws
     * NullPointerException at the switch.
     */
    private int getDefaultValueToolTipCount(ToolTipRules.ToolTipKind kind) {
        RemoteConfig remoteConfig = RemoteConfig.getInstance();

        switch (kind) {
            case AddFavorite:
                return remoteConfig.getDefaultValueToolTipCountAddFavorite();
            case AutomaticDownload:
                return remoteConfig.getDefaultValueToolTipCountAutomaticDownload();
            case PlayClip:
                return remoteConfig.getDefaultValueToolTipCountPlayClip();
            case OpenCatalog:
                return remoteConfig.getDefaultValueToolTipCountOpenCatalog();
            case RemoveShow:
                return remoteConfig.getDefaultValueToolTipCountShownRemoveShow();
        }

        return 0;
    }

    public static ToolTipData getInstance() {
        return instance;
    }

    private void resetToolTipLastShown(ToolTipRules.ToolTipKind toolTipType) {
        PreferenceManager.setKeyToolTipLastShown(0, getToolTipId(toolTipType));
    }

    /**
     * Writes 0 to the kind's action count; resetValues is its only caller.
     */
    private void setActionCount(ToolTipRules.ToolTipKind toolTipType) {
        PreferenceManager.setKeyActionCount(0, getToolTipId(toolTipType));
    }

    public int getActionCount(ToolTipRules.ToolTipKind toolTipType) {
        int count = PreferenceManager.getKeyActionCount(getToolTipId(toolTipType));
        return count;
    }

    /**
     * Threshold the skip counter must reach before ToolTipRules offers the kind; a max of 0 lets
     * the kind qualify on its first check that passes the other gates.
     */
    public int getMaxValueToolTipCount(ToolTipRules.ToolTipKind kind) {
        RemoteConfig remoteConfig = RemoteConfig.getInstance();

        switch (kind) {
            case AddFavorite:
                return remoteConfig.getMaxValueToolTipCountAddFavorite();
            case AutomaticDownload:
                return remoteConfig.getMaxValueToolTipCountAutomaticDownload();
            case PlayClip:
                return remoteConfig.getMaxValueToolTipCountPlayClip();
            case OpenCatalog:
                return remoteConfig.getMaxValueToolTipCountOpenCatalog();
            case RemoveShow:
                return remoteConfig.getMaxValueToolTipCountRemoveShow();
        }

        return 0;
    }

    public int getToolTipCountNotShown(ToolTipRules.ToolTipKind kind) {
        return PreferenceManager.getKeyToolTipCountNotShown(getToolTipId(kind), getDefaultValueToolTipCount(kind));
    }

    /**
     * Inverse of getToolTipId; any other string, null included, gives null because equals is
     * called on the literal.
     */
    public ToolTipRules.ToolTipKind getToolTipFromId(String id) {
        if ("AddFavorite".equals(id)) {
            return ToolTipRules.ToolTipKind.AddFavorite;
        }

        if ("AutomaticDownload".equals(id)) {
            return ToolTipRules.ToolTipKind.AutomaticDownload;
        }

        if ("PlayClip".equals(id)) {
            return ToolTipRules.ToolTipKind.PlayClip;
        }

        if ("OpenCatalog".equals(id)) {
            return ToolTipRules.ToolTipKind.OpenCatalog;
        }

        if ("RemoveShow".equals(id)) {
            return ToolTipRules.ToolTipKind.RemoveShow;
        }

        return null;
    }

    /**
     * These ids are the key part of every stored per-kind value, so changing one detaches that
     * kind from its stored state.
     */
    public String getToolTipId(ToolTipRules.ToolTipKind kind) {
        String id = "";

        switch (kind) {
            case AddFavorite:
                id = "AddFavorite";
                break;
            case AutomaticDownload:
                id = "AutomaticDownload";
                break;
            case PlayClip:
                id = "PlayClip";
                break;
            case OpenCatalog:
                id = "OpenCatalog";
                break;
            case RemoveShow:
                id = "RemoveShow";
                break;
        }

        return id;
    }

    public long getToolTipLastShown(ToolTipRules.ToolTipKind toolTipType) {
        return PreferenceManager.getKeyToolTipLastShown(getToolTipId(toolTipType));
    }

    public String getToolTipText(Context context, ToolTipRules.ToolTipKind toolTipType) {
        String text = "";

        switch(toolTipType) {
            case AddFavorite :
                text = context.getString(R.string.ToolTipAddFavorite);
                break;
            case AutomaticDownload :
                text = context.getString(R.string.ToolTipAutomaticDownload);
                break;
            case OpenCatalog :
                text = context.getString(R.string.ToolTipOpenCatalog);
                break;
            case PlayClip :
                text = context.getString(R.string.ToolTipPlayClip);
                break;
            case RemoveShow :
                text = context.getString(R.string.ToolTipRemoveShow);
                break;

        }

        return text;
    }

    /**
     * Multi-line report of the remote capping and ignore settings and, per kind, its counter, max,
     * last-shown time, remaining capping seconds, committed flag and action count.
     */
    public String getValuesAsText() {

        Calendar cal = Calendar.getInstance();

        StringBuilder sb = new StringBuilder();
        sb.append("Capping (Seconds): ").append(RemoteConfig.getInstance().getToolTipCappingSecs()).append("\n");
        sb.append("Action Ignore Count: ").append(RemoteConfig.getInstance().getToolTipIgnoreActionCount()).append("\n");
        sb.append("\n");

        for (ToolTipRules.ToolTipKind kind : ToolTipRules.ToolTipKind.values()) {
            sb.append(getToolTipId(kind)).append(":").append("\n");
            sb.append("  ").append("count: ").append(PreferenceManager.getKeyToolTipCountNotShown(getToolTipId(kind), getDefaultValueToolTipCount(kind)));
            sb.append(", max: ").append(getMaxValueToolTipCount(kind));

            // Shows day, month, hour and minute only; a last-shown of 0 prints the epoch in the
            // device time zone.
            SimpleDateFormat date_format = new SimpleDateFormat("dd.MM HH:mm");
            cal.setTimeInMillis(getToolTipLastShown(kind));
            String date = date_format.format(cal.getTime());

            sb.append("\n");
            sb.append("  ").append("shown: ").append(date);

            // Remaining capping seconds: a capping of 3600 and a tip shown 1000 s ago prints 3600
            // - 1000 = 2600. Past 3600 s it prints 0, and exactly 3600 also gives 0 through the
            // else branch.
            long capping = ((System.currentTimeMillis() - getToolTipLastShown(kind)) / 1000);
            if (capping > RemoteConfig.getInstance().getToolTipCappingSecs()) {
                capping = 0;
            } else {
                capping = RemoteConfig.getInstance().getToolTipCappingSecs() - capping;
            }
            sb.append(", capping: ").append(capping);
            sb.append("\n");
            sb.append("  ").append("commited: ").append(isToolTipCommited(kind));
            sb.append(", action count: ").append(getActionCount(kind));
            sb.append("\n\n");
        }

        return sb.toString();
    }

    /**
     * Reads through getToolTipCountNotShown, so the remote default takes part, then writes the
     * value plus one.
     */
    public void incrementToolTipCountNotShown(ToolTipRules.ToolTipKind kind) {
        int count = getToolTipCountNotShown(kind) + 1;
        setToolTipCountNotShown(count, kind);
    }

    /**
     * ToolTipRules.onToolTipActionDone calls this each time a kind's action is performed.
     */
    public void incremnetActionCount(ToolTipRules.ToolTipKind toolTipType) {
        int count = PreferenceManager.getKeyActionCount(getToolTipId(toolTipType));
        count++;
        PreferenceManager.setKeyActionCount(count, getToolTipId(toolTipType));
    }

    /**
     * Both selection methods in ToolTipRules skip a committed kind; the tooltip's action button in
     * ToolTipsManager sets this to true.
     */
    public boolean isToolTipCommited(ToolTipRules.ToolTipKind kind) {

        return PreferenceManager.isKeyToolTipCommited(getToolTipId(kind));
    }

    /**
     * Returns every kind to its starting state. Last shown becomes 0, so the capping gap in
     * ToolTipRules passes immediately afterwards.
     */
    public void resetValues() {
        for (ToolTipRules.ToolTipKind kind : ToolTipRules.ToolTipKind.values()) {
            // The counter returns to the remote default rather than 0, so a default at or above
            // the max makes the kind eligible on its first qualifying check.
            setToolTipCountNotShown(getDefaultValueToolTipCount(kind), kind);
            setToolTipCommited(false, kind);
            resetToolTipLastShown(kind);
            setActionCount(kind);
        }
    }

    public void setToolTipCommited(boolean commited, ToolTipRules.ToolTipKind kind) {
        PreferenceManager.setKeyToolTipCommited(commited, getToolTipId(kind));
    }

    public void setToolTipCountNotShown(int count, ToolTipRules.ToolTipKind kind) {
        PreferenceManager.setKeyToolTipCountNotShown(count, getToolTipId(kind));
    }

    /**
     * Records the current time for the capping gap and zeroes the skip counter. With a max of 3,
     * the kind then passes three qualifying checks (counts 0, 1, 2 incremented) and is offered on
     * the fourth.
     */
    public void setToolTipLastShown(ToolTipRules.ToolTipKind toolTipType) {
        PreferenceManager.setKeyToolTipLastShown(System.currentTimeMillis(), getToolTipId(toolTipType));
        setToolTipCountNotShown(0, toolTipType);
    }
}
