// Stand-in for AndroidX RenderScript support's androidx.renderscript.RenderScript, not the real library: the
// context the stand-in scripts (plain Java on the calling thread) are made in.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    // The stand-in scripts run in plain Java, so there is no native context to free.
    public void destroy() {
    }
}
