// Stand-in for GPUImage (OpenGL renderer, unusable without GL under Robolectric): filters the image on the CPU and shows it as the surface view's background.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE, CENTER_CROP }

    private final Context context;
    private GLSurfaceView surfaceView;
    private ScaleType scaleType = ScaleType.CENTER_CROP;
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;
    private Bitmap filtered;

    public GPUImage(Context context) {
        this.context = context;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        surfaceView = view;
        show();
    }

    public void setScaleType(ScaleType scaleType) {
        // The scale type is stored but never applied, while the library uses it to fit the image
        // into the view.
        this.scaleType = scaleType;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        filtered = null;
        show();
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        filtered = null;
        show();
    }

    /** The image with the current filter applied, or null while no image is set. */
    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) return null;
        if (filtered == null) filtered = filter.applyTo(image);
        return filtered;
    }

    private void show() {
        if (surfaceView == null) return;
        Bitmap bitmap = getBitmapWithFilterApplied();
        surfaceView.setBackground(bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap));
    }
}
