/*
 * Shows a single app-wide loading dialog with a message and closes it again. The dialog and its
 * views live in static fields, so only one can exist at a time. show first calls closeload to
 * dismiss any previous dialog, then builds a new Material dialog from the load layout.
 */
package com.jalrator.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalrator.R;

public class load {
    private static Dialog dialog;
    private static MaterialAlertDialogBuilder materialAlertDialogBuilder;
    private static ProgressBar progressload;
    private static TextView loadTextView;
    private static View loadView;
    private load(){}

    //判断Activity状态，非Activity的Context视为无效
    public static boolean isActivityValid(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return false;
    }

    public static void show(Context context, String text, boolean iscancelable){
        //判断Activity状态
        if (!isActivityValid(context)){
            return;
        }
        //如果上一个实例未关闭，关闭它,然后实例化一个
        closeload();
        //启用Material加载视图
        loadView = LayoutInflater.from(context).inflate(R.layout.load,null,false);
        progressload = loadView.findViewById(R.id.progressload);
        loadTextView = loadView.findViewById(R.id.loadtext);
        loadTextView.setText(text);
        materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context).setView(loadView);
        //显示加载视图Dialog
        materialAlertDialogBuilder.setCancelable(iscancelable);
        dialog = materialAlertDialogBuilder.show();
    }

    public static void closeload(){
        //如果Dialog存在并且已经显示dismiss
        if (dialog != null && dialog.isShowing()){
            try {
                // Any exception from dismiss is only printed, and the references are still cleared
                // below.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //释放
        materialAlertDialogBuilder = null;
        dialog = null;
        loadView = null;
        progressload = null;
        loadTextView = null;
    }
}
