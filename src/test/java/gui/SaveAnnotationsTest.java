/*
 * Runs the extension's save against a CoreServer on a local port and checks both the JSON answer
 * and what the server stored. The settings go in as system properties. The static DataStorage
 * fields that a test overwrites are read back from those properties after each test. Each save
 * builds an image from PathObjects, makes it QuPath's current one and calls
 * QuPathUiExtension.saveAnnotations on the JavaFX thread. Saves that meet a lost session go
 * through Fx.alertOf, so the network warning gets answered.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import gui.view.DataStorage;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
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

    static final String NETWORK_ERROR = "There is something wrong with your network connection.\n"
            + "Please connect to a network connection \nand click on the refresh button.";
    static final String SAVED = "{\"success\":\"Annotations successfully saved!\"}";

    static CoreServer core;

    @BeforeAll
    static void startCore() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back. The user name and
        // password here must match the properties below.
        core = new CoreServer(0, "admin", "secret");
        // Core.send appends "api/json/" to this url, and CoreServer recognises a call by the end
        // of its path, so the "/core/" prefix is accepted.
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

    @AfterEach
    void restoreSettings() {
        DataStorage.url = System.getProperty("pma.url");
        DataStorage.password = System.getProperty("pma.password");
        DataStorage.pathForQ = System.getProperty("pma.slide");
    }

    /** Opens an image holding the annotations in QuPath and returns its save. */
    static Callable<JsonObject> open(PathObject... annotations) {
        ImageData<BufferedImage> image = new ImageData<>();
        for (PathObject annotation : annotations) {
            image.getHierarchy().addObject(annotation);
        }
        // The QuPathGUI constructor records itself as the instance that getInstance returns; no
        // window is given here.
        new QuPathGUI(null, image);
        return QuPathUiExtension::saveAnnotations;
    }

    static String save(PathObject... annotations) throws Exception {
        return Fx.call(open(annotations)).toString();
    }

    /** Saves while the session is lost, pressing Refresh on the network warning. */
    static String saveWithRefresh(PathObject... annotations) throws Exception {
        // A FutureTask can be handed to alertOf as the Runnable that raises the warning, and its
        // result can be read afterwards. get waits until the save has finished after Refresh.
        FutureTask<JsonObject> save = new FutureTask<>(open(annotations));
        assertEquals(NETWORK_ERROR, Fx.alertOf(save));
        return save.get().toString();
    }

    static List<String> names(String image, int layerID) {
        return core.getAnnotations(image, layerID).stream().map(Annotation::name).toList();
    }

    @Test
    void savePushesEveryAnnotationScaled() throws Exception {
        assertEquals(SAVED, save(
                new PathObject(new ROI("Rectangle", 10, 20, 30, 40), null),
                new PathObject(new ROI("Polygon", 0, 0, 100, 0, 100, 80), "Annotation 2 / id 9"),
                new PathObject(new ROI("Polygon", 0, 0, 10, 0, 10, 10), null),
                new PathObject(new ROI("Polyline", 0, 0, 5, 0, 5, 5), null),
                new PathObject(new ROI("Line", 1, 2, 3, 4), null),
                new PathObject(new ROI("Points", 5, 6, 7, 8), null),
                new PathObject(new ROI("Geometry", 0, 0, 10, 0, 0, 10), null),
                new PathObject(new ROI("Rectangle", 0, 0, 1, 1), "Tumour / id 3"),
                new PathObject(new ROI("Ellipse", 0, 0, 40, 20), null)));

        // Named annotations are stored under image "null", layer 0, with the " / id" part dropped
        // from their names. CoreServer joins a null image into its key as "null".
        List<Annotation> loaded = core.getAnnotations("null", 0);
        assertEquals(List.of("Annotation 2", "Tumour"), names("null", 0));
        // Polygon 0 0 100 0 100 80 doubles to 0 0, 200 0, 200 160, and the ring closes on its
        // first point.
        assertEquals("POLYGON((0.0 0.0,200.0 0.0,200.0 160.0,0.0 0.0))", loaded.get(0).geometry());

        // The seven unnamed shapes go, in the order given, to the pma.slide image on layer 1,
        // named Annotation 3 to Annotation 9.
        List<Annotation> pushed = core.getAnnotations("Demo/slide.svs", 1);
        assertEquals(List.of("Annotation 3", "Annotation 4", "Annotation 5", "Annotation 6", "Annotation 7",
                "Annotation 8", "Annotation 9"), names("Demo/slide.svs", 1));
        // Rectangle 10 20 30 40 spans x 10 to 40 and y 20 to 60, which doubles to 20 to 80 and 40
        // to 120. Points and Geometry are expected in the spaced WKT form with whole numbers,
        // unlike the other shapes.
        assertEquals(List.of("POLYGON((20.0 40.0,20.0 120.0,80.0 120.0,80.0 40.0,20.0 40.0))",
                "POLYGON((0.0 0.0,20.0 0.0,20.0 20.0,0.0 0.0))",
                "LINESTRING(0.0 0.0,10.0 0.0,10.0 10.0)",
                "LINESTRING(2.0 4.0,6.0 8.0)",
                "MULTIPOINT ((10 12), (14 16))",
                "POLYGON ((0 0, 20 0, 0 20, 0 0))"), pushed.stream().limit(6).map(Annotation::geometry).toList());
        // The ellipse is compared by its bounding box, since its WKT holds many vertices. Ellipse
        // 0 0 40 20 doubled gives x 0 to 80 and y 0 to 40.
        Polygon ellipse = (Polygon) new WKTReader().read(pushed.get(6).geometry());
        assertEquals(new Envelope(0, 80, 0, 40), ellipse.getEnvelopeInternal());
    }

    @Test
    void saveErrorPaths() throws Exception {
        // An image without annotations gives an error answer, not an exception.
        assertEquals("{\"error\":\"This slide has no annotations.\"}", save());

        // With a wrong password the save throws a RuntimeException on the JavaFX thread, and
        // Fx.call's future rethrows it wrapped in an ExecutionException.
        DataStorage.password = "wrong";
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> save(new PathObject(new ROI("Rectangle", 0, 0, 1, 1), null)));
        assertInstanceOf(RuntimeException.class, failed.getCause());
    }

    @Test
    void saveAfterRefreshOrWithAnotherUrl() throws Exception {
        DataStorage.pathForQ = "Demo/refresh.svs";
        // A null session brings up the network warning. After Refresh this save still answers with
        // the warning as an error, its line breaks escaped as \n in the JSON, but a new session id
        // has been stored.
        DataStorage.sessionIdCore = null;
        assertEquals("{\"error\":\"" + NETWORK_ERROR.replace("\n", "\\n") + "\"}",
                saveWithRefresh(new PathObject(new ROI("Line", 1, 2, 3, 4), null)));
        assertNotNull(DataStorage.sessionIdCore);

        // A session the server does not know also brings up the warning, but this time the save
        // succeeds after Refresh.
        DataStorage.sessionIdCore = "expired";
        assertEquals(SAVED, saveWithRefresh(new PathObject(new ROI("Line", 1, 2, 3, 4), null)));
        assertEquals(List.of("Annotation 1"), names("Demo/refresh.svs", 1));

        // Without "/core/" the save still works, since CoreServer matches only the end of the
        // path.
        DataStorage.url = "http://localhost:" + core.getPort() + "/";
        assertEquals(SAVED, save(new PathObject(new ROI("Line", 1, 2, 3, 4), null)));
        // No AWT frame may be left visible after the saves.
        assertTrue(Arrays.stream(Frame.getFrames()).noneMatch(Frame::isVisible));
    }
}
