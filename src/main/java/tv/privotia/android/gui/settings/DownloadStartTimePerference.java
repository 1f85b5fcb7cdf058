/*
 * Time preference for the download start time, stored under DownloadStartTime with a default of
 * 60.
 */
package tv.privotia.android.gui.settings;

import android.content.Context;
import android.util.AttributeSet;

public class DownloadStartTimePerference extends TimePreference {

    public int lastMinute;

    public DownloadStartTimePerference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        prefName = "DownloadStartTime";
        defaultValue = 60;
    }
}
