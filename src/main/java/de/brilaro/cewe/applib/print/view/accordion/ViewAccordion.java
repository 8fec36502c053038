/*
 * Stacks entries vertically as header and content pairs and keeps one entry's content expanded.
 * addEntry appends the header and its content as two consecutive children and tags the content so
 * that clicks can find it. The first entry added starts expanded and selected, and the rest start
 * collapsed. Clicking a header shows its own content, hides every other tagged content with an
 * animated transition, and tells each Selectable child whether it belongs to the clicked entry.
 */
package de.brilaro.cewe.applib.print.view.accordion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

public class ViewAccordion extends LinearLayout {
    /**
     * Marks content views so the click handler can tell them apart from headers; any child
     * carrying this tag is collapsed unless it belongs to the clicked entry.
     */
    private static final String EXPANDABLE_TAG = "expandable";

    public ViewAccordion(Context context) {
        super(context);
        init();
    }

    public ViewAccordion(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewAccordion(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    public void addEntry(AccordionEntry accordionEntry) {
        // Read before adding, so only the first entry added opens and gets selected.
        boolean isEmpty = getChildCount() == 0;
        LinearLayout.LayoutParams headerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Headers keep their wrapped height, while the one visible content, with weight 1 and
        // MATCH_PARENT, takes the remaining space; gone contents take no share of it.
        headerLayout.weight = 0f;
        addView(accordionEntry.getHeader(), headerLayout);

        LinearLayout.LayoutParams expandableContentLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        expandableContentLayout.weight = 1f;
        addView(accordionEntry.getExpandableContent(), expandableContentLayout);
        accordionEntry.getExpandableContent().setTag(EXPANDABLE_TAG);
        if (isEmpty) {
            accordionEntry.getExpandableContent().setVisibility(View.VISIBLE);
        } else {
            accordionEntry.getExpandableContent().setVisibility(View.GONE);
        }

        setEntrySelection(accordionEntry, isEmpty);
        configureOnClickListenerForEntry(accordionEntry);
    }

    private void configureOnClickListenerForEntry(AccordionEntry accordionEntry) {
        ViewGroup thisAccordion = this;
        // With entries A, B and C, the children are A-header, A-content, B-header, B-content,
        // C-header, C-content; clicking B's header leaves only B-content visible and marks only
        // B's two views as selected.
        accordionEntry.getHeader().setOnClickListener(view -> {
            for (int i = 0; i < thisAccordion.getChildCount(); i++) {
                // Starting the transition before the visibility changes lets the layout change
                // animate.
                TransitionManager.beginDelayedTransition(this,
                        new AutoTransition());
                View child = thisAccordion.getChildAt(i);

                if (child.getTag() != null && child.getTag().equals(EXPANDABLE_TAG)) {
                    if (child == accordionEntry.getExpandableContent()) {
                        child.setVisibility(View.VISIBLE);
                    } else {
                        child.setVisibility(View.GONE);
                    }
                }

                // Selectable children that belong to no entry are also told they are deselected.
                if (child instanceof Selectable) {
                    ((Selectable) child).selectionStateChanged(child == accordionEntry.getHeader() || child == accordionEntry.getExpandableContent());
                }
            }
        });
    }

    /**
     * Used only when an entry is added; after that, clicks set the selection in the handler above.
     */
    private void setEntrySelection(AccordionEntry accordionEntry, boolean isSelected) {
        if (accordionEntry.getHeader() instanceof Selectable) {
            ((Selectable) accordionEntry.getHeader()).selectionStateChanged(isSelected);
        }
        if (accordionEntry.getExpandableContent() instanceof Selectable) {
            ((Selectable) accordionEntry.getExpandableContent()).selectionStateChanged(isSelected);
        }
    }


    public interface Selectable {
        void selectionStateChanged(boolean isSelected);
    }


}
