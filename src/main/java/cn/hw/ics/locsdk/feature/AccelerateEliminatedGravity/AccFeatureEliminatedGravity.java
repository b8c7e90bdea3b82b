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
    private FrameFeature verticalAcclerateFrameFeature ;
    // 水平方向的加速度帧特征
    private FrameFeature horizontalAcclerateFrameFeature;
    private PeakAndSegmentFeature horizontalAccleratePeakSeg = new PeakAndSegmentFeature() ;

    private ArrayList<Double> segFeature = null;

    private int m_slideWindowSize = 0;

    /**
     * Default sliding window size is 1.
     */
    public AccFeatureEliminatedGravity() {
        this(1);
    }

    public AccFeatureEliminatedGravity(int slideWindowSize) {
        m_slideWindowSize = slideWindowSize;
        verticalAcclerateFrameFeature = new FrameFeature(m_slideWindowSize) ;
        horizontalAcclerateFrameFeature = new FrameFeature(m_slideWindowSize) ;
    }

    /**
     * 1 根据重力滤波得到 水平、垂直加速度
     * 1.1 垂直、水平方向的加速度帧特征提取
     * 1.2 水平方向的峰值分割特征
     */
    private ArrayList<Double> gravityEliminitedFeature(ArrayList<SensorDataNode> acc) {
        // Input comes from the static split that InitData.process leaves in VerticalAndHorizon,
        // not from the list passed in. It is null until the first batch after cold start and again
        // after reInit.
        ArrayList<Double> verticalAcclerateData = VerticalAndHorizon.getVertical();
        if(verticalAcclerateData == null) {
            return null;
        }
        ArrayList<Double> horizontalAcclerateData = VerticalAndHorizon.getHorizontal();

        ArrayList<Double> feature = new ArrayList<Double>() ;
        // 纵向特征
        ArrayList<Double> verFeature = verticalAcclerateFrameFeature.getFrameFeature(verticalAcclerateData);
        feature.addAll(verFeature) ;
        // 水平特征
        ArrayList<Double> horFeature = horizontalAcclerateFrameFeature.getFrameFeature(horizontalAcclerateData) ;
        feature.addAll(horFeature) ;
        // 水平方向峰值分割特征
        horizontalAccleratePeakSeg.receiveData(horizontalAcclerateData);
        // Sets segFeature as a side effect. getFeature reads it right after this call, so this
        // call must come first.
        segFeature = horizontalAccleratePeakSeg.getPeakAndSegmentFeature();
        return feature;
    }

    private ArrayList<Double> gravityEliminitedFeature2(ArrayList<SensorDataNode> acc) {
        ArrayList<Double> verticalAcclerateData = VerticalAndHorizon.getVertical();
        if(verticalAcclerateData == null) {
            return null;
        }
        ArrayList<Double> horizontalAcclerateData = VerticalAndHorizon.getHorizontal();

        ArrayList<Double> feature = new ArrayList<Double>() ;
        // 纵向特征的前8个
        ArrayList<Double> verFeature = verticalAcclerateFrameFeature.getFrameFeature(verticalAcclerateData);
        ArrayList<Double> ver = new ArrayList<Double>();
        // Assumes getFrameFeature returns at least 8 values. Fewer values throw
        // IndexOutOfBoundsException.
        for(int i=0; i<8;i++){
            ver.add(verFeature.get(i));
        }
        feature.addAll(ver) ;
        // 水平特征的前8个
        ArrayList<Double> horFeature = horizontalAcclerateFrameFeature.getFrameFeature(horizontalAcclerateData) ;
        ArrayList<Double> hor = new ArrayList<Double>();
        for(int i=0;i<8;i++){
            hor.add(horFeature.get(i));
        }
        feature.addAll(hor) ;
        // 水平方向峰值分割特征
        horizontalAccleratePeakSeg.receiveData(horizontalAcclerateData);
        segFeature = horizontalAccleratePeakSeg.getPeakAndSegmentFeature();
        return feature;
    }

    /**
     * Reads values kept from the most recent frame-feature pass. Nothing is computed here.
     */
    public ArrayList<Double> getHorizontalVarRms() {
        ArrayList<Double> res = new ArrayList<Double>();
        res.add(horizontalAcclerateFrameFeature.getVar());
        res.add(horizontalAcclerateFrameFeature.getRms());
        return res;
    }

    public ArrayList<Double> getWalkFeature(ArrayList<SensorDataNode> data) {
        // Called only for the state it leaves in the frame features and the peak segmenter. The
        // getters below read that state.
        gravityEliminitedFeature(data) ;

        ArrayList<Double> feature = new ArrayList<Double>() ;
        feature.add(horizontalAcclerateFrameFeature.getVar());
        feature.add(horizontalAcclerateFrameFeature.getRange());
        feature.add(verticalAcclerateFrameFeature.getVar());
        feature.add(verticalAcclerateFrameFeature.getIqr());
        feature.add(verticalAcclerateFrameFeature.getFft2());
        return feature;
    }



    public ArrayList<Double> getStationaryFeature(ArrayList<SensorDataNode> data) {
        gravityEliminitedFeature(data) ;

        ArrayList<Double> feature = new ArrayList<Double>() ;
        feature.add(horizontalAcclerateFrameFeature.getVar());
        feature.add(horizontalAcclerateFrameFeature.getRms());
        feature.add(verticalAcclerateFrameFeature.getIqr());
        feature.add(verticalAcclerateFrameFeature.getVar());
        feature.add(verticalAcclerateFrameFeature.getRms());
        feature.add(verticalAcclerateFrameFeature.getFft2());

        // Appends 4 more values, giving 10 in all.
        feature.addAll(horizontalAccleratePeakSeg.getStationaryFeature());
        return feature;
    }

    public ArrayList<Double> getAccFrameFeature(ArrayList<SensorDataNode> data) {
        ArrayList<Double> feature =  gravityEliminitedFeature(data) ;
        return feature;
    }

    public ArrayList<Double> getAccFrameForStair(ArrayList<SensorDataNode> data) {
        ArrayList<Double> feature =  gravityEliminitedFeature2(data) ;
        return feature;
    }

    // 帧特征加上峰值分割特征
    @Override
    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> data) {
        ArrayList<Double> all = gravityEliminitedFeature(data) ;
        if(all == null) {
            return null ;
        }
        // segFeature was set by the call above, which appends 11 peak and segment values after the
        // frame features.
        all.addAll(segFeature);
        return all;
    }

    @Override
    public ArrayList<Double> getFeature2(ArrayList<Double> data) {
        return null;
    }

    @Override
    public void reInit() {
        verticalAcclerateFrameFeature.reInit();
        horizontalAcclerateFrameFeature.reInit();
        horizontalAccleratePeakSeg.reInit();
    }

    /**
     * Resets the same three parts as reInit.
     */
    public void clearWindowData() {
        verticalAcclerateFrameFeature.reInit();
        horizontalAcclerateFrameFeature.reInit();
        horizontalAccleratePeakSeg.reInit();
    }

}
