/*
 * Listens through TelephonyManager for signal strength and cell info changes. On each
 * signal-strength update, it reads the full cell list into a new BsBean and passes it to
 * OnDataCallback. The bean's id comes from the first LTE cell, or else from the last CDMA or GSM
 * cell listed, and only a CDMA cell sets r. startLTEProvider looks up the manager lazily and
 * registers a single listener, and stopLTEProvider unregisters it. A separate static method sorts
 * the active connection into Wi-Fi, 2G, 3G, 4G, other mobile, or none.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.hw.ics.locsdk.beans.BsBean;

import java.util.List;

public class LteEciProvider {
    private Context mContext;
    /**
     * Holds the last LTE or WCDMA cell id read; WCDMA ids go only here, never into the bean.
     */
    private int eci;

    private SensorManager sensorManager;
    private OnDataCallback mCallback;//数据回调

    /**
     * Replaced by a fresh bean on every signal-strength callback.
     */
    private BsBean bsBean = new BsBean();

    private SignalStrengthListener mlistener;
    private List<CellInfo> ll;
    Boolean quitLooper = false;
    /**
     * Guards registration, so a repeated start does not register a second listener.
     */
    Boolean isRun = false;

    /**
     * No system service is touched here; the manager is looked up on the first start.
     */
    public LteEciProvider(Context mContext, OnDataCallback mCallback) {
        this.mContext = mContext;
        this.mCallback = mCallback;
    }

    /**
     * 初始化manager
     */
    private void initTelephonyManager() {

        tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Stays null until the first start, so a stop before any start skips unregistering.
     */
    private TelephonyManager tm;
    /**
     * 开始监听信号强度与基站信息
     */
    public void startLTEProvider() {
        if (tm == null){
            initTelephonyManager();
        }
        if (!isRun){
            isRun = true;
            mlistener = new SignalStrengthListener();
            // Only the signal-strength callback does any work; cell-info changes reach a callback
            // that just calls super.
            tm.listen(mlistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS|
                    PhoneStateListener.LISTEN_CELL_INFO);
        }

    }

    /**
     * 停止监听
     */
    public void stopLTEProvider() {
        if (tm != null) {
            // Passing LISTEN_NONE with the same listener object ends both subscriptions.
            tm.listen(mlistener,  PhoneStateListener.LISTEN_NONE);
        }
        isRun = false;
    }

    private class SignalStrengthListener extends PhoneStateListener {


        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);

        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            super.onSignalStrengthChanged(asu);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            try {
                // From API 23 on, the update is skipped without a callback only when both location
                // permissions are missing; either one is enough to go on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED &&
                        mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                CellLocation celLoca = tm.getCellLocation();
                // 查看相邻基站信息
                int id = -1;
                List<NeighboringCellInfo> infos = tm.getNeighboringCellInfo();
                // A null neighbor list is treated as empty.
                for(NeighboringCellInfo info: infos == null ? java.util.Collections.<NeighboringCellInfo>emptyList() : infos){
                    int cid = info.getCid();
                    int lac = info.getLac();
                    int rssi = info.getRssi();
                    int psc = info.getPsc();
                    int tmpId = info.getNetworkType();
                }

                // If this returns null, the loop below throws, and the catch returns without a
                // callback.
                List<CellInfo> cellInfoList = tm.getAllCellInfo();
                // Each pass fills a new bean, so no cell from an earlier callback is handed on.
                bsBean = new BsBean();
                // Order matters: an LTE cell ends the loop and overwrites any earlier id, but an r
                // set by an earlier CDMA cell stays. For example, [GSM cid 100, LTE ci 5000] gives
                // "5000", while [GSM 100, CDMA id 7] gives "7" with r set.
                for (CellInfo cellInfo : cellInfoList) {
                    if (cellInfo instanceof CellInfoLte) {
                        final CellIdentityLte cellIdentity = ((CellInfoLte) cellInfo).getCellIdentity();
                        eci = cellIdentity.getCi();
                        bsBean.eci = String.valueOf(eci);
                        Log.i("cceci22222222",eci+"");
                        break;
                    }

                    // 电信bs编号
                    if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                        CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
                        CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                        bsBean.r = cellSignalStrengthCdma.getCdmaDbm();
                        bsBean.eci = String.valueOf(cellIdentityCdma.getBasestationId());
                    }
                    // 联通编号
                    if (cellInfo instanceof CellInfoGsm) {
                        final CellIdentityGsm cellIdentity;
                        cellIdentity = ((CellInfoGsm) cellInfo).getCellIdentity();
                        bsBean.eci = String.valueOf(cellIdentity.getCid());
                    }

                    // 3g 不写入bsBean
                    if (cellInfo instanceof CellInfoWcdma) {
                        CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                        eci = cellIdentity.getCid();
                    }
                }
            }catch (Exception e) {
                return;
            }
            Log.i("cceci33333",bsBean.eci+"");
            // If no LTE, CDMA or GSM cell was listed, the fresh bean goes out with only BsBean's
            // own defaults.
            mCallback.onData(bsBean);
        }

        /**
         * Gives lowercase hex with no padding; for example, 255 becomes "ff" and -1 becomes
         * "ffffffff".
         */
        public String DecToHex(int dec){
            return String.format("%x", dec);
        }

        /**
         * Parses base 16 into an int; for example, "ff" gives 255, while "ffffffff" is out of int
         * range and throws NumberFormatException.
         */
        public int HexToDec(String hex){
            return Integer.parseInt(hex,16);
        }

    }

    public interface OnDataCallback {
        /**
         * 基站数据更新时回调
         * @param bsBean
         */
        void onData(BsBean bsBean);
    }

    /**
     * 判断网络类型
     *
     * @param context 上下文
     * @return -9 WiFi，-2 2G，-3 3G，4 4G，-5 其他移动网络，-1 无网络
     */
    public static int getNetworkState(Context context) {
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no connectivity service, it reports no network.
        if (null == connManager) {
            return -1;
        }

        // 获取活动网络连接信息
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();

        if(activeNetInfo == null || !activeNetInfo.isAvailable()) {
            return -1;
        }

        // 判断WIFI
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Wi-Fi is checked first, so a connected or connecting Wi-Fi returns -9 even when mobile
        // data is also up.
        if (null != wifiInfo) {
            NetworkInfo.State state = wifiInfo.getState();
            if (null != state && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                return -9;
            }
        }

        // 判断移动网络
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (null != networkInfo) {
            NetworkInfo.State state = networkInfo.getState();
            String strSubTypeName = networkInfo.getSubtypeName();
            if (null != state && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                // The generation is read from the active network's subtype, not from the mobile
                // NetworkInfo fetched above.
                switch (activeNetInfo.getSubtype()) {
                    // 2G判断
                    case TelephonyManager.NETWORK_TYPE_GPRS :
                    case TelephonyManager.NETWORK_TYPE_CDMA :
                    case TelephonyManager.NETWORK_TYPE_EDGE :
                    case TelephonyManager.NETWORK_TYPE_1xRTT :
                    case TelephonyManager.NETWORK_TYPE_IDEN :
                        return -2;

                    // 3G判断
                    case TelephonyManager.NETWORK_TYPE_UMTS :
                    case TelephonyManager.NETWORK_TYPE_EVDO_0 :
                    case TelephonyManager.NETWORK_TYPE_EVDO_A :
                    case TelephonyManager.NETWORK_TYPE_HSDPA :
                    case TelephonyManager.NETWORK_TYPE_HSUPA :
                    case TelephonyManager.NETWORK_TYPE_HSPA :
                    case TelephonyManager.NETWORK_TYPE_EVDO_B :
                    case TelephonyManager.NETWORK_TYPE_EHRPD :
                    case TelephonyManager.NETWORK_TYPE_HSPAP :
                        return -3;

                    // 4G判断
                    case TelephonyManager.NETWORK_TYPE_LTE :
                        return 4;

                    // Unlisted subtypes fall back to the subtype name; for example, "WCDMA" gives
                    // -3, and any other name gives -5.
                    default :
                        // 中国移动 联通 电信 三种3G制式
                        if (strSubTypeName.equalsIgnoreCase("TD-SCDMA") || strSubTypeName.equalsIgnoreCase("WCDMA") || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                            return -3;
                        } else {
                            return -5;
                        }
                }
            }
        }

        // An active network that is neither Wi-Fi nor a connected or connecting mobile network
        // also ends up here as -1.
        return -1;
    }
}
