// Stand-in for lzyzsd CircleProgress's com.github.lzyzsd.circleprogress.Utils, not the real library.
package com.github.lzyzsd.circleprogress;

import android.content.res.Resources;

public final class Utils {

    public static float dp2px(Resources resources, float dp) {
        return dp * resources.getDisplayMetrics().density + 0.5f;
    }
}
