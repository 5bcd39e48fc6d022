/*
 * Stand-in for QuPath's region of interest (QuPath, the host program, is not available here): a
 * shape of one type, held as a JTS geometry.
 */
package qupath.lib.roi.interfaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.util.GeometricShapeFactory;

import qupath.lib.geom.Point2;

public class ROI {

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private final String type;
    private final Geometry geometry;

    /**
     * Rectangle x y w h, Ellipse x y w h, Line x1 y1 x2 y2, or Points, Polygon, Polyline x y x y …,
     * or Geometry x y x y … (the area a brush or wand draws, here one polygon)
     */
    public ROI(String type, double... v) {
        this.type = type;
        geometry = switch (type) {
            case "Rectangle" -> polygon(v[0], v[1], v[0] + v[2], v[1], v[0] + v[2], v[1] + v[3], v[0], v[1] + v[3]);
            case "Polygon", "Geometry" -> polygon(v);
            case "Ellipse" -> {
                GeometricShapeFactory shapes = new GeometricShapeFactory(FACTORY);
                shapes.setEnvelope(new Envelope(v[0], v[0] + v[2], v[1], v[1] + v[3]));
                yield shapes.createEllipse();
            }
            case "Line", "Polyline" -> FACTORY.createLineString(coordinates(v));
            case "Points" -> FACTORY.createMultiPointFromCoords(coordinates(v));
            default -> throw new IllegalArgumentException("Unknown ROI type: " + type);
        };
    }

    private static Coordinate[] coordinates(double... v) {
        Coordinate[] coordinates = new Coordinate[v.length / 2];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coordinate(v[2 * i], v[2 * i + 1]);
        }
        return coordinates;
    }

    private static Polygon polygon(double... v) {
        Coordinate[] ring = Arrays.copyOf(coordinates(v), v.length / 2 + 1);
        ring[ring.length - 1] = ring[0];
        return FACTORY.createPolygon(ring);
    }

    /** The vertices; a polygon's ring is not closed. */
    public List<Point2> getAllPoints() {
        Coordinate[] coordinates = geometry.getCoordinates();
        int n = geometry instanceof Polygon ? coordinates.length - 1 : coordinates.length;
        List<Point2> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            points.add(new Point2(coordinates[i].x, coordinates[i].y));
        }
        return points;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    public String toString() {
        return type;
    }
}
