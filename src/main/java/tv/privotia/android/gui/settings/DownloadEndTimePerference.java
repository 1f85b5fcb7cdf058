/*
 * Time preference for the download end time, stored under DownloadEndTime with a default of 300.
 */
package tv.privotia.android.gui.settings;

import android.content.Context;
import android.util.AttributeSet;

public class DownloadEndTimePerference extends TimePreference {
    public DownloadEndTimePerference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        prefName = "DownloadEndTime";
        defaultValue = 300;


    }
}
