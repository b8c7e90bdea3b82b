/*
 * Estimates gravity as the mean of accelerometer SensorDataNode samples, built with
 * SensorDataNode's add and div; estimateGravity pools a history list and the current window before
 * averaging.
 */
package cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity;

import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

/**
 * The gravity vector of accelerometer windows: their mean, since the motion averages out.
 */
public class Gravity {

    /**
     * The mean of the nodes; an empty list gives the zero vector.
     */
    public static SensorDataNode getMean(ArrayList<SensorDataNode> nodes) {
        SensorDataNode mean = new SensorDataNode();
        for (SensorDataNode node : nodes) {
            mean.add(node);
        }
        // The division is skipped for an empty list so no division by zero takes place.
        if (!nodes.isEmpty()) {
            mean.div(nodes.size());
        }
        return mean;
    }

    /**
     * The mean over the history and the current window together; with neither, the last estimate.
     */
    public static SensorDataNode estimateGravity(ArrayList<SensorDataNode> current,
                                                 ArrayList<SensorDataNode> history, SensorDataNode last) {
        // Copying into a new list leaves history unchanged; history entries come before current
        // ones.
        ArrayList<SensorDataNode> all = new ArrayList<SensorDataNode>(history);
        all.addAll(current);
        // With both lists empty, last itself is returned, the same object rather than a copy.
        return all.isEmpty() ? last : getMean(all);
    }
}
