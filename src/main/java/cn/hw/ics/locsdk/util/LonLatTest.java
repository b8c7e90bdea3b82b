/*
 * Turns planar x/y offsets into latitude and longitude offsets by linear scaling. setHashMap
 * learns degrees-per-unit factors scaleX and scaleY from two consecutive responses carrying x, y,
 * longitude and latitude as strings; getLongLat uses them once both are non-zero and otherwise
 * applies the fixed lonScale and latScale to a distance and direction. All state is static and
 * shared by every caller; clear resets it.
 */
package cn.hw.ics.locsdk.util;

import android.util.Log;

import java.util.Map;

public class LonLatTest {
    // 地球半径
    private static double semiMajorAxis = 6378137;
    private static double semiMinorAxis = 6356752.3142;
    private static double flattening = 0.0033528106643315515;
    /**
     * Fallback factors used by getLongLat until setHashMap has set non-zero scaleX and scaleY.
     */
    public static double lonScale = 1.984496074663748E-6;
    public static double latScale =  -3.984780263129561E-7;
    private static Map<String, String> lastRsp = null;
    private static Double scaleX = null;
    private static Double scaleY = null;
    public static  void clear() {
    	lastRsp = null;
        scaleX = null;
        scaleY = null;
    }

    /**
     * True while no X scale has been learned since load or clear; scaleY is not checked.
     */
    public static boolean getScaleIsOrNotNull(){
        return scaleX == null;
    }
    
    /**
     * Each response is compared with the previous one, and scale = change in degrees / change in
     * position. For example, x going from 10 to 20 while longitude goes from 120.0 to 120.00002
     * gives scaleX 2e-6.
     */
    public static void setHashMap(Map<String,String> rsp) {
        try{
            if (lastRsp != null) {
                double x = Double.parseDouble(rsp.get("x"));
                double y = Double.parseDouble(rsp.get("y"));
                double xTmp = Double.parseDouble(lastRsp.get("x"));
                double yTmp = Double.parseDouble(lastRsp.get("y"));
                double longitude = Double.parseDouble(rsp.get("longitude"));
                double latitude = Double.parseDouble(rsp.get("latitude"));
                double longitudeTmp = Double.parseDouble(lastRsp.get("longitude"));
                double latitudeTmp = Double.parseDouble(lastRsp.get("latitude"));
                // Each axis is updated only when both its coordinate and its degree value changed,
                // which avoids dividing by zero; otherwise the previous scale stays.
                if (x != xTmp || y != yTmp) {
                    if (longitude != longitudeTmp && x != xTmp)
                        scaleX = (longitude - longitudeTmp)/(x - xTmp);
                    if (latitude != latitudeTmp && y != yTmp)
                        scaleY = (latitude - latitudeTmp)/(y - yTmp);
                }
                // Logs predicted minus observed position; when both scales were just learned from
                // this same pair, the difference is 0.
                double[] result = getLongLat(x - xTmp, y - yTmp, 1.d, 1.d);
                Log.i("cclon11", (longitudeTmp + result[1] - longitude) + "  " + (latitudeTmp + result[0] - latitude));
            }
        } catch (Exception e){
            WriteLogUtil.saveLogToFile(e.getMessage());
        }
        // Stored even when parsing failed, so a bad response becomes the reference for the next
        // one.
        lastRsp = rsp;

    }

    public static double[] getLongLat(double x, double y, double tmpDirection, double distance) {
        double[] result = new double[2];
        if (scaleX != null && scaleY != null && scaleX != 0 && scaleY != 0) {
            // result[0] is the latitude offset and result[1] the longitude offset.
            result[0] = y*scaleY ;  //lat
            result[1] = x*scaleX; //lon
        } else {
            // Direction is in degrees from the x axis: direction 90 and distance 10 give 10 *
            // latScale of latitude and only rounding error in longitude, since cos of 90° is not
            // exactly 0 in double.
            result[0] =  distance*Math.sin(tmpDirection*Math.PI / 180)* latScale; //lat
           result[1] =  distance*Math.cos(tmpDirection*Math.PI / 180) * lonScale; //lon
        }
        return result;
    }
    
    private static double rad(double d)
    {
    	return d * Math.PI / 180.0;
    }
    private static double deg(double x) {
        return x * 180 / Math.PI;
    }
}
