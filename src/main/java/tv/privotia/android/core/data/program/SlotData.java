/*
 * Holds the saved viewing state of one slot: when it was last opened, its sync mode, its position,
 * and per-clip data keyed by clip id. The Slot constructor copies these values from a playlist
 * slot and keys each clip by Cache.getClipIdForPath. Only clips that were viewed are kept.
 * createUdateSet turns the clip map into Cache.ClipUpdateSet entries, and equals compares two of
 * these snapshots field by field.
 */
package tv.privotia.android.core.data.program;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Slot;

public class SlotData {
  public long LastViewed;
  public int SyncMode;
  public int Pos;
  public Map<String, ClipData> Clips = new HashMap<String, ClipData>();

  public SlotData() {}

  /**
   * Drops null entries and clips whose LastViewDate is 0, so clips never viewed are missing from
   * the map and from any update set built from it.
   */
  public void add(String id, ClipData clipData) {
    if (clipData != null && clipData.LastViewDate != 0) {
      Clips.put(id, clipData);
    }
  }

  public Cache.ClipUpdateSet[] createUdateSet() {
    // One entry per stored clip, in the map's iteration order, which a HashMap does not fix.
    Cache.ClipUpdateSet[] clipUpdateSet = new Cache.ClipUpdateSet[Clips.size()];
    int i = 0;
    for (String cid : Clips.keySet()) {
      ClipData data = Clips.get(cid);
      clipUpdateSet[i++] =
          new Cache.ClipUpdateSet(
              cid,
              data.LastViewDate,
              data.LastPos,
              data.Deleted,
              data.CreationDate,
              data.LastPlayDate);
    }
    return clipUpdateSet;
  }

  @Override
  public boolean equals(Object celaza) {
    if (!(celaza instanceof SlotData)) {
      return false;
    }
    SlotData sd = (SlotData) celaza;
    // Equal sizes, plus a lookup of every key of this map in the other, mean both key sets must
    // match for a true result.
    if (sd.LastViewed != LastViewed || sd.SyncMode != SyncMode || Pos != sd.Pos || Clips.size() != sd.Clips.size()) {
      return false;
    }
    for (String cid : Clips.keySet()) {
      ClipData cd1 = Clips.get(cid);
      ClipData cd2 = sd.Clips.get(cid);
      if (!cd1.equals(cd2)) {
        return false;
      }
    }
    return true;
  }

  public SlotData(Slot slot) {
    this.LastViewed = slot.getLastOpened();
    SyncMode = slot.getSyncMode();
    Pos = slot.getPos();
    List<Clip> clips = slot.getClips();
    for (Clip clip : clips) {
      String cid = Cache.getClipIdForPath(clip);
      add(cid, new ClipData(clip));
    }
  }
}
