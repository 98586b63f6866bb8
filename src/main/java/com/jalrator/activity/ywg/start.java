/*
 * Splash screen: onCreate schedules startMain 2.5 seconds later on a main-thread handler, and
 * startMain opens main and finishes this activity. It also sets the static YMD_FILE to a per-day
 * path made of "dayad/", the eight-digit yyyyMMdd date in the default locale, and ".txt".
 */
package com.jalrator.activity.ywg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalrator.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;

public class start extends com.jalrator.activity.BaseActivity {
    public static final String AD_XXL = "1227";
    public static final String AD_CP = "1226";
    public static final String AD_HF = "1225";
    public static final String AD_JL = "1224";
    public static final String AD_KP = "1223";
    public static final int LIST_MOD = 3;
    public static final String ADD_IP = "https://config.example/shijie/addip.php";
    public static final String API = "https://comics.example/api.php";
    public static final String APP_JSON_URL = "https://config.example/shijie/app.json";
    public static int AD_CS;
    public static String YMD_FILE;
    private OkHttpClient client;
    private Handler handler;
    public static String DAY_AD;
    private int Appver = 101;
    public static String SHOW_JL = "no";
    public static String SHOW_HF = "no";
    public static String SHOW_XXL = "no";
    public static String SHOW_CP = "no";
    public static String SHOW_GG = "no";
    public static String SHOW_KP = "no";
    public static String GG_TEXT = "no";
    public static String GG_BT = "no";
    private ViewGroup ad_kp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); // 允许布局延伸到屏幕边界之外
        setContentView(R.layout.ywg_start);
        handler = new android.os.Handler(Looper.getMainLooper());
        client = new OkHttpClient();
        ad_kp = findViewById(R.id.ad_kp);
        init(start.this,this);
        // This is set after init posts its delayed task, but still before that task runs, because
        // the posted Runnable cannot run until onCreate returns.
        YMD_FILE = "dayad/"+new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(new Date())+".txt";

    }

    private void init(Activity activity, Context context){
        // The delay is in milliseconds; the Runnable is cancelled in onDestroy if the activity
        // goes away first.
        handler.postDelayed(() -> startMain(context), 2500);
    }

    private void startMain(Context context){
        context.startActivity(new Intent(context,main.class));
        // finish removes the splash from the back stack, so pressing Back in main does not return
        // here.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Passing null removes every pending callback and message, including the delayed
            // startMain, so leaving early never launches main.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }



    private void log(String s){
        Log.d("startlog",s);
    }

}
