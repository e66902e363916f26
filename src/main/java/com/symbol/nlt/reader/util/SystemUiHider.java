package com.symbol.nlt.reader.util;

import android.app.Activity;
import android.view.View;

// PLACEHOLDER: written for real under the reading and searching issue
public class SystemUiHider {
    public interface OnVisibilityChangeListener {
        public void onVisibilityChange(boolean visible);
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider();
    }

    public void setup() {
    }

    public void hide() {
    }

    public void show() {
    }

    public void toggle() {
    }

    public boolean isVisible() {
        return false;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
    }
}
