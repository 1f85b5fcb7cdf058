/*
 * Keyword search over slot JSON objects. search URL-decodes the query and splits it into
 * upper-cased terms, scores each slot with slotMatches, drops slots that score zero or less, and
 * orders the rest by score and then by orderPrioWeight using SearchResultComparer. Terms shorter
 * than MINIMUNSEARCHLENGTH are ignored throughout.
 */
package tv.privotia.android.core.data.catalog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search {

    public static final int MINIMUNSEARCHLENGTH = 3;
    public static boolean searchWithDescription = false;

    /**
     * The score is the number of (tag, term) pairs in which the tag contains the term, plus 6 for
     * each term found in the title and, when searchWithDescription is set, 3 for each term found
     * in the description. For example, with terms ["NEWS", "DE"] (DE is too short), tags "news,
     * world news" and title "Daily News", the score is 2 + 6 = 8.
     */
    public static int slotMatches(JSONObject item, String[] searchTerms) {
        int count = 0;
        int rank;

        try {

            // org.json's getString throws JSONException for a missing key, so a slot without
            // tags_raw returns from the catch with score 0.
            String tagsRaw = item.getString("tags_raw");
            if (tagsRaw != null) {
                tagsRaw = tagsRaw.trim().toUpperCase();
                String[] tags = tagsRaw.split(",");
                for (String tag : tags) {

                    tag = tag.trim();
                    for (String searchTerm : searchTerms) {
                        if (searchTerm != null
                                && searchTerm.length() >= MINIMUNSEARCHLENGTH
                                && tag.contains(searchTerm)) {
                            count++;
                        }
                    }
                }
            }
            String title = null;
            if (item.getString("title") != null) {
                title = item.getString("title").toUpperCase();
            }
            String description = null;

            if (searchWithDescription && item.getString("description") != null) {
                description = item.getString("description").toUpperCase();
            }

            // Every term of valid length must appear in the title, or in the description when it
            // is searched. The first term found in neither ends the method with only the tag
            // count, and the title points are dropped.
            rank = 0;

            for (String searchTerm : searchTerms) {
                if (searchTerm == null
                        || searchTerm.length() < MINIMUNSEARCHLENGTH) {
                    //ignore search term
                    continue;
                }
                boolean searchTerminatedWithNoMatches = true;

                // is found in title?
                if (title != null && title.contains(searchTerm)) {
                    searchTerminatedWithNoMatches = false;
                    rank += 6;
                }

                // is found in description?
                if (searchWithDescription && description != null
                        && description.contains(searchTerm)) {
                    searchTerminatedWithNoMatches = false;
                    rank += 3;
                }

                // if the searchTerm is neither found in the title nor in the
                // description we treat the slot as "no match"
                if (searchTerminatedWithNoMatches) {
                    return count;
                }

            }
        } catch (JSONException e) {
            return count;
        }

        // if searchWithDescription the maximum rank is (searchWords.length * 6) + (searchWords.length * 3)	
        count += rank;

        return count;

    }

    public static ArrayList<Slot> search(JSONArray slots, String query) {

        if (query == null || query.length() == 0 || slots == null
                || slots.length() == 0) {
            return new ArrayList<Slot>();
        }

        JSONObject item;
        String[] searchTerms;
        ArrayList<Slot> noAdvertisements = new ArrayList<Slot>();

        try {
            // URLDecoder turns "+" into a space, and " +" splits on runs of spaces. For example,
            // "daily+news" becomes ["DAILY", "NEWS"]. A query that cannot be decoded gives an
            // empty list.
            searchTerms = URLDecoder.decode(query).trim().toUpperCase().split(" +");
        } catch (Exception e1) {
            return noAdvertisements;
        }

        List<SearchResult> searchResults = new ArrayList<SearchResult>();
        for (int i = 0; i < slots.length(); i++) {
            int matches;
            try {
                item = (JSONObject) slots.getJSONObject(i);

                matches = slotMatches(item, searchTerms);

                int weight;
                // A score of zero or less means the slot is not a hit and is left out of the
                // results.
                if (matches <= 0) {
                    continue;
                }

                // A slot without a numeric orderPrioWeight sorts as weight 0 among slots with the
                // same score.
                try {
                    weight = item.getInt("orderPrioWeight");
                } catch (Exception e) {
                    weight = 0;
                }
                searchResults.add(new SearchResult(matches, weight, item));

            } catch (JSONException e) {
                continue;
            }
        }

        try {
            // Results are ordered by score and then by weight, and a slot already in the list is
            // not added a second time. Any exception while sorting or casting ends with whatever
            // was collected up to that point.
            searchResults = SearchResultComparer.sort(searchResults);
            for (SearchResult m : searchResults) {
                if (!noAdvertisements.contains(m.result)) {
                    noAdvertisements.add((Slot) m.result);
                }
            }
        } catch (Exception e) {
        }

        return noAdvertisements;
    }
}
