/*
 * Packages one call to BookEditor.applyPropertiesToEmptyArea as a Forked.Job. The constructor
 * captures the editor and five arguments, and run forwards them unchanged, so the AtomicReference
 * is the very instance the job's creator holds and can inspect after the job has run.
 */
package de.brilaro.cewe.book;

import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.core.concurrent.Forked;

import java.util.concurrent.atomic.AtomicReference;

public final class BookEditorPropertiesJob implements Forked.Job {
    private final BookEditor editor;
    private final AreaProperties.AreaPropertiesRuntimeData data;
    private final Ruleset ruleset;
    private final de.brilaro.cewe.book.DesignStyleV2.CounterState state;
    private final Area area;
    private final AtomicReference reference;

    public BookEditorPropertiesJob(final BookEditor editor, final AreaProperties.AreaPropertiesRuntimeData data, final Ruleset ruleset, final de.brilaro.cewe.book.DesignStyleV2.CounterState state, final Area area, final AtomicReference reference) {
        this.editor = editor;
        this.data = data;
        this.ruleset = ruleset;
        this.state = state;
        this.area = area;
        this.reference = reference;
    }

    @Override
    public final void run() throws InterruptedException {
        // An InterruptedException from the editor is not caught and propagates out of run.
        editor.applyPropertiesToEmptyArea(data, ruleset, state, area, reference);
    }
}
