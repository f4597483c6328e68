// Stand-in for AmniXSkinSmooth (native library, not served in Maven Central): box-blur smoothing and log-curve whitening on the CPU.
package com.amnix.skinsmoothness;

import android.graphics.Bitmap;

public class AmniXSkinSmooth {
    private Bitmap source;
    private int width;
    private int height;
    private int[] pixels;

    /** A new worker; each task uses its own. */
    public static AmniXSkinSmooth d() {
        return new AmniXSkinSmooth();
    }

    /** Stores the bitmap to process; the flag is accepted for the callers and has no effect. */
    public void h(Bitmap bitmap, boolean flag) {
        source = bitmap;
    }

    /** Reads the stored bitmap's pixels into the working buffer. */
    public void e() {
        if (source == null) return;
        width = source.getWidth();
        height = source.getHeight();
        pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Smooths: a box blur blended over the picture, more of it the higher the level. */
    public void f(float level) {
        if (pixels == null || level <= 0) return;
        float amount = level / (level + 10f);
        int radius = Math.max(1, Math.min(width, height) / 120);
        int[] blurred = boxBlur(boxBlur(pixels, width, height, radius, true), width, height, radius, false);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int b = blurred[i];
            int r = mix((p >> 16) & 0xFF, (b >> 16) & 0xFF, amount);
            int g = mix((p >> 8) & 0xFF, (b >> 8) & 0xFF, amount);
            int bl = mix(p & 0xFF, b & 0xFF, amount);
            pixels[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | bl;
        }
    }

    /** Whitens: a log brightening curve whose strength is the level; 1 or less leaves the picture as it is. */
    public void g(float level) {
        if (pixels == null || level <= 1f) return;
        int[] lut = new int[256];
        double logLevel = Math.log(level);
        for (int v = 0; v < 256; v++) {
            lut[v] = Math.min(255, (int) Math.round(255 * Math.log(v / 255.0 * (level - 1) + 1) / logLevel));
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xFF000000) | (lut[(p >> 16) & 0xFF] << 16) | (lut[(p >> 8) & 0xFF] << 8) | lut[p & 0xFF];
        }
    }

    /** The processed picture as a new bitmap, or null when nothing was stored. */
    public Bitmap c() {
        if (pixels == null) return null;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** Releases the stored bitmap and buffer. */
    public void i() {
        source = null;
        pixels = null;
    }

    private static int mix(int from, int to, float amount) {
        return Math.round(from + (to - from) * amount);
    }

    private static int[] boxBlur(int[] in, int w, int h, int radius, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            int sumR = 0, sumG = 0, sumB = 0, count = 0;
            for (int k = 0; k <= Math.min(radius, length - 1); k++) {
                int p = in[index(line, k, w, horizontal)];
                sumR += (p >> 16) & 0xFF;
                sumG += (p >> 8) & 0xFF;
                sumB += p & 0xFF;
                count++;
            }
            for (int pos = 0; pos < length; pos++) {
                int at = index(line, pos, w, horizontal);
                out[at] = (in[at] & 0xFF000000) | ((sumR / count) << 16) | ((sumG / count) << 8) | (sumB / count);
                int add = pos + radius + 1;
                if (add < length) {
                    int p = in[index(line, add, w, horizontal)];
                    sumR += (p >> 16) & 0xFF;
                    sumG += (p >> 8) & 0xFF;
                    sumB += p & 0xFF;
                    count++;
                }
                int remove = pos - radius;
                if (remove >= 0) {
                    int p = in[index(line, remove, w, horizontal)];
                    sumR -= (p >> 16) & 0xFF;
                    sumG -= (p >> 8) & 0xFF;
                    sumB -= p & 0xFF;
                    count--;
                }
            }
        }
        return out;
    }

    private static int index(int line, int pos, int w, boolean horizontal) {
        return horizontal ? line * w + pos : pos * w + line;
    }
}
