/*
 * Stand-in for QuPath's annotation object (QuPath, the host program, is not available here): a
 * ROI and an optional name.
 */
package qupath.lib.objects;

import qupath.lib.roi.interfaces.ROI;

public class PathObject {

    private final ROI roi;
    private final String name;

    public PathObject(ROI roi, String name) {
        this.roi = roi;
        this.name = name;
    }

    public ROI getROI() {
        return roi;
    }

    /** The name (or "Annotation" when it has none), then the ROI type in brackets. */
    @Override
    public String toString() {
        return (name == null ? "Annotation" : name) + " (" + roi + ")";
    }
}
