/*
 * Builds acceleration feature vectors from the vertical and horizontal magnitude lists that
 * VerticalAndHorizon holds in static state, which InitData.process fills once its cold start is
 * over. Each extraction passes the vertical list to one FrameFeature, the horizontal list to
 * another, and the horizontal list again to a PeakAndSegmentFeature. The public getters run that
 * extraction and then pick fixed subsets of the statistics. The peak detector's state carries over
 * between calls until reInit or clearWindowData, so every extracting call adds its horizontal
 * samples to the running peak counts.
 */
package cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity;

import cn.hw.ics.locsdk.feature.Feature;
import cn.hw.ics.locsdk.feature.FrameFeature;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

/**
 * Function: 基于消除重力算法的加速度特征提取算法
 */
public class AccFeatureEliminatedGravity implements Feature {
    // 垂直方向的加速度帧特征提取
    private FrameFeature verticalAccelerateFrameFeature ;
    // 水平方向的加速度帧特征
    private FrameFeature horizontalAccelerateFrameFeature;
    /**
     * Receives the horizontal samples on every extraction; its 11 summary values are stored in
     * segFeature.
     */
    private PeakAndSegmentFeature horizontalAcceleratePeakSeg = new PeakAndSegmentFeature() ;

    /**
     * Holds the peak summary from the latest extraction; it stays null until
     * gravityEliminatedFeature has run past its null check.
     */
    private ArrayList<Double> segFeature = null;

    private int m_slideWindowSize = 0;

    /**
     * Uses a slide window size of 1 when none is given.
     */
    public AccFeatureEliminatedGravity() {
        this(1);
    }

    public AccFeatureEliminatedGravity(int slideWindowSize) {
        m_slideWindowSize = slideWindowSize;
        verticalAccelerateFrameFeature = new FrameFeature(m_slideWindowSize) ;
        horizontalAccelerateFrameFeature = new FrameFeature(m_slideWindowSize) ;
    }

    /**
     * 1 根据重力滤波得到 水平、垂直加速度
     * 1.1 垂直、水平方向的加速度帧特征提取
     * 1.2 水平方向的峰值分割特征
     */
    private ArrayList<Double> gravityEliminatedFeature(ArrayList<SensorDataNode> acc) {
        // This is null before the first split and again after VerticalAndHorizon.reInit, and then
        // the method returns null without touching any feature object.
        ArrayList<Double> verticalAccelerateData = VerticalAndHorizon.getVertical();
        if(verticalAccelerateData == null) {
            return null;
        }
        ArrayList<Double> horizontalAccelerateData = VerticalAndHorizon.getHorizontal();

        ArrayList<Double> feature = new ArrayList<Double>() ;
        // 纵向特征
        ArrayList<Double> verFeature = verticalAccelerateFrameFeature.getFrameFeature(verticalAccelerateData);
        feature.addAll(verFeature) ;
        // 水平特征
        ArrayList<Double> horFeature = horizontalAccelerateFrameFeature.getFrameFeature(horizontalAccelerateData) ;
        feature.addAll(horFeature) ;
        // 水平方向峰值分割特征
        horizontalAcceleratePeakSeg.receiveData(horizontalAccelerateData);
        // Refreshes segFeature and also updates the peak detector's cached mean, variance and
        // frequency, which getStationaryFeature reads later.
        segFeature = horizontalAcceleratePeakSeg.getPeakAndSegmentFeature();
        return feature;
    }

    /**
     * Same as gravityEliminatedFeature, but keeps only the first 8 values of each frame feature,
     * which gives 16 values in all; both frame feature lists must hold at least 8 entries or get
     * throws.
     */
    private ArrayList<Double> gravityEliminatedFeature2(ArrayList<SensorDataNode> acc) {
        ArrayList<Double> verticalAccelerateData = VerticalAndHorizon.getVertical();
        if(verticalAccelerateData == null) {
            return null;
        }
        ArrayList<Double> horizontalAccelerateData = VerticalAndHorizon.getHorizontal();

        ArrayList<Double> feature = new ArrayList<Double>() ;
        // 纵向特征的前8个
        ArrayList<Double> verFeature = verticalAccelerateFrameFeature.getFrameFeature(verticalAccelerateData);
        ArrayList<Double> ver = new ArrayList<Double>();
        for(int i=0; i<8;i++){
            ver.add(verFeature.get(i));
        }
        feature.addAll(ver) ;
        // 水平特征的前8个
        ArrayList<Double> horFeature = horizontalAccelerateFrameFeature.getFrameFeature(horizontalAccelerateData) ;
        ArrayList<Double> hor = new ArrayList<Double>();
        for(int i=0;i<8;i++){
            hor.add(horFeature.get(i));
        }
        feature.addAll(hor) ;
        // 水平方向峰值分割特征
        horizontalAcceleratePeakSeg.receiveData(horizontalAccelerateData);
        segFeature = horizontalAcceleratePeakSeg.getPeakAndSegmentFeature();
        return feature;
    }

    /**
     * Reads the horizontal variance and RMS without running an extraction, so it returns whatever
     * the horizontal frame feature holds from the last call.
     */
    public ArrayList<Double> getHorizontalVarRms() {
        ArrayList<Double> res = new ArrayList<Double>();
        res.add(horizontalAccelerateFrameFeature.getVar());
        res.add(horizontalAccelerateFrameFeature.getRms());
        return res;
    }

    /**
     * The extraction result is discarded and its null case is not checked; the five values are
     * read from the frame feature objects after the call.
     */
    public ArrayList<Double> getWalkFeature(ArrayList<SensorDataNode> data) {
        gravityEliminatedFeature(data) ;

        ArrayList<Double> feature = new ArrayList<Double>() ;
        feature.add(horizontalAccelerateFrameFeature.getVar());
        feature.add(horizontalAccelerateFrameFeature.getRange());
        feature.add(verticalAccelerateFrameFeature.getVar());
        feature.add(verticalAccelerateFrameFeature.getIqr());
        feature.add(verticalAccelerateFrameFeature.getFft2());
        return feature;
    }



    /**
     * Returns six frame statistics followed by the peak detector's four stationary values, ten
     * values in all.
     */
    public ArrayList<Double> getStationaryFeature(ArrayList<SensorDataNode> data) {
        gravityEliminatedFeature(data) ;

        ArrayList<Double> feature = new ArrayList<Double>() ;
        feature.add(horizontalAccelerateFrameFeature.getVar());
        feature.add(horizontalAccelerateFrameFeature.getRms());
        feature.add(verticalAccelerateFrameFeature.getIqr());
        feature.add(verticalAccelerateFrameFeature.getVar());
        feature.add(verticalAccelerateFrameFeature.getRms());
        feature.add(verticalAccelerateFrameFeature.getFft2());

        // These values rely on the peak summary that was just computed in
        // gravityEliminatedFeature, because lengthVar and peakFrequency only change inside
        // getPeakAndSegmentFeature.
        feature.addAll(horizontalAcceleratePeakSeg.getStationaryFeature());
        return feature;
    }

    public ArrayList<Double> getAccFrameFeature(ArrayList<SensorDataNode> data) {
        return gravityEliminatedFeature(data) ;
    }

    public ArrayList<Double> getAccFrameForStair(ArrayList<SensorDataNode> data) {
        return gravityEliminatedFeature2(data) ;
    }

    // 帧特征加上峰值分割特征
    @Override
    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> data) {
        ArrayList<Double> all = gravityEliminatedFeature(data) ;
        if(all == null) {
            return null ;
        }
        // Appends the 11 peak values, so the result is the full vertical and horizontal frame
        // features followed by the peak summary.
        all.addAll(segFeature);
        return all;
    }

    @Override
    public ArrayList<Double> getFeature2(ArrayList<Double> data) {
        // Raw double input is not supported here and always yields null.
        return null;
    }

    @Override
    public void reInit() {
        verticalAccelerateFrameFeature.reInit();
        horizontalAccelerateFrameFeature.reInit();
        horizontalAcceleratePeakSeg.reInit();
    }

    /**
     * Performs exactly the same resets as reInit.
     */
    public void clearWindowData() {
        verticalAccelerateFrameFeature.reInit();
        horizontalAccelerateFrameFeature.reInit();
        horizontalAcceleratePeakSeg.reInit();
    }

}
