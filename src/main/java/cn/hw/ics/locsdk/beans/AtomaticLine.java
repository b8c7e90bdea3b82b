/*
 * Accumulates one walked line segment. Callers append magnetic readings with addMag and headings
 * with addDirection, then calDiffMagList and calStdMagList derive two per-reading series from the
 * readings. getResult and toString pair the three series by index, so both derived lists must be
 * filled first. Step count, length, average direction and times are plain values that callers set.
 * The start and end coordinates are transient, so serialization skips them.
 */
package cn.hw.ics.locsdk.beans;

import java.util.ArrayList;
import java.util.List;

public class AtomaticLine {
    private int stepCnt;//步数
    private double lineLength;//长度
    private ArrayList<Double> magList;//磁场强度
    private ArrayList<Double> diffMagList;// 计算得出的微分磁场
    private ArrayList<Double> stdMagList;// 计算得出的标准磁场
    private transient Coordinate startPoint;
    private transient Coordinate endPoint;
    private double averageDirection;
    private ArrayList<Double> directionList;// 记录整个过程的方向值

    private long startTime = 0;
    private long endTime = 0;

    public ArrayList<Double> getStdMagList() {
        return stdMagList;
    }

    public void setStdMagList(ArrayList<Double> stdMagList) {
        this.stdMagList = stdMagList;
    }

    public void setDiffMagList(ArrayList<Double> diffMagList) {
        this.diffMagList = diffMagList;
    }

    /**
     * Every list starts empty and both coordinates are new objects, so getters return non-null
     * values unless a setter was given null.
     */
    public AtomaticLine() {
        magList = new ArrayList<>();
        directionList = new ArrayList<>();
        diffMagList = new ArrayList<>();
        stdMagList = new ArrayList<>();
        startPoint = new Coordinate();
        endPoint = new Coordinate();
    }

    public ArrayList<Double> getDirectionList() {
        return directionList;
    }

    public void setDirectionList(ArrayList<Double> directionLists) {
        this.directionList = directionLists;
    }

    public void addDirection(double dir){
        this.directionList.add(dir);
    }

    public int getStepCnt() {
        return stepCnt;
    }

    public void setStepCnt(int stepCnt) {
        this.stepCnt = stepCnt;
    }

    public double getLineLength() {
        return lineLength;
    }

    public void setLineLength(double lineLength) {
        this.lineLength = lineLength;
    }

    public ArrayList<Double> getMagList() {
        return magList;
    }

    public void setMagList(ArrayList<Double> magLists) {
        this.magList = magLists;
    }


    public Coordinate getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(Coordinate startPoint) {
        this.startPoint = startPoint;
    }

    public Coordinate getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(Coordinate endPoint) {
        this.endPoint = endPoint;
    }

    public double getAverageDirection() {
        return averageDirection;
    }

    public void setAverageDirection(double averageDirection) {
        this.averageDirection = averageDirection;
    }

    public void addMag(double mag) {
        magList.add(mag);
    }

    @Override
    public String toString() {
        // Throws IndexOutOfBoundsException if diffMagList or stdMagList is shorter than magList.
        String result = "";
        for (int i = 0; i < magList.size(); i++) {
            result += magList.get(i) + " " + diffMagList.get(i) + " " + stdMagList.get(i) +"\n";
        }
        return result;
    }

    /**
     * Builds one AtomaticLineBean per reading, so both derived lists need at least magList's
     * length.
     */
    public List<AtomaticLineBean> getResult() {
        List<AtomaticLineBean> rst = new ArrayList<>();
        for (int i = 0; i < magList.size(); i++) {
            rst.add(new AtomaticLineBean(magList.get(i),diffMagList.get(i),stdMagList.get(i)));
        }
        return rst;
    }

    public ArrayList<Double> getDiffMagList() {
        return diffMagList;
    }

    /**
     * Appends n-1 successive differences and then repeats the last one, so n readings give n
     * values: [10, 12, 15] gives [2, 3, 3]. If diffMagList is empty and there are fewer than two
     * readings, get(-1) throws. A second call appends another full set.
     */
    public void calDiffMagList() {
        for (int i = 1; i < magList.size(); i++) {
            diffMagList.add(magList.get(i) - magList.get(i - 1));
        }
        diffMagList.add(diffMagList.get(diffMagList.size() - 1));
    }

    /**
     * Subtracts the mean from each reading: [10, 12, 14] has mean 12 and gives [-2, 0, 2]. An
     * empty magList divides zero by zero into NaN but adds nothing. Results are appended, not
     * replaced.
     */
    public void calStdMagList(){
        double sum = 0;
        for (int i = 0; i < magList.size(); i++) {
            sum += magList.get(i);
        }
        double average = sum / magList.size();
        for (int i = 0; i < magList.size(); i++) {
            stdMagList.add(magList.get(i) - average);
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
