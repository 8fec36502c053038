/*
 * Shows product details for a calendar choice, built from a Data object that pairs the chosen
 * article categories with the last selected option. setState builds that Data from a
 * SelectionStateCalendar and hands it to setData. setData stores it and fills in the title,
 * subtitle, main text, price disclaimer and optional sub-product entries on a forked task. The
 * same Data is written into the saved-state bundle under the key "data". reconstructFrom reads it
 * back and sends it through setData again, so a restored view rebuilds all of its text.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.TextList;

import java.util.List;

public class ViewProductInfoCalendar extends ViewProductInfo
{
    /**
     * Stays null until setData runs; onSaveInstanceState writes whatever is stored here at that
     * moment.
     */
    Data mData;

    public ViewProductInfoCalendar(@NonNull Context base)
    {
        super(base);
    }

    public void setState(SelectionStateCalendar sc)
    {
        // Argument order matches the Data constructor: choices first, option second.
        setData(new Data(sc.mChoicesMade, sc.getOptionSelectedLast()));
    }

    public void setData(Data choice)
    {
        // The field is set before forking, so a save that happens before the task runs still
        // captures the new data. The task reads mData rather than choice, so if setData is called
        // again first, the task uses the newer data.
        mData = choice;
        Forked.fork(() -> {
            try
            {
                SelectionStateCalendar.Option o = mData.mOption;
                Resources res = getContext().getResources();

                // A resource id of 0 means the option defines no such text, and the view keeps
                // whatever it already shows.
                if (o.title != 0)
                {
                    setTitle(res.getString(o.title));
                }
                if (o.subtext != 0)
                {
                    setSubtitle(res.getString(o.subtext));
                }
                if (o.infoText != 0)
                {
                    setMainText(res.getString(o.infoText));
                }
                UIController.getInstance(getContext()).getCEWE().getModule(CWMResources.class).getFactory();
                // The disclaimer is always the normal type for the Calendar category, covering
                // every price-list category.
                setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.Calendar, PriceListCategories.allCategories()));

                // Sub-product entries come from the article provider, limited to the chosen
                // categories, and appear only when the option asks for them.
                if (mData.mOption.useSubProductInfo)
                {
                    List<SubProductInfo> subproductinfos = UtilProductInfo.getSubProductInfos(
                            AbsApplicationCewe.getCeweResources(getContext()).getArticleProvider(), getContext(), false, false, true, true, true, mData.mChoices);
                    for (SubProductInfo pi : subproductinfos)
                    {
                        addSubProductInfo(pi, true);
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
        });
    }

    /**
     * Reflection-serialized form of the view's state: the option becomes the element and the
     * categories become a text list with entry name "cats". The no-argument constructor leaves
     * both fields null.
     */
    @Root(name = "data")
    static class Data
    {
        @Element
        SelectionStateCalendar.Option mOption;
        @TextList(entry = "cats")
        ArticleCategory[] mChoices;

        public Data(ArticleCategory[] choices, SelectionStateCalendar.Option option)
        {
            mOption = option;
            mChoices = choices;
        }

        public Data()
        {

        }

    }

    @Override
    protected void reconstructFrom(Bundle savedInstanceState)
    {
        // Reads the same "data" key that onSaveInstanceState writes.
        setData(UtilBundle.unmarshallFrom(savedInstanceState, "data", Data.class));
    }

    @Nullable
    @Override
    protected Bundle onSaveInstanceState()
    {
        // Adds mData to the bundle from the parent class rather than to a fresh one, so the
        // parent's saved state is kept.
        return UtilBundle.marshallInto(super.onSaveInstanceState(), "data", mData);
    }

}
