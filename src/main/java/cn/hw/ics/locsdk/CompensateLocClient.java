/*
 * Wraps a floor-type LocClientImp and pushes each indoor fix forward by the steps walked since the
 * previous fix. Floor results pass straight through. Other fixes are parsed and compared with the
 * previous raw fix, which queues a movement quadrant and angle. Each such fix is then shifted
 * along the dominant quadrant and the average angle by 0.65 m per counted step, converted to
 * pixels by mapScale. The step detector starts after the first non-floor fix and counts at most
 * two steps, and each compensation uses them up. Compensation stays off until it is enabled and a
 * nonzero map scale is set.
 */
package cn.hw.ics.locsdk;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.hw.ics.locsdk.beans.Coordinate;
import cn.hw.ics.locsdk.beans.PointOrientationBean;
import cn.hw.ics.locsdk.sensor.provider.StepDetectionProvider;
import cn.hw.ics.locsdk.util.LimitQueue;

import java.util.Map;

public class CompensateLocClient implements LocClient{
    private final LocClientImp baseClient;
    private StepDetectionProvider stepDetector;
    private int stepCount=0;
    private OnLocResultReceivedListener mListener ;
    private Coordinate preResult;
    /**
     * Holds directions between consecutive raw fixes and is created with limit 10;
     * generateCompensateResult averages over every entry it holds.
     */
    private LimitQueue<PointOrientationBean> oriQueue = new LimitQueue<>(10);
    private double mapScale = 0;//计算地图比例尺，1m要占多少像素
    private static final double stepDistance = 0.65;
    private boolean countingStep = false;//判断是否需要计数步子（第一步在定位成功后）
    private static final int MAX_STEP_COUNT = 2;//最多补步子
	private static final int MAX_COMPENSATE_DISTANCE = 3;//最多补消耗时间内可走路距离

	/**
	 * Off by default; while off, every fix is reported with its raw coordinates.
	 */
	public void setCompensateEnabled(boolean compensateEnabled) {
		this.compensateEnabled = compensateEnabled;
	}

	private boolean compensateEnabled = false;
    /**
     * 启动计步（仅一次）
     */
    private Handler stepHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. The flag starts the detector once until start() clears it,
            // even if several fixes post message 101 before this runs.
            if (!countingStep) {
                countingStep = true;
                stepDetector.start();
            }
        }
    };
    private PointChangeCallback pointCallback;

    public CompensateLocClient(Context context, String appkey, String appsecret){
        baseClient = new LocClientImp(context,new MySensorsManager(context),appkey,appsecret,
                -1,LocClient.TYPE_FLOOR);
        stepDetector = new StepDetectionProvider((SensorManager) context.getSystemService(Context.SENSOR_SERVICE),
                new StepDetectionProvider.OnStepDataCallback() {
                    @Override
                    public void onOneStep() {
                        // Steps count only after the first fix and stop at MAX_STEP_COUNT, so a
                        // long gap between fixes still adds at most two steps.
                        if (countingStep && stepCount < MAX_STEP_COUNT) {
                            stepCount++;
                        }
                    }
                });
        baseClient.setOnLocResultReceivedListener(new OnLocResultReceivedListener(){
            @Override
            public void onSuccess(int type, Map<String, String> result) {
                // Floor results skip compensation and keep their own type.
                if(type == TYPE_FLOOR){
                    if(mListener != null){
                        mListener.onSuccess(type,result);
                    }
                    return;
                }
                double x = Double.valueOf(result.get("x"));
                double y = Double.valueOf(result.get("y"));
                // The first fix after start() has no predecessor, so no direction is queued for
                // it.
                if(preResult != null){
                    oriQueue.offer(getOrientation(preResult,new Coordinate(x,y)));//判断移动方向
                }

                // Must run before preResult is replaced, because needCompensate measures distance
                // from the previous fix. preResult then stores the raw point, not the shifted one,
                // so directions always follow raw positions.
                Coordinate newPoint = generateCompensateResult(x, y);
                preResult = new Coordinate(x,y);
                // The caller's map is overwritten in place with the compensated coordinates.
                result.put("x", String.valueOf(newPoint.getX()));
                result.put("y",String.valueOf(newPoint.getY()));
                if(mListener != null){
                    // Non-floor results are always reported as TYPE_INDOOR, whatever type the base
                    // client gave.
                    mListener.onSuccess(TYPE_INDOOR,result);
                }
                if(pointCallback != null){
                    // Receives the raw point first and the compensated point second.
                    pointCallback.OnReceivePoint(x,y,newPoint.getX(),newPoint.getY());
                }

                // Reached only after a non-floor fix, so step counting begins after the first
                // indoor result.
                if(!countingStep){
                    stepHandler.sendEmptyMessage(101);
                }
            }

            @Override
            public void onFailed(String code, String message) {
                if(mListener != null){
                    mListener.onFailed(code,message);
                }
            }
        });
    }

    public void setOnLocResultReceivedListener(OnLocResultReceivedListener listener){
        mListener = listener;
    }

    /**
     * Resets per-run state, so the next run needs a new first fix to queue directions and restart
     * step counting. stop() halts the detector, and clearing countingStep here lets the handler
     * start it again.
     */
    public void start(){
        baseClient.start();
        stepCount = 0;
        preResult = null;
        countingStep = false;
    }

    public void stop(){
        baseClient.stop();
        stepDetector.stop();
    }
    public boolean isRunning(){return baseClient.isRunning();}

    public void setCoordinateAdapter(CoordinateAdapter mapAdapter){
        baseClient.setCoordinateAdapter(mapAdapter);
    }

    /**
     * @param mapScale 地图比例尺，1m要占多少像素
     */
    public void setMapScale(double mapScale) {
        this.mapScale = mapScale;
    }

    /**
     * 判断是否需要补偿算法
     */
    private boolean needCompensate(double x,double y){
		// The mapScale test also guards getDistance, which divides by mapScale. Example: with
		// mapScale 20, a previous fix (100,100) and a new fix (130,140) are 50 px apart, and 50 /
		// 20 = 2.5 m is within the 3 m limit, so the fix is compensated. A jump of 80 px (4 m)
		// would pass through raw.
		if(!compensateEnabled){
			return false;
		}else if(oriQueue.size() == 0 || stepCount == 0 ||mapScale == 0){
            return false;
        }
		else if(preResult == null){
			return false;
		}
		else if(getDistance(preResult.getX(), preResult.getY(), x, y) > MAX_COMPENSATE_DISTANCE){
			return false;
		} else {
            return true;
        }
    }

    /**
     * 补偿算法的入口
     */
    private Coordinate generateCompensateResult(double x,double y){
        if(!needCompensate(x,y)){
            return new Coordinate(x,y);
        }

        // One pass counts each quadrant code from 1 to 4 and sums the angles; getOrientation only
        // produces codes 1 to 4.
        int[] counts = {0,0,0,0};//统计象限个数
        double totalAngle = 0;
        for(int i=0;i<oriQueue.size();i++){
            if(oriQueue.get(i).getDirection() == 1){
                counts[0] += 1;
            }else if(oriQueue.get(i).getDirection() == 2){
                counts[1] += 1;
            }else if(oriQueue.get(i).getDirection() == 3){
                counts[2] += 1;
            }else if(oriQueue.get(i).getDirection() == 4){
                counts[3] += 1;
            }

            totalAngle += oriQueue.get(i).getAngle();
        }

        double avgAngle = totalAngle/oriQueue.size();

        int max = 0,maxi = 0;//番次最多的象限修正坐标
        for(int i=0;i<counts.length;i++){
            // Using >= lets later quadrants win ties: counts {3,3,0,0} choose index 1, which is
            // quadrant 2.
            if(counts[i] >= max){
                max = counts[i];
                maxi = i;
            }
        }

        return getFinalPoint(avgAngle,maxi + 1,x,y);
    }



    /**
     * 1---x单增，y单减；2---x单减，y单减；3---x单减，y单增；4---x，y单增；
     * 获取补偿后的坐标
     */

    private Coordinate getFinalPoint(double avgAngle,int ori,double x,double y){
        // Converts steps to pixels. Two steps at mapScale 20 give 0.65*2*20 = 26 px; with avgAngle
        // π/4 both offsets are about 18.38 px, so quadrant 1 yields (x+18.38, y-18.38).
        double compDistance = stepDistance * stepCount * mapScale;
        double diffX = compDistance * Math.cos(avgAngle);
        double diffY = compDistance * Math.sin(avgAngle);
        // Uses up the counted steps, so each step shifts only one fix.
        stepCount = 0;
        Coordinate rst = null;
        switch (ori){
            case 1:
                rst = new Coordinate(x + diffX ,y - diffY );
                break;
            case 2:
                rst = new Coordinate(x - diffX ,y - diffY );
                break;
            case 3:
                rst = new Coordinate(x - diffX ,y + diffY );
                break;
            case 4:
                rst = new Coordinate(x + diffX ,y + diffY );
                break;
        }
        assert rst != null;
        return rst;
    }




    /**
     * 两点间的实际距离（米），像素距离除以比例尺
     */
    private double getDistance(double x1,double y1,double x2,double y2){
        return Math.sqrt(Math.pow((x1 - x2),2) + Math.pow((y1 - y2),2))/mapScale;
    }

    private PointOrientationBean getOrientation(Coordinate p1,Coordinate p2){
        double x1 = p1.getX(),y1 = p1.getY(),x2 = p2.getX(),y2 = p2.getY();
        PointOrientationBean rst = new PointOrientationBean();
        // The quadrant code follows the sign of the move, and equal coordinates count as
        // increasing, so a fix that does not move gets code 4.
        if(x2>=x1){
            if(y2>= y1){
                rst.setDirection(4);
            }else {
                rst.setDirection(1);
            }
        }else {
            if(y2>= y1){
                rst.setDirection(3);
            }else {
                rst.setDirection(2);
            }
        }

        // The angle is the unsigned slope angle in [0, π/2]. A purely vertical move, or no move at
        // all, gets π/2 without dividing by zero. Example: (0,0) to (3,4) gives code 4 and
        // atan(4/3) ≈ 0.93 rad.
        if(x1 == x2){
            rst.setAngle(Math.PI/2);
        }else {
            rst.setAngle(Math.atan(Math.abs(y2 - y1)/Math.abs(x2 - x1)));
        }

        return rst;
    }

    public void setOnMacDensityChangedListener(OnMacDensityChangedListener listener) {
        baseClient.setOnMacDensityChangedListener(listener);
    }

    public interface PointChangeCallback{
        void OnReceivePoint(double x ,double y, double x1,double y1);
    }

    public void setPointCallback(PointChangeCallback pointCallback) {
        this.pointCallback = pointCallback;
    }
}
