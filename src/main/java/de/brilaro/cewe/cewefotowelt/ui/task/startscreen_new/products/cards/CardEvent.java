/*
 * Represents one card design (event style) that can be offered for a card format. getValidValues
 * loads the design categories for the format's article id and keeps those that have at least one
 * template. Each kept category is wrapped with that article id. The title and image id are taken
 * from the category at construction. The price is computed lazily off the main thread and then
 * cached.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

public class CardEvent
{
    private final ViewContext mViewContext;

    private int mArticleId;
    private Id mImageId;
    private String mTitle;
    private DesignCategory mDesignCategory;

    private String mPrice;

    CardEvent(ViewContext viewContext, DesignCategory dc, int articleId)
    {
        mViewContext = viewContext;
        mDesignCategory = dc;
        mArticleId = articleId;
        // The image id combines the fixed source "onlineassets" with the category id, its product
        // and its representative id as a string.
        mImageId = Id.create("onlineassets", dc.getId(), dc.getProduct(), String.valueOf(dc.getRepresentativeId()));
        mTitle = dc.getName();
    }

    public int getArticleId()
    {
        return mArticleId;
    }

    public Id getImageId()
    {
        return mImageId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    @NotInMain
    public String getPrice()
    {
        // The price is computed on the first call and reused afterwards; if UtilCard returns null,
        // the next call computes it again.
        if(mPrice == null)
        {
            mPrice = UtilCard.getDesignCategoryAddonPrice(mViewContext, mDesignCategory, mArticleId);
        }
        return mPrice;
    }

    public DesignCategory getDesignCategory()
    {
        return mDesignCategory;
    }

    @NotInMain
    private static Result<List<DesignCategory>, DSErr> getDesignCategories(ViewContext viewContext, CardFormat cardFormat) throws InterruptedException
    {
        return UtilDesignCategories.getDesignCategories((UIController) UIController.getInstance(viewContext.getContext()), cardFormat.getArticleId());
    }

    @NotInMain
    public static Result<List<CardEvent>, DSErr> getValidValues(ViewContext viewContext, CardFormat cardFormat) throws InterruptedException
    {
        List<CardEvent> out = new ArrayList<>();

        Result<List<DesignCategory>, DSErr> res = getDesignCategories(viewContext, cardFormat);
        if(res.isOk())
        {
            for(DesignCategory style : res.get())
            {
                // Categories without templates are skipped, so a successful result can be an empty
                // list.
                if(style.getNumberOfTemplates() > 0)
                {
                    out.add(new CardEvent(viewContext, style, cardFormat.getArticleId()));
                }
            }

            return Result.ok(out);
        }
        else
        {
            // A load error is passed through unchanged and no partial list is returned.
            return Result.err(res.getErr());
        }
    }

    /**
     * Equality uses article id, image id and title; the design category and the cached price are
     * ignored.
     */
    @Override public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }

        CardEvent cardEvent = (CardEvent) o;

        return !(!Objects.equals(mArticleId, cardEvent.mArticleId) || !Objects.equals(mArticleId,
                cardEvent.mArticleId) || !Objects.equals(mImageId,
                cardEvent.mImageId) || !Objects.equals(mTitle, cardEvent.mTitle));
    }
}
