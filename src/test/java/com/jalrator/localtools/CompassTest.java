package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.compass;
import com.jalrator.util.CompassView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    @Test
    public void sensorEventsTurnIntoHeadingAndDirection() {
        Intent intent = TestSupport.openFromLauncher("com.jalrator.activity.compass");
        ActivityController<compass> c = Robolectric.buildActivity(compass.class, intent);
        // The device's sensors exist before the screen looks them up in onCreate.
        ShadowSensorManager sensors =
                shadowOf((SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accel);
        sensors.addSensor(mag);
        compass a = c.setup().get();
        Host.settle();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, sensors.getListeners().size());
        CompassView view = a.findViewById(R.id.compass_view);

        // Lying flat, north almost straight ahead along the top edge (2° to the right).
        sensors.sendSensorEventToListeners(event(accel, 0f, 0f, 9.81f));
        sensors.sendSensorEventToListeners(event(mag, 1f, 30f, -40f));
        List<String> texts = Host.drawnTexts(view);
        assertTrue(texts.toString(), texts.contains("358°"));
        assertTrue(texts.toString(), texts.contains("北 N"));
        assertTrue(texts.toString(), texts.contains("倾角 0°"));

        // Turned to face east: north is now off the left edge.
        sensors.sendSensorEventToListeners(event(mag, -30f, 0f, -40f));
        texts = Host.drawnTexts(view);
        assertTrue(texts.toString(), texts.contains("90°"));
        assertTrue(texts.toString(), texts.contains("东 E"));

        c.pause();
        assertEquals(0, sensors.getListeners().size());
    }

    private static SensorEvent event(Sensor sensor, float x, float y, float z) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build();
    }
}
