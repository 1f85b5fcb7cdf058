/*
 * Holds one search hit: its score, an order-priority weight used to break ties, and the matched
 * item, either as a JSON object or as a Slot depending on which constructor was used.
 */
package tv.privotia.android.core.data.catalog;

import org.json.JSONObject;

public class SearchResult {
    /**
     * 0 = slot has no match
     * 1 - n slot has match
     */
    public int ranking = 0;

    /**
     * 0 - n, used to implement orderPrio concept
     */
    public int weight = 0;

    public JSONObject result = null;

    /**
     * Set only by the Slot constructor; the JSONObject constructor leaves it null and sets result
     * instead.
     */
    public Slot resultSlot = null;

    public Slot getResultSlot() {
        return this.resultSlot;
    }

    public SearchResult(int ranking, int weight, JSONObject result) {
        this.ranking = ranking;
        this.weight = weight;
        this.result = result;
    }

    public SearchResult(int ranking, int weight, Slot slot) {
        this.ranking = ranking;
        this.weight = weight;
        this.resultSlot = slot;
    }
}
