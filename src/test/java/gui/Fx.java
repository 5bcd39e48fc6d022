package gui;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/** Runs test steps on the JavaFX thread, starting the toolkit once. */
final class Fx {

    static <T> T call(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        run(future);
        return future.get(30, TimeUnit.SECONDS);
    }

    static void run(Runnable action) {
        try {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        Platform.runLater(action);
    }

    /** Runs an action that shows a modal alert, returns the alert's text and presses its first button. */
    static String alertOf(Runnable action) throws Exception {
        run(action);
        for (int i = 0; i < 100; i++) {
            DialogPane dialog = call(() -> Window.getWindows().stream()
                    .map(window -> window.getScene().getRoot())
                    .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null));
            if (dialog != null) {
                call(() -> {
                    ((Button) dialog.lookupButton(dialog.getButtonTypes().get(0))).fire();
                    return null;
                });
                return dialog.getContentText();
            }
            Thread.sleep(100);
        }
        return null;
    }
}
