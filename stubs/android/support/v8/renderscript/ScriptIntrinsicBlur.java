/* Stand-in for the RenderScript support library's ScriptIntrinsicBlur (see RenderScript): a Gaussian
 * blur in plain Java, one horizontal and one vertical pass, edges clamped. */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // Takes any Element; the library's create throws for element types other than U8 and U8_4.
        return new ScriptIntrinsicBlur();
    }

    /** Radii above 0 and up to 25 are accepted. */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("blur radius out of range: " + radius);
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] rows = pass(input.pixels, input.width, input.height, kernel, 1, 0);
        output.pixels = pass(rows, input.width, input.height, kernel, 0, 1);
    }

    /** Weighs each pixel's neighbours along (dx, dy) by the kernel, channel by channel. */
    private static int[] pass(int[] src, int width, int height, float[] kernel, int dx, int dy) {
        int r = kernel.length / 2;
        int[] dst = new int[src.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float[] channels = new float[4];
                for (int i = -r; i <= r; i++) {
                    int sx = Math.min(Math.max(x + i * dx, 0), width - 1);
                    int sy = Math.min(Math.max(y + i * dy, 0), height - 1);
                    int pixel = src[sy * width + sx];
                    for (int c = 0; c < 4; c++) {
                        channels[c] += kernel[i + r] * ((pixel >>> (24 - 8 * c)) & 0xff);
                    }
                }
                int result = 0;
                for (int c = 0; c < 4; c++) {
                    result |= Math.min(Math.round(channels[c]), 255) << (24 - 8 * c);
                }
                dst[y * width + x] = result;
            }
        }
        return dst;
    }
}
