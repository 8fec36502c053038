/*
 * Starts the JavaFX application against a temporary home folder and checks the bookmark list, the
 * commit table, the tree browser, the commit message history and a context menu action. JavaFX is
 * started once for the class. Every call that touches the scene graph goes through fx, which runs
 * it on the JavaFX thread and waits for its result. start points user.home at the temporary
 * folder, so the window loads the bookmarks written beforehand to .wizconfig/bookmarks.xml there;
 * restoreHome puts the real value back after each test.
 */
package com.brilaro.wiz.app.fx;

import com.brilaro.wiz.WizExample;
import com.brilaro.wiz.app.fx.task.bookmark.Bookmark;
import com.brilaro.wiz.app.fx.task.bookmark.Bookmarks;
import com.brilaro.wiz.app.fx.task.explorer.TreeEntryHolder;
import com.brilaro.wiz.app.fx.task.explorer.ViewTree;
import com.brilaro.wiz.app.fx.task.workingdir.MessageHistory;
import com.brilaro.wiz.app.fx.task.workingdir.ViewCommitMessage;
import com.brilaro.wiz.node.NodeCommit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the explorer on the JavaFX thread (on a machine without display: under xvfb-run).
 */
public class WizAppTest {
    /**
     * Read once when the class loads, before any test changes user.home.
     */
    private static final String HOME = System.getProperty("user.home");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startFx() {
        Platform.startup(() -> {
        });
        // Keeps the JavaFX runtime alive when windows close, so later tests can still post work to
        // it.
        Platform.setImplicitExit(false);
    }

    @AfterClass
    public static void stopFx() {
        Platform.exit();
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", HOME);
    }

    private static <T> T fx(java.util.concurrent.Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // The result or any throwable goes into the future, so an exception on the JavaFX
                // thread reaches the test as an ExecutionException instead of being lost.
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        // A callable that never returns, or a blocked JavaFX thread, makes this fail with a
        // TimeoutException after 30 seconds.
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Depth-first search that includes node itself and returns matches in pre-order, so get(0) is
     * the first match from the top.
     */
    private static <T> List<T> find(Node node, Class<T> type) {
        List<T> res = new ArrayList<>();
        if (type.isInstance(node)) {
            res.add(type.cast(node));
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                res.addAll(find(child, type));
            }
        }
        return res;
    }

    private WizApp start() throws Exception {
        // Set before the app is built on the JavaFX thread, so its home and config folders fall
        // under the temporary folder.
        System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
        return fx(() -> {
            WizApp app = new WizApp();
            Stage stage = new Stage();
            app.start(stage);
            return app;
        });
    }

    @Test
    public void windowStartsWithABookmarkedRepositoryAndShowsItsCommits() throws Exception {
        File repo = tmp.newFolder("project");
        File dotWiz = new File(repo, ".wiz");
        WizExample.create(dotWiz);
        File empty = new File(tmp.newFolder("fresh"), ".wiz");
        File config = new File(tmp.getRoot(), ".wizconfig");
        assertTrue(config.mkdirs());
        Bookmarks bookmarks = new Bookmarks();
        // The list shows bookmarks in file order, so project comes first; fresh/.wiz does not
        // exist yet at this point.
        for (File f : new File[]{dotWiz, empty}) {
            Bookmark b = new Bookmark();
            b.setName(f.getParentFile().getName());
            b.setFolder(f.getAbsolutePath());
            bookmarks.getBookmarks().add(b);
        }
        Util.write(new File(config, "bookmarks.xml"), bookmarks);

        WizApp app = start();
        List<String> names = fx(() -> new ArrayList<>(find(splitPaneRoot(app), ListView.class).get(0).getItems()));
        assertEquals(2, names.size());
        assertEquals("project", names.get(0));
        // every bookmark is opened, an empty one gets its repository layout
        assertTrue(new File(empty, "packs").isDirectory());

        List<?> commits = fx(() -> {
            app.showRepository(dotWiz);
            Parent root = splitPaneRoot(app);
            root.applyCss();
            root.layout();
            return new ArrayList<>(find(root, TableView.class).get(0).getItems());
        });
        // Newest first: the second commit heads the table.
        assertEquals(2, commits.size());
        assertEquals("second", ((NodeCommit) commits.get(0)).getCommit().getMessage());
        // the toolbox tree browser lists the root tree of the head commit
        List<String> entries = fx(() -> {
            ViewTree tree = new ViewTree(com.brilaro.wiz.Wiz.createOrOpen(dotWiz));
            tree.reload((NodeCommit) commits.get(0));
            List<String> res = new ArrayList<>();
            for (TreeItem<TreeEntryHolder> item : tree.getRoot().getChildren()) {
                res.add(item.getValue().getEntry().getName() + ":" + item.isLeaf());
            }
            return res;
        });
        assertEquals(java.util.Arrays.asList("docs:false", "notes.txt:true"), entries);
        Bookmarks back = Util.read(new File(config, "bookmarks.xml"), new Bookmarks());
        assertEquals(dotWiz.getAbsolutePath(), back.getBookmarks().get(0).getFolder());
    }

    private static Parent splitPaneRoot(WizApp app) {
        // Takes the root of the last showing Stage among all windows; get throws if none is
        // showing.
        return Stage.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
                .map(w -> w.getScene().getRoot()).reduce((a, b) -> b).get();
    }

    @Test
    public void messageHistoryKeepsTheLatest21DistinctMessages() throws Exception {
        WizApp app = start();
        ViewCommitMessage view = fx(() -> new ViewCommitMessage(app));
        fx(() -> {
            TextArea text = find(view, TextArea.class).get(0);
            // Thirty distinct messages with spaces around them are submitted. Only the latest 21,
            // message 29 down to message 9, stay, and they are stored trimmed.
            for (int i = 0; i < 30; i++) {
                text.setText(" message " + i + " ");
                view.clearAndRememberCommitMessage();
            }
            // Resubmitting message 20 moves it to the front without a second copy. That gives 20,
            // 29, 28 and so on, still 21 entries.
            text.setText("message 20");
            view.clearAndRememberCommitMessage();
            // A whitespace-only message leaves the history unchanged.
            text.setText("   ");
            view.clearAndRememberCommitMessage();
            return null;
        });
        MessageHistory history = Util.read(new File(app.getFolderHome(), "commitMessageHistory.xml"), new MessageHistory());
        List<String> messages = history.getMessages();
        assertEquals(21, messages.size());
        assertEquals("message 20", messages.get(0));
        assertEquals("message 29", messages.get(1));
        assertEquals(1, messages.stream().filter("message 20"::equals).count());
    }

    @Test
    public void revealInFinderLeavesTheWindowAlive() throws Exception {
        File dotWiz = new File(tmp.newFolder("shown"), ".wiz");
        WizExample.create(dotWiz);
        File config = new File(tmp.getRoot(), ".wizconfig");
        assertTrue(config.mkdirs());
        Bookmarks bookmarks = new Bookmarks();
        Bookmark b = new Bookmark();
        b.setName("shown");
        b.setFolder(dotWiz.getAbsolutePath());
        bookmarks.getBookmarks().add(b);
        Util.write(new File(config, "bookmarks.xml"), bookmarks);

        WizApp app = start();
        MenuItem reveal = fx(() -> {
            Parent root = splitPaneRoot(app);
            root.applyCss();
            root.layout();
            // ListCells exist only after CSS and layout have been applied. Empty cells are skipped
            // because a ListView also fills its viewport with cells that hold no item.
            ListCell<?> cell = find(root, ListCell.class).stream().filter(c -> !c.isEmpty()).findFirst().get();
            return cell.getContextMenu().getItems().stream().filter(i -> i.getText().startsWith("Reveal")).findFirst().get();
        });
        // the action returns and the JavaFX thread answers again
        assertTrue(fx(() -> {
            reveal.fire();
            return true;
        }));
        // This round trip after fire returns only if the JavaFX thread still handles new work; a
        // hang would surface as the 30 second timeout.
        assertTrue(fx(() -> true));
    }
}
