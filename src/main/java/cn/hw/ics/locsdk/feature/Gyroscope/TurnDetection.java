/*
 * Counts turns from gyroscope batches. Each batch becomes one angle (the rotation component along
 * the gravity vector from InitData) and one integral of the module() values, and both go into
 * 20-entry windows. Once the window is full and no integral in it exceeds userAffected, a window
 * whose angles sum past 50 degrees counts as a turn, and catchSmallTurn adds turns found in
 * 5-entry sub-windows. The output is the running turn count and that count divided by the number
 * of calls; reInit clears all state.
 */
package cn.hw.ics.locsdk.feature.Gyroscope;

import cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity.InitData;
import cn.hw.ics.locsdk.feature.Feature;
import cn.hw.ics.locsdk.feature.Utility.FeatureHelper;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

public class TurnDetection implements Feature{
    /**
     * 转向检测参数，小转向检测
     */
    private final int smallTurnRoundWindow = 5;//小转向检测的窗口帧数
    private final int smallTurnNotRoundNumThreshold = 4;//认为一次转向意味着不转的次数
    private final double userAffected = 1;//有用户身体自转干扰的阈值

    /**
     * 转向检测参数，大转向检测
     */
    private final int roundWindow = 20;//不转圈的帧数包容临界值
    private final int notRoundNumThreshold = 8;//认为一次转向意味着不转的次数
    private final double turningAngle=50;//每个分段的角度认为超过这个就算转了

    private boolean smallIsFirst = true;//小转向检测数据是不是第一次进入转向状态
    private int smallNotRoundNum = 0;//小转向检测认为一次转向意味着不转的次数
    private ArrayList<Double> integralList = new ArrayList<Double>();//积分窗
    private ArrayList<Double> angleList = new ArrayList<Double>();//角度窗
    private int roundCnt = 0;//当前转的圈数
    private int notRoundNum = 0;//认为一次转向意味着不转的次数
    boolean isFirst = true;//检测数据是不是第一次进入转向状态
    /**
     * Counts every getFeature call, including ones that return null for lack of gravity. It is the
     * denominator of the second output and is at least 1 whenever that ratio is computed.
     */
    private int callCount = 0;
    private int lastSmallNum = 0;//上次检测到的小转向次数
    /**
     * Slides a 5-entry window over the angles (16 positions for 20 angles) and counts entries into
     * the turning state. A later entry counts only after more than 4 non-turning positions. Its
     * state is reset on return, so each call counts independently of earlier calls.
     */
    private int catchSmallTurn(ArrayList<Double>tempAngle){//小转向检测
        int num = 0;
        ArrayList<Double> smallList = new ArrayList<Double>();
        for(int i = 0;i<tempAngle.size();i++){
            smallList.add(tempAngle.get(i));
            if(smallList.size()==smallTurnRoundWindow){
                double sum = 0;
                for(int j = 0;j<smallList.size();j++){
                    sum+= smallList.get(j);
                }
                if(Math.abs(sum)>turningAngle*Math.PI/180){
                    if(smallIsFirst){//第一次进入转向状态
                        smallIsFirst = false;
                        num++;
                    }else if(smallNotRoundNum>smallTurnNotRoundNumThreshold){//不是第一次进入转向状态，但是前面有不转状态
                        smallNotRoundNum = 0;
                        num++;
                    }
                }else{
                    if(!smallIsFirst){//不是第一次进入转向状态，认为即将结束转向状态
                        smallNotRoundNum++;
                    }
                }
                smallList.remove(0);
            }
        }
        //判断第一次进入的部分用过之后清除，避免重复累计
        smallIsFirst = true;
        smallNotRoundNum = 0;
        return num;
        //返回的是本次检测到的转向次数
    }
    @Override
    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> gyr) {
        //计算角度
        callCount++;
        ArrayList<Double> feature = new ArrayList<Double>();
        SensorDataNode gravity = InitData.getGravity();
        if (gravity == null) {
            return null;
        }
        double angle = 0;
        // Each sample contributes its component along the gravity direction (dot product divided
        // by the gravity norm) times 0.01, so the batch yields one summed angle.
        for (int i = 0; i < gyr.size(); i++) {
            angle += (gyr.get(i).x * gravity.x + gyr.get(i).y * gravity.y + gyr.get(i).z * gravity.z) /
                    Math.sqrt(gravity.x * gravity.x + gravity.y * gravity.y + gravity.z * gravity.z) * 0.01;
        }
        angleList.add(angle);//角度曲线队列的更新

        //检测是否在自转
        ArrayList<Double> data = new ArrayList<Double>();
        for(SensorDataNode sd : gyr)
        {
            data.add(sd.module());
        }
        double integral = FeatureHelper.getIntegral(data, 0.01);
        integralList.add(integral);//积分队列的更新

        //判断用户是不是自转
        if (integralList.size() >= roundWindow) {  // 窗口满20帧后才判定
            // Both windows grow together, so when the 21st entry arrives the oldest entry of each
            // is dropped and both stay at 20 entries.
            if (integralList.size() > roundWindow) {
                integralList.remove(0);
                angleList.remove(0);
            }

            // Any integral above userAffected skips detection for this batch; neither roundCnt nor
            // notRoundNum then changes, so the batch counts neither as turning nor as not turning.
            boolean isAffected = false;
            for (int i = 0; i < integralList.size(); i++) {
                if (integralList.get(i) > userAffected) {//判断是不是在自转，自转状态直接不管好了
                    isAffected = true;
                    break;
                }
            }

            //进行转向检测
            if(!isAffected){//有自转：跳过这个轮回，什么都不处理
                double sum = 0;
                for(int i = 0;i<angleList.size();i++){
                    sum+= angleList.get(i);
                }
                // turningAngle, 50 degrees, is about 0.873 rad.
                if(Math.abs(sum)>turningAngle*Math.PI/180){
                    // 小转向检测
                    int smallNum = catchSmallTurn(angleList);
                    // Two or more small turns inside the window add one more turn on top of the
                    // large-turn logic, once: while they stay in the window they are not counted
                    // again.
                    if(smallNum>=2 && lastSmallNum<2){
                        roundCnt++;
                    }
                    lastSmallNum = smallNum;

                    // 大转向检测
                    if(isFirst){//第一次进入转向状态
                        roundCnt++;
                        isFirst = false;
                    }else if(notRoundNum>notRoundNumThreshold){//不是第一次进入转向状态，但是前面有不转状态
                        roundCnt++;
                        notRoundNum=0;
                    }
                }else{
                    if(!isFirst){//不是第一次进入转向状态，认为即将结束转向状态
                        notRoundNum++;
                    }
                }
            }
        }

        // Before the window fills, roundCnt stays 0; with 3 turns after 30 calls the features are
        // 3.0 and 0.1.
        feature.add((double)roundCnt);
        feature.add(1.0*roundCnt/callCount);
        return feature;
    }

    @Override
    public ArrayList<Double> getFeature2(ArrayList<Double> data) {
        return null;
    }

    @Override
    public void reInit() {
        smallIsFirst = true;//小转向检测数据是不是第一次进入转向状态
        smallNotRoundNum = 0;//小转向检测认为一次转向意味着不转的次数
        integralList.clear();//积分窗
        angleList.clear();//角度窗
        roundCnt = 0;//当前转的圈数
        notRoundNum = 0;//认为一次转向意味着不转的次数
        isFirst = true;//检测数据是不是第一次进入转向状态
        callCount = 0;
        lastSmallNum = 0;
    }
}
