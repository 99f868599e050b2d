// Stand-in for the com.roughike:bottom-bar library (not served here): a row whose child views are
// the tabs. One tab is selected at a time (the first one at the start); tapping another tab selects
// it and reports its id.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    private OnTabSelectListener listener;
    private View selectedTab;

    public BottomBar(Context context) {
        super(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(tab -> selectTab(tab));
        if (selectedTab == null) {
            selectedTab = child;
            child.setSelected(true);
        }
    }

    /** Reports the selected tab at once, then every change of tab. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        if (listener != null && selectedTab != null) {
            listener.onTabSelected(selectedTab.getId());
        }
    }

    private void selectTab(View tab) {
        if (tab == selectedTab) {
            return;
        }
        if (selectedTab != null) {
            selectedTab.setSelected(false);
        }
        selectedTab = tab;
        tab.setSelected(true);
        if (listener != null) {
            listener.onTabSelected(tab.getId());
        }
    }
}
