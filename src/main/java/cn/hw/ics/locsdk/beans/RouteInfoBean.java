/*
 * Server and building id are fixed at construction, while mac stays null until setMac is called;
 * there are no getters, so the values leave only through the fields.
 */
package cn.hw.ics.locsdk.beans;

/**
 * The request's routeinfo: the server and building of the last fix, and the device's mac.
 * Field names are the JSON keys.
 */
public class RouteInfoBean {
    private String serverid;
    private String buildingid;
    private String mac;

    public RouteInfoBean(String serverid, String buildingid) {
        this.serverid = serverid;
        this.buildingid = buildingid;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
