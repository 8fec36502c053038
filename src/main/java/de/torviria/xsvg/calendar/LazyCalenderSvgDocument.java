/*
 * Calendar document that builds its composed SVG only when first needed, keeping month, year and
 * resources in a CalendarUpdater. The updater is applied once when initialization builds the
 * document, and again on each later setDate. Before that, date changes only reconfigure the
 * updater and flag the document as modified. The key extends the parent key with stylesheet title,
 * month, year and resource id, so documents differing in any of these get distinct keys.
 */
package de.torviria.xsvg.calendar;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.calendar.updater.CalendarUpdater;
import de.torviria.xsvg.lazy.AccessKeyProvider;
import de.torviria.xsvg.lazy.LazyComposedSvgDocument;
import de.brilaro.core.collections.MultiKey;

import java.util.Date;

public class LazyCalenderSvgDocument extends LazyComposedSvgDocument implements CeWeCalendarSVG {

    private boolean modified = false;
    private CalendarUpdater calendarUpdater;

    public LazyCalenderSvgDocument(CeWeSVGDocumentMetadata metadata, CalendarUpdater updater, AccessKeyProvider akp) {
        super(metadata, akp);
        this.calendarUpdater = updater;
    }

    protected LazyCalenderSvgDocument(LazyCalenderSvgDocument origin) {
        super(origin);
        // Builds a new CalendarUpdater from the origin's rather than reusing the same instance.
        this.calendarUpdater = new CalendarUpdater(origin.calendarUpdater);
    }

    @Override
    protected synchronized CeWeComposedSVG initialize() {
        // The updater is applied to the freshly built document, so a date set before
        // initialization takes effect here.
        CeWeComposedSVG svg = super.initialize();
        calendarUpdater.update(svg);
        return svg;
    }

    @Override
    protected boolean isModified() {
        return super.isModified() || modified;
    }

    @Override
    protected MultiKey createKey() {
        return new MultiKey(super.createKey(), getCurrentCSSTitle(), calendarUpdater.getMonth(),
                calendarUpdater.getYear(), calendarUpdater.getResourceProvider().getId());
    }

    @Override
    public int getMonth() {
        return calendarUpdater.getMonth();
    }

    @Override
    public int getYear() {
        return calendarUpdater.getYear();
    }

    @Override
    public void setSlotDocument(String slotName, CeWeSVGDocument doc, boolean invalidate) throws CeWeSVGDocumentException {
        super.setSlotDocument(slotName, doc, invalidate);
        // Only before initialization, an invalidating slot change also adopts the slot document's
        // stylesheet title; doc must be non-null in that case.
        if (!isInitialized() && invalidate) {
            setCSSByTitle(doc.getCurrentCSSTitle());
        }
    }

    @Override
    public void setDate(int month, int year) {
        calendarUpdater.setup(year, month);
        // The flag is set even before initialization and feeds isModified.
        modified = true;
        if (isInitialized()) {
            calendarUpdater.update(getInitializedDocument());
        }
    }

    @Override
    public CeWeComposedSVG deepCopy() {
        // Once initialized, copying delegates to the built document; otherwise a new lazy wrapper
        // is made with the protected copy constructor.
        if (isInitialized()) {
            return getInitializedDocument().deepCopy();
        } else {
            return new LazyCalenderSvgDocument(this);
        }
    }

    @Override
    public Date findDayForClickId(String clickId) {
        return calendarUpdater.findDayForClickId(clickId);
    }

}
