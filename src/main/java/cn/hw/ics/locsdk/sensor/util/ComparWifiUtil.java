/*
 * Decides whether two Wi-Fi scan snapshots hold the same access points at the same signal levels.
 * The two list overloads reject empty or unequally sized input, compare the sum of all levels as a
 * quick filter, then check each pair of entries sharing a BSSID or MAC for equal level, logging
 * the first mismatch through WriteLogUtil. The map overload instead folds the scan into per-BSSID
 * level sums and requires exact map equality. No state is kept between calls.
 */
package cn.hw.ics.locsdk.sensor.util;

import android.net.wifi.ScanResult;

import cn.hw.ics.locsdk.beans.MacBean;
import cn.hw.ics.locsdk.beans.MyScanResult;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

public class ComparWifiUtil {
    //比较两个wifi list是否相同
    public static boolean compareListScan(List<MyScanResult> list1, List<ScanResult> list2){
        // Any empty list gives false, even when both are empty, unlike the map overload below.
        if (list1.size() == 0 || list2.size() == 0){
            return false;
        }
        if (list1.size() != list2.size()){
            return false;
        }
        // Equal totals don't prove equal lists: levels -50 and -60 against -55 and -55 both sum to
        // -110, so the pairwise loop still has to run.
        int list1level = 0;
        for (MyScanResult sc1 : list1){
            list1level += sc1.level;
        }
        int list2level = 0;
        for (ScanResult sc2 : list2){
            list2level += sc2.level;
        }
        if (list1level != list2level){
            return false;
        }
        // Only entries whose BSSID appears in both lists are compared; an entry with no partner in
        // the other list passes this loop.
        for (MyScanResult sc1 : list1){
            for (ScanResult sc2 : list2){
                if (sc1.BSSID.equals(sc2.BSSID)){
                    if (!scanResultEquals(sc1, sc2)){
                        Gson gson = new Gson();
                        WriteLogUtil.saveScanToFile("compar same size " + sc1.BSSID + sc1.level + sc2.BSSID + sc2.level +" list " + gson.toJson(list1));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean scanResultEquals(MyScanResult sc1, ScanResult sc2){
        if (sc1.level == sc2.level){
            return true;
        }
        return false;
    }

    //比较两个wifi list是否相同
    public static boolean compareMacBean(List<MacBean> list1, List<MacBean> list2){
        if (list1 == null || list2 == null){
            return false;
        }
        if (list1.size() == 0 || list2.size() == 0){
            return false;
        }
        if (list1.size() != list2.size()){
            return false;
        }
        // RSSI is held as text; a non-numeric value makes parseInt throw out of this method.
        int list1level = 0;
        for (MacBean sc1 : list1){
            list1level += Integer.parseInt(sc1.getRssi());
        }
        int list2level = 0;
        for (MacBean sc2 : list2){
            list2level += Integer.parseInt(sc2.getRssi());
        }
        if (list1level != list2level){
            return false;
        }
        for (MacBean sc1 : list1){
            for (MacBean sc2 : list2){
                if (sc1.getMac().equals(sc2.getMac())){
                    if (!compareMacBean(sc1, sc2)){
                        WriteLogUtil.saveScanToFile("comparUtil " + sc1.getMac() + " " + sc1.getRssi() + " " + sc2.getMac() + " " + sc2.getRssi());
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Compares the RSSI strings as text, so "-50" and "-050" differ here although the summing step
     * parsed both as -50.
     */
    private static boolean compareMacBean(MacBean sc1, MacBean sc2){
        if (sc1.getRssi().equals(sc2.getRssi())){
            return true;
        }
        return false;
    }

    //比较wifi map与扫描结果是否相同，同一BSSID的level相加
    public static boolean compareListScan(HashMap<String, Integer> list1, List<ScanResult> list2){
        if (list1.size() == 0 && list2.size() == 0){
            return true;
        }
        if (list1.size() == 0 || list2.size() == 0){
            return false;
        }
        // Repeated BSSIDs add up: two scan entries at -40 and -45 for one BSSID become -85, so
        // list1 must hold -85 for that key to match.
        HashMap<String, Integer> levelsByBssid = new HashMap<>();
        for (ScanResult scanResult : list2){

            if (levelsByBssid.containsKey(scanResult.BSSID)) {
                Integer tmp = levelsByBssid.get(scanResult.BSSID);
                tmp = tmp + scanResult.level;
                levelsByBssid.put(scanResult.BSSID, tmp);
            } else {
                levelsByBssid.put(scanResult.BSSID, scanResult.level);
            }
        }
        if (list1.size() != levelsByBssid.size()){
            return false;
        }
        return levelsByBssid.equals(list1);
    }
}
