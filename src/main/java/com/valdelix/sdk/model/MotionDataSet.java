package com.valdelix.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

    /*
      This class holds two dimensional arrays of the individual motion senosr values
     */

public final class MotionDataSet implements Serializable, Cloneable {

    @SerializedName("matrix")
    public ArrayList<Float> matrix = new ArrayList<>();
    /**
     * Each sensor list holds four rows: index 0 is timestamps and indexes 1 to 3 are the X, Y and
     * Z values, kept aligned by position.
     */
    @SerializedName("Y")
    public ArrayList<ArrayList<Float>> gyro;
    @SerializedName("A")
    public ArrayList<ArrayList<Float>> acc;
    @SerializedName("M")
    public ArrayList<ArrayList<Float>> mag;
    @SerializedName("G")
    public ArrayList<ArrayList<Float>> gravity;
    @SerializedName("R")
    public ArrayList<ArrayList<Float>> rot;
    @SerializedName("a")
    public ArrayList<ArrayList<Float>> linacc;
    @SerializedName("N")
    public ArrayList<ArrayList<Float>> angle;

    // Constructor

    public MotionDataSet() {
        clearArrays();
    }

    /**
     * With loadData false the sensor lists stay null, so addMotionStatistics and trimMotion throw
     * a NullPointerException until clearArrays is called or the fields are set.
     */
    public MotionDataSet(boolean loadData) {
        if (loadData == true) {
            clearArrays();
        }
    }

    //----------------------------------------------------------------------------------------------
    /*
     Builds the matrix array: five statistical values (sum, average, min, max, variance)
     for each X, Y and Z row of every sensor.
     */

    public void addMotionStatistics() {
        // The matrix is rebuilt, not appended to. Row order is gyro, acc, mag, gravity, angle,
        // rot, linacc, which differs from field order. Seven sensors times three rows times five
        // values gives 105 floats when every row has data.
        matrix = new ArrayList<>();
        // Index 0 holds timestamps and gets no statistics.
        addStatArray(gyro.get(1));
        addStatArray(gyro.get(2));
        addStatArray(gyro.get(3));

        addStatArray(acc.get(1));
        addStatArray(acc.get(2));
        addStatArray(acc.get(3));

        addStatArray(mag.get(1));
        addStatArray(mag.get(2));
        addStatArray(mag.get(3));

        addStatArray(gravity.get(1));
        addStatArray(gravity.get(2));
        addStatArray(gravity.get(3));

        addStatArray(angle.get(1));
        addStatArray(angle.get(2));
        addStatArray(angle.get(3));

        addStatArray(rot.get(1));
        addStatArray(rot.get(2));
        addStatArray(rot.get(3));

        addStatArray(linacc.get(1));
        addStatArray(linacc.get(2));
        addStatArray(linacc.get(3));

    }

    // Add a set of five statistical values to the array list
    void addStatArray(List<Float> rowArray) {

        int arrayCount = rowArray.size();

        // An empty row adds nothing, so every later group of five values moves forward in the
        // matrix.
        if (arrayCount > 0) {

            float sum = 0;
            // Min and max start from the first value, so no sentinel value is needed.
            float min = rowArray.get(0);
            float max = rowArray.get(0);
            float average = 0;
            float variance = 0;

            // Find the sum, mini and max of the array
            for (int i = 0; i < arrayCount; i++) {

                float temp = rowArray.get(i);

                sum = sum + temp;
                if (temp < min) {
                    min = temp;
                }
                if (temp > max) {
                    max = temp;
                }
            }

            // find the average
            average = sum / arrayCount;

            // Find the vairance of the array
            for (int i = 0; i < arrayCount; i++) {
                variance = variance + (rowArray.get(i) - average) * (rowArray.get(i) - average);
            }

            // This is the sample variance, dividing by n minus 1. For 1, 2, 3 the average is 2,
            // the squared deviations sum to 2, and the variance is 2 / 2 = 1. A single value gives
            // 0 / 0, which is NaN in float arithmetic.
            variance = variance / (arrayCount - 1);


            // Add the values to the class array to build the new array of data
            matrix.add(sum);
            matrix.add(average);
            matrix.add(min);
            matrix.add(max);
            matrix.add(variance);

        }
    }

    //----------------------------------------------------------------------------------------------
    // Functions for handling arrays

    // Trim motion data from the start of array - until timestamp meets threshold
    public void trimMotion(float timeThreshold) {

        // Each sensor is trimmed by its own timestamp row, so sensors can end up with different
        // lengths.
        trimXYZArray(gyro, timeThreshold);
        trimXYZArray(acc, timeThreshold);
        trimXYZArray(mag, timeThreshold);
        trimXYZArray(gravity, timeThreshold);
        trimXYZArray(angle, timeThreshold);
        trimXYZArray(rot, timeThreshold);
        trimXYZArray(linacc, timeThreshold);

    }

    // Helper doing all the work of trimming
    void trimXYZArray(ArrayList<ArrayList<Float>> array, float timeThreshold) {

        // We must have a X and Y and Z  sub arrays for this to work
        if (array.size() < 4) {
            // Lists with fewer than four rows are left unchanged.
            return;
        }

        ArrayList<Float> t = array.get(0);
        ArrayList<Float> x = array.get(1);
        ArrayList<Float> y = array.get(2);
        ArrayList<Float> z = array.get(3);

        // Only leading entries are dropped. Trimming stops at the first timestamp at or above the
        // threshold, so a smaller timestamp after it is kept.
        while (!t.isEmpty()) {
            float ntValue = t.get(0);
            if (ntValue < timeThreshold) {
                t.remove(0);
                // The isEmpty guards let a shorter axis row be trimmed without throwing. Rows stay
                // aligned from the front.
                if (!x.isEmpty()) x.remove(0);
                if (!y.isEmpty()) y.remove(0);
                if (!z.isEmpty()) z.remove(0);
            } else {
                break;
            }
        }

    }

    // Helper doing all the work of trimming - two dimensional array
    void trimXArray(ArrayList<ArrayList<Float>> array, float timeThreshold) {

        // We must have a timestamp and X sub array for this to work
        if (array.size() < 2) {
            return;
        }

        // This uses the same front trimming as trimXYZArray, for a timestamp row and one value
        // row.
        ArrayList<Float> t = array.get(0);
        ArrayList<Float> x = array.get(1);

        while (!t.isEmpty()) {
            float ntValue = t.get(0);
            if (ntValue < timeThreshold) {
                t.remove(0);
                if (!x.isEmpty()) x.remove(0);
            } else {
                break;
            }
        }

    }

    // Clear the arrays to amke sure they are there and are size zero
    public void clearArrays() {

        // Each sensor gets four new empty rows: timestamps plus X, Y and Z. The matrix is not
        // touched.
        gyro = new ArrayList<>();
        gyro.add(new ArrayList<Float>());
        gyro.add(new ArrayList<Float>());
        gyro.add(new ArrayList<Float>());
        gyro.add(new ArrayList<Float>());

        acc = new ArrayList<>();
        acc.add(new ArrayList<Float>());
        acc.add(new ArrayList<Float>());
        acc.add(new ArrayList<Float>());
        acc.add(new ArrayList<Float>());

        mag = new ArrayList<>();
        mag.add(new ArrayList<Float>());
        mag.add(new ArrayList<Float>());
        mag.add(new ArrayList<Float>());
        mag.add(new ArrayList<Float>());

        gravity = new ArrayList<>();
        gravity.add(new ArrayList<Float>());
        gravity.add(new ArrayList<Float>());
        gravity.add(new ArrayList<Float>());
        gravity.add(new ArrayList<Float>());

        rot = new ArrayList<>();
        rot.add(new ArrayList<Float>());
        rot.add(new ArrayList<Float>());
        rot.add(new ArrayList<Float>());
        rot.add(new ArrayList<Float>());


        angle = new ArrayList<>();
        angle.add(new ArrayList<Float>());
        angle.add(new ArrayList<Float>());
        angle.add(new ArrayList<Float>());
        angle.add(new ArrayList<Float>());

        linacc = new ArrayList<>();
        linacc.add(new ArrayList<Float>());
        linacc.add(new ArrayList<Float>());
        linacc.add(new ArrayList<Float>());
        linacc.add(new ArrayList<Float>());

    }

}
