/*
 * Orders search results with the highest ranking first and, among equal rankings, the highest
 * weight first. sort copies the input and returns the copy sorted, so the caller's collection is
 * unchanged.
 */
package tv.privotia.android.core.data.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultComparer implements Comparator<SearchResult> {

	public static List<SearchResult> sort(
			Collection<SearchResult> searchResults) {
		List<SearchResult> orderedList = new ArrayList<SearchResult>(
				searchResults);
		Collections.sort(orderedList, new SearchResultComparer());
		return orderedList;
	}

	@Override
	public int compare(SearchResult s1, SearchResult s2) {
		// Subtracting s1 from s2 gives descending order. For example, rankings 5 and 9 give 9 - 5
		// = 4 > 0, so the result ranked 9 comes first. Because Collections.sort is stable, entries
		// that tie on both values keep their input order.
		int ret = s2.ranking - s1.ranking;
		if (ret == 0) {
			ret = s2.weight - s1.weight;
		}
		return ret;
	}
}
