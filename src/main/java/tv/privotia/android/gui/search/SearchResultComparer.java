/*
 * Orders results with the highest ranking first and the higher weight breaking ties. For example,
 * ranking 2 with weight 1 comes before ranking 1 with weight 9, and (1, 5) before (1, 3).
 */
package tv.privotia.android.gui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultComparer implements Comparator<SearchResult> {

    /**
     * Sorts by ranking, then by weight, both descending.
     */
    public static List<SearchResult> sort(Collection<SearchResult> unsorted) {
        // The input is copied, so the collection passed in keeps its order.
        List<SearchResult> results = new ArrayList<>(unsorted);
        Collections.sort(results, new SearchResultComparer());
        return results;
    }

    @Override
    public int compare(SearchResult o1, SearchResult o2) {
        // With o1 ranking 1 and o2 ranking 2 the result is 1, which places o1 after o2.
        int result = o2.ranking - o1.ranking;
        if (result == 0) {
            result = o2.weight - o1.weight;
        }
        return result;
    }

}
