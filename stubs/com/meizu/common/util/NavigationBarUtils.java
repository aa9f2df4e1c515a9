/* Stand-in for the maker's phone library, which cannot be had: only the member the screen calls. */
package com.meizu.common.util;

import android.view.Window;

public class NavigationBarUtils {

    public static void setNavigationBarColor(Window window, int color, boolean flag) {
        window.setNavigationBarColor(color);
    }
}
