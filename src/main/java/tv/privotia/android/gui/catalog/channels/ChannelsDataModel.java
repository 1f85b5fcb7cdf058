/*
 * Arranges a catalog's channels into grid rows of up to five cards and holds the optional
 * banner-ad row among them. The building constructor fills the rows once. After that, only addAd
 * and removeAd change the list, while ChannelsAdapter reads rows through getLineCount, getType and
 * getLine.
 */
package tv.privotia.android.gui.catalog.channels;

import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.core.data.catalog.Channel;
import tv.privotia.android.gui.program.ProgramActivity;

public class ChannelsDataModel {
    /**
     * One grid row. Its type selects the card layout, and its unused channel fields stay null. A
     * BannerAd row carries no channels.
     */
    public static class Line {
        public ProgramActivity.CardType type = ProgramActivity.CardType.Slot;
        public Channel channel1 = null;
        public Channel channel2 = null;
        public Channel channel3 = null;
        public Channel channel4 = null;
        public Channel channel5 = null;
    }

    public ArrayList<Line> mList;

    public ChannelsDataModel() {
        mList = new ArrayList<>();
    }

    public ChannelsDataModel(Catalog catalog, String themeId, int channelsInLine) {
        // A null themeId lists the catalog's themes instead of one theme's channels.
        final List<Channel> channels = (themeId == null) ? catalog.getThemes() : catalog.getChannels(themeId);
        mList = new ArrayList<>();

        int index = 0;

        // Each pass fills one row and advances index once per slot, even past the end. With 7
        // channels and 3 per row, the rows are [0,1,2], [3,4,5] and [6,null,null], all of type
        // ThreeSlot. A row's type ends as the highest slot count reached, with five as the limit.
        while (index < channels.size()) {
            final Line line = new Line();
            mList.add(line);

            if(channelsInLine >= 1) {
                line.type = ProgramActivity.CardType.Slot;
                line.channel1 = channels.get(index);
                ++index;
            }

            if(channelsInLine >= 2) {
                line.type = ProgramActivity.CardType.TwoSlot;
                if(index < channels.size()) {
                    line.channel2 = channels.get(index);
                }
                ++index;
            }

            if(channelsInLine >= 3) {
                line.type = ProgramActivity.CardType.ThreeSlot;
                if(index < channels.size()) {
                    line.channel3 = channels.get(index);
                }
                ++index;
            }

            if(channelsInLine >= 4) {
                line.type = ProgramActivity.CardType.FourSlot;
                if(index < channels.size()) {
                    line.channel4 = channels.get(index);
                }
                ++index;
            }

            if(channelsInLine >= 5) {
                line.type = ProgramActivity.CardType.FiveSlot;
                if(index < channels.size()) {
                    line.channel5 = channels.get(index);
                }
                ++index;
            }
        }
    }

    public int getLineCount() {
        return mList.size();
    }

    public ProgramActivity.CardType getType(int position) {
        return mList.get(position).type;
    }

    public Line getLine(int position) {
        return mList.get(position);
    }

    public boolean hasAd() {
        for(Line line : mList) {
            if(line.type == ProgramActivity.CardType.BannerAd) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inserts a banner at row 2 only when at least two rows exist, returning 2, or -1 otherwise.
     * It does not check for a banner that is already present.
     */
    public int addAd() {
        if(mList.size() >= 2) {
            final Line line = new Line();
            line.type = ProgramActivity.CardType.BannerAd;
            mList.add(2, line);

            return 2;

        } else {
            return -1;
        }
    }

    public int removeAd() {
        // Finds and removes the first banner row, returning its former index, or -1 when there is
        // none.
        int index = 0;
        for(Line line : mList) {
            if(line.type == ProgramActivity.CardType.BannerAd) {
                break;
            }

            ++index;
        }

        // no ad line found
        if(index == mList.size()) {
            index = -1;
        }

        if(index != -1) {
            mList.remove(index);
        }

        return index;
    }
}
