package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTReader;

import pmacore.CoreServer;
import pmacore.CoreServer.Annotation;
import qupath.lib.gui.QuPathGUI;
import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.roi.interfaces.ROI;

class SaveAnnotationsTest {

    static CoreServer core;

    @BeforeAll
    static void startCore() throws Exception {
        core = new CoreServer(0, "admin", "secret");
        System.setProperty("pma.url", "http://localhost:" + core.getPort() + "/core/");
        System.setProperty("pma.username", "admin");
        System.setProperty("pma.password", "secret");
        System.setProperty("pma.slide", "Demo/slide.svs");
        System.setProperty("pma.scale", "2");
    }

    @AfterAll
    static void stopCore() {
        core.stop();
    }

    static String save(PathObject... annotations) throws Exception {
        ImageData<BufferedImage> image = new ImageData<>();
        for (PathObject annotation : annotations) {
            image.getHierarchy().addObject(annotation);
        }
        new QuPathGUI(null, image);
        return Fx.call(QuPathUiExtension::saveAnnotations).toString();
    }

    @Test
    void savePushesEveryAnnotationScaled() throws Exception {
        assertEquals("{\"success\":\"Annotations successfully saved!\"}", save(
                new PathObject(new ROI("Rectangle", 10, 20, 30, 40), null),
                new PathObject(new ROI("Polygon", 0, 0, 100, 0, 100, 80), "Annotation 2 / id 9"),
                new PathObject(new ROI("Polygon", 0, 0, 10, 0, 10, 10), null),
                new PathObject(new ROI("Polyline", 0, 0, 5, 0, 5, 5), null),
                new PathObject(new ROI("Line", 1, 2, 3, 4), null),
                new PathObject(new ROI("Points", 5, 6, 7, 8), null),
                new PathObject(new ROI("Ellipse", 0, 0, 40, 20), null)));

        List<Annotation> loaded = core.getAnnotations("null", 0);
        assertEquals(List.of("Annotation 2"), loaded.stream().map(Annotation::name).toList());
        assertEquals("POLYGON((0.0 0.0,200.0 0.0,200.0 160.0,0.0 0.0))", loaded.get(0).geometry());

        List<Annotation> pushed = core.getAnnotations("Demo/slide.svs", 1);
        assertEquals(List.of("Annotation 2", "Annotation 3", "Annotation 4", "Annotation 5", "Annotation 6",
                "Annotation 7"), pushed.stream().map(Annotation::name).toList());
        assertEquals(List.of("POLYGON((20.0 40.0,20.0 120.0,80.0 120.0,80.0 40.0,20.0 40.0))",
                "POLYGON((0.0 0.0,20.0 0.0,20.0 20.0,0.0 0.0))",
                "POLYGON((0.0 0.0,10.0 0.0,10.0 10.0,0.0 0.0))",
                "LINESTRING(2.0 4.0,6.0 8.0)",
                "POINT(10.0 12.0)"), pushed.stream().limit(5).map(Annotation::geometry).toList());
        Polygon ellipse = (Polygon) new WKTReader().read(pushed.get(5).geometry());
        assertEquals(new Envelope(0, 80, 0, 40), ellipse.getEnvelopeInternal());
    }

    @Test
    void saveErrorPaths() throws Exception {
        assertEquals("{\"error\":\"This slide has no annotations.\"}", save());

        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> save(new PathObject(new ROI("Rectangle", 0, 0, 1, 1), "Tumour / id 3")));
        assertInstanceOf(RuntimeException.class, failed.getCause());
    }
}
