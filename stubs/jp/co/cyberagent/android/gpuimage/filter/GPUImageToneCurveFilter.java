// Stand-in for GPUImage's GPUImageToneCurveFilter: reads Photoshop .acv curves and applies them on the CPU through lookup tables.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lacks the library's setters that take control points for the composite, red, green and blue
 * curves, so curves come only from a stream.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {
    private int[] rgbTable = identity();
    private int[] redTable = identity();
    private int[] greenTable = identity();
    private int[] blueTable = identity();

    public GPUImageToneCurveFilter() {
        super();
    }

    /**
     * Reads an .acv file: big-endian shorts for the version, the curve count, then per curve the
     * point count and (output, input) pairs. Curves are the RGB composite, then red, green, blue.
     */
    public void setFromCurveFileInputStream(InputStream input) {
        try {
            DataInputStream in = new DataInputStream(input);
            in.readShort();
            int curveCount = in.readShort();
            int[][] tables = new int[4][];
            for (int c = 0; c < curveCount; c++) {
                int pointCount = in.readShort();
                int[] xs = new int[pointCount];
                int[] ys = new int[pointCount];
                for (int p = 0; p < pointCount; p++) {
                    ys[p] = in.readShort();
                    xs[p] = in.readShort();
                }
                if (c < 4) tables[c] = buildTable(xs, ys);
            }
            rgbTable = tables[0] != null ? tables[0] : identity();
            redTable = tables[1] != null ? tables[1] : identity();
            greenTable = tables[2] != null ? tables[2] : identity();
            blueTable = tables[3] != null ? tables[3] : identity();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public Bitmap applyTo(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] r = new int[256];
        int[] g = new int[256];
        int[] b = new int[256];
        for (int v = 0; v < 256; v++) {
            r[v] = rgbTable[redTable[v]];
            g[v] = rgbTable[greenTable[v]];
            b[v] = rgbTable[blueTable[v]];
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xFF000000) | (r[(p >> 16) & 0xFF] << 16) | (g[(p >> 8) & 0xFF] << 8) | b[p & 0xFF];
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static int[] identity() {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) table[v] = v;
        return table;
    }

    /** Natural cubic spline through the points (sorted by input), held flat outside them, clamped to 0..255. */
    private static int[] buildTable(int[] xs, int[] ys) {
        int n = xs.length;
        if (n == 0) return identity();
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> Integer.compare(xs[a], xs[b]));
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = xs[order[i]];
            y[i] = ys[order[i]];
        }
        double[] m = secondDerivatives(x, y);
        int[] table = new int[256];
        int seg = 0;
        for (int v = 0; v < 256; v++) {
            double out;
            if (n == 1 || v <= x[0]) {
                out = y[0];
            } else if (v >= x[n - 1]) {
                out = y[n - 1];
            } else {
                while (seg < n - 2 && v > x[seg + 1]) seg++;
                double hSeg = x[seg + 1] - x[seg];
                if (hSeg <= 0) {
                    out = y[seg + 1];
                } else {
                    double a = (x[seg + 1] - v) / hSeg;
                    double b = (v - x[seg]) / hSeg;
                    out = a * y[seg] + b * y[seg + 1]
                            + ((a * a * a - a) * m[seg] + (b * b * b - b) * m[seg + 1]) * hSeg * hSeg / 6.0;
                }
            }
            table[v] = (int) Math.max(0, Math.min(255, Math.round(out)));
        }
        return table;
    }

    private static double[] secondDerivatives(double[] x, double[] y) {
        int n = x.length;
        double[] m = new double[n];
        if (n < 3) return m;
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double h0 = x[i] - x[i - 1];
            double h1 = x[i + 1] - x[i];
            if (h0 <= 0 || h1 <= 0) continue;
            double sig = h0 / (h0 + h1);
            double p = sig * m[i - 1] + 2.0;
            m[i] = (sig - 1.0) / p;
            u[i] = (y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0;
            u[i] = (6.0 * u[i] / (h0 + h1) - sig * u[i - 1]) / p;
        }
        for (int k = n - 2; k >= 0; k--) {
            m[k] = m[k] * m[k + 1] + u[k];
        }
        return m;
    }
}
