package com.symbol.nlt.reader.util;

import android.content.Context;

// PLACEHOLDER: written for real under the remote catalog issue
public class ApkUpdater {
    public static boolean isUpdateRequired(Context context, String key) {
        return false;
    }

    public ApkUpdater(Context context, String updateUrl) {
    }

    public void checkForUpdate() {
    }
}
