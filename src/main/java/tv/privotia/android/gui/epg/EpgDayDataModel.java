/*
 * Copies the shows of one EPG day from the EpgManager singleton into a list, in their array order,
 * and answers position-based queries on it. The constructor dereferences the day and its shows
 * array, so the day has to be known to the manager when the model is built.
 */
package tv.privotia.android.gui.epg;

import java.util.ArrayList;
import java.util.Collections;

import tv.privotia.android.api.epg.EpgDay;
import tv.privotia.android.api.epg.EpgManager;
import tv.privotia.android.api.epg.EpgShow;

/**
 * The data model list for the shows of one epg day
 */

public class EpgDayDataModel {

    public ArrayList<EpgShow> mList = new ArrayList<>();

    public EpgDayDataModel(String dayDate) {
        EpgDay day = EpgManager.getInstance().getDay(dayDate);
        mList = new ArrayList<>(day.shows.length);
        Collections.addAll(mList, day.shows);
    }

    public EpgShow getLine(int position) {
        return mList.get(position);
    }

    public int getLineCount() {
        return mList.size();
    }

    public int getNowPos() {
        int pos = 0;
        for (EpgShow line : mList) {
            // The first show whose isNow() is zero or more counts as current; for example, if
            // shows 0 to 2 return negatives and show 3 returns 0, the result is 3, and if none
            // qualify the result is -1.
            if (line.isNow() >= 0)
                return pos;

            ++pos;
        }
        return -1;
    }


}
