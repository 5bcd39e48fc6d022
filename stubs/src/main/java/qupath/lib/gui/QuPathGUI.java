/*
 * Stand-in for QuPath's main window class (QuPath, the host program, is not available here):
 * it holds the window and the open image that an extension reads.
 */
package qupath.lib.gui;

import java.awt.image.BufferedImage;

import javafx.stage.Stage;

import qupath.lib.images.ImageData;

public class QuPathGUI {

    private static QuPathGUI instance;

    private final Stage stage;
    private final ImageData<BufferedImage> imageData;

    public QuPathGUI(Stage stage, ImageData<BufferedImage> imageData) {
        this.stage = stage;
        this.imageData = imageData;
        instance = this;
    }

    public static QuPathGUI getInstance() {
        return instance;
    }

    public Stage getStage() {
        return stage;
    }

    public ImageData<BufferedImage> getImageData() {
        return imageData;
    }
}
