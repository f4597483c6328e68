// Stand-in for GPUImage's GPUImageFilter (OpenGL renderer, unusable without GL under Robolectric): the identity filter, applied on the CPU.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

    private final String vertexShader;
    private final String fragmentShader;

    public GPUImageFilter() {
        // Passes null shaders, while the library passes NO_FILTER_VERTEX_SHADER and
        // NO_FILTER_FRAGMENT_SHADER. Neither is run here.
        this(null, null);
    }

    /** The shaders are kept but not run: without GL the base filter passes pixels through unchanged. */
    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /** Returns a new ARGB_8888 bitmap with this filter applied to the source. */
    public Bitmap applyTo(Bitmap source) {
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }
}
