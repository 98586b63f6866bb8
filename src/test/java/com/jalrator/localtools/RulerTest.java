/*
 * Checks that the ruler activity asks for sensor landscape and fullscreen, and that its RulerView
 * is exactly wide enough for 30 cm at the screen's physical horizontal density plus a 40 dp
 * margin. It then records every drawText call to make sure each centimetre label from 0 to 30 and
 * the unit "cm" is drawn.
 */
package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.ruler;
import com.jalrator.util.RulerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulerTest {

    @Test
    public void screenShowsA30CentimetreRulerAtPhysicalScale() {
        ruler a = TestSupport.launch(ruler.class).get();
        Host.settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        RulerView view = a.findViewById(R.id.ruler_view);
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        // 300 mm is 300 / 25.4 inches, so at an xdpi of 160 it takes (int) 1889.76 = 1889 px, and
        // adding 40 dp at density 1 gives 1929.
        assertEquals((int) (300 * dm.xdpi / 25.4f) + margin, view.getWidth());

        List<String> texts = Host.drawnTexts(view);
        // Each of the 31 numbers must appear among the drawn texts, and the full list is shown if
        // one is missing.
        for (int cm = 0; cm <= 30; cm++) assertTrue(texts.toString(), texts.contains(String.valueOf(cm)));
        assertTrue(texts.contains("cm"));
    }
}
