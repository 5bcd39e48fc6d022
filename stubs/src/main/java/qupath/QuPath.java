/*
 * Stand-in for QuPath's start (QuPath, the host program, is not available here): it opens a
 * QuPath-like main window with the image whose annotations are read from the file named on the
 * command line, then installs every extension that ServiceLoader finds, as QuPath does.
 * Usage: QuPath <annotation file>, one annotation a line: Type numbers… [| name]
 */
package qupath;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ServiceLoader;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.extensions.QuPathExtension;
import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.roi.interfaces.ROI;

public class QuPath {

    public static void main(String[] args) throws IOException {
        ImageData<BufferedImage> imageData = read(Path.of(args[0]));
        Platform.startup(() -> open(new Stage(), imageData).getStage().setTitle("QuPath - " + args[0]));
    }

    public static ImageData<BufferedImage> read(Path file) throws IOException {
        ImageData<BufferedImage> imageData = new ImageData<>();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank()) {
                continue;
            }
            String[] shapeAndName = line.split("\\|", 2);
            String[] words = shapeAndName[0].trim().split("\\s+");
            double[] numbers = Arrays.stream(words).skip(1).mapToDouble(Double::parseDouble).toArray();
            imageData.getHierarchy().addObject(new PathObject(new ROI(words[0], numbers),
                    shapeAndName.length > 1 ? shapeAndName[1].trim() : null));
        }
        return imageData;
    }

    /** Shows the main window on the stage and installs the extensions; runs on the FX thread. */
    public static QuPathGUI open(Stage stage, ImageData<BufferedImage> imageData) {
        MenuBar menuBar = new MenuBar(new Menu("File"), new Menu("Edit"), new Menu("Automate"), new Menu("Help"));
        TabPane tabs = new TabPane(new Tab("Project"));
        tabs.setPrefWidth(360);
        BorderPane root = new BorderPane(new Label(imageData.getHierarchy().getAnnotationObjects().size()
                + " annotations"), new VBox(menuBar, new ToolBar()), null, null, tabs);
        stage.setScene(new Scene(root, 900, 600));
        stage.show();
        QuPathGUI qupath = new QuPathGUI(stage, imageData);
        for (QuPathExtension extension : ServiceLoader.load(QuPathExtension.class)) {
            extension.installExtension(qupath);
        }
        return qupath;
    }
}
