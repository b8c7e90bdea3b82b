/*
 * Polls MagCollectionProvider every 100 ms on a background Timer thread and appends its
 * getRealTimeMag and getRealTimeDirection readings to two bounded lists that callers read through
 * the getters. start clears the lists, starts the provider and schedules the task only when no
 * timer exists; stop stops the provider and discards the timer so the next start schedules a fresh
 * one.
 */
package cn.hw.ics.locsdk.sensor.util;

import android.content.Context;
import android.util.Log;

import cn.hw.ics.locsdk.sensor.provider.MagCollectionProvider;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MagneticSampleTimer {
    private Timer timer;
    private final Context mContext;
    /**
     * Written by the timer thread and handed out directly by the getters, with no locking in this
     * class.
     */
    private final ArrayList<Double> magList = new ArrayList<>();
    private final ArrayList<Double> directionList = new ArrayList<>();

    public void clear() {
        magList.clear();
        directionList.clear();
    }

    public ArrayList<Double> getMagList() {
        return magList;
    }

    public ArrayList<Double> getDirectionList() {
        return directionList;
    }

    public MagneticSampleTimer(Context context) {
        mContext = context;
    }

    public void start() {
        clear();
        MagCollectionProvider.start(mContext);
        // A start while already running clears the lists and restarts the provider but keeps the
        // existing schedule.
        if (timer == null) {
            timer = new Timer("loc_MagneticSamPle_Timer");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Trimming happens only above 300, so each list levels off at 301 entries:
                        // at 301 one is removed, then one is added.
                        if (magList.size() > 300) {
                            magList.remove(0);
                        }
                        magList.add(MagCollectionProvider.getRealTimeMag());
                        if (directionList.size() > 300) {
                            directionList.remove(0);
                        }
                        directionList.add(MagCollectionProvider.getRealTimeDirection());
                    } catch (Exception e) {
                        //记录错误日志
                        Log.e("log", " an log IOException occured", e);
                    }
                }
            }, 0, 100);
        }
    }

    public void stop() {
        MagCollectionProvider.stop();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
