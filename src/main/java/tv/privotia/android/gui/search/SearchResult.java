/*
 * Pairs a ranking and a weight with one payload. The Slot constructor leaves result null, and the
 * JSON constructor leaves resultSlot null.
 */
package tv.privotia.android.gui.search;

import org.json.JSONObject;

import tv.privotia.android.core.data.catalog.Slot;

public class SearchResult {
    public int            ranking      = 0;
    public int            weight       = 0;
    public JSONObject     result       = null;
    public Slot           resultSlot   = null;

    public SearchResult(int ranking, int weight, Slot slot) {
        this.ranking = ranking;
        this.weight = weight;
        this.resultSlot = slot;
    }

    public SearchResult(int ranking, int weight, JSONObject result) {
        this.ranking = ranking;
        this.weight = weight;
        this.result = result;
    }

    public Slot getResultSlot() { return this.resultSlot; }
}
