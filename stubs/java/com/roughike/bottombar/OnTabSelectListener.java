// Stand-in for the com.roughike:bottom-bar library (not served here): the tab selection callback.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
