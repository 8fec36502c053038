/*
 * Wraps one call to BookEditor.applyDesignStyleToArea as a Forked.Job, so the call can be handed
 * to whatever runs Forked jobs and executed later. The constructor only stores the nine arguments,
 * and run passes them on unchanged and in the same order. The atomics and the callback are
 * therefore the same instances the job's creator holds, so the creator can read through them what
 * the editor wrote.
 */
package de.brilaro.cewe.book;

import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.ProgressCallback;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class BookEditorDesignStyleJob implements Forked.Job {
    private final BookEditor editor;
    private final AreaProperties.AreaPropertiesRuntimeData data;
    private final Ruleset ruleset;
    private final de.brilaro.cewe.book.DesignStyleV2.CounterState state;
    private final Area area;
    /**
     * A raw AtomicReference; its element type is whatever applyDesignStyleToArea accepts.
     */
    private final AtomicReference reference;
    private final AtomicInteger firstCounter;
    private final ProgressCallback callback;
    private final AtomicInteger secondCounter;

    public BookEditorDesignStyleJob(final BookEditor editor, final AreaProperties.AreaPropertiesRuntimeData data, final Ruleset ruleset, final de.brilaro.cewe.book.DesignStyleV2.CounterState state, final Area area, final AtomicReference reference, final AtomicInteger firstCounter, final ProgressCallback callback, final AtomicInteger secondCounter) {
        this.editor = editor;
        this.data = data;
        this.ruleset = ruleset;
        this.state = state;
        this.area = area;
        this.reference = reference;
        this.firstCounter = firstCounter;
        this.callback = callback;
        this.secondCounter = secondCounter;
    }

    @Override
    public final void run() throws InterruptedException {
        // An InterruptedException from the editor is not caught here and leaves run as it is.
        editor.applyDesignStyleToArea(data, ruleset, state, area, reference, firstCounter, callback, secondCounter);
    }
}
