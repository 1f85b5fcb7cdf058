package tv.privotia.android.gui.catalog.slots;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.program.ProgramActivity;

/**
 * Catalog slots grouped into lines of up to three, plus at most one banner line.
 */
public class SlotsDataModel {

    public ArrayList<Line> mList;

    /**
     * One line of the grid. Banner lines have only a type.
     */
    public static class Line {
        public ProgramActivity.CardType type;
        public Slot slot1 = null;
        public Slot slot2 = null;
        public Slot slot3 = null;
    }

    /**
     * Example: 7 slots with 3 per line give [1,2,3], [4,5,6], [7,null,null].
     */
    public SlotsDataModel(List<Slot> slots, int slotsInLine) {
        mList = new ArrayList<>();

        for (int i = 0; i < slots.size(); ) {
            Line curLine = new Line();
            mList.add(curLine);

            curLine.type = ProgramActivity.CardType.Slot;
            curLine.slot1 = slots.get(i++);

            if (slotsInLine >= 2) {
                curLine.type = ProgramActivity.CardType.TwoSlot;
                if (i < slots.size()) {
                    curLine.slot2 = slots.get(i);
                }
                i++;
            }

            if (slotsInLine >= 3) {
                curLine.type = ProgramActivity.CardType.ThreeSlot;
                if (i < slots.size()) {
                    curLine.slot3 = slots.get(i);
                }
                i++;
            }
        }
    }

    /**
     * Inserts a banner line at index 2.
     *
     * @return the index of the banner, or -1 when there are fewer than two lines
     */
    public int addAd() {
        if (mList.size() >= 2) {
            Line line = new Line();
            line.type = ProgramActivity.CardType.BannerAd;
            mList.add(2, line);
            return 2;
        }
        return -1;
    }

    public ProgramActivity.CardType getType(int i) {
        return mList.get(i).type;
    }

    public Line getLine(int i) {
        return mList.get(i);
    }

    public int getLineCount() {
        return mList.size();
    }

    public boolean hasAd() {
        for (Line line : mList) {
            if (line.type == ProgramActivity.CardType.BannerAd) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first banner line.
     *
     * @return its former index, or -1 when there was none
     */
    public int removeAd() {
        Iterator<Line> iterator = mList.iterator();
        int position = 0;
        while (iterator.hasNext()) {
            if (iterator.next().type == ProgramActivity.CardType.BannerAd) {
                iterator.remove();
                return position;
            }
            position++;
        }
        return -1;
    }
}
