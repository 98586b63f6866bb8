package com.jalrator.util.mhz;

import android.app.Dialog;
import android.content.Context;

/**
 * The notice dialog vwcomic keeps a reference to and dismisses on destroy; nothing shows it.
 */
public class MaterialDialog extends Dialog {
    public MaterialDialog(Context context) {
        super(context);
    }
}
