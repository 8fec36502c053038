package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers footnotes in the order they are first referenced, so that shown numbers are always 1..n
 * with no gaps.
 */
public class PriceListFootnoteManager {

    UIController        mController;

    public enum FootnoteType {
        QUANTITY_SURCHARGE, SHIPPING_COSTS, DELIVERY_DAYS, DELIVERY_WILL_GET_LONGER
    }

    static class Footnote {
        /**
         * -1 means the footnote has not been referenced since the last reset and is left out of
         * the output.
         */
        private int mNumber = -1;
        private int mStringRes;
        private FootnoteType mType;

        public Footnote(FootnoteType type, int stringRes) {
            mStringRes = stringRes;
            mType = type;
        }

        public int getNumber() {
            return mNumber;
        }

        public void setNumber(int number) {
            mNumber = number;
        }

        public int getStringRes() {
            return mStringRes;
        }

        public FootnoteType getType() {
            return mType;
        }

    }

    List<Footnote>      mFootnotes;

    public PriceListFootnoteManager(UIController controller) {
        mController = controller;
        reset();
    }

    /**
     * Create a list of all possible footnotes in the correct order, but uninitialized. This should be called on every
     * view change before the relevant footnote types will re-register them selves.
     */
    public void reset() {
        mFootnotes = new ArrayList<>();
        mFootnotes.add(new Footnote(FootnoteType.QUANTITY_SURCHARGE, R.string.pl_footnote_quantity_surcharge));
        mFootnotes.add(new Footnote(FootnoteType.SHIPPING_COSTS, R.string.pl_footnote_shipping_costs));
        mFootnotes.add(new Footnote(FootnoteType.DELIVERY_DAYS, R.string.pl_footnote_delivery_days));
        mFootnotes.add(new Footnote(FootnoteType.DELIVERY_WILL_GET_LONGER, R.string.pl_footnote_adds_to_delivery_days));
    }

    /**
     * Returns one more than the highest number in use, or 1 if none is assigned. For example, with
     * numbers 1 and 2 assigned, this returns 3.
     */
    private int getLowestAvailableFootnote() {
        int number = 0;
        for (Footnote footnote : mFootnotes) {
            if (footnote.getNumber() == -1) {
                continue;
            }
            if (footnote.getNumber() > number) {
                number = footnote.getNumber();
            }
        }
        number++;
        return number;
    }

    /**
     * Get the HTML footnote superscript to the respective footnote type. If no footnote is registered for this type,
     * an empty string is returned - this functionality is only to be used by the FootnoteTypes themselves!
     *
     * @param type footnote type
     * @return HTML superscript if footnote was registered with this type
     */
    public String getFootnoteAddon(FootnoteType type) {
        String footnoteAddon = "";
        for (Footnote footnote : mFootnotes) {
            if (footnote.getType() == type) {
                // initialize footnote if necessary
                if (footnote.getNumber() == -1) {
                    // The first call for a type fixes its number until the next reset.
                    footnote.setNumber(getLowestAvailableFootnote());
                }

                String superscript = "<small><small><sup>" + "&nbsp;" + footnote.getNumber() + "</sup></small></small>";
                footnoteAddon = superscript;
                break;
            }
        }
        return footnoteAddon;
    }

    /**
     * Create a string that displays all footnotes enumerated in the correct order. Only displays numbers, that have a
     * footnote referring to them (no blank lines). This goes through the list of footnotes by index, such that the
     * order is guaranteed.
     *
     * @return HTML of all footnotes with their number in their particular locale
     */
    public String createFootnoteText() {
        String footnoteString = "";
        List<Footnote> footnotes = mFootnotes;
        // Numbers can be at most the count of footnotes, four here, so looping 1..size covers
        // every assigned number and emits the lines in numeric order.
        for (int number = 1; number <= footnotes.size(); number++) {
            for (Footnote f : mFootnotes) {
                if (f.getNumber() == -1) {
                    continue;
                }
                if (f.getNumber() == number) {
                    String footnoteLine = "<small><small><sup>" +
                            f.getNumber() +
                            "</sup></small></small>&nbsp;" +
                            mController.getContext().getString(f.getStringRes()) +
                            "<br>";
                    footnoteString += footnoteLine;
                }
            }
        }
        return footnoteString;
    }
}
