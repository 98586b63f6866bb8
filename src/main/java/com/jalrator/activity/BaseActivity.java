package com.jalrator.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrator.R;

/**
 * Base of every screen: applies the theme colour chosen in the launcher (prefs theme_config/theme_index,
 * 0-7 = the swatches below, 8 or absent = follow the system, i.e. the default theme) before the views exist.
 */
public class BaseActivity extends AppCompatActivity {

    /** Swatch colours of the theme picker, in the order of THEME_STYLES. */
    protected static final int[] THEME_COLORS = {
            0xFF6200EE, 0xFF2196F3, 0xFF4CAF50, 0xFF3F51B5,
            0xFFFF9800, 0xFFE91E63, 0xFFF44336, 0xFF009688
    };

    private static final int[] THEME_STYLES = {
            R.style.Theme_Jalrator, R.style.Theme_Jalrator_Blue, R.style.Theme_Jalrator_Green,
            R.style.Theme_Jalrator_Indigo, R.style.Theme_Jalrator_Orange, R.style.Theme_Jalrator_Pink,
            R.style.Theme_Jalrator_Red, R.style.Theme_Jalrator_Teal
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("theme_config", MODE_PRIVATE);
        int index = prefs.getInt("theme_index", 8);
        setTheme(index >= 0 && index < THEME_STYLES.length ? THEME_STYLES[index] : R.style.Theme_Jalrator);
        super.onCreate(savedInstanceState);
    }
}
