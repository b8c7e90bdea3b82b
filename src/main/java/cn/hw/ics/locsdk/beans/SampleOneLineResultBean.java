/*
 * Describes one sampled route for saving. It holds UA, WlanMac and time strings, building and
 * floor, map size and scale, the route's coordinates, one SampleOnceResultBean per sample point
 * and a spectrum list. fileName is transient, so it is left out of serialization. setFileName()
 * derives it from the other fields. Lists start empty until replaced.
 */
package cn.hw.ics.locsdk.beans;

import java.util.ArrayList;
import java.util.List;

public class SampleOneLineResultBean {
    private String UA;
    private String time;
    private transient String fileName;

    private String WlanMac;


    private float mapScale;
    /**
     * Only the first two points feed the generated file name; the rest are only stored.
     */
    private List<Coordinate> route=new ArrayList<>();
    private List<SampleOnceResultBean> datas=new ArrayList<>();

    public int getMapWidth() {
        return mapWidth;
    }

    public void setMapWidth(int mapWidth) {
        this.mapWidth = mapWidth;
    }

    public int getMapHeigth() {
        return mapHeigth;
    }

    public void setMapHeigth(int mapHeigth) {
        this.mapHeigth = mapHeigth;
    }

    private List<SpectrumBeanWq> longTrace=new ArrayList<>();

    private String buildingName;
    private int routeNumber;
    /**
     * Written as true or false inside the generated file name.
     */
    private boolean isForward;
    private String buildingId;
    private int floor;

    private int mapHeigth;

    private int mapWidth;

    public String getUA() {
        return UA;
    }

    public void setUA(String UA) {
        this.UA = UA;
    }

    public String getTime() {
        return time;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // 由建筑、路线编号、方向、前两个路线点和时间拼出文件名
    public void setFileName() {
        // Needs at least two route points, otherwise route.get(1) throws
        // IndexOutOfBoundsException. Call setTime first, or a null time is written as "null". For
        // building A, route 3, forward, points (x1, y1) and (x2, y2) and time T, the name is
        // Normal-A-3-true-x1-y1-x2-y2-T.txt.
        this.fileName = "Normal-"+buildingName+"-"+routeNumber+"-"+isForward+"-"+route.get(0).getX()+"-"+route.get(0).getY()+"-"+route.get(1).getX()+"-"+route.get(1).getY()+"-"+time+".txt";
    }

    public String getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public String getWlanMac() {
        return WlanMac;
    }

    public void setWlanMac(String wlanMac) {
        WlanMac = wlanMac;
    }

    public float getMapScale() {
        return mapScale;
    }

    public void setMapScale(float mapScale) {
        this.mapScale = mapScale;
    }

    public List<Coordinate> getRoute() {
        return route;
    }

    public void setRoute(List<Coordinate> route) {
        this.route = route;
    }

    /**
     * Returns the live list, so samples appended by callers become part of this route.
     */
    public List<SampleOnceResultBean> getDatas() {
        return datas;
    }

    public void setDatas(List<SampleOnceResultBean> datas) {
        this.datas = datas;
    }

    public List<SpectrumBeanWq> getLongTrace() {
        return longTrace;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public boolean isForward() {
        return isForward;
    }

    public void setForward(boolean forward) {
        isForward = forward;
    }

    public void setLongTrace(List<SpectrumBeanWq> longTrace) {
        this.longTrace = longTrace;
    }
}
