/*
 * Turns a calculated shopping cart into the ModelCart that the cart screen displays. createModel
 * copies the total and delivery type, sums the gross per coupon code, and seeds one ModelPhotopack
 * per photopack in the user response. It then builds one ModelProject per order, loading the
 * order's index entry and teaser preview from the workspace and choosing one of three private
 * description builders by project type. The photopack models are shared across the order loop, so
 * units used by earlier orders carry into later ones. getDTOForProject resolves an order's index
 * entry and is called twice per order.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.content.Context;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelPhotopack;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Photopack;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

/**
 * Holds only static helpers and keeps no state between calls, so createModel can be called
 * repeatedly with different carts.
 */
public class UtilCartModel {



    /**
     * The shortDescription flag picks SHORT or LONG for each project's description, while titles
     * are always built with NAME. A project whose type cannot be read aborts the whole build with
     * InternalError, but a missing preview does not.
     */
    public static ModelCart createModel(final Context context, final CWResources cwResources, CWWorkspace workspace,
            CartOrderpartsCalculations cartCalc, UserResponse userResponse,
            boolean shortDescription) throws Exception {
        // The raw cart properties are wrapped here only to read the delivery type that the cart
        // model exposes.
        CEWECartProperties properties = new CEWECartProperties(cartCalc.getProperties());

        DeliveryType deliveryType = properties.getDeliveryType();
        ModelCart cart = new ModelCart();
        // The cart total is the gross amount of the TOTAL cost type, not a sum of the project
        // prices set below.
        cart.setTotal(cartCalc.getCost(CostType.TOTAL).getGross());
        cart.setDeliveryType(deliveryType);
        cart.setCalculatedCart(cartCalc);

        // The map is keyed by coupon code. Each listing of a code adds that code's aggregated
        // gross, so a code listed twice by getAllCouponCodes has its aggregate added twice.
        Map<String, Money> couponMap = new HashMap<>();
        // gather all coupons and add their price to the coupon.
        for (String coupon : cartCalc.getAllCouponCodes()) {
            Money couponSum = couponMap.get(coupon);
            // A zero amount in the article provider's currency is stored first, so that the add
            // below always has a base value to add to.
            if (couponSum == null) {
                couponMap.put(coupon, Money.moneyOf(cwResources.getArticleProvider().getCurrency(), 0L));
            }

            couponSum = couponMap.get(coupon).add(
                    cartCalc.getAggregatedGrossForCouponCode(coupon)
            );
            // If add yields null, the code is recorded as a zero refund instead of being left out
            // of the map.
            if (couponSum == null) {
                couponSum = Money.moneyOf(cwResources.getArticleProvider().getCurrency(), 0L);
            }

            couponMap.put(coupon, couponSum);
        }

        cart.setTotalCouponRefund(couponMap);
        cart.setPhotopackModels(new ArrayList<ModelPhotopack>());

        Map<Integer, ModelPhotopack> groupsMap = new HashMap<>();
        // Each level of the response is checked before use. Without photopacks the cart gets an
        // empty photopack list, and the per-order photopack loop further down then does nothing.
        if (userResponse != null
                && userResponse.getContent() != null
                && userResponse.getContent().getPhotopacks() != null) {
            for (Photopack photopack : userResponse
                    .getContent()
                    .getPhotopacks()
                    .getPhotopacks()) {
                ModelPhotopack photopackModel = new ModelPhotopack(cwResources.getArticleProvider().getCurrency());
                photopackModel.setArtId(photopack.getArtId());
                // The residual amount from the response becomes the upper bound that later caps
                // the used units.
                photopackModel.setAmountBeforeOrdering(photopack.getResidualAmount());
                photopackModel.setUsedUnitsOfPhotopack(0);
                cart.getPhotopackModels().add(
                        photopackModel
                );
                groupsMap.put(photopack.getArtId(), photopackModel);
            }
        }

        // Each calculated order becomes exactly one ModelProject, added to the cart in the order
        // the calculation returns.
        for (OrderWithPartsCalculation part : cartCalc.getOrders()) {

            ModelProject project = new ModelProject();
            project.setProjectId(part.getContentId());

            project.setProjectSummary(getDTOForProject(
                    workspace,
                    part.getContentId()
            ));

            project.setShippingGroup(cartCalc.getShippingGroupOfContent(part.getContentId()));

            // Preview loading is best effort. A failed load, a missing teaser image or any
            // exception is only logged, and the project keeps no preview, so one broken project
            // never stops the cart from being built.
            try {
                var result = workspace.load(project.getProjectId());
                if (result.isOk()) {
                    var bmpResult = result.get().loadExtraImage(CWProject.EXTRA_IMAGE_TEASER_ID);
                    if (bmpResult.isOk()) {
                        project.setPreview(AndroidBitmap.createAndroidBitmap(bmpResult.get()).unwrap());
                    } else {
                        LoggerFactory.getLogger(UtilCartModel.class).warn("not able to load preview for " + project.getProjectId());
                    }
                } else {
                    LoggerFactory.getLogger(UtilCartModel.class).warn("not able to load preview for " + project.getProjectId());
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(UtilCartModel.class).warn("not able to load preview for " + project.getProjectId(), e);
            }

            // The index entry is fetched a second time to build the display name. A null entry
            // falls back to the localized unnamed-project title.
            DTO dtProject = getDTOForProject(workspace, project.getProjectId());
            String projectName = null;
            if (dtProject == null) {
                projectName = context.getString(R.string.as_title_project_unnamed);
            } else {
                final var displayName = dtProject.get(DTDisplayName.class);
                // An error from reading the display name and a blank name both fall back to the
                // same unnamed title.
                if (displayName.hasErr() || UtilText.isBlank(displayName.get())) {
                    projectName = context.getString(R.string.as_title_project_unnamed);
                } else {
                    projectName = displayName.get();
                }
            }

            project.setQuantity(part.getCount());
            project.setCartOrder(part.getOrder());
            // The project type is required to choose a description builder, so a failed read
            // raises InternalError and no cart model is returned.
            var res = dtProject.get(DTProjectType.class);
            if (!res.isOk()) {
                throw new InternalError();
            }
            project.setType(PhotoworldProjectType.fromId(res.get()));
            // Each case sets a description with SHORT or LONG detail and a title with NAME. Which
            // builder and which handling-fee flag are used depends only on the project type.
            switch (project.getType()) {

                // Quantity is hidden for this type. The project name is passed in, so the
                // description starts with it before the per-part price lines.
                case PHOTODESK_OMS:
                    project.setQuantityShouldBeShown(false);
                    project.setDescription(createDescriptionPhotos(
                                    context,
                                    cwResources,
                                    part,
                                    shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                                    projectName
                            )
                    );

                    project.setTitle(createDescriptionPhotos(
                                    context,
                                    cwResources,
                                    part,
                                    MODEL_DESCRIPTION_TYPE.NAME,
                                    projectName
                            )
                    );
                    break;

                // A null name is passed, so a SHORT description is empty and a LONG one starts
                // with a newline followed by the price lines.
                case PHOTODESK_XTCI:
                    project.setQuantityShouldBeShown(false);
                    project.setDescription(
                            createDescriptionPhotos(
                                    context,
                                    cwResources,
                                    part,
                                    shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                                    null
                            )
                    );
                    project.setTitle(
                            createDescriptionPhotos(
                                    context,
                                    cwResources,
                                    part,
                                    MODEL_DESCRIPTION_TYPE.NAME,
                                    null
                            )
                    );
                    break;
                case POSTCARD:
                    project.setDescription(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;
                // Books are the only types passing true, and only for the description. The title
                // call uses NAME, which returns before the flag is read.
                case PHOTOBOOK:
                case PUREBOOK:
                    project.setDescription(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            true,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;

                case MOBILECASE:
                    project.setDescription(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;

                case CALENDAR:
                    project.setDescription(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;

                case POSTER:
                    project.setDescription(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;

                // Print-creative parts are grouped by article, so repeated articles show as one
                // line with a combined quantity.
                case PRINTCREATIVE:
                    project.setDescription(createDescriptionPrintCreative(
                            context,
                            cwResources,
                            part,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionPrintCreative(
                            context,
                            cwResources,
                            part,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;

                case PHOTOSCREEN:
                    project.setDescription(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;

                case GREETING_CARD:
                    project.setDescription(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;

                case ADVENT_CALENDAR:
                    project.setDescription(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;

                case WALLDECO:
                    project.setDescription(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            shortDescription ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG,
                            projectName
                    ));
                    project.setTitle(createDescriptionOther(
                            context,
                            cwResources,
                            part,
                            false,
                            MODEL_DESCRIPTION_TYPE.NAME,
                            projectName
                    ));
                    break;

                // Types not listed here get no price breakdown, and the display name serves as the
                // title.
                default:
                    project.setDescription("");
                    project.setTitle(projectName);
                    break;
            }

            // A new Money is built from the order's gross currency, subunit and value and set as
            // the project price below.
            Money currentProjectPrice = Money.moneyOf(part.getTotal().getGross().getCurrency(), part.getTotal().getGross().getSubunit(), part.getTotal().getGross()
                    .getValue());

            // Used units accumulate across orders and are capped by the residual amount. For
            // example, with a residual of 10, an order buying 6 units gives 6, and a later order
            // buying 7 gives min(13, 10) = 10.
            for (ModelPhotopack photopackModel : cart.getPhotopackModels()) {
                int photopackArtId = photopackModel.getArtId();
                int userPurchasedUnits = 0;

                for (OrderPartCalculation partCalc : part.getParts()) {
                    // Part content ids are strings, so the numeric article id is turned into a
                    // string before the comparison. Parts of other articles are ignored.
                    if (partCalc.getContentId().equals(
                            "" + photopackArtId)) {
                        userPurchasedUnits += partCalc.getQuantity();
                    }
                }

                if (userPurchasedUnits > 0) {

                    String articleName = cwResources.getArticleProvider().getName(photopackArtId);
                    // The article name is set only once, by the first order that uses this
                    // photopack.
                    if (photopackModel.getArtName() == null) {
                        photopackModel.setArtName(articleName);
                    }

                    // the used units must not exceed the amount left in the photopack
                    photopackModel.setUsedUnitsOfPhotopack(Math.min(photopackModel.getUsedUnitsOfPhotopack()
                            + userPurchasedUnits, photopackModel.getAmountBeforeOrdering()));

                    // Each matching order overwrites the shipping group, so the photopack ends up
                    // in the group of the last order that used it.
                    photopackModel.setShippingGroup(project.getShippingGroup());
                }

            }

            // set the price for the project
            project.setTotalPriceMoney(currentProjectPrice);

            cart.getProjects().add(project);
        }

        return cart;
    }

    /**
     * Waits for the workspace index, then looks up the entry whose Id combines the index's own id
     * with the content id. Both steps go through assertOk before the value is returned.
     */
    @Nullable
    public static DTO getDTOForProject(CWWorkspace ws, String contentId) {
        DataSource ds = ws.getIndexAsync().await().assertOk().get();
        return DS.get(ds, Id.create(ds.getId(), contentId)).assertOk().get();
    }

    private static class PhotoInfo {

        String artId;
        int    count;
        Money  costSingle;
        Money  cost;

    }

    /**
     * Selects what a description builder returns. NAME gives a title. SHORT gives the project name
     * alone, or only a part's name in the fallback builder. LONG adds one price line per part or
     * article group.
     */
    private enum MODEL_DESCRIPTION_TYPE {
        SHORT,
        LONG,
        NAME,
    }

    /**
     * With NAME this returns the localized photos title whatever the parts are. Otherwise it
     * starts with the name when one is given, stops there for SHORT, and for LONG appends one line
     * per part. Two parts and a name give "name\nline1\nline2".
     */
    private static String createDescriptionPhotos(final Context context, CWResources cwResources, OrderWithPartsCalculation part,
            MODEL_DESCRIPTION_TYPE modeldescriptiontype, String name) throws EntityNotFoundException {
        StringBuilder stringBuilder = new StringBuilder();

        if (modeldescriptiontype == MODEL_DESCRIPTION_TYPE.NAME) {
            return stringBuilder.append(context.getResources().getString(R.string.fotos)).toString();
        } else {
            if (name != null) {
                stringBuilder.append(name);
            }

            if (modeldescriptiontype == MODEL_DESCRIPTION_TYPE.SHORT) {
                return stringBuilder.toString();
            }

            stringBuilder.append("\n");
        }

        int descriptionIndex = 0;
        for (OrderPartCalculation orderPartCalculation : part.getParts()) {
            // Content ids are parsed as integer article ids, so a non-numeric id throws
            // NumberFormatException.
            final String name2 = cwResources.getArticleProvider().getName(Integer.parseInt(orderPartCalculation.getContentId()));

            // The price is rebuilt from the part's gross value in the article provider's currency
            // before formatting, with no asterisk marking.
            String price = Formatter.formatMoney(context, Money.moneyOf(cwResources.getArticleProvider().getCurrency(),
                    orderPartCalculation.getCost().getGross().getValue()), Asterisks.LEVEL_NONE);
            // A part that may not be multiplied shows name and price only. Other parts also show
            // their quantity in the add-on format.
            String descriptionText = !orderPartCalculation.isAllowedToBeMultiplied()
                    ? context.getString(R.string.basic_price_product_a, name2, price)
                    : context.getString(R.string.basic_price_addon,
                    orderPartCalculation.getQuantity(),
                    name2,
                    price
            );
            stringBuilder.append(
                    descriptionText);

            // Newlines go only between lines, so the result has no trailing newline.
            if (descriptionIndex < part.getParts().size() - 1) {
                stringBuilder.append("\n");
            }
            descriptionIndex++;
        }
        return stringBuilder.toString();

    }

    /**
     * Works like the photos builder for NAME and SHORT, but appends the name without a null check,
     * so StringBuilder writes the text "null" when the name is null. In LONG mode, parts with the
     * same content id are merged into one line.
     */
    private static String createDescriptionPrintCreative(final Context context, CWResources cwResources,
            OrderWithPartsCalculation part,
            MODEL_DESCRIPTION_TYPE modeldescriptiontype, String name) throws EntityNotFoundException {
        StringBuilder stringBuilder = new StringBuilder();

        if (modeldescriptiontype == MODEL_DESCRIPTION_TYPE.NAME) {
            return stringBuilder.append(context.getResources().getString(R.string.pl_product_creative_photos)).toString();
        } else {
            stringBuilder.append(name);

            if (modeldescriptiontype == MODEL_DESCRIPTION_TYPE.SHORT) {
                return stringBuilder.toString();
            }

            stringBuilder.append("\n");
        }

        // TreeMap orders groups by the content id string, so "100" is listed before "20".
        Map<String, Pair<Integer, Money>> createDescriptionHashMap = new TreeMap<>();

        for (OrderPartCalculation orderPartCalculation : part.getParts()) {
            Pair<Integer, Money> orderPartGroup = createDescriptionHashMap.get(orderPartCalculation.getContentId());
            // A repeated content id adds its quantity to the group, while the cost of the first
            // part seen for that id is kept.
            if (orderPartGroup != null) {
                int quantity = orderPartGroup.getFirst() + orderPartCalculation.getQuantity();
                createDescriptionHashMap.put(orderPartCalculation.getContentId(), new Pair<>(quantity, orderPartGroup.getSecond()));
            } else {
                createDescriptionHashMap.put(orderPartCalculation.getContentId(), new Pair<>(orderPartCalculation.getQuantity(), orderPartCalculation.getCost()
                        .getGross()));
            }
        }

        int descriptionIndex = 0;
        int descriptionCount = createDescriptionHashMap.keySet().size();
        for (String descriptionIndexString : createDescriptionHashMap.keySet()) {
            int i = Integer.parseInt(descriptionIndexString);
            final String articleName = cwResources.getArticleProvider().getName(i);

            Pair<Integer, Money> groupBeamtes = createDescriptionHashMap.get(descriptionIndexString);
            // The summed quantity is divided by the order count with integer division. Quantities
            // 4 and 2 with a count of 2 show as 3. A count of zero throws ArithmeticException.
            String descriptionText = context
                    .getResources().getString(R.string.basic_price_addon, groupBeamtes.getFirst() / part.getCount(), articleName,
                            Formatter.formatMoney(context, groupBeamtes.getSecond(), Asterisks.LEVEL_NONE));
            stringBuilder.append(
                    descriptionText);

            if (descriptionIndex < descriptionCount - 1) {
                stringBuilder.append("\n");
            }
            descriptionIndex++;
        }
        return stringBuilder.toString();
    }

    /**
     * Fallback builder used by most project types. In name-only mode it returns after the first
     * part: with NAME it appends that part's article name, and with SHORT or a single part it
     * appends the given name. Otherwise it lists each part with a trailing newline.
     */
    private static String createDescriptionOther(final Context context, CWResources cwResources, OrderWithPartsCalculation part,
            boolean addHandlingFeeText,
            MODEL_DESCRIPTION_TYPE modeldescriptiontype, String name) throws EntityNotFoundException {

        StringBuilder stringBuilder = new StringBuilder();

        // a single part or a non-long description only shows the name
        boolean showNameOnly = part.getParts().size() == 1 || modeldescriptiontype != MODEL_DESCRIPTION_TYPE.LONG;


        // Each part is checked against the article provider before anything is appended. In
        // name-only mode only the first part is checked, because the method returns inside the
        // first pass.
        for (OrderPartCalculation articlePurchaseSummary : part.getParts()) {

            int artId = Integer.parseInt(articlePurchaseSummary.getContentId());
            String articleName = cwResources.getArticleProvider().getName(artId);
            boolean isArticle = cwResources.getArticleProvider().hasArticle(artId);
            boolean isAddon = cwResources.getArticleProvider().hasAddon(artId);

            // A part id must be exactly one of article or add-on. An id known as neither, or as
            // both, raises InternalError.
            if (!isAddon && !isArticle) {
                throw new InternalError("you have to check and repair using cartmanager.scrubForCalculation");
            } else if (isArticle && isAddon) {
                throw new InternalError(artId + " is article AND addon at the same time");
            }
            // A single-part order, or any SHORT or NAME request, ends here. An empty part list
            // skips the loop and yields an empty string.
            if (showNameOnly) {
                if (modeldescriptiontype == MODEL_DESCRIPTION_TYPE.NAME) {
                    stringBuilder.append(articleName);
                } else {
                    stringBuilder.append(name);
                }
                return stringBuilder.toString();
            } else if (isArticle) {
                stringBuilder.append(name);
                stringBuilder.append("\n");
                // With the handling-fee flag the fixed count 26 is passed to the price-for string.
                // Without it, the plain price string is used.
                Integer amountPhotos = addHandlingFeeText ? 26 : null;
                if (amountPhotos != null) {
                    String description = context.getResources()
                            .getString(R.string.basic_price_for, amountPhotos,
                                    Formatter.formatMoney(context, articlePurchaseSummary.getCost().getGross(), Asterisks.LEVEL_NONE));
                    stringBuilder.append(description);
                }
                else
                {
                    String description = context.getResources()
                            .getString(R.string.basic_price_a,
                                    Formatter.formatMoney(context, articlePurchaseSummary.getCost().getGross(), Asterisks.LEVEL_NONE));
                    stringBuilder.append(description);
                }

                stringBuilder.append("\n");
            } else {
                stringBuilder
                        .append(
                                context.getResources()
                                .getString(R.string.basic_price_addon,
                                        articlePurchaseSummary.getQuantity(),
                                        articleName,
                                        Formatter.formatMoney(context, articlePurchaseSummary.getCost().getGross(), Asterisks.LEVEL_NONE))
                        );
                stringBuilder.append("\n");
            }
        }
        // In LONG mode with several parts every line, including the last, ends with a newline,
        // unlike the other two builders.
        return stringBuilder.toString();
    }
}
