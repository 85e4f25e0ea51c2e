// Stand-in for AndroidX RenderScript support's androidx.renderscript.Element, not the real library: the
// pixel element kind; the stand-in knows only U8_4 (four 8-bit channels, an ARGB_8888 pixel).
package androidx.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
