// Stand-in for the esafirm image picker's components holder (not served in Maven Central), under the name its callers use.
package m2;

import com.esafirm.imagepicker.features.ImagePickerComponents;

public final class e_2 {
    public static final e_2 a = new e_2();

    private ImagePickerComponents components;

    private e_2() {
    }

    /** Sets the components the picker uses from now on. */
    public void a(ImagePickerComponents components) {
        this.components = components;
    }

    public ImagePickerComponents getComponents() {
        return components;
    }
}
