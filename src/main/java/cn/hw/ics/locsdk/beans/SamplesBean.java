package cn.hw.ics.locsdk.beans;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one round of samples per sensor source. The flag array is static, so all instances share
 * it, and every constructor call clears it (copy() puts it back).
 */
public class SamplesBean {
    public List<MacBean> bleData;

    public List<MacBean> wifiData;

    public List<MagneticBean> magneticData;

    public float[] orientationData;

    public AtomaticLine tracData;

    public List<SpectrumBeanWq> stepData;

    public List<Float> pressureData;

    public double direction = 200;

    public double directionold = 200;
	
    public double angle = 370;

    public static boolean[] flag;
    /**
     * Indices into flag. The eight values 0 to 7 are each used once, which matches the length-8
     * array the constructor builds. The numbers do not follow declaration order, so always pass
     * the constants rather than literal positions.
     */
    public static final int FLAG_BLE = 0;
    public static final int FLAG_WIFI = 1;
    public static final int FLAG_MAGNETIC = 4;
    public static final int FLAG_ORIENTATION = 3;
    public static final int FLAG_TRAC = 6;
    public static final int FLAG_PRESSURE = 2;
    public static final int FLAG_STEP = 5;
    public static final int FLAG_GPS = 7;
    /**
     * Kept apart from stepData and not carried over by copy().
     */
    public int stepCount;

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public GPSInfoBean getGpsloc() {
        return gpsloc;
    }

    public void setGpsloc(GPSInfoBean gpsloc) {
        this.gpsloc = gpsloc;
    }

    private GPSInfoBean gpsloc;

    public SamplesBean() {
        bleData = new ArrayList<MacBean>();
        wifiData = new ArrayList<MacBean>();
        magneticData = new ArrayList<MagneticBean>();
        orientationData = new float[3];
        pressureData = new ArrayList<Float>();
        stepData = new ArrayList<SpectrumBeanWq>();

        // A fresh array replaces the shared reference instead of clearing it in place. Any
        // reference taken earlier, such as flagBefore in copy(), still points at the old values.
        flag = new boolean[8];
        for (int i = 0; i < flag.length; i++) {
            flag[i] = false;
        }

        // -999 marks each axis as unset, and hasOrientationData tests against it.
        for (int i = 0; i < orientationData.length; i++) {
            orientationData[i] = -999;
        }
    }

    /**
     * Returns a shallow copy: new lists holding the same element objects, and a cloned orientation
     * array. tracData, gpsloc, stepCount and the direction fields are not carried over. Building
     * temp clears the shared flags, so they are put back after it.
     */
    public SamplesBean copy() {
        // This keeps the old array object. Because the constructor assigns a new array, flagBefore
        // still holds the pre-copy values afterwards.
        boolean[] flagBefore = flag;
        SamplesBean temp = new SamplesBean();
        temp.wifiData.addAll(this.wifiData);
        temp.bleData.addAll(this.bleData);
        temp.magneticData.addAll(this.magneticData);
        // Cloned so that writes to temp's orientation do not reach this instance's array.
        temp.orientationData = this.orientationData.clone();
        temp.stepData.addAll(this.stepData);
        temp.pressureData.addAll(this.pressureData);
        // This restores the values into the new shared array, not the old array object. Any
        // earlier reference to the old array is therefore no longer the live one.
        System.arraycopy(flagBefore, 0, flag, 0, flag.length);
        return temp;
    }

    /**
     * Returns true if any axis differs from -999. For example, {-999, 0.5, -999} gives true, and
     * all three at -999 gives false.
     */
    public boolean hasOrientationData() {
        return orientationData[0] != -999 || orientationData[1] != -999 ||
                orientationData[2] != -999;
    }

    public void cleanAll() {
        bleData.clear();
        wifiData.clear();
        magneticData.clear();
        pressureData.clear();
        stepData.clear();
        // The loop stops at flag.length - 1, so index 7 (FLAG_GPS) keeps its value. Orientation,
        // tracData and gpsloc are not touched here either.
        for (int i = 0; i < flag.length - 1; i++) {
            flag[i] = false;
        }
    }

    public void setFlag(int index) {
        // index must lie in 0..7, or an ArrayIndexOutOfBoundsException is thrown.
        flag[index] = true;
    }

    public boolean hasTracData() {
        return flag[FLAG_TRAC];
    }

    public boolean hasStepData() {
        return flag[FLAG_STEP];
    }

    public boolean hasMagData() {
        return flag[FLAG_MAGNETIC];
    }

    // 判定是否所有样本都完成
    public boolean isFinished() {
        // Both branches return true. When none of the BLE, Wi-Fi, pressure or GPS flags is set, it
        // first logs every flag as a comma-separated list.
        if (flag[FLAG_BLE] || flag[FLAG_WIFI] ||
                flag[FLAG_PRESSURE] || flag[FLAG_GPS]) {
            return true;
        } else {
            String str = "";
            for (Boolean b : flag) {
                str += b + ",";
            }
            Log.e("**********Samples_Flag", str);
            return true;
        }
    }

    @Override
    public String toString() {
        String s = "";
        // Pressure shows only the newest reading, and the "Trac" line reports the size of
        // stepData. On any exception the string built so far is returned.
        try {
            s += "BLE Count : " + bleData.size() + "\n";
            s += "Wifi Count : " + wifiData.size() + "\n";
            s += "Mag Count : " + magneticData.size() + "\n";
            s += "Orientation : x " + orientationData[0] +
                    " y " + orientationData[1] + " z " + orientationData[2] + "\n";
            s += "Pressure : " + (pressureData.isEmpty() ? "" :
                    pressureData.get(pressureData.size() - 1)) + "\n";
            s += "Trac : " + stepData.size();
        } catch (Exception e) {
            Log.e("log", "an NullPointException occured when toString", e);
        }
        return s;
    }

    public List<MacBean> getBleData() {
        return bleData;
    }

    public List<MacBean> getWifiData() {
        return wifiData;
    }

    public List<MagneticBean> getMagneticData() {
        return magneticData;
    }

    public float[] getOrientationData() {
        return orientationData;
    }

    public List<SpectrumBeanWq> getStepData() {
        return stepData;
    }

    private String toJsonString(RequireLocBean src) {
        Type type = new TypeToken<RequireLocBean>() {
        }.getType();
        Gson gson = new Gson();
        return gson.toJson(src, type);
    }

}
