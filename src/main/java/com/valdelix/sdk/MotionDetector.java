package com.valdelix.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdelix.sdk.model.MotionDataSet;

import java.util.ArrayList;

/**
 * Singleton that records the device's motion sensors into a MotionDataSet buffer, each sample
 * timed by BehaviorManager's tick. Each sensor keeps at most MOTION_BUFFER_MAXSIZE samples, oldest
 * dropped first.
 */
final class MotionDetector implements SensorEventListener {
    private static final String TAG = "MOTION-DETECTOR";
    private static MotionDetector singleton = null;

    /**
     * Same order as SENSOR_LETTERS and as the slots of getCurrentData, three values a sensor.
     */
    private static final int[] SENSOR_TYPES = {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY, Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_LINEAR_ACCELERATION};
    private static final String SENSOR_LETTERS = "YAMGRa";

    private MotionDataSet buffer = new MotionDataSet();
    private float[] currentData = new float[SENSOR_TYPES.length * 3];
    private float[] lastAcc = null;
    private float[] lastMag = null;
    private SensorManager sensorManager;

    private MotionDetector() {
    }

    static synchronized MotionDetector shared() {
        if (singleton == null) {
            singleton = new MotionDetector();
        }
        return singleton;
    }

    /**
     * Registers this listener once for each of the sensors the device has. SENSOR_FREQUENCY is in
     * samples a second, so 50 asks for one every 20000 microseconds.
     */
    synchronized void start() {
        try {
            sensorManager = (SensorManager) valdeLix.shared().getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            for (int type : SENSOR_TYPES) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                if (sensor != null) {
                    sensorManager.registerListener(this, sensor, 1000000 / ConfigManager.SENSOR_FREQUENCY);
                }
            }
            Logger.shared().i(TAG, "Motion detector started");
        } catch (Exception e) {
            Logger.shared().e(TAG, "Exception while starting motion detector: " + e.getMessage());
        }
    }

    synchronized void stop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception e) {
            Logger.shared().e(TAG, "Exception while stopping motion detector: " + e.getMessage());
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        try {
            float tick = BehaviorManager.getTick();
            int type = event.sensor.getType();
            for (int i = 0; i < SENSOR_TYPES.length; i++) {
                if (SENSOR_TYPES[i] == type) {
                    System.arraycopy(event.values, 0, currentData, i * 3, 3);
                }
            }

            if (type == Sensor.TYPE_GYROSCOPE) {
                addSample(buffer.gyro, tick, event.values);
            } else if (type == Sensor.TYPE_GRAVITY) {
                addSample(buffer.gravity, tick, event.values);
            } else if (type == Sensor.TYPE_ROTATION_VECTOR) {
                addSample(buffer.rot, tick, event.values);
            } else if (type == Sensor.TYPE_LINEAR_ACCELERATION) {
                addSample(buffer.linacc, tick, event.values);
            } else if (type == Sensor.TYPE_ACCELEROMETER || type == Sensor.TYPE_MAGNETIC_FIELD) {
                if (type == Sensor.TYPE_ACCELEROMETER) {
                    addSample(buffer.acc, tick, event.values);
                    lastAcc = event.values.clone();
                } else {
                    addSample(buffer.mag, tick, event.values);
                    lastMag = event.values.clone();
                }
                // The orientation angles need both an accelerometer and a magnetic reading.
                float[] rotation = new float[9];
                if (lastAcc != null && lastMag != null && SensorManager.getRotationMatrix(rotation, null, lastAcc, lastMag)) {
                    addSample(buffer.angle, tick, SensorManager.getOrientation(rotation, new float[3]));
                }
            }
        } catch (Exception e) {
            Logger.shared().e(TAG, "Exception while reading sensor: " + e.getMessage());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void addSample(ArrayList<ArrayList<Float>> rows, float tick, float[] values) {
        rows.get(0).add(tick);
        rows.get(1).add(values[0]);
        rows.get(2).add(values[1]);
        rows.get(3).add(values[2]);
        if (rows.get(0).size() > ConfigManager.MOTION_BUFFER_MAXSIZE) {
            for (ArrayList<Float> row : rows) {
                row.remove(0);
            }
        }
    }

    /**
     * The latest x, y and z of each sensor in SENSOR_TYPES order, zeros until it reports.
     */
    synchronized float[] getCurrentData() {
        return currentData.clone();
    }

    /**
     * One letter for each sensor the device has, for example "YAM" for gyroscope, accelerometer
     * and magnetic field.
     */
    String getSensorString() {
        StringBuilder letters = new StringBuilder();
        try {
            SensorManager manager = (SensorManager) valdeLix.shared().getContext().getSystemService(Context.SENSOR_SERVICE);
            for (int i = 0; i < SENSOR_TYPES.length; i++) {
                if (manager.getDefaultSensor(SENSOR_TYPES[i]) != null) {
                    letters.append(SENSOR_LETTERS.charAt(i));
                }
            }
        } catch (Exception e) {
            Logger.shared().e(TAG, "Exception while listing sensors: " + e.getMessage());
        }
        return letters.toString();
    }

    /**
     * A copy of the buffer with its statistics. Unless start is -1, samples before start are
     * trimmed from the front and samples after end from the back.
     */
    synchronized MotionDataSet dumpMotion(long start, long end) {
        MotionDataSet motion = new MotionDataSet(false);
        motion.gyro = copyRows(buffer.gyro, end);
        motion.acc = copyRows(buffer.acc, end);
        motion.mag = copyRows(buffer.mag, end);
        motion.gravity = copyRows(buffer.gravity, end);
        motion.rot = copyRows(buffer.rot, end);
        motion.linacc = copyRows(buffer.linacc, end);
        motion.angle = copyRows(buffer.angle, end);
        if (start != -1) {
            motion.trimMotion(start);
        }
        motion.addMotionStatistics();
        return motion;
    }

    /**
     * Copies the rows, leaving out samples timed after end unless end is -1.
     */
    private static ArrayList<ArrayList<Float>> copyRows(ArrayList<ArrayList<Float>> rows, long end) {
        ArrayList<ArrayList<Float>> copy = new ArrayList<>();
        for (ArrayList<Float> row : rows) {
            copy.add(new ArrayList<Float>());
        }
        for (int i = 0; i < rows.get(0).size(); i++) {
            if (end == -1 || rows.get(0).get(i) <= end) {
                for (int r = 0; r < rows.size(); r++) {
                    copy.get(r).add(rows.get(r).get(i));
                }
            }
        }
        return copy;
    }

    synchronized void clearArrays() {
        buffer.clearArrays();
    }
}
