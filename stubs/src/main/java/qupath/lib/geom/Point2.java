/*
 * Stand-in for QuPath's 2D point (QuPath, the host program, is not available here).
 */
package qupath.lib.geom;

public class Point2 {

    private final double x;
    private final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Point: " + x + ", " + y;
    }
}
