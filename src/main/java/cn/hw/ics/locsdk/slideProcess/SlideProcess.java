/*
 * Keeps a majority vote over the last slideWindowSize strings: add counts each item in map and
 * history, evicting the oldest once the window overflows, and get returns the most frequent one.
 */
package cn.hw.ics.locsdk.slideProcess;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SlideProcess {
    private static final String TAG = "SlideProcess";
    private int slideWindowSize = 0;
    private ArrayList<String> history = new ArrayList<>();
    private Map<String, Integer> map = new HashMap<>();
    public SlideProcess(int slideWindowSz) {
        slideWindowSize = slideWindowSz;
    }

    public void add(String item) {
        if(!map.containsKey(item)) {
            map.put(item,0);
        }
        map.put(item, map.get(item) + 1);
        history.add(item);
        // With window 3 and adds A, B, A, C: after C the first A is evicted, history is B, A, C
        // and every count is 1.
        if(history.size() > slideWindowSize) {
            String t = history.get(0);
            // Counts can fall to 0 but keys are never removed; get skips them because it needs a
            // count above 0.
            map.put(t, map.get(t) - 1);
            history.remove(0);
        }
    }

    public String get() {
        String res = "";
        int bestCount = 0;
        for(String t : map.keySet()) {
            Log.d(TAG, "SlideProcess: " + "t = " + t + " Map: " + map.get(t));
            // Ties go to whichever key the HashMap yields first; with nothing counted the result
            // is the empty string.
            if(map.get(t) > bestCount) {
                Log.d(TAG, "Enter SlideProcess!");
                res = t;
                bestCount = map.get(t);
            }
        }
        return res;
    }

    public void reInit() {
        history.clear();
        map.clear();
    }
}
