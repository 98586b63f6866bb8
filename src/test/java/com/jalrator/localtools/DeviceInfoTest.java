package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.device_info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void sectionsAreFilledRefreshedAndCopied() {
        device_info a = TestSupport.launch(device_info.class).get();
        LinearLayout basic = a.findViewById(R.id.layout_basic);
        LinearLayout memory = a.findViewById(R.id.layout_memory);
        assertTrue(TestSupport.waitUntil(() -> basic.getChildCount() > 0));
        assertEquals(Build.MODEL, valueOf(basic, "型号"));
        assertTrue(((LinearLayout) a.findViewById(R.id.layout_cpu)).getChildCount() > 0);
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), valueOf(a.findViewById(R.id.layout_system), "SDK 级别"));
        assertTrue(valueOf(a.findViewById(R.id.layout_screen), "分辨率").endsWith(" px"));

        // The device now reports 4 GiB of RAM (1 GiB free) and a data partition 75 % full.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 250_000, 250_000);
        // Tapped twice: the second collection starts before the first one is shown.
        a.findViewById(R.id.btn_refresh).performClick();
        a.findViewById(R.id.btn_refresh).performClick();
        assertTrue(TestSupport.waitUntil(() -> memory.getChildCount() > 0 && "4.00 GB".equals(valueOf(memory, "总 RAM"))));
        assertEquals("3.00 GB", valueOf(memory, "已用 RAM"));
        assertEquals(1, countRows(memory, "总 RAM"));
        ProgressBar bar = a.findViewById(R.id.progress_storage);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(75, bar.getProgress());
        assertEquals("已用 2.86 GB / 共 3.81 GB (75%)",
                ((TextView) a.findViewById(R.id.tv_storage_bar_text)).getText().toString());

        a.findViewById(R.id.btn_copy_all).performClick();
        assertEquals("已复制全部设备信息", Host.toast());
        String copied = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("【📱 基本信息】\n制造商: "));
        assertEquals(copied, copied.indexOf("【📱 基本信息】"), copied.lastIndexOf("【📱 基本信息】"));
        assertTrue(copied, copied.contains("\n型号: " + Build.MODEL + "\n"));
        assertTrue(copied, copied.contains("【💾 内存与存储】\n总 RAM: 4.00 GB\n"));
    }

    /** The value beside a label in one of the sections' label/value rows. */
    private static String valueOf(LinearLayout section, String label) {
        for (int i = 0; i < section.getChildCount(); i++) {
            View row = section.getChildAt(i);
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildCount() == 2
                    && label.equals(((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString())) {
                return ((TextView) ((LinearLayout) row).getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    private static int countRows(LinearLayout section, String label) {
        int n = 0;
        for (int i = 0; i < section.getChildCount(); i++) {
            View row = section.getChildAt(i);
            if (row instanceof LinearLayout
                    && label.equals(((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString())) n++;
        }
        return n;
    }
}
