/*
 * Stand-in for QuPath's object hierarchy (QuPath, the host program, is not available here): the
 * annotations of an image, in the order they were added.
 */
package qupath.lib.objects.hierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import qupath.lib.objects.PathObject;

public class PathObjectHierarchy {

    private final List<PathObject> annotations = new ArrayList<>();

    public void addObject(PathObject pathObject) {
        annotations.add(pathObject);
    }

    public Collection<PathObject> getAnnotationObjects() {
        return new ArrayList<>(annotations);
    }
}
