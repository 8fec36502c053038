package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.util.function.Predicate;

/** The start screen's product pages for the job tests: their tiles, list rows and the action bar's next button. */
final class StartScreenTiles {
    private final AppHarness app;

    StartScreenTiles(AppHarness app) {
        this.app = app;
    }

    /** Taps the start-screen tile whose selection state matches, scrolled so that it shows. */
    void tap(Predicate<ISelectionState> p) throws Exception {
        assertTrue("no such tile", app.runUntil(() -> tile(p) != null && tile(p).getContent().getHeight() > 0, 30));
        app.runUntil(() -> false, 2); // the page settles
        View content = tile(p).getContent();
        for (View v = content; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof ScrollView) {
                int[] tileXY = new int[2];
                int[] svXY = new int[2];
                content.getLocationInWindow(tileXY);
                ((View) v.getParent()).getLocationInWindow(svXY);
                ((ScrollView) v.getParent()).scrollBy(0, tileXY[1] - svXY[1]);
                break;
            }
        }
        app.runUntil(() -> false, 1);
        app.tap(content);
    }

    AbsViewSelStateTile<?> tile(Predicate<ISelectionState> p) {
        return app.find(v -> v instanceof AbsViewSelStateTile && p.test(((AbsViewSelStateTile<?>) v).getState()));
    }

    /** Taps the first row of the shown choice list (aspect, size) and returns its text. */
    String tapFirstRow() throws Exception {
        assertTrue("no list", app.runUntil(() -> list() != null, 20));
        app.runUntil(() -> false, 1);
        View row = list().getChildAt(0);
        String text = ((TextView) AppHarness.find(row, v -> v instanceof TextView)).getText().toString();
        app.tap(row);
        return text;
    }

    private ListView list() {
        return app.find(v -> v instanceof ListView && ((ListView) v).getChildCount() > 0 && v.getHeight() > 2);
    }

    /** Taps the action bar's next button until the screen is done (a tap right after the menu changed may find it being laid out). */
    boolean next(java.util.function.BooleanSupplier done) throws Exception {
        int id = R.id.action_next;
        for (int i = 0; i < 3; i++) {
            assertTrue("no next button", app.runUntil(() -> app.find(v -> v.getId() == id) != null, 10));
            app.tap(app.find(v -> v.getId() == id));
            if (app.runUntil(done, 10)) {
                return true;
            }
        }
        return false;
    }
}
