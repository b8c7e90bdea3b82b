/*
 * Collects Wi-Fi scan results on Android, reduces each new scan to per-access-point RSSI values
 * keyed by the BSSID without colons, and hands them to the OnDataCallback. startWIFIScan chooses a
 * path by SDK level. From API 28, a broadcast receiver flags fresh results and a one-second timer
 * task consumes the flag, requesting a scan itself only after 25 s with neither a result nor a
 * request. Below API 28, the timer reads results every second, requests the next scan, and pauses
 * for a few ticks when results keep repeating. Both paths drop results that
 * ComparWifiUtil.compareListScan matches to the cached previous scan, then use the accelerometer
 * walking state to choose a one-scan average while walking or a recency-weighted average over up
 * to 199 queued scans while still. State is shared between the timer thread, the broadcast thread
 * and callers, and stopWIFIScan tears the timer and receiver down.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cn.hw.ics.locsdk.AppMsgHandlerLoc;
import cn.hw.ics.locsdk.beans.MacBean;
import cn.hw.ics.locsdk.sensor.util.ComparWifiUtil;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Wi-Fi扫描
 */
public class WifiCollectProvider
{
    private static final String TAG = "WifiCollectProvider";
    /**
     * Queue length at which dynamicStrategy drops its oldest scan; because the add comes first, a
     * value of 2 leaves exactly one scan queued after each call.
     */
    private final int AVERAGE = 2;
    private final Context mContext;
    /**
     * Reset to 20 whenever a processed scan is non-empty, and lowered by one for each empty fresh
     * scan on the API 28 path.
     */
    private int network_stable_score = 20;
    // 间距时间
    public final static int UPDATE_INTERVAL = 1000;
    // 临时数据
    private Queue<List<ScanResult>> resultsQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set by startWIFIScan and cleared by stopWIFIScan; each timer task checks it on every tick
     * and cancels itself once it is false.
     */
    private boolean available = false;
    // wifi管理器
    public WifiManager mWifiMgr = null;
    // 加速度传感器数据提供者
    private AcceleratorProvider acceleratorProvider = null;
    // 当前使用的策略
    private boolean isDynamic = true;
    // 静止时的数据缓存
    private HashMap<String, Integer> tempResult = new HashMap<>();
    /**
     * Counts consecutive pre-28 ticks whose results matched the cache; cleared when results differ
     * or when a pause ends.
     */
    private int sameResult = 0;
    /**
     * Number of refused startScan requests on the pre-28 path, used only in log lines.
     */
    private int falseScan = 0;
    /**
     * While true, WifiScanTask neither reads results nor requests scans; pauseTimes counts the
     * ticks skipped so far.
     */
    private boolean pauseWifi;
    private int pauseTimes;

    private long tmptime = 0;

    /**
     * Shared by both paths; the null check in startWIFIScan stops a second start from scheduling
     * another task until stopWIFIScan clears it.
     */
    private Timer timer;
    /**
     * Makes getWifiScanForPie log the size of only the first result list after each start.
     */
    private boolean isFirst;
    // 是否已注册系统Wi-Fi广播
    private boolean isRegister;
    /**
     * 开始扫描
     */
    public void startWIFIScan()
    {
        // Resetting these makes the first still-mode scan after a start be delivered immediately,
        // and makes the first result size be logged.
        firstTimeScan = true;
        isFirst = true;
        available = true;
        acceleratorProvider = AcceleratorProvider.getInstance(mContext);
        // 静止时的数据缓存
        tempResult = new HashMap<>();
        // New caches make comparisons start from an empty map rather than from the previous
        // session's last scan.
        tempPieResult = new HashMap<>();
        // 动态数据队列
        resultsQueue = new LinkedList<>();
        // From API 28, completion is signalled by the SCAN_RESULTS_AVAILABLE broadcast; older
        // levels poll getScanResults on the timer.
        if(Build.VERSION.SDK_INT>=28){
            //注册系统Wi-Fi广播消息
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mContext.registerReceiver(wifiScanReceiver, intentFilter);
            isRegister = true;
            // Requests a scan at once; its completion reaches wifiScanReceiver, which sets
            // resultsUpdated for the timer task.
            mWifiMgr.startScan();
            if (timer==null){
                timer = new Timer("loc_WifiCollect_pie_Tiemr");
                // Delay 0 runs the first tick at once; on the first start, startTime and timeWifi
                // are both 0, so both 25 s checks pass and that tick issues another startScan.
                timer.schedule(new WifiScanTaskForPie(), 0, UPDATE_INTERVAL);
            }
            //获取系统Wi-Fi消息
            getWifiScanForPie();

        }else {
            if (timer==null){
                timer = new Timer("loc_WifiCollect_Ozo_Tiemr");
                timer.schedule(new WifiScanTask(), 0, UPDATE_INTERVAL);
            }
        }

        // Logs the start time together with the calling thread id.
        WriteLogUtil.saveScanToFile("LocWifiScan" + "|" + "   " + "|" + "start" + System.currentTimeMillis() + "   " + android.os.Process.myTid());
    }


    /**
     * 定时扫描
     *
     */
    private class WifiScanTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (!available)
            {
                cancel();
                return;
            }
            // While paused, a tick only counts and returns, so no results are read and no scans
            // are requested.
            if (pauseWifi)
            {
                pauseTimes++;
                // Integer division: with UPDATE_INTERVAL 1000, pauseTimes 1 gives 1 (not > 1) and
                // pauseTimes 2 gives 2, so scanning resumes after two paused ticks, about 2 s.
                if (UPDATE_INTERVAL * pauseTimes / 1000 > 1)
                {
                    pauseTimes = 0;
                    pauseWifi = false;
                    // Clearing sameResult means four more matching reads are needed before the
                    // next pause.
                    sameResult = 0;
                }
                return;
            }
            getWIFIScan();
        }
    }
    /**
     * Time of the last scan this task requested; it limits requests to one per 25 s and labels
     * results that arrive within 2 s as answers to that request.
     */
    private long startTime = 0;
    private class WifiScanTaskForPie extends TimerTask {
        @Override
        public void run() {
            if (!available)
            {
                cancel();
                return;
            }
            // resultsUpdated is set on the broadcast thread and consumed here on the timer thread, so
            // results are always processed on the timer thread.
            if (resultsUpdated){
                resultsUpdated = false;
                // The WIFICHECK message carries the milliseconds since the previous processed
                // result and a label: an active scan if the last request was under 2 s ago,
                // otherwise a system broadcast.
                Message msg = new Message();
                msg.what = AppMsgHandlerLoc.WIFICHECK;
                Bundle bundle = new Bundle();
                bundle.putLong("startWifi",System.currentTimeMillis()-timeWifi);
                if (System.currentTimeMillis() - startTime < 2000) {
                    bundle.putString("result","来自主动扫描");
                } else {
                    bundle.putString("result","来自系统消息");
                }
                msg.setData(bundle);
                AppMsgHandlerLoc.sendMsg(msg);
                // Stamped before processing, so the 25 s check below counts from this result.
                timeWifi = System.currentTimeMillis();
                getWifiScanForPie();
            }
            // 定时扫描 在没有回调的时候主动去扫描
            if (System.currentTimeMillis() - timeWifi > 25 * 1000L&& System.currentTimeMillis()-startTime>25*1000L) {
                startTime = System.currentTimeMillis();
                // Example: with the last result at t=0 and the last request at t=10 s, at t=26 s
                // only the first condition holds, so the request waits until t is past 35 s.
                mWifiMgr.startScan();
                WriteLogUtil.saveScanToFile("LocWifiScan||startPie " + System.currentTimeMillis());

            }
        }

    }
    /**
     * 触发一次WIFI扫描
     */
    public void refreshWifiScan()
    {
        // If Wi-Fi is off, it tries to enable it and returns after logging when that fails;
        // otherwise it only requests a scan, whose results are picked up by whichever timer path
        // is running.
        if (!checkWifiStatus())
        {
            if (!openWIFI())
            {
                WriteLogUtil.saveLogToFile("wifiCollectProvider wifi is closede");
                return;
            }
        }
        if (mWifiMgr != null)
        {
            mWifiMgr.startScan();
        }
    }

    /**
     * True until the first still-mode scan is delivered or a walking scan is processed.
     */
    private boolean firstTimeScan = true;

    /**
     * 静止模式下的策略
     *
     * @param neighbors
     */
    private void staticStrategy(List<ScanResult> neighbors)
    {
        try
        {
            // The first still-mode call after a start delivers the scan alone, keeps APs whose
            // RSSI is strictly between -90 and -20, and does not queue the scan.
            if (firstTimeScan)
            {
                List<MacBean> wifiBeanListFirst = new ArrayList<>();
                for (ScanResult scanResult : neighbors)
                {
                    if (scanResult.level > -90 && scanResult.level < -20)
                    {
                        wifiBeanListFirst.add(new MacBean(scanResult.BSSID.replaceAll(":", ""), scanResult.level + ""));
                    }
                }
                mCallback.onData(wifiBeanListFirst);
                firstTimeScan = false;
                return;
            }
            resultsQueue.add(neighbors);
            // Adding before trimming caps the queue at 199 scans, because reaching 200 removes the
            // oldest.
            if (resultsQueue.size() == 200)
            {
                resultsQueue.remove();
            }
            List<MacBean> wifiBeanList = new ArrayList<>();

            HashMap<String, Integer> rssiSumHash = new HashMap<>();
            HashMap<String, Integer> detectedCountHash = new HashMap<>();
            // Scans are read oldest first, so an AP's nth sighting across the queue is multiplied
            // by n and newer readings weigh more.
            for (List<ScanResult> list : resultsQueue)
            {
                for (ScanResult scanResult : list)
                {
                    String mac = scanResult.BSSID.replaceAll(":", "");
                    int rssi = scanResult.level;
                    if (rssiSumHash.containsKey(mac))
                    {
                        detectedCountHash.put(mac, detectedCountHash.get(mac) + 1);
                        int weight = detectedCountHash.get(mac);
                        rssiSumHash.put(mac, rssiSumHash.get(mac) + weight * rssi);
                    }
                    else
                    {
                        rssiSumHash.put(mac, rssi);
                        detectedCountHash.put(mac, 1);
                    }
                }
            }

            // 按加权平均强度滤掉不在强度内的ap
            for (Map.Entry<String, Integer> entry : rssiSumHash.entrySet())
            {
                String mac = entry.getKey();
                int sum = entry.getValue();
                int count = detectedCountHash.get(mac);
                int totalWeight = 0;
                // totalWeight is 1+2+...+count. Example: sightings -60, -70 and -80 give
                // -60-140-240 = -440, divided by 6 and truncated toward zero to -73.
                for (int i = 1; i <= count; i++)
                {
                    totalWeight += i;
                }
                if (sum / totalWeight > -90 && sum / totalWeight < -20)
                {
                    // 转为int型后，-1-1杯截成0
                    wifiBeanList.add(new MacBean(mac, sum / totalWeight + ""));
                }
            }

            // Runs even when every AP is filtered out, so the callback can receive an empty list.
            mCallback.onData(wifiBeanList);
        }
        catch (Exception ignore)
        {
            // Any exception, such as one from a null BSSID, skips the callback for this scan and
            // is only logged.
            WriteLogUtil.saveScanToFile("LocWifiScan" + "||" + "Error: staticStrategy" + ignore.getMessage());
            Log.e("log", " an log IOException occured", ignore);
        }
    }

    /**
     * Formats one line per bean with its mac and rssi; an empty list yields an empty string.
     */
    public String getString(List<MacBean> wifiBeanList)
    {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < wifiBeanList.size(); i++)
        {
            MacBean macBean = wifiBeanList.get(i);
            stringBuffer.append(" mac: " + macBean.getMac() + " r: " + macBean.getRssi() + "\n");
        }
        return stringBuffer.toString();
    }

    /**
     * 移动模式下的策略
     *
     * @param neighbors
     */
    private void dynamicStrategy(List<ScanResult> neighbors)
    {
        try
        {
            // Marks the first-scan shortcut as used, so a later switch to still mode goes straight
            // to the queued weighted average.
            firstTimeScan = false;
            resultsQueue.add(neighbors);
            // The add-then-remove leaves only the current scan, so the averaging below merges only
            // duplicate BSSIDs within that one scan.
            if (resultsQueue.size() == AVERAGE)
            {
                resultsQueue.remove();
            }

            List<MacBean> wifiBeanList = new ArrayList<>();

            HashMap<String, Integer> rssiSumHash = new HashMap<>();
            HashMap<String, Integer> detectedCountHash = new HashMap<>();
            for (List<ScanResult> list : resultsQueue)
            {
                for (ScanResult scanResult : list)
                {
                    String mac = scanResult.BSSID.replaceAll(":", "");
                    int rssi = scanResult.level;
                    if (rssiSumHash.containsKey(mac))
                    {
                        rssiSumHash.put(mac, rssiSumHash.get(mac) + rssi);
                        detectedCountHash.put(mac, detectedCountHash.get(mac) + 1);
                    }
                    else
                    {
                        rssiSumHash.put(mac, rssi);
                        detectedCountHash.put(mac, 1);
                    }
                }
            }
            // 取各mac的平均强度
            for (Map.Entry<String, Integer> entry : rssiSumHash.entrySet())
            {
                String mac = entry.getKey();
                int sum = entry.getValue();
                int count = detectedCountHash.get(mac);
                // Unlike still mode, no RSSI range filter applies here. Example: -61 and -64 for
                // one BSSID give -125/2, truncated to -62.
                wifiBeanList.add(new MacBean(mac, sum / count + ""));
            }
            mCallback.onData(wifiBeanList);
        }
        catch (Exception ignore)
        {
            WriteLogUtil.saveScanToFile("LocWifiScan" + "||" + "Error: dynamicStrategy" + ignore.getMessage());
            Log.e("log", " an log IOException occured", ignore);
        }
    }

    /**
     * 构造函数
     *
     * @param ctx
     * @param onDataCallback
     */
    public WifiCollectProvider(Context ctx, OnDataCallback onDataCallback)
    {
        // The WifiManager comes from the application context, while the given context is kept for
        // registering the receiver and for the package name in logs.
        mWifiMgr = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mContext = ctx;
        mCallback = onDataCallback;
    }

    /**
     * 检查wifi服务
     *
     * @return
     */
    public boolean checkWifiStatus()
    {
        // False when the service is unavailable or Wi-Fi is switched off.
        return mWifiMgr != null && mWifiMgr.isWifiEnabled();
    }

    /**
     * 停止扫描
     */
    public void stopWIFIScan()
    {
        // Clearing available makes a timer task that runs again cancel itself instead of reading
        // results.
        available = false;
        // Also cancels the shared accelerometer provider that the walking check relies on.
        AcceleratorProvider.cancelIt();
        if (timer!=null){
            // Cancelling, purging and nulling the timer lets the next startWIFIScan create and
            // schedule a new one.
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (isRegister){
            try{
                // unregisterReceiver throws for a receiver that is not registered, so that failure
                // is caught and logged.
                mContext.unregisterReceiver(wifiScanReceiver);
            }catch (Exception e){
                WriteLogUtil.saveLogToFile("WifiCollectProvider281"+e.getMessage());
            }
        }
    }

    /**
     * Receives the per-AP list after each processed scan, on the timer thread or, for the
     * immediate API 28 read in startWIFIScan, on the caller's thread.
     */
    public interface OnDataCallback
    {
        void onData(List<MacBean> beans);
    }

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:sss");

    /**
     * WIFI扫描
     */
    private void getWIFIScan()
    {
        try
        {
            List<ScanResult> neighbors = new ArrayList<ScanResult>();
            List<ScanResult> rst = new ArrayList<>();
            rst = mWifiMgr.getScanResults();
            if (rst == null)
            {
                return;
            }

            WriteLogUtil.saveScanToFile("LocWifiScan||getResult: " + " rstSize: " + rst.size());
            // When compareListScan reports a match with the cached scan, the results are counted
            // but not delivered, and a new scan is requested.
            if (ComparWifiUtil.compareListScan(tempResult, rst))
            {
                sameResult++;

                WriteLogUtil.saveScanToFile("LocWifiScan||sameScanResult: " + sameResult + " timpSize" + tempResult.size() + " rstSize: " + rst.size());
                // Example: with UPDATE_INTERVAL 1000, the fourth repeat in a row gives 4.0 > 3 and
                // sets pauseWifi, so WifiScanTask skips the following ticks.
                if (UPDATE_INTERVAL * sameResult / 1000.0 > 3)
                {
                    pauseWifi = true;
                    WriteLogUtil.saveScanToFile("LocWifiScan||stopscan: " + sameResult);
                }
                if (!mWifiMgr.startScan())
                {
                    // The post-increment logs the count before this failure is added.
                    WriteLogUtil.saveScanToFile("LocWifiScan||falseSacn: " + falseScan++);
                }
                return;
            }
            // 不同的结果则清除
            sameResult = 0;
            // The cache is keyed by the raw BSSID with colons and sums the levels of duplicate
            // BSSIDs within one scan.
            tempResult.clear();
            if (rst == null || rst.size() <= 0)
            {
                return;
            }
            else
            {
                for (ScanResult scanResult : rst)
                {
                    if (tempResult.containsKey(scanResult.BSSID))
                    {
                        Integer value = tempResult.get(scanResult.BSSID) + scanResult.level;
                        tempResult.put(scanResult.BSSID, value);
                    }
                    else
                    {
                        tempResult.put(scanResult.BSSID, scanResult.level);
                    }
                }
            }

            Log.i("cclocifn ccccx", "startwifiNORep");

            // 统计
            WriteLogUtil.saveScanToFile("LocWifiScan||getScanResultNORepeat: " + rst.size() + "   " + android.os.Process.myTid() + "  " + mContext.getPackageName());
            Log.d("ccccx  wifiCollect： ", rst.size() + "   " + android.os.Process.myTid() + "  " + mContext.getPackageName());

            if (rst == null)
            {
                network_stable_score--;
            }
            else
            {
                neighbors.addAll(rst);
                network_stable_score = 20;
                // Switching between walking and still discards the queued scans so the two
                // averages never mix; isDynamic records the mode of the last processed scan.
                if (AcceleratorProvider.isWalking())
                {
                    if (!isDynamic)
                    {
                        resultsQueue = new LinkedList<>();
                    }
                    dynamicStrategy(neighbors);
                    isDynamic = true;
                }
                else
                {
                    if (isDynamic)
                    {
                        resultsQueue = new LinkedList<>();
                    }
                    staticStrategy(neighbors);
                    isDynamic = false;
                }
            }
        }
        catch (Exception ignore)
        {
            // Any exception, including one thrown inside the strategies, is only logged, and the
            // next tick tries again.
            WriteLogUtil.saveScanToFile("LocWifiScan||Error: scan" + ignore.getMessage());
        }
    }

    /**
     * Set by wifiScanReceiver on the broadcast thread and cleared by WifiScanTaskForPie on the
     * timer thread.
     */
    private boolean resultsUpdated = false;
    /**
     * Cache of the last processed API 28 scan, mapping BSSID to summed level; it is kept separate
     * from the pre-28 tempResult.
     */
    private HashMap<String, Integer> tempPieResult = new HashMap<>();
    private long getWifiNoRepeatTime = 0;
    private long startScanTime = 0;
    private final OnDataCallback mCallback;
    private void getWifiScanForPie()
    {

        try
        {
            List<ScanResult> neighbors = new ArrayList<ScanResult>();
            List<ScanResult> rst = mWifiMgr.getScanResults();
            Log.i("xxx","start    "+ tempPieResult.hashCode());
            if (rst == null)
            {
                WriteLogUtil.saveScanToFile("xxxx rst is nullll ");
                return;
            }
            if (isFirst){
                WriteLogUtil.saveScanToFile("xxxx rstSize " + rst.size());
                isFirst = false;
            }
            // Unlike the pre-28 path, a repeat is only logged and dropped here; no new scan is
            // requested and nothing is paused.
            if (ComparWifiUtil.compareListScan(tempPieResult, rst))
            {
                WriteLogUtil.saveScanToFile("LocWifiScanPIe||" + "SAMEwIFIrESULT: " + System.currentTimeMillis() + "   " + rst.size());
                return;
            }
            tempPieResult.clear();
            for (ScanResult scanResult : rst)
            {
                if (tempPieResult.containsKey(scanResult.BSSID))
                {
                    Integer value = tempPieResult.get(scanResult.BSSID) + scanResult.level;
                    tempPieResult.put(scanResult.BSSID, value);
                }
                else
                {
                    tempPieResult.put(scanResult.BSSID, scanResult.level);
                }
            }


            Log.i("cclocifn ccccx", "startwifiNORepie");
            // 统计
            WriteLogUtil.saveScanToFile("LocWifiScanPIe||getScanResultNORepeat: " + System.currentTimeMillis()+ "   "   + rst.size() + mContext.getPackageName());

            // An empty fresh list lowers network_stable_score and is not delivered, although the
            // cache has already been cleared.
            if (rst.size() == 0)
            {
                network_stable_score--;
            }
            else
            {
                neighbors.addAll(rst);
                network_stable_score = 20;
                // Uses the same walking and still switch as getWIFIScan, including the queue reset
                // when the mode changes.
                if (AcceleratorProvider.isWalking())
                {
                    if (!isDynamic)
                    {
                        resultsQueue = new LinkedList<>();
                    }
                    dynamicStrategy(neighbors);
                    isDynamic = true;
                }
                else
                {
                    if (isDynamic)
                    {
                        resultsQueue = new LinkedList<>();
                    }
                    staticStrategy(neighbors);
                    isDynamic = false;
                }
            }
        }
        catch (Exception ignore)
        {
            Log.e("exception",ignore.getMessage());
        }
    }

    /**
     * 打开Wi-Fi
     */
    public boolean openWIFI()
    {
        // Returns false when there is no WifiManager or when the enable request is refused.
        return !(mWifiMgr == null) && mWifiMgr.setWifiEnabled(true);
    }

    /**
     * 关闭Wi-Fi
     */
    public void closeWIFI()
    {
        if (!(mWifiMgr == null))
        {
            // Does nothing if no WifiManager was obtained.
            mWifiMgr.setWifiEnabled(false);
        }
    }

    /**
     * Time the last API 28 result was processed, or 0 before the first one; it feeds both the
     * WIFICHECK interval and the 25 s rescan check.
     */
    private long timeWifi = 0;

    // 系统Wi-Fi扫描结果广播
    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            // When EXTRA_RESULTS_UPDATED is false, no new scan completed and the cached results
            // are older, so resultsUpdated stays unset and nothing is processed.
            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (success) {

                // Only sets the flag; processing waits for the next timer tick, up to
                // UPDATE_INTERVAL later, and several broadcasts within one tick are handled once.
                resultsUpdated = true;
                WriteLogUtil.saveScanToFile("LocWifiScanPIe||" + "WIFI_EXTRA_TRUE: " + System.currentTimeMillis() + "   ");
            } else {
                WriteLogUtil.saveScanToFile("LocWifiScanPIe||" + "WIFI_EXTRA_falseeeeeeeeee: " + System.currentTimeMillis() + "   " );
            }
        }
    };
}
