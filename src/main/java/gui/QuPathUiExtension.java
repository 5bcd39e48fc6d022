/*
 * Adds a closable "Save annotations" tab to the QuPath window, plus an Automate menu item and a
 * toolbar button that only show alerts; all of this runs on the JavaFX thread. The tab's Save
 * button calls saveAnnotations. That method reads the open image's annotation list and checks the
 * session stored in DataStorage's static fields when the server URL contains "core". It then shows
 * a Swing frame while PushToCore.saveAnno runs and returns a JsonObject holding an "error" or a
 * "success" string, which the button turns into an alert. removeSaveAnnotationsTab finds the tab
 * again, and both it and the installer locate the tab pane through the one that holds a tab titled
 * "Project".
 */
package gui;

import com.google.gson.JsonObject;
import com.pathomation.Core;

import gui.view.DataStorage;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collection;
import java.util.Optional;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.extensions.QuPathExtension;
import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;

import saveAnnotations.PushToCore;

/**
 * QuPath calls installExtension with its GUI and reads getName and getDescription as the
 * extension's metadata.
 */
public class QuPathUiExtension implements QuPathExtension {

    /**
     * The whole body is deferred with Platform.runLater, so it runs after this call returns; each
     * of the three additions is skipped silently when its target node is not found.
     */
    @Override
    public void installExtension(QuPathGUI qupath) {
        // всё что трогает JavaFX — только в FX-потоке
        Platform.runLater(() -> {
            // The scene is read once and shared by the tab, menu and toolbar lookups below.
            Scene scene = qupath.getStage().getScene();

            // 1) Вкладка
            TabPane mainTabs = findMainTabPane(scene); // ищем по тексту вкладок
            // If no tab pane has a "Project" tab, no Save tab is added, and
            // removeSaveAnnotationsTab will later find nothing to remove.
            if (mainTabs != null) {
                VBox content = new VBox(16);
                content.setPadding(new Insets(16, 14, 16, 14));

                Label title = new Label("Saving annotations in PMA.Core");
                title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

                Button btn = new Button("Save");
                Label savingAnno = new Label("Annotation saving in progress...");
                // The label starts both invisible and unmanaged, so it takes no space in the VBox
                // until a save starts.
                savingAnno.setVisible(false);
                savingAnno.setManaged(false);
                // saveAnnotations runs synchronously inside this FX handler, and the finally block
                // re-enables the button and hides the label whether it returns or throws.
                btn.setOnAction(e -> {
                    btn.setDisable(true);
                    savingAnno.setManaged(true);
                    savingAnno.setVisible(true);

                    try {
                        JsonObject res = saveAnnotations();
                        String msg = "Done.";
                        Alert.AlertType type = Alert.AlertType.INFORMATION;

                        // An "error" key wins over "success"; a null result or one with neither
                        // key falls through to an information alert saying "Done.".
                        if (res != null && res.has("error") && !res.get("error").isJsonNull()) {
                            msg = res.get("error").getAsString();
                            type = Alert.AlertType.ERROR;
                        } else if (res != null && res.has("success") && !res.get("success").isJsonNull()) {
                            msg  = res.get("success").getAsString();
                            type = Alert.AlertType.INFORMATION;
                        }

                        new Alert(type, msg).showAndWait();

                    } catch (Exception ignore) {
                        // fallback на случай, если upload бросил исключение
                        new Alert(Alert.AlertType.ERROR, "Save failed. Please try again.").showAndWait();
                    } finally {
                        savingAnno.setVisible(false);
                        savingAnno.setManaged(false);
                        btn.setDisable(false);
                    }
                });

                content.getChildren().addAll(title, btn, savingAnno);
                VBox.setMargin(title,     new Insets(0, 0, 8, 0));
                VBox.setMargin(btn,       new Insets(0, 0, 12, 0));
                VBox.setMargin(savingAnno, new Insets(4, 0, 0, 0));

                Tab myTab = new Tab("Save annotations", content);
                // removeSaveAnnotationsTab matches this id first and falls back to the tab title
                // only if no id matches.
                myTab.setId("save-annotations-tab");

                // Class.getResource takes the leading slash as the classpath root, while
                // ClassLoader.getResource expects no leading slash, hence the two path forms.
                URL url = QuPathUiExtension.class.getResource("/gui/view/pathomation-logo-black.png");
                if (url == null) {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    url = cl.getResource("gui/view/pathomation-logo-black.png");
                }
                // Without the image the tab gets neither the small icon nor the large logo, but is
                // still added.
                if (url != null) {
                    // The image is loaded to fit within 16x16 with its ratio kept and smooth
                    // scaling, so a 64x32 source becomes 16x8.
                    Image img = new Image(url.toExternalForm(), 16, 16, true, true);
                    ImageView icon = new ImageView(img);
                    icon.setPreserveRatio(true);
                    myTab.setGraphic(icon);

                    // крупный логотип над содержимым вкладки, масштаб по ширине 180px
                    ImageView big = new ImageView(new Image(url.toExternalForm()));
                    big.setFitWidth(180);
                    big.setPreserveRatio(true);
                    // Inserting at index 0 puts the logo above the title, which was added first.
                    content.getChildren().add(0, big);
                    VBox.setMargin(big, new Insets(0, 0, 12, 0));
                }
                myTab.setClosable(true);
                mainTabs.getTabs().add(myTab);
                // Selecting the new tab brings it to the front right after it is added.
                mainTabs.getSelectionModel().select(myTab);
            }

            // 2) Меню
            MenuBar menuBar = (MenuBar) scene.lookup(".menu-bar");
            // The menu bar is found by its CSS style class, and a failed cast or a missing node
            // means no menu changes.
            if (menuBar != null) {
                // An existing top menu titled exactly "Automate" is reused; otherwise a new one is
                // appended at the end of the bar.
                Menu automate = findTopMenu(menuBar, "Automate"); // ищем существующее
                if (automate == null) {
                    automate = new Menu("Automate");
                    menuBar.getMenus().add(automate);
                }

                MenuItem myAction = new MenuItem("My action…");
                myAction.setOnAction(e ->
                        new Alert(Alert.AlertType.INFORMATION, "Действие выполнено").showAndWait()
                );

                // A separator goes in before the item on each run of installExtension, so the item
                // is set apart from existing entries.
                automate.getItems().add(new SeparatorMenuItem());
                automate.getItems().add(myAction);
            }

            // 3) Кнопка (пример, в ToolBar наверху QuPath)
            ToolBar topBar = findTopToolBar(scene);
            // Only the first tool bar that findTopToolBar returns gets the button.
            if (topBar != null) {
                Button b = new Button("MyBtn");
                b.setTooltip(new Tooltip("Моя кнопка"));
                b.setOnAction(e ->
                        new Alert(Alert.AlertType.INFORMATION, "Кнопка нажата").showAndWait()
                );
                topBar.getItems().add(b);
            }
        });
    }

    /* ---------- Вспомогательные методы ---------- */
    private static TabPane findMainTabPane(Scene scene) {
        // Ищем по .tab-pane и проверяем, есть ли среди вкладок «Project»
        var nodes = scene.getRoot().lookupAll(".tab-pane");
        // Returns the first node with the tab-pane class that is a TabPane holding a tab titled
        // exactly "Project", or null when none does.
        for (Node n : nodes) {
            if (n instanceof TabPane tp) {
                for (Tab t : tp.getTabs()) {
                    String txt = t.getText();
                    if (txt != null && txt.equals("Project")) return tp;
                }
            }
        }
        return null;
    }

    /**
     * The comparison is exact and case-sensitive, and the first matching menu is returned; title
     * must not be null, since equals is called on it.
     */
    private static Menu findTopMenu(MenuBar bar, String title) {
        for (Menu m : bar.getMenus()) {
            if (title.equals(m.getText())) return m;
        }
        return null;
    }

    private static ToolBar findTopToolBar(Scene scene) {
        // Берём первую найденную tool-bar
        var nodes = scene.getRoot().lookupAll(".tool-bar");
        // lookupAll returns a set, so which tool bar counts as first depends on that set's
        // iteration order.
        for (Node n : nodes) {
            if (n instanceof ToolBar tb) return tb;
        }
        return null;
    }

    /**
     * The alerts here use showAndWait, which JavaFX only allows on the FX application thread, so
     * callers must run this method there, as the Save button does.
     */
    public static JsonObject saveAnnotations() throws InterruptedException {
        ImageData<BufferedImage> imageData = QuPathGUI.getInstance().getImageData();
        PathObjectHierarchy hierarchy = imageData.getHierarchy();


        Collection<PathObject> annotations = hierarchy.getAnnotationObjects();

        // Only the array's length is used below, to refuse a push when the slide has no
        // annotations.
        PathObject[] ptArray = new PathObject[annotations.size()];
        annotations.toArray(ptArray);

        JsonObject out = new JsonObject();
        // The slide name is the text after the last "/", or the whole string when there is none,
        // since lastIndexOf gives -1 and the start becomes 0; "a/b/slide.svs" gives "slide.svs".
        String slideName = DataStorage.pathForQ.substring(DataStorage.pathForQ.lastIndexOf("/")+1);
        // The short-circuit means the session is pinged only for URLs containing "core"; any other
        // URL goes straight to the push.
        if (DataStorage.url.contains("core") && (!Core.ping(DataStorage.sessionIdCore))) {
            // With no session, pressing Refresh stores a new id from reInvokeSessionID, but the
            // method still returns the error, so the user has to press Save again.
            if (DataStorage.sessionIdCore == null) {
                ButtonType refresh = new ButtonType("Refresh", ButtonBar.ButtonData.OK_DONE);
                Alert a = new Alert(Alert.AlertType.WARNING, "There is something wrong with your network connection.\nPlease connect to a network connection \nand click on the refresh button.", refresh);
                Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
                // The warning window's title is set to the stored build string.
                stage.setTitle(DataStorage.versionBuildNumber);
                Optional<ButtonType> result = a.showAndWait();
                if (result.get() == refresh)
                    DataStorage.sessionIdCore = DataStorage.reInvokeSessionID();
                out.addProperty("error", "There is something wrong with your network connection.\nPlease connect to a network connection \nand click on the refresh button.");
                return out;
            } else {
                // If the stored id matches what reInvokeSessionID returns, the push goes ahead
                // despite the failed ping; otherwise the code reconnects with the stored
                // credentials and continues only if Refresh was chosen.
                if (!DataStorage.sessionIdCore.equals(DataStorage.reInvokeSessionID())) {
                    DataStorage.sessionIdCore = Core.connect(DataStorage.url, DataStorage.name, DataStorage.password);
                    ButtonType refresh = new ButtonType("Refresh", ButtonBar.ButtonData.OK_DONE);
                    Alert a = new Alert(Alert.AlertType.WARNING, "There is something wrong with your network connection.\nPlease connect to a network connection \nand click on the refresh button.", refresh);
                    Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
                    stage.setTitle(DataStorage.versionBuildNumber);
                    Optional<ButtonType> result = a.showAndWait();
                    if (result.get() != refresh) {
                        out.addProperty("error", "There is something wrong with your network connection.\nPlease connect to a network connection \nand click on the refresh button.");
                        return out;
                    }
                }
            }
        }
        // The annotations are counted and pushed when the URL has no "core", when the ping
        // succeeds, or when the branch above found the session unchanged or Refresh was pressed.
        {
            // An empty annotation list returns an error without any push or Swing frame.
            if (ptArray.length == 0) {
                PauseTransition pause = new PauseTransition(
                    Duration.seconds(5)
                );
                pause.play();
                out.addProperty("error", "This slide has no annotations.");
                return out;
            } else {
                // An undecorated 300x75 frame, centred on screen, uses no layout manager, so the
                // label's 300x75 bounds fill it exactly.
                JFrame frame = new JFrame();
                frame.setSize(300, 75);
                frame.setUndecorated(true);
                frame.setLocationRelativeTo(null);
                frame.setBackground(Color.white);
                frame.setLayout(null);
                String text = "Saving annotations...";
                JLabel label = new JLabel(text, SwingConstants.CENTER);
                label.setBounds(0, 0, 300, 75);
                label.setFont(new Font("Calibri", Font.BOLD, 17));
                label.setForeground(Color.RED);
                label.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, Color.BLACK));

                frame.add(label);
                frame.setVisible(true);
                frame.toFront();
                // The thread sleeps 500 ms after showing the frame, before the push; an
                // interruption is rethrown unchecked, which the Save button's catch turns into the
                // generic failure alert.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // A runtime failure in saveAnno closes the frame before it is rethrown to the
                // caller.
                try {
                    PushToCore.saveAnno();
                } catch (RuntimeException e) {
                    frame.dispose();
                    throw e;
                }
                // "my" is tested before "core", so a URL containing both takes this branch; the
                // two branches are alike, each waiting one second, closing the frame and returning
                // success.
                if(DataStorage.url.contains("my")){
                    PauseTransition pause = new PauseTransition(
                            Duration.seconds(5)
                    );
                    pause.play();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    frame.dispose();
                    out.addProperty("success", "Annotations successfully saved!");
                    return out;
                } else if(DataStorage.url.contains("core")){
                    PauseTransition pause = new PauseTransition(
                            Duration.seconds(5)
                    );
                    pause.play();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    frame.dispose();
                    out.addProperty("success", "Annotations successfully saved!");
                    return out;

                }
                // A URL with neither substring closes the frame at once and reaches the success
                // result below.
                frame.dispose();
            }
        }
        // Only the path that matched neither "my" nor "core" reaches this line; every other path
        // has already returned.
        out.addProperty("success", "Annotations successfully saved!");
        return out;
    }

    /* ---------- Удаление вкладки "Save annotations" ---------- */
    public static void removeSaveAnnotationsTab() {
        // The lookup is deferred to the FX thread and ends quietly when there is no GUI instance
        // or no "Project" tab pane.
        Platform.runLater(() -> {
            QuPathGUI qupath = QuPathGUI.getInstance();
            if(qupath == null) return;
            Scene scene = qupath.getStage().getScene();
            TabPane mainTabs = findMainTabPane(scene);
            if (mainTabs == null) return;

            Tab toRemove = null;
            for (Tab t : mainTabs.getTabs()) {
                // The first tab with the matching id is chosen; the title is used only when no id
                // matches, and at most one tab is removed.
                if ("save-annotations-tab".equals(t.getId())) { toRemove = t; break; }
            }
            if (toRemove == null) {
                for (Tab t : mainTabs.getTabs()) {
                    if ("Save annotations".equals(t.getText())) { toRemove = t; break; }
                }
            }
            if (toRemove != null) {
                mainTabs.getTabs().remove(toRemove);
            }
        });
    }

    /* ---------- Метаданные ---------- */
    @Override public String getName()        { return "QuPathUiExtension"; }
    /**
     * Pairs with getName as the descriptive text QuPath reads for this extension.
     */
    @Override public String getDescription() { return "Добавляет вкладку, пункт меню и кнопку в тулбар."; }
}
