// Stand-in for the esafirm image picker's image-to-file converter (not served in Maven Central), under the name its callers use.
package m2;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class f_2 {
    private f_2() {
    }

    /** The files of the given images. */
    public static List<File> a(List<Image> images) {
        List<File> files = new ArrayList<>();
        for (Image image : images) {
            files.add(new File(image.b()));
        }
        return files;
    }
}
