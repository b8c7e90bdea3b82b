/*
 * Tracks one fused position map `ret` and keeps it up to date from two sources: server fixes
 * passed to updateLocFromServer, and step headings passed to updateLocFromPdr, which moves `ret`
 * one weighted step. The latest server fix is kept in `rsp`. When the tracked point and the server
 * fix drift apart, a main-looper Handler glides `ret` onto `rsp` over several ticks, and step
 * updates are ignored while it runs. Every delivery goes through the listener set by
 * setOnLocResultReceivedListener, which must be set before updates arrive. clear() drops both maps
 * and cancels any smoothing.
 */
package cn.hw.ics.locsdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.hw.ics.locsdk.util.LonLatTest;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.util.ArrayList;
import java.util.Map;

public class LocClientReceiveImp {

    private static final String TAG = "LocClient";
    // 融合算法返回结果
    private static final String LOC_FROM_SERVER = "server";
    private static final String LOC_FROM_SMOOTH = "smooth";
    private static final String LOC_FROM_PDR = "pdr";
    /**
     * Both stay null until setGpsScale is called; while null, a step moves only the x/y pixels,
     * not longitude/latitude.
     */
    private Double gpsScaleX = null;
    private Double gpsScaleY = null;
    private String lastBuildingId = "";

    public void setGpsScale(double x, double y) {
        gpsScaleX = x;
        gpsScaleY = y;
    }

    /**
     * Runs on the main looper, so smoothing ticks change `ret` on the main thread. With
     * smoothLevel 4, ticks cover 1/4, 1/3, 1/2, then all of the remaining gap to `rsp`. An 8 px
     * gap therefore moves 2 px per tick, 500 ms apart, and ends exactly on the server fix.
     */
    private final Handler mDeliveryHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 201:
                    // Drops any other queued tick, so only one smoothing chain runs at a time.
                    mDeliveryHandler.removeMessages(201);
                    try {
                        setRetMapSmooth(smoothLevel);
                    } catch (Exception e) {
                        WriteLogUtil.saveLogToFile("smooth" + e.getMessage());
                    }
                    // Once this reaches 0 the chain stops and updateLocFromPdr accepts steps
                    // again.
                    smoothLevel--;
                    if (smoothLevel > 0) {
                        mDeliveryHandler
                                .sendEmptyMessageDelayed(201, 500);
                    }
                    break;
                // Sent by clear() to cancel pending smoothing ticks, so steps move the fix again.
                case 202:
                    mDeliveryHandler.removeMessages(201);
                    smoothLevel = 0;
                    break;
            }
        }
    };
    private String serverId = "";
    private double direction = 0.0;
    /**
     * After `ret = rsp` both names point to the same map, so later writes to `ret` also change
     * `rsp` until the next server fix arrives.
     */
    public Map<String, String> ret = null;

    String getServerId() {
        return serverId;
    }

    private int wifiOnDataBackTimes = 0;
    /**
     * Base step length, scaled by locStepLengthWeight and by the map's "scale" to get a step in
     * pixels.
     */
    private double stepLength = 0.6;

    private double lat0 = 31.267935;
    private double lon0 = 120.7349;
    static double lonX = 0, latY = 0;

    /**
     * Called once per step with a heading where north is 0 degrees. It moves `ret` one step and
     * delivers the moved point.
     */
    public void updateLocFromPdr(double direction) {
        /*
         * 注意，融合算法中角度并不是东方向为0度，而是正北方向为0度，
         * 因此传进来的 direction 也是正北方向为0度。
         */
        this.direction = direction;
        if (ret == null || ret.get("x") == null
                || ret.get("x").equals("")) {
            Log.d("locCallBack", "pdr ret is null return");
            return;
        }
        // A smoothing glide is in progress, and a step would fight its interpolation.
        if (smoothLevel > 0) {
            Log.d("locCallBack", "pdr smoothLeavel return" + smoothLevel);
            return;
        }
        // -1 means no server fix has set the type yet; type 100 positions are not moved by steps.
        if (lastLocType == -1 || lastLocType == 100) {
            return;
        }
        // Steps are applied only while the latest server fix is in the same building as the last
        // one delivered.
        if (!lastBuildingId.equals(rsp.get("building_id"))) {
            return;
        }
        // 根据方向计算位移
        changeStepStatus();
        double longitudeRet = Double.parseDouble(ret.get("longitude"));
        double latitudeRet = Double.parseDouble(ret.get("latitude"));
        double xRet = Double.parseDouble(ret.get("x"));
        double yRet = Double.parseDouble(ret.get("y"));
        double scale = Double.parseDouble(ret.get("scale"));
        double tmpDirection = 0.0;
        Log.i("thread", android.os.Process.myTid() + " pdr");
        {
            // Folds the heading into (-180, 180]: for example, 350 + 20 = 370 becomes 10, and 200
            // becomes -160.
            tmpDirection = direction + compensationAngle;
            tmpDirection = tmpDirection > 360 ? tmpDirection - 360
                    : tmpDirection;
            tmpDirection = tmpDirection < 0 ? tmpDirection + 360
                    : tmpDirection;
            tmpDirection = tmpDirection > 180 ? tmpDirection - 360
                    : tmpDirection;
            // Screen y grows downward, so a north step lowers y. With weight 1, step 0.6, heading
            // 90 and scale 10, dx is 6 px and dy is about 0.
            double xChangedInPix = this.locStepLengthWeight * stepLength * Math.sin(tmpDirection * Math.PI
                    / 180)
                    * scale;
            double yChangedInPix = -this.locStepLengthWeight * stepLength * Math.cos(tmpDirection * Math.PI
                    / 180)
                    * scale;
            ret.put("x", String.valueOf(xRet + xChangedInPix));
            ret.put("y", String.valueOf(yRet + yChangedInPix));
            // Only gpsScaleX is checked, which holds because setGpsScale sets both scales
            // together.
            if (gpsScaleX != null) {
                ret.put("debugpoints", "");
                ret.put("longitude", String.valueOf(longitudeRet + xChangedInPix * gpsScaleX));
                ret.put("latitude", String.valueOf(latitudeRet + yChangedInPix * gpsScaleY));
            }
            ret.put("idtype", LOC_FROM_PDR);
            ret.put("timestamp", System.currentTimeMillis() + "");
            // Message 10020 carries a space-separated diagnostic string: step length, raw heading,
            // compensation, final heading, and the x/y pixel step.
            Message msg = new Message();
            msg.what = 10020;
            Bundle bundle = new Bundle();
            double stepX = this.locStepLengthWeight * stepLength * Math.sin(tmpDirection * Math.PI
                    / 180)
                    * scale;
            double stepY = -this.locStepLengthWeight * stepLength * Math.cos(tmpDirection * Math.PI
                    / 180)
                    * scale;
            bundle.putString("mac", this.locStepLengthWeight * stepLength + " "
                    + String.format("%.1f", direction) + " " + String
                    .format("%.1f", compensationAngle)
                    + " "
                    + String.format("%.1f", tmpDirection) + " " + String
                    .format("%.1f", stepX) + " " + String.format("%.1f", stepY));
            msg.setData(bundle);
            AppMsgHandlerLoc.sendMsg(msg);
        }
        // getTypeFromMap may also rewrite x/y to "-1" here, before the listener sees the map.
        locListener.onSuccess(getTypeFromMap(ret), ret);
        WriteLogUtil.saveLogToFile("LocClientImp|output: " + ret.toString());
    }

    /**
     * Resets stepLength to 0.6 and halves it to 0.3 when the point falls inside either of the two
     * fixed quadrilaterals.
     */
    private boolean checkInStairs(double x, double y) {
        stepLength = 0.6;
        ArrayList<Face> faces = new ArrayList<Face>();
        faces.add(new Face(69.0D, 415.0D, 69.0D, 473.0D, 78.2D, 473.0D,
                78.2D, 415.0D));
        faces.add(new Face(184.0D, 442.0D, 184.0D, 473.0D, 174.8D, 473.0D,
                175.8D, 442.0D));
        for (Face face : faces) {
            if (face.isPointInRect(x, y)) {
                stepLength = 0.3;
                return true;
            }
        }
        return false;
    }

    /**
     * A quadrilateral given by four vertices in boundary order.
     */
    class Face {
        double[] pointA = new double[2]; // 顶点A
        double[] pointB = new double[2]; // 顶点B
        double[] pointC = new double[2]; // 顶点C
        double[] pointD = new double[2]; // 顶点D

        Face(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
            this.pointA[0] = ax;
            this.pointA[1] = ay;
            this.pointB[0] = bx;
            this.pointB[1] = by;
            this.pointC[0] = cx;
            this.pointC[1] = cy;
            this.pointD[0] = dx;
            this.pointD[1] = dy;
        }

        /**
         * For each edge, takes the cross product of the edge with the vector from its start to the
         * point. A convex shape contains the point when all four products share a sign, whichever
         * way the shape winds. For square (0,0),(0,1),(1,1),(1,0) and point (0.5,0.5), all four
         * are -0.5, so it returns true. A point on an edge gives 0 and returns false.
         */
        public boolean isPointInRect(double xPos, double yPos) {
            /**
             * AB的叉积
             */
            double ab = ((pointB[0] - pointA[0]) * (yPos - pointA[1]) - (pointB[1] - pointA[1])
                    * (xPos - pointA[0]));

            /**
             * BC的叉积
             */
            double bc = ((pointC[0] - pointB[0]) * (yPos - pointB[1]) - (pointC[1] - pointB[1])
                    * (xPos - pointB[0]));

            /**
             * CD的叉积
             */
            double cd = ((pointD[0] - pointC[0]) * (yPos - pointC[1]) - (pointD[1] - pointC[1])
                    * (xPos - pointC[0]));

            /**
             * DA的叉积
             */
            double da = ((pointA[0] - pointD[0]) * (yPos - pointD[1]) - (pointA[1] - pointD[1])
                    * (xPos - pointD[0]));

            if ((ab > 0 && bc > 0 && cd > 0 && da > 0) || (ab < 0 && bc < 0 && cd < 0 && da < 0)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private long oldTimestamp = -1;
    Map<String, String> rsp = null;
    private String lastFloor = "";

    private LocClient.OnLocResultReceivedListener locListener;
    /**
     * Remaining smoothing ticks; any value above 0 blocks step updates.
     */
    private int smoothLevel = 0;
    private double locStepLengthWeight = 1.0;
    private double compensationAngle = 0.0;

    private int lastLocType = -1;
    private Map<String, String> nearRsp = null;

    private int updateTimes = 0;

    /**
     * Either delivers the server fix, keeps the step-tracked point, or starts a smoothing glide,
     * depending on building, floor and location type.
     */
    public void updateLocFromServer(final int locType, final Map<String, String> rsp) {

        this.rsp = rsp;

        updateTimes++;
        LonLatTest.setHashMap(rsp);
        // The first server fix is adopted as the tracked position; its floor is new, so the
        // branch below delivers it.
        if (ret == null) {
            ret = rsp;
        }
        // A building or floor change, or a direction of -1, makes the raw fix the new tracked
        // point at once.
        if (!lastBuildingId.equals(rsp.get("building_id")) || !lastFloor.equals(rsp.get("floor"))
                || direction == -1) {
            WriteLogUtil.saveLogToFile("LocClientImp|output: " + rsp.toString());
            locListener.onSuccess(getTypeFromMap(rsp), rsp);
            ret = rsp;
            lastFloor = rsp.get("floor");
            lastBuildingId = rsp.get("building_id");
            lastLocType = locType;
        } else {
            // On consecutive type-201 fixes, `ret` keeps its step-tracked position and takes only
            // the send count and timestamp from the server.
            if (locType == 201 && lastLocType == 201) {
                Log.i("rsp thread", rsp.toString());
                Log.i("thread", android.os.Process.myTid() + " server");
                ret.put("send_count", rsp.get("send_count"));
                ret.put("timestamp", rsp.get("timestamp"));
                locListener.onSuccess(getTypeFromMap(ret), ret);
                WriteLogUtil.saveLogToFile("LocClientImp|output: " + ret.toString());
            } else if (locType == 100 || lastLocType == 100) {
                locListener.onSuccess(getTypeFromMap(rsp), rsp);
                ret = rsp;
                WriteLogUtil.saveLogToFile("LocClientImp|output: " + rsp.toString());
                lastLocType = locType;
            } else {
                lastLocType = locType;
                double[] result = getDistanceAndAngle();
                if (result == null) {
                    return;
                }
                double distance = result[0];
                if (distance > 6) {
                    if (lastDistance > 8) {
                        smoothLevel = 4;
                        mDeliveryHandler.obtainMessage(201, null).sendToTarget();
                        return;
                    }
                }
                lastDistance = distance;
            }
        }
    }

    private double lastDistance = 0;

    /**
     * Does not reset lastBuildingId, lastLocType or lastDistance. Cancellation is posted to the
     * main looper, so it runs after the messages already queued.
     */
    public void clear() {
        rsp = null;
        ret = null;
        direction = 0.0;
        lastFloor = "";
        mDeliveryHandler.obtainMessage(202, null).sendToTarget();
    }

    /**
     * Angles within 60 degrees of the heading lengthen steps, and angles from 120 to 240 degrees
     * shorten them. compensationAngle turns the heading toward the fix: at angle 30 and distance
     * 5, the weight is 1.4 and the compensation is 15 degrees. If no gap can be computed, the
     * previous values stay.
     */
    private void changeStepStatus() {
        double[] result = getDistanceAndAngle();
        if (result == null) {
            return;
        }

        double distance = result[0];
        double angle = result[1];
        this.locStepLengthWeight = 1.0;
        this.compensationAngle = 0.0;
        if (angle >= 300 || angle <= 60) {
            if (distance > 3) {
                this.locStepLengthWeight = 1.4;
            } else {
                this.locStepLengthWeight = 1.2;
            }
        } else if (angle >= 120 && angle <= 240) {
            if (distance > 4) {
                this.locStepLengthWeight = 0.6;
            } else if (distance > 2) {
                this.locStepLengthWeight = 0.8;
            } else {
                this.locStepLengthWeight = 1.0;
            }
        }
        this.compensationAngle = 30 * Math.sin(angle * Math.PI / 180);
    }

    public void setOnLocResultReceivedListener(LocClient.OnLocResultReceivedListener listener) {
        this.locListener = listener;
    }

    /**
     * The parameter shadows the field. Each call moves `ret` by 1/smoothLevel of its gap to `rsp`
     * in longitude, latitude, x and y.
     */
    private void setRetMapSmooth(int smoothLevel) {

        if (smoothLevel == 0 || ret == null || rsp == null) {
            Log.d("LocClientImp", "smoothLevel is 0");
            return;
        }

        double longitude = Double.parseDouble(rsp.get("longitude"));
        double latitude = Double.parseDouble(rsp.get("latitude"));
        double longitudeRet = Double.parseDouble(ret.get("longitude"));
        double latitudeRet = Double.parseDouble(ret.get("latitude"));

        double x = Double.parseDouble(rsp.get("x"));
        double y = Double.parseDouble(rsp.get("y"));
        double xRet = Double.parseDouble(ret.get("x"));
        double yRet = Double.parseDouble(ret.get("y"));
        Log.i("thread", android.os.Process.myTid() + " smooth");
        ret.put("longitude", String.valueOf(longitudeRet
                + ((longitude - longitudeRet) / (1.0 * smoothLevel))));
        ret.put("latitude", String.valueOf(latitudeRet
                + ((latitude - latitudeRet) / (1.0 * smoothLevel))));
        ret.put("x", String.valueOf(xRet + ((x - xRet) / (1.0 * smoothLevel))));
        ret.put("y", String.valueOf(yRet + ((y - yRet) / (1.0 * smoothLevel))));

        ret.put("idtype", LOC_FROM_SMOOTH);

        if (getTypeFromMap(ret) != -1) {
            Log.i("locCallBack", "smooth out" + smoothLevel + " " + ret.toString());
            // Unlike the other delivery paths, this one skips delivery when no listener is set.
            if (locListener != null) {
                locListener.onSuccess(getTypeFromMap(ret), ret);
            }
        }
        WriteLogUtil.saveLogToFile("LocClientImp|output: smooth " + smoothLevel + " " + ret.toString());
    }

    /**
     * Returns {distance in map units, bearing of `rsp` seen from `ret` relative to the heading, in
     * [0, 360)}. It returns null when either map is missing, a value fails to parse, or the scale
     * is zero.
     */
    private double[] getDistanceAndAngle() {
        if (rsp == null || ret == null) {
            return null;
        }
        double x = 0, y = 0, xRet = 0, yRet = 0, scale;
        try {
            x = Double.parseDouble(rsp.get("x"));
            y = Double.parseDouble(rsp.get("y"));

            xRet = Double.parseDouble(ret.get("x"));
            yRet = Double.parseDouble(ret.get("y"));
            scale = Double.parseDouble(ret.get("scale"));
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("locImp" + e.getMessage());
            return null;
        }
        if (scale == 0.0) {
            return null;
        }
        double[] result = new double[2];
        double distance = Math.sqrt((x - xRet) * (x - xRet) + (y - yRet) * (y - yRet)) / scale;

        // atan2(dx, -dy) measures clockwise from north with y pointing down. For a fix 10 px east
        // with heading 90, this gives 90 - 90 = 0, straight ahead.
        double angle = Math.atan2((x - xRet), (-y + yRet));
        angle = Math.toDegrees(angle);
        angle = angle < 0.0 ? angle + 360.0 : angle;
        angle = angle - direction < 0.0 ? angle - direction + 360.0 : angle - direction;

        result[0] = distance;
        result[1] = angle;
        return result;
    }

    /**
     * Maps loctype 100 to TYPE_OUTDOOR and any other parsed value to TYPE_INDOOR. As a side
     * effect, it sets x/y to "-1" on whichever of `rsp` and `ret` has loctype 100. A missing or
     * non-numeric loctype returns -1.
     */
    private int getTypeFromMap(Map<String, String> rspTmp) {
        try {
            int locType = Integer.parseInt(rspTmp.get("loctype"));
            if (rsp != null && Integer.parseInt(rsp.get("loctype")) == 100) {
                rsp.put("x", "-1");
                rsp.put("y", "-1");
            }
            if (ret != null && Integer.parseInt(ret.get("loctype")) == 100) {
                ret.put("x", "-1");
                ret.put("y", "-1");
            }
            if (locType == 100) {
                return LocClient.TYPE_OUTDOOR;
            } else {
                return LocClient.TYPE_INDOOR;
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("getTypeFromMap error" + rsp.toString());
            Log.e("getTypeError", e.getMessage());
            return -1;
        }
    }
}
