/*
 * Holds what one flipper card shows: image URL, slot id, title and start time. EPG-based entries
 * also keep the EpgShow itself. An entry is built either from an EpgShow or as a default from a
 * slot's program data, in which case mIsDefault is set. getHeadline and getStartTime read
 * localized strings through the App's application context. They choose the text from mIsDefault,
 * isNow and isToDay.
 */
package tv.privotia.android.gui.livetv;

import android.content.Context;

import tv.privotia.android.R;
import tv.privotia.android.api.epg.EpgShow;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.program.ProgramListElement;
import tv.privotia.android.playlist.data.Slot;

public class LivetvEntry {

    public String mImageUrl;
    public String mSlotId;
    public String mTitle;
    public String mStartTime = "";

    // if not null, we show this flipper tile from epg
    public EpgShow mShow = null;

    // if true, we show this flipper tile as default flipper tile
    public boolean mIsDefault = false;

    /**
     * Only the boolean createEpgShow factory sets this, so entries from other factories never show
     * the "now" text in getStartTime.
     */
    public boolean isToDay = false;

    public LivetvEntry(String url, String slotId, String title, String startTime) {
        mImageUrl = url;
        mSlotId = slotId;
        mTitle = title;
        mStartTime = startTime;
    }

    /**
     * show must be non-null because its fields are read directly.
     */
    public LivetvEntry(EpgShow show, String slotId) {
        mImageUrl = show.preview;
        mSlotId = slotId;
        mTitle = show.title;
        mStartTime = show.start;
        mShow = show;
    }

    // ---------------------------------- public static ------------------------------------------

    public static LivetvEntry createDefaultFromSlot(Slot slot) {
        ProgramListElement e = ProgramListElement.create(slot.getId());
        // The program element's id becomes the slot id, and the start time is empty because a
        // default entry has no show time.
        LivetvEntry res = new LivetvEntry(e.getPreviewUrl(), e.getId(), e.getName(), "");
        res.mIsDefault = true;
        return res;
    }

    public static LivetvEntry createEpgShow(EpgShow show, String slotId) {
        return new LivetvEntry(show, slotId);
    }

    public static LivetvEntry createEpgShow(EpgShow show, boolean isToDay) {
        // The slot id is empty, so getSlotId returns "" for these entries.
        LivetvEntry res = new LivetvEntry(show, "");
        res.isToDay = isToDay;
        return res;
    }

    public String getDescription() {
        return mShow != null ? mShow.description : "";
    }

    public String getHeadline() {
        Context context = App.getInstance().getApplicationContext();
        String result = "";
        // The checks run in order: default comes before now, and every other entry is labelled
        // next with the start time appended, such as the next string, a space and show.start.
        if ( mIsDefault ) {
            result = context.getResources().getString(R.string.epg_flipper_headline_default);
        }
        else if ( isNow() ) {
            result = context.getResources().getString(R.string.epg_flipper_headline_now);
        }
        else {
            result  = context.getResources().getString(R.string.epg_flipper_headline_next);
            result += " " + mStartTime;
        }
        return result;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getSlotId() {
        return mSlotId;
    }

    public String getStartTime() {
        Context context = App.getInstance().getApplicationContext();
        String result = "";

        // Both conditions are needed, so a running show whose entry is not flagged as today still
        // shows its start time.
        if ( isNow() && isToDay ) {
            result = context.getResources().getString(R.string.epg_flipper_headline_now);
        }
        else  {
            result   = mStartTime;
        }
        return result;
    }

    public String getStartTimeAsString() {
        return mStartTime;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isNow() {
        // EpgShow.isNow returns an int, and only 0 counts as now. Default entries have no show, so
        // they are never now.
        return (mShow != null && mShow.isNow() == 0);
    }

    public boolean isToDay() {
        return isToDay;
    }
}
