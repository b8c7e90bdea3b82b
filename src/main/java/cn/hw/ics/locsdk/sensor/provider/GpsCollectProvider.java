package cn.hw.ics.locsdk.sensor.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import cn.hw.ics.locsdk.beans.GPSInfoBean;
import cn.hw.ics.locsdk.beans.GpsOnceCollect;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reports GPS fixes to the callback only while isIndoor is false. isIndoor is recomputed on every
 * satellite status event.
 */
public class GpsCollectProvider {
    private LocationManager manager;
    private LocationListener locationListener; //创建LocationListener对象
    private Context context;
    private GpsStatus.Listener statusListener;
    private  GpsDataCallback onDataCallback;

    public GpsCollectProvider(Context ctx,GpsDataCallback callback){
        context=ctx;
        onDataCallback = callback;
    }
    /**
     * Must run before start. With a null context, manager stays null and start and stop do
     * nothing.
     */
    public  void init(){
        if (context != null){
            // 获取LocationManager对象
            manager=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            statusListener = new GpsStatus.Listener() {
                public void onGpsStatusChanged(int event) {
                    GpsStatus status = manager.getGpsStatus(null);
                    updateGpsStatus(event, status);
                }
            };
            locationListener=new LocationListener(){
                @Override
                public void onLocationChanged(Location location) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" 定位精度： " + location.getAccuracy());
                    sb.append(" 经度： " + location.getLongitude());
                    sb.append(" 纬度： " + location.getLatitude());
                    sb.append(" 高度： " + location.getAltitude());
                    sb.append(" 速度： " + location.getSpeed());
                    sb.append(" 方向： " + location.getBearing());
                    sb.append(" getProvider： " + location.getProvider());
                    WriteLogUtil.saveScanToFile("GPSLocImp|gpsloc, received: " + sb);
                    if (onDataCallback != null&&!isIndoor) {//回调存在且当前处于室外状态时才上报定位
                         WriteLogUtil.saveScanToFile("GPSLocImp|longitude:"+location.getLongitude()+"; latitude:"+location.getLatitude());
                        GPSInfoBean gpsInfoBean = new GPSInfoBean(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());
                      onDataCallback.onData(gpsInfoBean);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    WriteLogUtil.saveScanToFile("GPSLocImp|gpsChanged" );
                }
                @Override
                public void onProviderEnabled(String provider) {
                    WriteLogUtil.saveScanToFile("GPSLocImp|gpsEnabled ");

                }

                @Override
                public void onProviderDisabled(String provider) {
                    WriteLogUtil.saveScanToFile("GPSLocImp|gpsDisabled");
                }
            };
        }
    }

    @SuppressLint("MissingPermission")
    public  void start(){
        if (manager!=null) {
            // Uses a 2000 ms minimum interval and a 0 m minimum distance, so fixes are delivered
            // by time alone. isIndoor starts false, so fixes arriving before the first satellite
            // status event are reported.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
            WriteLogUtil.saveScanToFile("GPSLocImp|Start GPS monitoring, waiting for result");
            manager.addGpsStatusListener(statusListener);
            Log.i("ccgpstest", "GPSLocImp|start:");
        }
    }

    private int gpsCounts;
    private boolean isIndoor;
    Gson gson = new Gson();

    /*卫星的状态信息
	  遍历参数status中的所有卫星信息。
     */
    List<GpsSatellite> gpsSatellites = new ArrayList<>();
    private void updateGpsStatus(int event, GpsStatus status) {
        // Other GPS status events leave isIndoor unchanged.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            int inView = 0;
            int inUsed = 0;
            double snrSum = 0;
            double snrAvg = 0;
            Iterator<GpsSatellite> iters = status.getSatellites().iterator();
            // Rebuilt on each event, so the list holds only the latest snapshot.
            gpsSatellites = new ArrayList<>();

            GpsOnceCollect gpsOnceCollect = new GpsOnceCollect();
            while (iters.hasNext()) {
                GpsSatellite s = iters.next();
                // Satellites with a PRN above 64 are excluded from the counts, the SNR sum and the
                // list.
                if (s.getPrn() <= 64) {
                    inView++;
                    // "Used" here means a nonzero SNR, not use in the fix.
                    if (s.getSnr() > 0) {
                        inUsed++;
                    }
                    // Zero-SNR satellites add nothing, so snrSum / inUsed averages only the
                    // nonzero ones. For SNRs 30, 25, 0, 20, 25: inView 5, inUsed 4, average 100 /
                    // 4 = 25, so isIndoor is false.
                    snrSum += s.getSnr();
                    gpsSatellites.add(s);
                }
            }
            gpsOnceCollect.timestamp = System.currentTimeMillis();
            gpsOnceCollect.gpsSatellites = gpsSatellites;

            /*当可用卫星少于4颗,或者平均SN比信号小于20,GPS失效,处于室内状态*/
            WriteLogUtil.saveScanToFile("GpsCollect  snrSum:" + snrSum + " inView:" + inView + " inUsed:" + inUsed + "  " + snrSum * 1.0 / inUsed + "  " + inUsed * 1.0 / inView);
            Log.i("GpsCollect", " inView:" + inView + " inUsed:" + inUsed + "  " + snrSum * 1.0 / inUsed + "  " + inUsed * 1.0 / inView);

            if (inView == 0) {
                isIndoor = true;
            } else {
                // The || short-circuits, so the average is computed only when inUsed is at least
                // 4, never dividing by zero. Fewer than 4 nonzero satellites, or an average below
                // 20, sets isIndoor.
                if (inUsed < 4 || snrSum * 1.0 / inUsed < 20) {
                    isIndoor = true;
                } else {
                    isIndoor = false;
                }
            }
        }
    }


    /**
     * isIndoor is not reset here, so after a restart the last value gates fixes until the next
     * satellite status event.
     */
    public  void stop(){
        Log.i("ccgpstest", "GPSLocImp|clickstop" );
        WriteLogUtil.saveScanToFile("GPSLocImp|gpsstop");
            if (manager!=null) {
                manager.removeUpdates(locationListener);
                manager.removeGpsStatusListener(statusListener);
                Log.i("ccgpstest", "GPSLocImp|gpsstop" );
            }
    }

    public interface GpsDataCallback{
        void onData(GPSInfoBean gpsInfoBean);
    }


}
