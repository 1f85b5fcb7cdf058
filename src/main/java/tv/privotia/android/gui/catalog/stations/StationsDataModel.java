package tv.privotia.android.gui.catalog.stations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.core.data.catalog.Provider;
import tv.privotia.android.gui.program.ProgramActivity;

/*
            Данные для отображения в Каталоге.
 */
public class StationsDataModel {

    /**
     * Rows in display order. showAd removes an existing banner before adding one, so normally at
     * most one BannerAd row is present.
     */
    public ArrayList<Line> mList;

    /**
     * Структура данных для хранения одной строки таблицы
     * содержит до пяти провайдеров
     */
    public static class Line {
        /**
         * Banner rows have only a type; all five provider slots stay null.
         */
        public ProgramActivity.CardType type;
        public Provider provider1 = null;
        public Provider provider2 = null;
        public Provider provider3 = null;
        public Provider provider4 = null;
        public Provider provider5 = null;

    }

    public StationsDataModel() {
        mList = new ArrayList<>();
    }

    public StationsDataModel(Catalog catalog, int providersInLine) {
        final List<Provider> providers = catalog.getStations();

        mList = new ArrayList<>();

        // Each pass takes one row's worth of providers (up to five) and advances i past the whole
        // row. Only the last row can have null trailing slots. Example: 7 providers with 3 per row
        // gives [1,2,3], [4,5,6], [7,null,null], so 3 rows.
        for (int i = 0; i < providers.size(); ) {

            Line curLine = new Line();
            mList.add(curLine);

            if (providersInLine >= 1) {
                // The type is overwritten by each branch taken, so it ends up matching the row
                // width. Any value above 5 still produces FiveSlot rows.
                curLine.type = ProgramActivity.CardType.Slot;
                // The loop condition guarantees i is in range here, so provider1 is never null in
                // a provider row.
                curLine.provider1 = providers.get(i++);
            }

            if (providersInLine >= 2) {
                curLine.type = ProgramActivity.CardType.TwoSlot;
                if (i < providers.size()) {
                    curLine.provider2 = providers.get(i);
                }
                i++;
            }

            if (providersInLine >= 3) {
                curLine.type = ProgramActivity.CardType.ThreeSlot;
                if (i < providers.size()) {
                    curLine.provider3 = providers.get(i);
                }
                i++;
            }

            if (providersInLine >= 4) {
                curLine.type = ProgramActivity.CardType.FourSlot;
                if (i < providers.size()) {
                    curLine.provider4 = providers.get(i);
                }
                i++;
            }

            if (providersInLine >= 5) {
                curLine.type = ProgramActivity.CardType.FiveSlot;
                if (i < providers.size()) {
                    curLine.provider5 = providers.get(i);
                }
                i++;
            }
        }
    }

    /**
     * Добавляет рекламный баннер на третью позицию (индекс 2) в таблице
     *
     * @return индекс позиции с рекламой или -1, если рекламу добавить не вышло
     */
    public int addAd() {
        // реклама вставляется, только если в списке хотя бы две строки
        if (mList.size() >= 2) {
            Line line = new Line();
            line.type = ProgramActivity.CardType.BannerAd;
            // Inserting shifts later rows down by one. Rows 0..3 become row 0, row 1, banner, row
            // 2, row 3, and the count goes from 4 to 5.
            mList.add(2, line);
            return 2;
        }

        return -1;
    }

    /**
     * Возвращает тип строки в позиции
     * @param i - позиция
     * @return тип карточки
     */
    public ProgramActivity.CardType getType(int i) {

        return mList.get(i).type;
    }

    public Line getLine(int i) {
        return mList.get(i);
    }

    /**
     *
     * @return - количество строк в модели
     */
    public int getLineCount() {
        return mList.size();
    }

    public boolean hasAd() {

        // Linear scan. Only the type is checked, so any number of banner rows is detected.
        for (Line line: mList) {
            if (line.type == ProgramActivity.CardType.BannerAd) {
                return true;
            }
        }

        return false;
    }


    /**
     * Удаляет первый рекламный баннер из списка.
     *
     * @return позиция, на которой была реклама, или -1, если рекламы не было
     */
    public int removeAd() {
        // Only the first banner found is removed. The rows after it move up by one index.
        Iterator<Line> iterator = mList.iterator();
        int position = 0;
        int ret = -1;
        while (iterator.hasNext()) {
            if (iterator.next().type == ProgramActivity.CardType.BannerAd) {
                ret = position;
                break;
            }
            position++;
        }

        if (ret != -1) {
            mList.remove(ret);
        }

        return ret;
    }


}
