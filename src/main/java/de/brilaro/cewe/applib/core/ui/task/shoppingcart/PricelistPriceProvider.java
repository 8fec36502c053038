/*
 * Turns each order of a cart into a ModelProject for display, carrying a summed price, a long
 * description, a short name, a preview and the quantity. createProjectModels loads each order's
 * project from the workspace, converts it to order positions, checks that every position's article
 * exists, then fills the model using createDescription, getProjectPreview and getDTOForProject.
 * Orders whose project is missing or uses an unknown article are collected instead of modelled. A
 * message is then shown on the main thread, and those orders are removed from the cart when it is
 * dismissed. The calling thread blocks until that dismissal completes a future.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.ModelHelper;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

public class PricelistPriceProvider
{

    /**
     * Used to check that a project exists, to load it and to read its index entry for title and
     * type.
     */
    private CWWorkspace               mProjectWorkspace;
    private CWResources               mCWResources;
    private Context                   mContext;


    /**
     * Resolves the resources, including the article provider used for prices, names and
     * categories, from the context.
     */
    public PricelistPriceProvider(Context c, CWWorkspace projectWorkspace)
    {
        mProjectWorkspace = projectWorkspace;
        mCWResources = AbsApplicationCewe.getCeweResourcesInMain(c);
        mContext = c;
    }

    /**
     * Creates project models according to the cart. Orders of broken projects are removed from the cart after the
     * user has been informed.
     */
    public List<ModelProject> createProjectModels(Cart cart) throws Exception
    {
        List<ModelProject> res = new ArrayList<>();
        List<Order> brokenOrders = new ArrayList<>();
        for (Order order : cart.getOrders())
        {
            // Running total for this project in the article provider's currency, starting at zero.
            // Addon prices and then per-article prices are added to it below.
            Money totalPriceProject = Money.moneyOf(mCWResources.getArticleProvider().getCurrency(), 0L);

            // An order counts as broken if the existence check itself fails or reports the project
            // absent. It gets no model and is removed later.
            if (mProjectWorkspace.has(order.getContentId()).hasErr() || !mProjectWorkspace.has(order.getContentId())
                    .get())
            {
                brokenOrders.add(order);
                continue;
            }

            CWProject<?> project = UtilCheck.unwrap(mProjectWorkspace.load(order.getContentId()));

            XTCIConverter converter = project.createXTCIConverter();
            if (converter == null)
            {
                throw new RuntimeException(
                        project.getClass().getName() + " is not allowed to return null in createXTCIConverter");
            }

            // Positions are produced for the order's count; the same count is passed to
            // createDescription so quantities can be divided back per project.
            List<OrderPosition> xtciPositions = converter.convert(project, order.getCount());
            // The first position whose article the provider does not know marks the whole order as
            // broken, before any post-processing or pricing.
            OrderPosition broken = Collections
                    .first(xtciPositions, position -> !mCWResources.getArticleProvider().hasArticle(position.getArtId()));
            if (broken != null)
            {
                LoggerFactory.getLogger(PricelistPriceProvider.class)
                             .warn("detected broken project due to missing article: " + broken.getArtId());
                brokenOrders.add(order);
                continue;
            }
            xtciPositions = converter.postProcessPositions(xtciPositions, null);


            ModelProject p = new ModelProject();
            p.setProjectId(project.getId());
            // The type starts from the project's model kind and is replaced below by the index
            // entry's project type when that lookup succeeds.
            p.setType(PhotoworldProjectType.fromId(project.getProjectModelKind()));

            DTO dto = getDTOForProject(mProjectWorkspace, project.getId());
            String title;
            if (dto == null)
            {
                title = mContext.getString(R.string.as_title_project_unnamed);
            } else
            {
                Result<String, ?> rName = dto.get(DTDisplayName.class);
                // A failed or blank display name falls back to the unnamed-project string; the
                // same title feeds both descriptions.
                title = rName.hasErr() || UtilText.isBlank(rName.get()) ? mContext.getString(
                        R.string.as_title_project_unnamed) : rName.get();
                Result<String, ?> rPType = dto.get(DTProjectType.class);
                if (rPType.isOk())
                {
                    p.setType(PhotoworldProjectType.fromId(rPType.get()));
                }
            }
            p.setProjectSummary(dto);
            p.setCartOrder(order);
            p.setPreview(getProjectPreview(project));
            p.setDescription(createDescription(mContext, xtciPositions, false, MODEL_DESCRIPTION_TYPE.LONG, title,
                                               order.getCount()));
            p.setTitle(createDescription(mContext, xtciPositions, false, MODEL_DESCRIPTION_TYPE.NAME, title,
                                         order.getCount()));
            p.setQuantity(order.getCount());


            res.add(p);

            // Sums quantities per article id across all positions, so each article is priced once
            // on its total quantity. For example, two positions of article 5 with quantities 3 and
            // 2 give 5 → 5.
            Map<Integer, Integer> articleAmountMap = new HashMap<>();
            for (OrderPosition position : xtciPositions)
            {
                // The group is converted to a string by concatenation. Only the first position's
                // group is stored on the model.
                String shippingGroup = "" + mCWResources.getArticleProvider().getShippingGroupOfArticle(
                        position.getArtId());
                if (p.getShippingGroup() == null)
                {
                    p.setShippingGroup(shippingGroup);
                }
                // Links each position back to its cart order.
                position.setWdyOrderPayload(order);
                if (articleAmountMap.get(position.getArtId()) == null)
                {
                    articleAmountMap.put(position.getArtId(), 0);
                }
                articleAmountMap.put(position.getArtId(),
                                     articleAmountMap.get(position.getArtId()) + position.getQuantity());
                if (position.getParts() != null)
                {
                    for (OrderPositionPart part : position.getParts().getParts())
                    {
                        // Each part is priced as an addon of its position's article and quantity
                        // under the default delivery type. It is then multiplied by the order
                        // count, so an addon price of 1.50 with count 3 adds 4.50.
                        Money addonPrice = mCWResources.getArticleProvider().getAddonPrice(
                                position.getArtId(), position.getQuantity(),
                                part.getArtId(), part.getQuantity(),
                                CEWECartManager.getDefaultDeliveryType(mCWResources));
                        Money total = addonPrice.mul(order.getCount());
                        totalPriceProject = totalPriceProject.add(total);
                    }
                }
            }
            // Adds each article's price for its summed quantity under the default delivery type.
            // Only after this loop is the map stored and the total set.
            for (Map.Entry<Integer, Integer> entry : articleAmountMap.entrySet())
            {
                totalPriceProject = totalPriceProject.add(mCWResources.getArticleProvider()
                                                                      .getArticlePriceMultipliedByQuantity(
                                                                              entry.getKey(),
                                                                              entry.getValue(),
                                                                              CEWECartManager.getDefaultDeliveryType(
                                                                                      mCWResources), true));
            }
            p.setArticleQuantityMap(articleAmountMap);

            p.setTotalPriceMoney(totalPriceProject);
        }

        // Removal waits until all orders are processed, so the returned list already excludes the
        // broken ones.
        if (brokenOrders.size() > 0)
        {
            // Bridges the dialog's outcome from the main thread back to this calling thread.
            SettableFuture<Boolean> future = SettableFuture.create();
            main.runNow(() ->
                        {
                            String msgText = mContext.getString(
                                    R.string.cart_question_remove_broken_projects_simple);
                            Dlg.buildMessage(mContext)
                               .setMessage(TextRes.from(msgText))
                               .addButtonOk(Dialog::dismiss)
                               .setOnDismissListener((dlg, ok) ->
                                                     {
                                                         // The cart is only changed after the user has
                                                         // dismissed the message, one removal per broken
                                                         // order.
                                                         for (Order brokenOrder : brokenOrders)
                                                         {
                                                             ModelHelper.removeOrder(brokenOrder, cart);
                                                         }
                                                         future.set(true);
                                                     })
                               .create()
                               .show();
                        });
            // Blocks until the dismiss listener sets the future.
            Boolean res5 = future.get();
            if (!res5)
            {
                throw new InterruptedException();
            }
        }

        return res;
    }

    /**
     * Lists the orders' content ids, one per line, after two blank lines.
     */
    private String toMsg(List<Order> orders)
    {
        StringBuilder b = new StringBuilder();
        b.append("\n\n");
        for (Order order : orders)
        {
            b.append(order.getContentId()).append("\n");
        }
        return b.toString();
    }

    /**
     * Returns the loaded bitmap extra-teaser preview or null
     */
    private Bitmap getProjectPreview(CWProject<?> project)
    {
        try
        {
            if (project != null)
            {
                Result<IBitmap, DecErr> previewRes = project.loadExtraImage(CWProject.EXTRA_IMAGE_TEASER_ID);
                if (previewRes.isOk())
                {
                    return AndroidBitmap.createAndroidBitmap(previewRes.get()).unwrap();
                } else
                {
                    LoggerFactory.getLogger(PricelistPriceProvider.class)
                                 .warn("not able to load preview for " + project.getId());
                }
            } else
            {
                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + project);
            }
        } catch (Exception e)
        {
            // don't throw, only log
            if (project != null)
            {
                LoggerFactory.getLogger(PricelistPriceProvider.class)
                             .warn("not able to load preview for " + project.getId(), e);
            } else
            {
                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + project,
                                                                           e);
            }
        }

        return null;
    }

    /**
     * With prcDep set, the nominal amount is split evenly by integer division, so 10 over 3
     * projects gives 3. Otherwise the amount is returned unchanged. A numProjects of zero with
     * prcDep set throws ArithmeticException.
     */
    private static int getQuantityPerProject(int nominalAmount, int numProjects, boolean prcDep)
    {
        if (!prcDep)
        {
            return nominalAmount;
        }

        return nominalAmount / numProjects;
    }

    /**
     * Selects what createDescription returns.
     */
    private enum MODEL_DESCRIPTION_TYPE
    {
        SHORT,
        LONG,
        NAME
    }

    /**
     * Accumulates a quantity per article id for the description. For an addon, parentId and
     * parentCount record the article and quantity it was first attached to, for the addon price
     * lookup.
     */
    private class ArticleInfo
    {
        Integer id;
        Integer quantity;
        Integer parentId;
        Integer parentCount;
    }

    /**
     * Builds a multi-line description of the given positions; for the NAME type only a single product name is
     * returned.
     */
    private String createDescription(Context context, List<OrderPosition> orderPositions, boolean perProjectScrape,
                                     MODEL_DESCRIPTION_TYPE type, String title,
                                     int projectQuantity) throws EntityNotFoundException
    {
        // The three flags are sticky. Once any position has the Photoprint or PrintCreative
        // category, fotodruck or posterdruck stays true. perProject becomes true once either is
        // set and never resets.
        ArticleProvider ap = mCWResources.getArticleProvider();
        StringBuilder desc = new StringBuilder();
        boolean perProject = false;
        Map<Integer, ArticleInfo> articleInfoMap = new LinkedHashMap<>();
        boolean posterdruck = false;
        boolean fotodruck = false;
        for (OrderPosition p : orderPositions)
        {
            List<ArticleCategory> categories = ap.getArticleCategories(p.getArtId());
            if (!fotodruck && !categories.contains(ArticleCategory.Photoprint))
            {
                fotodruck = false;
            } else
            {
                fotodruck = true;
            }

            if (!posterdruck && !categories.contains(ArticleCategory.PrintCreative))
            {
                posterdruck = false;
            } else
            {
                posterdruck = true;
            }

            if (!fotodruck && !posterdruck && !perProject)
            {
                perProject = false;
            } else
            {
                perProject = true;
            }

           // For NAME the method returns inside the first position, so only that position's
           // categories decide between premium photos, photos, creative photos or the article's
           // own name.
           if (type == MODEL_DESCRIPTION_TYPE.NAME)
            {
                if(fotodruck)
                {
                    if (categories.contains(ArticleCategory.QualityPremium))
                    {
                        return context.getString(R.string.productgroup_premiumphoto);
                    } else
                    {
                        return context.getString(R.string.fotos);
                    }
                }
                else if (posterdruck)
                {
                    return context.getString(R.string.pl_product_creative_photos);
                } else
                {
                    return ap.getName(p.getArtId());
                }
            }

            // A single position without parts and without either print category is described by
            // the title alone.
            if (!perProject && orderPositions.size() == 1 && p.getParts() == null)
            {
                // a single position without parts in a normal pricelist is described by the title alone
                return title;
            }

            int finalFNominalQuantity = projectQuantity;
            // The LinkedHashMap keeps articles in first-seen order, which becomes the line order
            // of the description.
            ArticleInfo articleInfo = Collections.getOrPut(articleInfoMap, p.getArtId(), () ->
            {
                ArticleInfo ai = new ArticleInfo();
                ai.quantity = 0;
                ai.id = p.getArtId();
                return ai;
            });
            // In the per-project case a position quantity of 20 with a project quantity of 2 adds
            // 10. Otherwise the full quantity is added.
            articleInfo.quantity = articleInfo.quantity + getQuantityPerProject(p.getQuantity(), finalFNominalQuantity,
                                                                                perProject);
            if (p.getParts() != null)
            {
                for (OrderPositionPart part : p.getParts().getParts())
                {
                    // parentCount is a snapshot of the parent's quantity when the part is first
                    // seen; later additions to the parent do not update it.
                    ArticleInfo partInfo = Collections.getOrPut(articleInfoMap, part.getArtId(), () ->
                    {
                        ArticleInfo ai = new ArticleInfo();
                        ai.id = part.getArtId();
                        ai.quantity = 0;
                        ai.parentId = articleInfo.id;
                        ai.parentCount = articleInfo.quantity;
                        return ai;
                    });


                    partInfo.quantity = partInfo.quantity + getQuantityPerProject(part.getQuantity(),
                                                                                  finalFNominalQuantity, perProject);
                }
            }
        }

        // The title is the first line; the lines that follow depend on the flags from all
        // positions.
        desc.append(title);
        desc.append("\n");
        // Entries are split by what the provider knows them as: articles get their own lines and
        // addons get price lines.
        List<ArticleInfo> applyPartInfoList = Collections.filter(articleInfoMap.values(),
                                                                 (val) -> ap.hasArticle(val.id));
        List<ArticleInfo> addonInfoList = Collections.filter(articleInfoMap.values(), (val) -> ap.hasAddon(val.id));

        int numPOdrukZDrukCopies = 0;

        for (ArticleInfo applyPart : applyPartInfoList)
        {
            // Photo prints are summed into one plural copies line, creative prints get a
            // dimensions line each, and other articles get a base-price line.
            if (fotodruck)
            {
                numPOdrukZDrukCopies += applyPart.quantity;
            } else if (posterdruck)
            {
                String name = ProjectSpecifics.getArticleTitle(context, applyPart.id);
                desc.append(context.getString(R.string.ph_dimensions, "" + applyPart.quantity, name));
                desc.append("\n");
            } else
            {
                // A per-project scrape switches to the "base price for 26" wording; the calls in
                // this class pass false, so the plain base-price string is used.
                Integer minVolume = perProjectScrape ? 26 : null;
                CharSequence basisPrice = Formatter
                        .formatMoney(context, ap.getArticleBasePrice(applyPart.id), Asterisks.LEVEL_NONE);
                String basePriceStr = minVolume == null ? context.getResources()
                                                                 .getString(R.string.basic_price_a, basisPrice) : context
                        .getResources()
                        .getString(R.string.basic_price_for, String.valueOf(minVolume), basisPrice);

                desc.append(basePriceStr);
                desc.append("\n");
            }
        }

        // Written after the loop so all photo print copies appear as one total.
        if (fotodruck)
        {
            desc.append(context.getResources().getQuantityString(R.plurals.copies_x, numPOdrukZDrukCopies,
                                                                 numPOdrukZDrukCopies));
            desc.append("\n");
        }

        for (ArticleInfo addon : addonInfoList)
        {
            String productName = ap.getName(addon.id);
            DeliveryType defaultDeliveryType = CEWECartManager.getDefaultDeliveryType(mCWResources);
            // The addon is priced for one unit against its recorded parent article and parent
            // quantity, under the default delivery type.
            CharSequence addonPriceCharSequence = Formatter
                    .formatMoney(context, ap.getAddonPrice(addon.parentId, addon.parentCount, addon.id, 1,
                                                           defaultDeliveryType), Asterisks.LEVEL_NONE);
            String createAddonString = context.getResources()
                                              .getString(R.string.basic_price_addon, addon.quantity, productName,
                                                         addonPriceCharSequence);
            desc.append(createAddonString);
            desc.append("\n");
        }

        return desc.toString();
    }

    @Nullable
    private DTO getDTOForProject(CWWorkspace workspace, String projectId)
    {
        // Waits for the workspace index data source and looks up the entry whose id combines the
        // source's id with the project id.
        DataSource rds = workspace.getIndexAsync().await().assertOk().get();
        Result<DTO, ?> rDTO = DS.get(rds, Id.create(rds.getId(), projectId));
        return rDTO.assertOk().get();
    }
}
