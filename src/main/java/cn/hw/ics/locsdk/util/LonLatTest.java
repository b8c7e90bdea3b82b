package cn.hw.ics.locsdk.util;

import android.util.Log;

import java.util.Map;

public class LonLatTest {
    // 地球半径
    private static double semiMajorAxis = 6378137;
    private static double semiMinorAxis = 6356752.3142;
    private static double flattening = 0.0033528106643315515;
    /**
     * Fallback factors used by getLongLat until setHashMap has set non-zero scalX and scalY.
     */
    public static double lonScale = 1.984496074663748E-6;
    public static double latScale =  -3.984780263129561E-7;
    private static Map<String, String> tmpRsp = null;
    private static Double scalX = null;
    private static Double scalY = null;
    public static  void clear() {
    	tmpRsp = null;
        scalX = null;
        scalY = null;
    }

    /**
     * Returns true while no scale has been derived yet.
     */
    public static boolean getScaleIsOrNotNull(){
        return scalX == null;
    }
    
    /**
     * Each response is compared with the previous one, and scale = change in degrees / change in
     * position. For example, x going from 10 to 20 while longitude goes from 120.0 to 120.00002
     * gives scalX 2e-6.
     */
    public static void setHashMap(Map<String,String> rsp) {
        try{
            if (tmpRsp != null) {
                double x = Double.parseDouble(rsp.get("x"));
                double y = Double.parseDouble(rsp.get("y"));
                double xTmp = Double.parseDouble(tmpRsp.get("x"));
                double yTmp = Double.parseDouble(tmpRsp.get("y"));
                double longitude = Double.parseDouble(rsp.get("longitude"));
                double latitude = Double.parseDouble(rsp.get("latitude"));
                double longitudeTmp = Double.parseDouble(tmpRsp.get("longitude"));
                double latitudeTmp = Double.parseDouble(tmpRsp.get("latitude"));
                // A scale is only updated when the position moved and that coordinate changed.
                // Otherwise the earlier value stays.
                if (x != xTmp || y != yTmp) {
                    if (longitude != longitudeTmp && x != xTmp)
                        scalX = (longitude - longitudeTmp)/(x - xTmp);
                    if (latitude != latitudeTmp && y != yTmp)
                        scalY = (latitude - latitudeTmp)/(y - yTmp);
                }
                // Logs how far the scaled prediction lands from the reported position.
                double[] result = getLongLat(x - xTmp, y - yTmp, 1.d, 1.d);
                Log.i("cclon11", (longitudeTmp + result[1] - longitude) + "  " + (latitudeTmp + result[0] - latitude));
            }
        } catch (Exception e){
            WriteLogUtil.saveLogToFile(e.getMessage());
        }
        // Set after the catch, so a response that failed to parse still becomes the next
        // reference.
        tmpRsp = rsp;

    }

    public static double[] getLongLat(double x, double y, double tmpDirection, double distance) {
        double[] result = new double[2];
        // Derived scales are used only when both are set and non-zero. Otherwise direction
        // (degrees) and distance use the fallback factors.
        if (scalX != null && scalY != null && scalX != 0 && scalY != 0) {
            result[0] = y*scalY ;  //lat
            result[1] = x*scalX; //lon
        } else {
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
