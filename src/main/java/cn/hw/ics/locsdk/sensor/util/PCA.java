/*
 * Finds the principal axes of three-axis acceleration samples with the JAMA library. Each sample
 * is one row; covMat centres every column on its mean and forms the sample covariance matrix, and
 * both PCA overloads take its singular value decomposition and return U, whose columns are the
 * principal directions ordered by decreasing singular value.
 */
package cn.hw.ics.locsdk.sensor.util;

import cn.hw.ics.locsdk.beans.Acceleration;
import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.util.ArrayList;

public class PCA {
    /**
     * Averages column 0 only, so callers pass single-column slices; zero rows gives 0/0, which is
     * NaN.
     */
    public static double getColMean(Matrix data){
        double sum = 0.0;
        for (int i = 0; i < data.getRowDimension(); i ++){
            sum += data.get(i, 0);
        }
        return sum / data.getRowDimension();
    }

    private static Matrix minusColMean(Matrix data, double mean){
        for (int i = 0; i < data.getRowDimension(); i ++){
            data.set(i, 0, data.get(i, 0) - mean);
        }
        return data;
    }
    private static Matrix decentralization(Matrix data){
        for (int i = 0; i < data.getColumnDimension(); i ++){
            // Each column is sliced out, centred and written back with setMatrix, so the argument
            // matrix itself ends up centred.
            double colMean = getColMean(data.getMatrix(0, data.getRowDimension() - 1, i, i));
            data.setMatrix(0,data.getRowDimension() - 1, i, i, minusColMean(data.getMatrix(0, data.getRowDimension() - 1, i, i), colMean));
        }
        return data;
    }

    private static Matrix covMat(Matrix data){
        int rowDim = data.getRowDimension();
        int colDim = data.getColumnDimension();
        data = decentralization(data);
        double[][] covTemp = new double[colDim][colDim];
        for (int i = 0; i < colDim; i ++){
            Matrix col1 = data.getMatrix(0, rowDim - 1, i, i);
            for (int j = i; j < colDim; j ++){
                Matrix col2 = data.getMatrix(0, rowDim - 1, j, j);
                double sumTemp = 0.0;
                for (int k = 0; k < rowDim; k ++){
                    sumTemp += col1.get(k, 0) * col2.get(k, 0);
                }
                // Dividing by rowDim - 1 gives the sample covariance; with one row the centred
                // value is 0 and 0/0 yields NaN. Only j >= i is computed and then mirrored, since
                // covariance is symmetric.
                covTemp[i][j] = sumTemp / (rowDim - 1);
                covTemp[j][i] = covTemp[i][j];
            }
        }
        return new Matrix(covTemp);
    }

    public static Matrix PCA(ArrayList<Acceleration> acc){
        double[][] accTemp = new double[acc.size()][3];
        for (int i = 0; i < acc.size(); i ++){
            // The preallocated 3-wide row is replaced by whatever array toArray returns.
            accTemp[i] = acc.get(i).toArray();
        }
        Matrix accMat = new Matrix(accTemp);
        SingularValueDecomposition svd = new SingularValueDecomposition(covMat(accMat));
        return svd.getU();
    }

    public static Matrix PCA(double[][] accTemp){
        Matrix accMat = new Matrix(accTemp);
        SingularValueDecomposition svd = new SingularValueDecomposition(covMat(accMat));
        return svd.getU();
    }



}
