/*
 * The single static method returns the contents of a builder that receives no appends, so the
 * result has length zero.
 */
package cn.hw.ics.locsdk.beans;

public class GpsString {

    public static String zhongkongmatej1(){
        StringBuilder sb =new StringBuilder();
        return sb.toString();
    }

}
