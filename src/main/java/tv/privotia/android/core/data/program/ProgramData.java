/*
 * Firebase-mapped snapshot of the slot program, slot id to SlotData plus a ChangeDate, built from
 * cached slots for upload or filled from a database snapshot through add.
 */
package tv.privotia.android.core.data.program;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.privotia.android.playlist.data.Slot;

public class ProgramData {

    //for firebase database
    public Map<String, SlotData> Program;
    public long ChangeDate;

    public ProgramData() {}

    public SlotData add(String key, SlotData value) {
        // Creates the map lazily and skips null values but still returns them, so the caller
        // receives null when a slot snapshot maps to nothing.
        if(Program == null) {
            Program = new HashMap<>();
        }
        if(value != null) {
            Program.put(key, value);
        }
        return value;
    }

    /**
     * Compares the slots; ChangeDate is ignored.
     */
    @Override
    public boolean equals(Object o) {
        // Sizes must match first, then each local key must exist in the other map with an equal
        // SlotData. Null and empty maps both count as zero slots and compare equal; {a,b} against
        // {a,c} fails on b.
        boolean ret = o != null && o instanceof ProgramData && slotCount(Program) == slotCount(((ProgramData) o).Program);
        if(ret && Program != null) {
            for(String slotId : Program.keySet()) {
                SlotData s = Program.get(slotId);
                SlotData remoteS = ((ProgramData)o).Program.get(slotId);
                ret = remoteS != null && s.equals(remoteS);
                if(!ret) {
                    break;
                }
            }
        }

        return ret;
    }

    private static int slotCount(Map<String, SlotData> slots) {
        return slots == null ? 0 : slots.size();
    }

    /**
     * Keys match the field names, so the written node reads back through
     * getValue(ProgramData.class).
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("Program", Program);
        ret.put("ChangeDate", ChangeDate);
        return ret;
    }

    public ProgramData(List<Slot> slots) {
        Program = new HashMap<>();
        for (Slot slot : slots) {
            // Tile slots are left out of the program.
            if (!slot.isTile()) {
                Program.put(slot.getId(), new SlotData(slot));
            }
        }
        ChangeDate = System.currentTimeMillis();
    }
}
