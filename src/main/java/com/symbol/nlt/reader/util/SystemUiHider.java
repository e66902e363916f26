/*
 * Hides and shows an activity's action bar together with the system bars, through the system UI
 * visibility flags of an anchor view. FLAG_FULLSCREEN hides the status bar as well,
 * FLAG_HIDE_NAVIGATION the navigation bar. A listener hears each change, also when the system
 * brings the bars back.
 */
package com.symbol.nlt.reader.util;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

public class SystemUiHider {
    public static final int FLAG_FULLSCREEN = 0x2;
    private static final int FLAG_HIDE_NAVIGATION = 0x4;

    public interface OnVisibilityChangeListener {
        public void onVisibilityChange(boolean visible);
    }

    private final Activity mActivity;
    private final View mAnchorView;
    private final int mShowFlags;
    private final int mHideFlags;
    private boolean mVisible = true;
    private OnVisibilityChangeListener mListener;

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        int show = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        int hide = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if ((flags & FLAG_FULLSCREEN) != 0) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hide |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hide |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        mShowFlags = show;
        mHideFlags = show | hide;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    /** Follows the system: when it shows the bars again (a swipe from the edge), so does the action bar. */
    public void setup() {
        mAnchorView.setSystemUiVisibility(mShowFlags);
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setVisible((visibility & (mHideFlags & ~mShowFlags)) == 0);
            }
        });
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
        setVisible(false);
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(mShowFlags);
        setVisible(true);
    }

    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mListener = listener;
    }

    private void setVisible(boolean visible) {
        if (visible == mVisible) {
            return;
        }
        mVisible = visible;
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
        if (mListener != null) {
            mListener.onVisibilityChange(visible);
        }
    }
}
