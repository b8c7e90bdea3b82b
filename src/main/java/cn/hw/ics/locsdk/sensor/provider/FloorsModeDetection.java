/*
 * Wraps a shared floor recognition provider, fetched with the external storage root as its base
 * path, and starts recognition for a given state. start and the public init both fetch the
 * provider and run its init with the stored context. start begins recognition only when that init
 * returns true.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FloorsModeDetection {
    private static final String TAG = "FloorsModeDetection";
    /**
     * Evaluated once, at class load.
     */
    private static String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    private FloorsRecognitionProvider recognitionProvider = null;
    private Context con;

    public FloorsModeDetection(Context con) {
        this.con = con;
    }

    public boolean start(String current_state) {
        if (!init(con)) {
            return false;
        }
        recognitionProvider.startRecognition(current_state);
        return true;
    }


    /**
     * recognitionProvider is set only by start or init, so these calls require one of them first.
     */
    public void stop() {
        recognitionProvider.stopRecognition();
    }

    public void addListener(FloorsRecognitionResultListener listener) {
        recognitionProvider.addResultListener(listener);
    }

    public void removeListener(FloorsRecognitionResultListener listener) {
        recognitionProvider.removeResultListener(listener);
    }

    /**
     * Same as the public init, but takes the context as a parameter.
     */
    private boolean init(Context con) {
        recognitionProvider = FloorsRecognitionProvider.getInstance(con, basePath);
        return recognitionProvider.init(con);
    }

    public boolean init() {
        recognitionProvider = FloorsRecognitionProvider.getInstance(con, basePath);
        return recognitionProvider.init(con);
    }
}
