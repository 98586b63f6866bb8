/*
 * Reads the accelerometer and magnetometer, combines their latest samples into a rotation matrix
 * and passes heading, tilt and roll in degrees to a CompassView. Listeners are registered in
 * onResume and removed in onPause, so readings arrive only while the activity is in the
 * foreground. Each event overwrites its own sensor's cached vector. No output is produced until
 * both sensors have reported at least once.
 */
package com.jalrator.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalrator.R;
import com.jalrator.util.CompassView;

public class compass extends BaseActivity implements SensorEventListener {

    private CompassView compassView;
    private SensorManager sensorManager;
    /**
     * Either sensor may be null when the device lacks it. A heading then is never computed,
     * because both flags must be set.
     */
    private Sensor accelerometer, magnetometer;

    // 传感器数据缓存
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    /**
     * Reused output buffers, a 3×3 matrix and the azimuth, pitch and roll, filled in place on each
     * event.
     */
    private float[] rotationMatrix = new float[9];
    private float[] orientation = new float[3];

    private boolean hasAccel = false, hasMag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕常亮，使用时不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.compass);

        compassView = findViewById(R.id.compass_view);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer,
                        SensorManager.SENSOR_DELAY_GAME);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(this, magnetometer,
                        SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            // Removes this listener from both sensors at once; the cached vectors and flags are
            // kept for the next resume.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies only the first three values, the x, y and z axes.
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasAccel = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasMag = true;
        }

        if (hasAccel && hasMag) {
            // getRotationMatrix returns false when the inputs give no usable frame, such as in
            // free fall; that event is then skipped.
            if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                SensorManager.getOrientation(rotationMatrix, orientation);

                // orientation[0]: 绕 Z 轴旋转 (方位角/航向角), in radians
                float azimuth = (float) Math.toDegrees(orientation[0]);
                // 转为 0-360 范围
                if (azimuth < 0) azimuth += 360;

                // 取 pitch 用于倾斜补偿显示
                float pitch = (float) Math.toDegrees(orientation[1]);

                // roll 用于左右倾斜
                float roll = (float) Math.toDegrees(orientation[2]);

                // Azimuth is moved from -180..180 to 0..360, e.g. -90° becomes 270°. Pitch is
                // passed as a magnitude, so forward and backward tilt reach the view as the same
                // value.
                compassView.setOrientation(azimuth, Math.abs(pitch), roll);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 不需要处理
    }
}
