/*
 * Remembers list scroll positions and offsets per id for the five most recently saved ids. Each
 * save replaces any entry with the same id, stamps it with the current time, evicts the oldest
 * entry once the list passes five, and keeps the list sorted by that stamp. Lookups scan linearly
 * and return 0 for an unknown id.
 */
package app.tortevel.cn.colgapp.util;

import java.util.ArrayList;
import java.util.Collections;

public class PositionKeeper {
    class OffsetData implements Comparable<OffsetData> {
        String id;
        int pos;
        int offset;
        /**
         * Millisecond timestamps are stored as strings; strings of equal length compare like the
         * numbers they hold.
         */
        String timeline;
        @Override
        public int compareTo(OffsetData another) {
            return timeline.compareTo(another.timeline);
        }
    }

    ArrayList<OffsetData> tmpPositionCache = new ArrayList<>(5);
    public PositionKeeper() {}
    public void addCachePosition(String id,int pos) {
        addCachePosition(id, pos, 0);
    }
    /**
     * Saving five ids A to E and then F leaves six entries, so index 0, the oldest (A), is
     * removed. This works because the list was sorted by time on the previous call and the new
     * entry sits last.
     */
    public void addCachePosition(String id,int pos,int offset) {
        for(int i=0;i<tmpPositionCache.size();i++) {
            if(tmpPositionCache.get(i).id.equals(id)) {
                tmpPositionCache.remove(i);
                break;
            }
        }
        OffsetData tmp = new OffsetData();
        tmp.timeline = System.currentTimeMillis()+"";
        tmp.pos = pos;
        tmp.offset = offset;
        tmp.id=id;
        tmpPositionCache.add(tmp);
        if(tmpPositionCache.size()>5) {tmpPositionCache.remove(0);}
        Collections.sort(tmpPositionCache);
        // Debug output of the cached positions, oldest first, to standard output.
        for(int i=0;i<tmpPositionCache.size();i++)
            System.out.print(tmpPositionCache.get(i).pos+"//");
        System.out.println();
    }
    /**
     * Returns 0 for an unknown id, so a caller cannot tell a missing id from a saved position of
     * 0.
     */
    public int getCachePosition(String id) {
        for(int i=0;i<tmpPositionCache.size();i++) {
            OffsetData tmp = tmpPositionCache.get(i);
            if(tmp.id.equals(id)) {
                return tmp.pos;
            }
        }
        return 0;
    }
    public int getCacheOffset(String id) {
        for(int i=0;i<tmpPositionCache.size();i++) {
            OffsetData tmp = tmpPositionCache.get(i);
            if(tmp.id.equals(id)) {
                return tmp.offset;
            }
        }
        return 0;
    }
}
