// Stand-in for AndroidX RenderScript support's androidx.renderscript.ScriptIntrinsicBlur, not the real
// library: a box blur in plain Java (a horizontal then a vertical pass of the given radius over each ARGB
// channel) from the input allocation's pixels into the output allocation.
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        if (input.width != output.width || input.height != output.height) {
            throw new IllegalArgumentException("Input and output allocations differ in size.");
        }
        int boxRadius = Math.round(radius);
        int[] horizontallyBlurred = new int[input.pixels.length];
        blurPass(input.pixels, horizontallyBlurred, input.width, input.height, 1, input.width, boxRadius);
        blurPass(horizontallyBlurred, output.pixels, input.height, input.width, input.width, 1, boxRadius);
    }

    // Blurs each line (lineCount lines of lineLength pixels) along it: pixelStep moves along a line,
    // lineStep to the next line. Pixels beyond the edge repeat the edge pixel.
    private static void blurPass(int[] source, int[] destination, int lineLength, int lineCount, int pixelStep, int lineStep, int boxRadius) {
        int boxSize = 2 * boxRadius + 1;
        for (int line = 0; line < lineCount; line++) {
            int lineStart = line * lineStep;
            long[] sums = new long[4];
            for (int offset = -boxRadius; offset <= boxRadius; offset++) {
                addPixel(sums, source[lineStart + clamp(offset, lineLength) * pixelStep], 1);
            }
            for (int position = 0; position < lineLength; position++) {
                destination[lineStart + position * pixelStep] = (int) ((sums[0] / boxSize) << 24 | (sums[1] / boxSize) << 16 | (sums[2] / boxSize) << 8 | (sums[3] / boxSize));
                addPixel(sums, source[lineStart + clamp(position - boxRadius, lineLength) * pixelStep], -1);
                addPixel(sums, source[lineStart + clamp(position + boxRadius + 1, lineLength) * pixelStep], 1);
            }
        }
    }

    private static void addPixel(long[] sums, int pixel, int sign) {
        sums[0] += sign * ((pixel >>> 24) & 0xFF);
        sums[1] += sign * ((pixel >>> 16) & 0xFF);
        sums[2] += sign * ((pixel >>> 8) & 0xFF);
        sums[3] += sign * (pixel & 0xFF);
    }

    private static int clamp(int position, int lineLength) {
        return Math.max(0, Math.min(lineLength - 1, position));
    }

    public void destroy() {
        input = null;
    }
}
