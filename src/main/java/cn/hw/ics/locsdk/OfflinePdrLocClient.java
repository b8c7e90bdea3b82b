/*
 * Adds step-based dead reckoning to a LocClientImp that reports floor and indoor fixes. Every
 * result from the base client goes on to the caller's listener. Indoor results also become the
 * anchor for estimation, and the bearing from the previous indoor fix is pushed into a bounded
 * queue. A timer raises a flag once a second and each indoor fix lowers it, so once a second
 * passes with no fix, each detected step moves the anchor one scaled step length along the most
 * common recent bearing and reports that point as an indoor result. The listener has to be set
 * before start, because the callbacks call it directly.
 */
package cn.hw.ics.locsdk;

import android.content.Context;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.beans.Coordinate;
import cn.hw.ics.locsdk.beans.PointOrientationBean;
import cn.hw.ics.locsdk.sensor.provider.StepDetectionProvider;
import cn.hw.ics.locsdk.util.LimitQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Offline PDR Loc Client
 */
public class OfflinePdrLocClient implements cn.hw.ics.locsdk.LocClient {
    private LocClientImp baseClient;

    private StepDetectionProvider stepDetector;

    /**
     * Multiplier for DISTANCE_ONE_STEP. It stays 0 until setScale is called, and at 0 every
     * estimated point equals the anchor; with scale 2 a step moves 0.65 × 2 = 1.3 units.
     */
    private double scale = 0.0;
    /**
     * Caps estimates per indoor fix. Each fix zeroes step_count, so the eleventh step after a fix
     * yields nothing until another fix arrives.
     */
    private static final int MAX_STEP = 10;
    private static final int PRE_RESULT_SIZE = 13;
    private int step_count = 0;

    /**
     * Quadrant and angle of the move between consecutive indoor fixes, whose majority quadrant
     * sets the step heading. start swaps in queues limited to 5.
     */
    private LimitQueue<PointOrientationBean> ori_queue = new LimitQueue<>(PRE_RESULT_SIZE);
    /**
     * Distances between consecutive fixes. Its size is one of the pdrReady checks.
     */
    private LimitQueue<Double> dis_queue = new LimitQueue<>(PRE_RESULT_SIZE);
    private Timer pdrTimer;
    private static final int PDR_ENABLE_DELAY = 1000;
    /**
     * Raised by the timer and lowered by each indoor fix. Steps produce estimates only while it is
     * raised.
     */
    private boolean need_pdr_generation = false;

    /**
     * Previous indoor fix, the origin for the next bearing and distance. It is null until the
     * first fix after start.
     */
    private Coordinate prePoint;
    /**
     * Current estimate. Each indoor fix resets it, and each detected step advances it by one step,
     * so steps accumulate.
     */
    private Coordinate commonPoint;
    /**
     * Last indoor result map. Estimated results copy it and replace only x and y.
     */
    private Map<String, String> preResult;
    private static final double DISTANCE_ONE_STEP = 0.65;

    private OnLocResultReceivedListener mListener;
    private boolean isRunning = false;
    //whether to enable pdr
    private boolean enabled = true;

    public OfflinePdrLocClient(Context context, String appKey, String secret) {
        baseClient = new LocClientImp(context, new MySensorsManager(context),
                appKey, secret, -1, TYPE_FLOOR);
        stepDetector = new StepDetectionProvider((SensorManager) context.getSystemService(Context.SENSOR_SERVICE),
                new StepDetectionProvider.OnStepDataCallback() {
                    @Override
                    public void onOneStep() {
                        // Counts every step, including those that produce no estimate, so MAX_STEP
                        // caps the steps since the last fix rather than the points emitted.
                        step_count++;
                        if (pdrReady() && step_count <= MAX_STEP) {
                            // pdrReady implies an indoor fix has arrived since start, so
                            // commonPoint and preResult are set by this point.
                            commonPoint = generateCompensateResult(commonPoint.getX(), commonPoint.getY());
                            // A copy, so the stored template keeps the fix's own coordinates.
                            Map<String, String> pdrResult = new HashMap<>(preResult);
                            pdrResult.put("x", String.valueOf(commonPoint.getX()));
                            pdrResult.put("y", String.valueOf(commonPoint.getY()));
                            mListener.onSuccess(TYPE_INDOOR, pdrResult);
                        }
                    }
                });

        baseClient.setOnLocResultReceivedListener(new OnLocResultReceivedListener() {

            @Override
            public void onSuccess(int type, Map<String, String> map) {
                // Forwarded before the enabled check, so disabling PDR stops state updates but not
                // delivery.
                mListener.onSuccess(type, map);

                if (!enabled) {
                    return;
                }

                // Only type 1 results update the PDR state; results with other types are just
                // forwarded.
                if (type == TYPE_INDOOR) {
                    //disable pdr generation
                    need_pdr_generation = false;
                    //reset step count
                    step_count = 0;

                    preResult = map;

                    // Indoor maps must carry parseable "x" and "y" values. Otherwise
                    // Double.valueOf throws here, after preResult is replaced but before either
                    // point changes.
                    double x = Double.valueOf(map.get("x"));
                    double y = Double.valueOf(map.get("y"));
                    // The first fix only seeds prePoint. Each later fix adds one bearing and one
                    // distance measured from the previous fix, then becomes the new prePoint.
                    if (prePoint != null) {
                        ori_queue.offer(getOrientation(prePoint, new Coordinate(x, y)));
                        dis_queue.offer(getDistance(x, y, prePoint.getX(), prePoint.getY()));
                        prePoint.setX(x);
                        prePoint.setY(y);
                    } else {
                        prePoint = new Coordinate(x, y);
                    }
                    // Each fix snaps the estimate back to the measured position.
                    if (commonPoint == null) {
                        commonPoint = new Coordinate(x, y);
                    } else {
                        commonPoint.setX(x);
                        commonPoint.setY(y);
                    }
                }
            }

            @Override
            public void onFailed(String code, String message) {
                // While PDR is enabled, failures with this code are dropped. All other failures,
                // and every failure while disabled, reach the listener.
                if (enabled && code.equals("0xFFFF0000")) {
                    return;
                }
                mListener.onFailed(code, message);
            }

        });
    }

    /**
     * True only when both queues hold at least one sample and the timer has set the flag since the
     * last type 1 result.
     */
    private boolean pdrReady() {
        if (ori_queue.size() == 0 || dis_queue.size() == 0 || !need_pdr_generation) {
            return false;
        }
        return true;
    }

    @Override
    public void setOnLocResultReceivedListener(OnLocResultReceivedListener onLocResultReceivedListener) {
        mListener = onLocResultReceivedListener;
    }

    @Override
    public void start() {
        enabled = true;
        step_count = 0;
        // Clearing the history means estimates wait for two indoor fixes after start, since the
        // first fix only seeds prePoint.
        preResult = null;
        prePoint = null;
        ori_queue = new LimitQueue<>(5);
        dis_queue = new LimitQueue<>(5);
        //start to detect step
        stepDetector.start();
        baseClient.start();

        // With delay 0 and a 1000 ms period, the flag is set at once and then on every tick. Each
        // type 1 result clears it until the next tick.
        pdrTimer = new Timer("pdr_timer");
        pdrTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                need_pdr_generation = true;
            }
        }, 0, PDR_ENABLE_DELAY);

        isRunning = true;
    }

    @Override
    public void stop() {
        stepDetector.stop();
        baseClient.stop();

        // Cancelling and nulling the timer lets the next start schedule a new one.
        if (pdrTimer != null) {
            pdrTimer.cancel();
            pdrTimer.purge();
            pdrTimer = null;
        }

        isRunning =false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void setCoordinateAdapter(CoordinateAdapter coordinateAdapter) {
        baseClient.setCoordinateAdapter(coordinateAdapter);
    }

    /**
     * to generate compensate result
     */
    private Coordinate generateCompensateResult(double initX, double initY) {
        // Tallies queued bearings per quadrant code 1–4.
        int[] count = {0, 0, 0, 0};
        double sum = 0.0d;
        for (int i = 0; i < ori_queue.size(); i++) {
            if (ori_queue.get(i).getDirection() == 1) {
                count[0]++;
            } else if (ori_queue.get(i).getDirection() == 2) {
                count[1]++;
            } else if (ori_queue.get(i).getDirection() == 3) {
                count[2]++;
            } else if (ori_queue.get(i).getDirection() == 4) {
                count[3]++;
            }
        }

        int max = 0;
        int mostIndex = 0;
        for (int i = 0; i < count.length; i++) {
            // Using >= lets later quadrants win ties, so counts {2,0,0,2} pick index 3, which is
            // quadrant 4. max is at least 1, because pdrReady requires a queued bearing and
            // getOrientation only produces codes 1–4.
            if (count[i] >= max) {
                max = count[i];
                mostIndex = i;
            }
        }

        for (int i = 0; i < ori_queue.size(); i++) {
            if (ori_queue.get(i).getDirection() == (mostIndex + 1)) {
                sum = sum + ori_queue.get(i).getAngle();
            }
        }

        // The heading is the mean angle of the winning quadrant; for example, angles 0.2 and 0.4
        // give 0.3.
        return getFinalPoint(sum / max, mostIndex + 1, initX, initY);
    }

    /**
     * To get the final result
     */
    private Coordinate getFinalPoint(double theta, int mostIndex,
                                     double initX, double initY) {
        double compensateDistance = DISTANCE_ONE_STEP * scale;

        // theta lies in [0, π/2], so dx and dy are non-negative and the quadrant code supplies the
        // signs.
        double dx = compensateDistance * Math.cos(theta);
        double dy = compensateDistance * Math.sin(theta);
        Coordinate rst = null;
        // The signs mirror getOrientation: 1 is +x −y, 2 is −x −y, 3 is −x +y, and 4 is +x +y.
        switch (mostIndex) {
            case 1:
                rst = new Coordinate(initX + dx, initY - dy);
                break;

            case 2:
                rst = new Coordinate(initX - dx, initY - dy);
                break;

            case 3:
                rst = new Coordinate(initX - dx, initY + dy);
                break;

            case 4:
                rst = new Coordinate(initX + dx, initY + dy);
                break;
        }
        assert rst != null;
        return rst;
    }

    /**
     * To get the distance between two points
     */
    private double getDistance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * To get the orientation between two points
     */
    private PointOrientationBean getOrientation(Coordinate p1, Coordinate p2) {
        double x1 = p1.getX();
        double y1 = p1.getY();
        double x2 = p2.getX();
        double y2 = p2.getY();

        PointOrientationBean rst = new PointOrientationBean();
        // Equal coordinates count as increasing, so two identical points give quadrant 4.
        if (x2 >= x1) {
            if (y2 >= y1) {
                rst.setDirection(4);
            } else {
                rst.setDirection(1);
            }
        } else {
            if (y2 >= y1) {
                rst.setDirection(3);
            } else {
                rst.setDirection(2);
            }
        }

        //to get the angle
        if (x1 == x2) {
            rst.setAngle(Math.PI / 2);
        } else {
            // This is the angle from the x axis, in [0, π/2]; for example, (0,0) to (3,−3) gives
            // quadrant 1 and atan(1) = π/4. The equal-x case above avoids dividing by zero.
            rst.setAngle(Math.atan(Math.abs(y2 - y1) / Math.abs(x2 - x1)));
        }
        return rst;
    }

    public void setOnMacDensityChangedListener(OnMacDensityChangedListener listener) {
        baseClient.setOnMacDensityChangedListener(listener);
    }

    /**
     * to set pdr enablility
     *
     */
    public void setPdrEnabled(boolean b) {
        // Read only by the base-client callbacks. It stops neither step detection nor the timer.
        enabled = b;
    }

    /**
     * to set scale factor
     *
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
