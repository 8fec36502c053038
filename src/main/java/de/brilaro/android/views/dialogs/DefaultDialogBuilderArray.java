/*
 * Builds a list-picker dialog. Title and anchor settings are passed on to a
 * DefaultDialogBuilderContent that onCreate makes, while the item list and the click listener are
 * kept here. create() wraps the items in an AdapterArray inside a clickable, vertically scrolling
 * list, sets that list as the content builder's content, and returns a DialogArray whose show,
 * dismiss and isShowing calls go to the content dialog it builds. onCreate must come first,
 * because the title, anchor and context methods use mBuilderContent, and setContent must come
 * before create.
 */
package de.brilaro.android.views.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogArray;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.DialogBuilderArray;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.android.core.ui.dialogs.androidstandard.AbsDefaultBuilder;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;

/**
 * Type is the item type; items are cast to it only when handed to the click listener.
 */
public class DefaultDialogBuilderArray<Type> extends AbsDefaultBuilder implements DialogBuilderArray, ContextContainer {
    /**
     * Stays null until setContent is called, and create throws NullPointerException while it is
     * null.
     */
    private List<Type> mContent;
    /**
     * Optional; while it is null, taps on items are not wired, so tapping does not close the
     * dialog.
     */
    private DialogBuilderArray.ListenerOnItemClicked<Type> mListenerOnItemClicked;
    /**
     * Is null until onCreate, so calling the forwarding methods earlier throws
     * NullPointerException.
     */
    private DefaultDialogBuilderContent mBuilderContent;


    /**
     * Each call makes a new delegate, which drops any title or anchor set before it.
     */
    @Override
    public void onCreate(Context context) {
        mBuilderContent = new DefaultDialogBuilderContent();
        mBuilderContent.onCreate(context);
    }

    @Override
    public Context getContext() {
        return mBuilderContent.getContext();
    }

    /**
     * The title overloads only pass the value to the delegate and return this, so calls can be
     * chained.
     */
    @Override
    public DialogBuilderArray setTitle(TextRes textRes) {
        mBuilderContent.setTitle(textRes);
        return this;
    }

    @Override
    public DialogBuilderArray setTitle(CharSequence title) {
        mBuilderContent.setTitle(title);
        return this;
    }

    @Override
    public DialogBuilderArray setTitle(int titleRes) {
        mBuilderContent.setTitle(titleRes);
        return this;
    }

    @Override
    public DialogBuilder setCancelable(boolean cancelable) {
        throw new NotYetImplementedException();
    }

    /**
     * The raw list is stored unchecked, so an element of the wrong type shows up only when the
     * listener uses it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DialogBuilderArray setContent(@SuppressWarnings("rawtypes") List content) {
        mContent = content;
        return this;
    }

    /**
     * Anchor settings go straight to the delegate, which positions the dialog.
     */
    @Override
    public DialogBuilderArray setAnchor(View anchor) {
        mBuilderContent.setAnchor(anchor);
        return this;
    }

    @Override
    public DialogBuilderArray setAnchor(View anchor, LocToAnchor anchorLoc) {
        mBuilderContent.setAnchor(anchor, anchorLoc);
        return this;
    }


    @SuppressWarnings("unchecked")
    @Override
    public DialogBuilderArray setListenerOnItemClicked(@SuppressWarnings("rawtypes") DialogBuilderArray.ListenerOnItemClicked listener) {
        mListenerOnItemClicked = listener;
        return this;
    }

    /**
     * Each call builds a new list view and a new content dialog, and replaces the delegate's
     * content.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DialogArray create() {


        return new DialogArray() {
            DialogContent dialog;

            {


                // This check runs in the anonymous class's instance initializer, so create()
                // itself throws.
                if (mContent == null) {
                    throw new NullPointerException("Please add content, before creating the dialog!");
                }
                final MVW_ScrollListVert vert = new MVW_ScrollListVert(mBuilderContent.getContext());
                // Children must be clickable, or the clicked handler registered below would
                // receive no taps.
                vert.setChildrenClickable(true);
                vert.setGravity(Gravity.FILL);
                final AdapterArray adapter = new AdapterArray(mBuilderContent.getContext(), mContent);
                adapter.setEnabledSeparator(true);
                adapter.setItemBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.menuitem_background));

                if (mListenerOnItemClicked != null) {
                    // Keeps the outer DialogArray, because inside the listener this refers to the
                    // listener.
                    final DialogArray thiz = this;
                    vert.getClickedHandler().registerListner(
                            new MCSHClicked.MCSHClickedListener() {
                                @Override
                                public void onClicked(View view, int position) {
                                    // Passes the adapter's item id, narrowed to int, and the item;
                                    // tapping the third row gives position 2. dismiss() then
                                    // closes the dialog after every pick.
                                    mListenerOnItemClicked.onItemClicked(thiz, (int) adapter.getItemId(position), (Type) adapter.getItem(position));
                                    dismiss();
                                }
                            }
                    );
                }

                vert.setAdapter(adapter);
                // The list must be set before the delegate's create, which builds the dialog
                // around it.
                mBuilderContent.setContent(vert);
                dialog = mBuilderContent.create();
                if (mListenerOnDismiss != null) {
                    // Passes the builder's dismiss listener on, with the inner content dialog as
                    // its argument.
                    dialog.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogContent>() {
                        @Override
                        public void onDismiss(DialogContent dialog, boolean successfully) {
                            mListenerOnDismiss.onDismiss(dialog, successfully);
                        }
                    });
                }
            }


            @Override
            public DialogArray show() {
                dialog.show();
                return this;
            }

            @Override
            public DialogArray dismiss() {
                dialog.dismiss();
                return this;
            }

            @Override
            public boolean isShowing() {
                return dialog != null && dialog.isShowing();
            }

            @Override
            public void setOnDismissListener(final Dialog.ListenerOnDismiss<DialogArray> listener) {
                final DialogArray thiz = this;
                dialog.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogContent>() {
                    @Override
                    public void onDismiss(DialogContent dialog, boolean successfully) {
                        listener.onDismiss(thiz, successfully);
                    }
                });
            }
        };


    }

}
