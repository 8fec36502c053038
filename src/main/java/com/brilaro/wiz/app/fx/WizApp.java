/*
 * Provides the JavaFX entry point and main window: a menu bar above a split pane that holds a
 * bookmarks view and one swappable view slot. Opened repositories are cached in a map keyed by
 * folder, and every read or write of that map synchronizes on it. showRepository opens the folder
 * if needed and swaps a fresh repository view into the slot. Focus changes of the window are
 * passed on to that view. Uncaught exceptions from any thread end up in an error dialog on the FX
 * thread.
 */
package com.brilaro.wiz.app.fx;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.Repair;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.app.fx.task.bookmark.ViewBookmarks;
import com.brilaro.wiz.app.fx.task.commits.ViewRepository;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.slf4j.LoggerFactory;

import std.Panic;

public class WizApp extends Application {
    /**
     * Holds the node currently in the right-hand slot of the split pane; it starts as an empty
     * placeholder and is replaced on each showRepository call.
     */
    private Node currentView;
    /**
     * Assigned only in start, so showRepository must not run before start has built the window.
     */
    private SplitPane splitPane;
    private File folderHome;
    /**
     * Keys compare by File path, so the same folder given as two different path strings opens two
     * instances.
     */
    private final Map<File, Wiz> openRepos = new HashMap<>();
    private final Resources resources;

    public WizApp() {
        resources = new Resources();
    }

    public static void main(String[] args) {
        launch(args);
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * Always builds a new ViewRepository, even for the repository already shown; the old view is
     * removed first so the slot holds one view at a time.
     */
    public void showRepository(File repo) {
        synchronized (openRepos) {
            ensureOpen(repo);
            Wiz wiz = openRepos.get(repo);
            if (currentView != null) {
                splitPane.getItems().remove(currentView);
            }
            currentView = new ViewRepository(this, wiz);
            splitPane.getItems().add(currentView);
        }
    }

    /**
     * Opens each key at most once; on IOException nothing is cached, so a later call tries again.
     */
    public void ensureOpen(File repo) {
        synchronized (openRepos) {
            Wiz wiz = openRepos.get(repo);
            if (wiz == null) {
                try {
                    wiz = Wiz.createOrOpen(repo);
                    openRepos.put(repo, wiz);
                } catch (IOException e) {
                    throw new Panic(e);
                }
            }
        }
    }

    /**
     * An unknown folder is a no-op; a known one is dropped from the cache and destroyed.
     */
    public void remove(File repo) {
        synchronized (openRepos) {
            Wiz wiz = openRepos.remove(repo);
            if (wiz != null) {
                wiz.destroy();
            }
        }
    }

    @Override
    public void start(Stage primaryStage) throws Files.AccessDeniedException {
        // Creates the configuration folder under the user's home directory before any window
        // exists.
        folderHome = new File(System.getProperty("user.home"), ".wizconfig");
        Files.mkdirs(folderHome);
        primaryStage.setTitle("Wiz 0.1.0 Alpha");
        Menu menuFile = new Menu("File");
        Menu menuRepair = new Menu("Repair");
        MenuItem repairFullHistory = new MenuItem("full history rebuild");
        menuRepair.getItems().add(repairFullHistory);
        // Asks for a source and then a target folder; cancelling either dialog aborts. The rebuild
        // runs synchronously in the handler with default V1 options, and an IOException is only
        // logged.
        repairFullHistory.setOnAction(event -> {
            DirectoryChooser sourceDirChooser = new DirectoryChooser();
            sourceDirChooser.setTitle("please choose the source wiz repository");
            File sourceDir = sourceDirChooser.showDialog(null);
            if (sourceDir == null) {
                return;
            }

            DirectoryChooser targetDirChooser = new DirectoryChooser();
            targetDirChooser.setTitle("please choose the destination where the repaired file is placed");
            File targetDir = targetDirChooser.showDialog(null);
            if (targetDir == null) {
                return;
            }

            Repair repair = new Repair(sourceDir, targetDir);

            try {
                repair.repair(Options.OptionsBuilder.createDefaultV1().create(), Repair.RepairMode.FULL_HISTORY_REBUILD);
            } catch (IOException ex) {
                LoggerFactory.getLogger(getClass()).error("failed to repair", ex);
            }
        });
        Menu menuHelp = new Menu("Help");


        menuFile.getItems().add(new MenuItem("hallo"));
        final MenuBar menuBar = new MenuBar();
        menuBar.getMenus().addAll(menuFile, menuRepair, menuHelp);
        // On macOS the menus move to the system menu bar.
        if (Util.isOSX()) {
            menuBar.setUseSystemMenuBar(true);
        }

        // Placeholder so showRepository has a node to remove on the first swap.
        currentView = new StackPane();

        splitPane = new SplitPane();
        splitPane.getItems().add(new ViewBookmarks(this));
        splitPane.getItems().add(currentView);
        splitPane.setDividerPositions(0.3f, 0.6f);

        VBox root = new VBox();
        // The menu bar above the split pane, which takes the rest of the window.
        VBox.setVgrow(splitPane, Priority.ALWAYS);
        root.getChildren().add(menuBar);
        root.getChildren().add(splitPane);

        Scene scene = new Scene(root, 800, 600);
        primaryStage.setScene(scene);
        // Only a repository view receives focus changes; the placeholder ignores them.
        primaryStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (currentView instanceof ViewRepository) {
                ((ViewRepository) currentView).onStageFocusChanged(newValue);

            }
        });
        primaryStage.show();


        // Covers every thread; runLater makes the dialog get built on the FX thread whichever
        // thread threw.
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> {

            Platform.runLater(() -> {
                Util.showErrDlg(ex);
            });

        });


    }

    /**
     * Null until start has run.
     */
    public File getFolderHome() {
        return folderHome;
    }
}
