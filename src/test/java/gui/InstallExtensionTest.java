/*
 * Checks the extension that ServiceLoader finds, once QuPath.open has installed it. It should add
 * a selected tab, a separator and an item at the end of the Automate menu, and a first toolbar
 * button. The item and the button should each show an alert with a fixed text, and the tab should
 * be removable again. Each test opens a fresh window on the JavaFX thread through Fx, and the
 * helpers look the controls up in that window's scene by style class.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.ServiceLoader;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import qupath.QuPath;
import qupath.lib.gui.extensions.QuPathExtension;
import qupath.lib.images.ImageData;

class InstallExtensionTest {

    Scene scene;

    @BeforeEach
    void openQuPath() throws Exception {
        scene = Fx.call(() -> QuPath.open(new Stage(), new ImageData<>()).getStage().getScene());
        // Platform.runLater runs tasks in the order they were queued, so waiting for this empty
        // task waits for every task queued before it.
        Fx.call(() -> null); // installExtension works in a later FX pulse
    }

    TabPane tabs() {
        return (TabPane) scene.lookup(".tab-pane");
    }

    Menu automate() {
        // Index 2 is Automate in the menu bar that QuPath.open builds: File, Edit, Automate, Help.
        return ((MenuBar) scene.lookup(".menu-bar")).getMenus().get(2);
    }

    Button myButton() {
        return (Button) ((ToolBar) scene.lookup(".tool-bar")).getItems().get(0);
    }

    @Test
    void installAddsTabMenuItemAndButton() {
        // Fails unless QuPathUiExtension is the first QuPathExtension provider that ServiceLoader
        // finds.
        assertInstanceOf(QuPathUiExtension.class, ServiceLoader.load(QuPathExtension.class).findFirst().orElseThrow());
        Tab selected = tabs().getSelectionModel().getSelectedItem();
        assertEquals("save-annotations-tab", selected.getId());
        assertEquals("Save annotations", selected.getText());
        List<MenuItem> items = automate().getItems();
        assertInstanceOf(SeparatorMenuItem.class, items.get(items.size() - 2));
        assertEquals("My action…", items.get(items.size() - 1).getText());
        assertEquals("MyBtn", myButton().getText());
    }

    @Test
    void myActionShowsAlert() throws Exception {
        List<MenuItem> items = automate().getItems();
        // alertOf fires the item on the JavaFX thread, presses the alert's first button and
        // returns the alert's text.
        assertEquals("Действие выполнено", Fx.alertOf(items.get(items.size() - 1)::fire));
    }

    @Test
    void myButtonShowsAlert() throws Exception {
        assertEquals("Кнопка нажата", Fx.alertOf(myButton()::fire));
    }

    @Test
    void removeSaveAnnotationsTab() throws Exception {
        QuPathUiExtension.removeSaveAnnotationsTab();
        // Waits, as openQuPath does, for any change queued on the JavaFX thread before the tab
        // list is read. Only the "Project" tab that QuPath.open adds should remain.
        Fx.call(() -> null);
        assertEquals(List.of("Project"), tabs().getTabs().stream().map(Tab::getText).toList());
    }
}
