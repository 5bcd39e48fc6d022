/*
 * Stand-in for QuPath's image data (QuPath, the host program, is not available here): only the
 * object hierarchy of the image.
 */
package qupath.lib.images;

import qupath.lib.objects.hierarchy.PathObjectHierarchy;

public class ImageData<T> {

    private final PathObjectHierarchy hierarchy = new PathObjectHierarchy();

    public PathObjectHierarchy getHierarchy() {
        return hierarchy;
    }
}
