/*
 * Converts a point given in metres in a local east-north-up frame around a geographic origin into
 * longitude, latitude and height, modelling the earth as a sphere of radius 6378137.
 * transformLocalToGeographics chains the helpers: origin to earth-centred Cartesian coordinates,
 * an ENU-to-ECEF matrix built from that point, the matrix applied to the local vector, and the
 * result converted back to spherical form. Geographic vectors keep longitude in x, latitude in y
 * and height or radius in z. Helpers write into a caller-supplied output, which may be the input
 * itself.
 */
package cn.hw.ics.locsdk.util;

public class ProjectionHelper {
    /**
     * Inner, non-static class, so each instance needs an enclosing ProjectionHelper;
     * createVector3d builds one from outside.
     */
    public class Vector3d {
        double x;
        double y;
        double z;
        public Vector3d() {
            this.x = 0;
            this.y = 0;
            this.z = 0;
        }
        public Vector3d(double _x, double _y, double _z) {
            this.x = _x;
            this.y = _y;
            this.z = _z;
        }
        public double getX() {
            return x;
        }
        public void setX(double x) {
            this.x = x;
        }
        public double getY() {
            return y;
        }
        public void setY(double y) {
            this.y = y;
        }
        public double getZ() {
            return z;
        }
        public void setZ(double z) {
            this.z = z;
        }
        public double length() {
            return java.lang.Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
        }
    }

    class Matrix4d {
        /**
         * Column-major 4x4 matrix starting as identity: m[0..2], m[4..6] and m[8..10] are the axis
         * columns and m[12..14] the translation.
         */
        public double[] m = new double[] {
                1.0,0,0,0,
                0,1.0,0,0,
                0,0,1.0,0,
                0,0,0,1.0
        };
    }
    double RADIANS_PER_DEGREE = java.lang.Math.PI/180.0;
    double DEGREE_PER_RADIANS = 180.0/java.lang.Math.PI;


    public void transformLocalToGeographics(Vector3d vecOut, Vector3d vecInLocal, Vector3d originGeo)    {
        Vector3d originECEF = new Vector3d();
        Vector3d vecECEF = new Vector3d();
        Matrix4d matENUToECEF = new Matrix4d();
        transformGeographicToECEF(originECEF,new Vector3d(
                originGeo.x*RADIANS_PER_DEGREE,
                originGeo.y*RADIANS_PER_DEGREE,
                originGeo.z+6378137 ));
        matrixENUToECEF(matENUToECEF,originECEF);
        // At origin 0°, 0°, height 0 the origin is (6378137, 0, 0), east maps to +y and north to
        // +z, so local (100, 0, 0) lands at (6378137, 100, 0), about 0.000898° east with under a
        // millimetre of height gain.
        transformCoord(vecECEF, vecInLocal, matENUToECEF);
        transformECEFToGeographic(vecOut, vecECEF);
        vecOut.x *= DEGREE_PER_RADIANS;
        vecOut.y *= DEGREE_PER_RADIANS;
        vecOut.z -= 6378137;
    }

    public Vector3d createVector3d(double x, double y, double z) {
        return new Vector3d(x, y, z);
    }

    protected  Vector3d transformCoord(Vector3d retVal, Vector3d vec, Matrix4d mat) {
        double xx2, yy2, zz2;  //out
        // The vector is treated as a point (w = 1), so the translation column is added; the fourth
        // row is ignored and no divide by w happens.
        double vX = vec.x, vY = vec.y, vZ = vec.z, vW = 1;

        xx2 = mat.m[0] * vX + mat.m[4] * vY + mat.m[8] * vZ + mat.m[12] * vW;
        yy2 = mat.m[1] * vX + mat.m[5] * vY + mat.m[9] * vZ + mat.m[13] * vW;
        zz2 = mat.m[2] * vX + mat.m[6] * vY + mat.m[10] * vZ + mat.m[14] * vW;

        retVal.x = xx2;
        retVal.y = yy2;
        retVal.z = zz2;
        return retVal;
    }

    protected void transformGeographicToECEF(Vector3d vecOut, Vector3d vecIn) {
        double longitude = vecIn.x;
        double latitude = vecIn.y;
        double radius = vecIn.z;

        double cos_lat = java.lang.Math.cos(latitude);
        double sin_lat = java.lang.Math.sin(latitude);

        vecOut.x = radius * cos_lat * java.lang.Math.cos(longitude);
        vecOut.y = radius * cos_lat * java.lang.Math.sin(longitude);
        vecOut.z = radius * sin_lat;
    }

    protected void transformECEFToGeographic(Vector3d vecOut, Vector3d  vecIn) {
        double x = vecIn.x;
        double y = vecIn.y;
        double z = vecIn.z;

        double ret_z = Math.sqrt(x * x + y * y + z * z);

        vecOut.x = Math.atan2(y,x);
        // Longitude from atan2 lies in -π to π and latitude from asin in -π/2 to π/2; a zero
        // vector gives 0/0 and a NaN latitude.
        vecOut.y = Math.asin(z / ret_z);
        vecOut.z = ret_z;
    }

    protected Vector3d Vector3_cross(Vector3d retVal, Vector3d left,  Vector3d right) {
        double x, y, z;    //out
        double leftX = left.x, leftY = left.y, leftZ = left.z;
        double rightX = right.x, rightY = right.y, rightZ = right.z;
        x = leftY * rightZ - leftZ * rightY;
        y = leftZ * rightX - leftX * rightZ;
        z = leftX * rightY - leftY * rightX;

        retVal.x = x;
        retVal.y = y;
        retVal.z = z;


        return retVal;
    }
    protected Vector3d Vector3_normalize(Vector3d retVal, Vector3d vec) {
        double length = vec.length();

        double r = 1/length;

        // A zero-length vector leaves retVal untouched; r is already infinite at that point but
        // not used.
        if (length > 0) {
            retVal.x = vec.x * r;
            retVal.y = vec.y * r;
            retVal.z = vec.z * r;
        }
        return retVal;
    }

    protected Matrix4d Matrix4_fromTNBP
            (Matrix4d retVal, Vector3d xAxis, Vector3d yAxis, Vector3d zAxis, Vector3d vecP)
    {

        retVal.m[0] = xAxis.x;
        retVal.m[1] = xAxis.y;
        retVal.m[2] = xAxis.z;
        retVal.m[3] = 0.0f;
        retVal.m[4] = yAxis.x;
        retVal.m[5] = yAxis.y;
        retVal.m[6] = yAxis.z;
        retVal.m[7] = 0.0f;
        retVal.m[8] = zAxis.x;
        retVal.m[9] = zAxis.y;
        retVal.m[10] = zAxis.z;
        retVal.m[11] = 0.0f;

        retVal.m[12] = vecP.x;
        retVal.m[13] = vecP.y;
        retVal.m[14] = vecP.z;
        retVal.m[15] = 1.0f;

        return retVal;
    }

    protected void matrixENUToECEF(Matrix4d matOut, Vector3d vecIn){
        Vector3d vec_x = new Vector3d();
        Vector3d vec_y = new Vector3d();
        Vector3d vec_z = new Vector3d(
                vecIn.x,
                vecIn.y,
                vecIn.z);
        Vector3d s_unit_z = new Vector3d(0,0,1);

        // East is unit z × up and north is up × east, each normalised, with the unnormalised
        // origin as translation. At a pole up is parallel to unit z, so east and north come out as
        // zero vectors and local horizontal offsets vanish.
        Vector3_normalize(vec_z, vec_z);
        Vector3_cross(vec_x,s_unit_z,vec_z);
        Vector3_normalize(vec_x, vec_x);
        Vector3_cross(vec_y,vec_z,vec_x);
        Vector3_normalize(vec_y, vec_y);

        Matrix4_fromTNBP(matOut, vec_x, vec_y, vec_z, vecIn);
    }
}
