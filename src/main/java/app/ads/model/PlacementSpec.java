/*
 * Identifies an ad placement by publisher id, placement id, rank, format, tag and a master flag,
 * and folds them into one string key that alone drives equals, hashCode and toString. The
 * constructor builds the key once. The fields are public, so after changing any of them buildKey
 * must be called again; otherwise equality and hashing keep the old values, and a spec already
 * stored in a hash set or map becomes hard to find.
 */
package app.ads.model;

public class PlacementSpec
{
    public String key;		
    public long publisherId = -1;
    public String placementId = "";
    /**
     * No constructor takes a rank, so it stays -1 in the key unless it is assigned directly and
     * buildKey is run again.
     */
    public long rank = -1;
    public long format = -1;
    public String tag = "";
    public boolean master = true;

    static {
        new PlacementSpec(104808L, "663262", 15140L, "", true);
        new PlacementSpec(104808L, "663530", 15140L, "", true);
        new PlacementSpec(104808L, "977588", 15140L, "", true);
        new PlacementSpec(104808L, "663531", 15140L, "", true);
        new PlacementSpec(104808L, "663264", 12167L, "", true);
        new PlacementSpec(104808L, "977590", 12167L, "", true);
        new PlacementSpec(104808L, "977595", 12167L, "", true);
        new PlacementSpec(104808L, "795153", 12167L, "rewardedvideo", true);
        new PlacementSpec(104808L, "977584", 15140L, "", true);
        new PlacementSpec(104808L, "977585", 15140L, "", true);
        new PlacementSpec(104808L, "720265", 15140L, "", true);
        new PlacementSpec(104808L, "977587", 15140L, "", true);
        new PlacementSpec(104808L, "692588", 15140L, "", true);
    }

    /**
     * Widens the int ids to long and sets master to true, so it yields the same key as the
     * five-argument form with true.
     */
    public PlacementSpec(int publisherId, String placementId, int format, String tag) {
        this(publisherId, placementId, format, tag, true);
    }

    public PlacementSpec(long publisherId, String placementId, long format, String tag, boolean master){
        this.publisherId = publisherId;
        this.placementId = placementId;
        this.format = format;
        this.tag = tag;
        this.master = master;
        buildKey();
    }

    public long getFormat()
    {
        return format;
    }

    public String getTag()
    {
        return tag;
    }

    public long getRank()
    {
        return rank;
    }

    public String getPlacementId()
    {
        return placementId;
    }

    public long getPublisherId()
    {
        return publisherId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean match = false;

        if (obj instanceof PlacementSpec)
        {
            PlacementSpec ps = (PlacementSpec)obj;

            // Compares only the stored keys, so two specs are equal when they were built from the
            // same values, even if fields were changed afterwards without rebuilding the key.
            match = this.key.equals(ps.key);
        }
        return match;
    }

    public boolean isMaster()
    {
        return master;
    }

    public final void buildKey()
    {
        // Example: publisherId 1, placementId "a", format 2, tag "", master true, with rank left
        // at -1, gives "1/-1/a/2//master". An empty tag leaves two adjacent slashes.
        key = publisherId + "/" + rank +"/" + placementId + "/" + format  + "/" + tag + "/" + (( master )? "master" : "slave");
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
