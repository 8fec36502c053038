/*
 * Photobook edit engine that adds two things to the shared Cewe engine: add and remove pages
 * buttons, and photobook rules for dropping backgrounds, templates and text styles. The buttons
 * are drawn and scaled in drawViewToolCustom, but only when the current group is the one passed to
 * setLastPageGrpId. The touch engine reads their hit rects and enabled flags through the
 * PageButtons interface and pushes pressed states back through setToolMode. Backgrounds and
 * templates go to the left page, the right page or the cover through BookEditor. When a drop
 * section is chosen, they are applied to a list of page planes in one tracked background job.
 * After that job, listeners, history and previews are notified.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.DrawableContainer;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.TextStyle;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine.OnSetContentListener;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotobook;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.annotations.NotInMain;
import std.datasource.abstractions.dao.Id;

public class PEE_CewePhotobook extends PEE_Cewe implements PTE_CewePhotobook.PageButtons
{
    //def
    private static final int BTN_ENABLED = 0;
    /**
     * Child indices passed to DrawableContainer.selectDrawable to switch a button between its
     * enabled, disabled and pressed look.
     */
    private static final int BTN_DISABLED = 1;
    private static final int BTN_PRESSED = 2;

    //content
    private final ArtworkDrawerPhotobook mArtworkDrawer;
    private final BookEditor mBookEditor;
    private BackgroundProvider mBackgroundProvider;
    /**
     * Unscaled button height in pixels, fixed in the constructor; drawing multiplies it by the fit
     * scale.
     */
    private int mBtnAddRemHeight = 0;
    /**
     * Unscaled button width in pixels: 230 dip when a page price was found (room for the price
     * suffix), otherwise 200 dip.
     */
    private final int mBtnAddRemWidth;
    private DrawableContainer mBtnAddPages;
    private DrawableContainer mBtnRemovePages;
    /**
     * Starts false, so the remove text draws grey until setBtnRemEnabled(true) is called.
     */
    private boolean mBtnRemEnabled;
    private boolean mBtnAddEnabled = false;
    //PageButtons
    private GroupId mGrpIdLastPage;
    /**
     * One paint shared by both button labels; drawViewToolCustom changes its flags, size and color
     * on every pass.
     */
    private Paint mBtnAddRemTextPaint;
    private int mBtnAddRemTextSize;
    private String mBtnAddText;
    /**
     * Label widths measured once at the unscaled 16 dip text size; drawing multiplies them by the
     * same scale as the button to centre the text.
     */
    private float mBtnAddTextWidth;
    private String mBtnRemText;
    private float mBtnRemTextWidth;
    /**
     * Extra downward shift of the label baseline, in unscaled pixels.
     */
    private int mBtnAddRemTextPaddingTop;


    /**
     * Builds the button drawables and labels once. It looks up the page step and the price of one
     * page add-on for the book's article, because both go into the label texts.
     */
    public PEE_CewePhotobook(UIController controller, ImageController imageController, int initialTool,
                             float viewMatrixScale, AreaHelper areaHelper, BookEditor bookEditor,
                             SnapController snapController,
                             ImagePreviewsCallbacks imagePreviewsCallbacks,
                             ArtworkDrawerPhotobook artworkDrawer)
    {

        super(controller, controller.getGraphicsForEngines(), imageController, initialTool, viewMatrixScale, areaHelper,
                snapController, imagePreviewsCallbacks);

        Resources res = controller.getResources();

        //content
        mBookEditor = bookEditor;
        mArtworkDrawer = artworkDrawer;
        mBackgroundProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider();
        // Height is 30 dip on phones, 48 dip on big tablets and 40 dip on other screens.
        mBtnAddRemHeight = UIProperties.dipToPix(UIProperties.IsScreenSmarphone()
                ? 30 : (UIProperties.IsScreenTabletBig() ? 48 : 40));
        mBtnAddPages = (DrawableContainer) res.getDrawable(android.R.drawable.btn_default_small);
        // Width starts at 0; the real bounds are only set while drawing, so the hit rects have no
        // width until the buttons have been drawn once.
        mBtnAddPages.setBounds(0, 0, 0, mBtnAddRemHeight);
        mBtnAddPages.selectDrawable(BTN_ENABLED);

        mBtnRemovePages = (DrawableContainer) res.getDrawable(android.R.drawable.btn_default);
        mBtnRemovePages.setBounds(0, 0, 0, mBtnAddRemHeight);
        mBtnRemovePages.selectDrawable(BTN_ENABLED);




        //compute price for addition pages
        int pageStep = 8;
        // Stays null when no add-on exists or a lookup throws, which selects the narrower button
        // without a price.
        Money price = null;
        try
        {
            ArticleProvider ap = controller.getCEWE().getModule(CWMResources.class).getFactory()
                    .getArticleProvider();
            // If getArticleById throws, pageStep keeps its default of 8 and the catch below logs
            // the article id.
            pageStep = ap.getArticleById(bookEditor.getDocument().getArticleIdAsInt()).getPageStep();
            List<AddOn> addOns = ap.getAddOnsByArticle(bookEditor.getDocument().getArticleIdAsInt(),
                    AddonCategory.getAddonPagesForPageStep(pageStep));

            // Only the first add-on matching the page step is priced, using the first delivery
            // type and a quantity of 1.
            if (addOns.size() > 0)
            {
                DeliveryType defaultDeliveryType = ap.getDeliveryTypes().get(0);

                price = ap.getAddonPrice(bookEditor.getDocument().getArticleIdAsInt(), addOns.get(0).getId(), 1,
                        defaultDeliveryType);
            }
        } catch (EntityNotFoundException e)
        {
            // Only EntityNotFoundException is caught here; any other exception from the providers
            // leaves the constructor.
            LoggerFactory.getLogger(PEE_CewePhotobook.class)
                    .warn("failed to get additional Pages price for " + bookEditor.getDocument().getArticleIdAsInt());
        }

        mBtnAddRemTextSize = UIProperties.dipToPix(16);
        // With a price, labels read like the page text plus " (+price)" for adding and " (-price)"
        // for removing.
        if (price != null)
        {
            mBtnAddRemWidth = UIProperties.dipToPix(230);
            String priceString = Formatter.formatMoney(controller.getContext(), price);
            mBtnAddText = res
                    .getString(R.string.pb_button_add_pages_variable_count, pageStep) + " (+"
                    + priceString + ")";
            mBtnRemText = res
                    .getString(R.string.pb_button_remove_pages_variable_count, pageStep) + " (-"
                    + priceString + ")";
        }
        else
        {
            mBtnAddRemWidth = UIProperties.dipToPix(200);
            mBtnAddText = res
                    .getString(R.string.pb_button_add_pages_variable_count, pageStep);
            mBtnRemText = res
                    .getString(R.string.pb_button_remove_pages_variable_count, pageStep);
        }

        mBtnAddRemTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mBtnAddRemTextPaint.setFilterBitmap(true);
        mBtnAddRemTextPaint.setColor(Color.BLACK);
        mBtnAddRemTextPaint.setTextSize(mBtnAddRemTextSize);

        // Measuring must follow setTextSize, because measureText uses the paint's current size.
        mBtnAddTextWidth = mBtnAddRemTextPaint.measureText(mBtnAddText);
        mBtnRemTextWidth = mBtnAddRemTextPaint.measureText(mBtnRemText);

        mBtnAddRemTextPaddingTop = UIProperties.dipToPix(4);
    }





    @Override
    protected boolean drawViewToolCustom(Canvas c, boolean screenshotMode)
    {
        //draw buttons
        float progress = (float)getProjectGroupId().getLogicalPageNumber()/(float)mBookEditor.getLastDoublePage().getLogicalPageNumber();
        // progress is the current logical page number divided by that of the last double page. For
        // example, page 10 of 20 gives 0.5, round(2.5) is 3, and numberOfPages is 3; the max keeps
        // it at least 1 near the end.
        int ts = Math.round(5 * (1f-progress));
        int numberOfPages = Math.max(ts, 1);

        RuntimeContext.Screen screen = RuntimeContext.getInstance().getScreens().get(0);
        if (isPageButtonsVisible())
        {
            // Each button may take at most 40% of the page cut width at view scale. If the fixed
            // width is larger, scale shrinks both buttons and labels evenly: a 200 px limit
            // against a 460 px button gives a scale of about 0.43.
            RectF fullRectCut = getFullRectCut();
            float maxScale = 0.4f;
            float btnWidth = maxScale*fullRectCut.width()*mViewMatrixS;
            float scale = 1f;
            if (mBtnAddRemWidth > btnWidth)
            {
                //TODO better fit in size
                scale = btnWidth / mBtnAddRemWidth;
            }

            float posXF = 0.75f;
            // Left edge centres the scaled button at 75% of the scaled cut width, offset by the
            // cut's left edge.
            int l = (int) (fullRectCut.left + posXF * fullRectCut.width()*mViewMatrixS - mBtnAddRemWidth / 2 * scale);
            double posYF = 0.75;
            // Top edge places the bottom of the remove button at 75% of the scaled cut height; the
            // add button is stacked below it.
            int t = (int)(posYF*fullRectCut.height()*mViewMatrixS-scale*mBtnAddRemHeight);
            mBtnRemovePages.setBounds(l, t, (int) (l + mBtnAddRemWidth*scale), (int) (t + mBtnAddRemHeight*scale));

            mBtnRemovePages.draw(c);

            // The two text size halves cancel, so the baseline is t plus scale times (half the
            // height, integer-divided, plus top padding). For example, a height of 80 and padding
            // of 8 gives t + 48 × scale.
            int btnRemTextY = (int)(t + scale*(mBtnAddRemHeight / 2 - mBtnAddRemTextSize/2 + mBtnAddRemTextSize/2 + mBtnAddRemTextPaddingTop));
            // setFlags replaces all flags, which drops the anti-alias, dither and filter flags set
            // in the constructor, so anti-aliasing is switched back on right after.
            mBtnAddRemTextPaint.setFlags(Paint.LINEAR_TEXT_FLAG);
            mBtnAddRemTextPaint.setAntiAlias(true);
            // Text size is reset from the unscaled size on every pass, so scale does not compound
            // across draws.
            mBtnAddRemTextPaint.setTextSize(scale*mBtnAddRemTextSize);
            // Disabled buttons get grey text; the drawable's look is chosen separately in
            // setToolMode.
            mBtnAddRemTextPaint.setColor(mBtnRemEnabled ? Color.BLACK : 0xffaaaaaa);
            // Centres the label by taking half the measured width from the button's half width,
            // both scaled.
            int btnRemTextX = (int)(l + scale*(mBtnAddRemWidth / 2 - mBtnRemTextWidth/2f));
            c.drawText(mBtnRemText, btnRemTextX, btnRemTextY, mBtnAddRemTextPaint);

            int marginY = UIProperties.GetMargin();

            // The add button sits one scaled button height plus the scaled margin below the remove
            // button's top.
            int t2 = (int)(t + scale*(mBtnAddRemHeight + marginY));
            mBtnAddPages.setBounds(l, t2, (int) (l + mBtnAddRemWidth*scale), (int) (t2 + mBtnAddRemHeight*scale));
            mBtnAddPages.draw(c);

            mBtnAddRemTextPaint.setColor(mBtnAddEnabled ? Color.BLACK : 0xffaaaaaa);
            int btnAddTextY = (int)(t2 + scale*(mBtnAddRemHeight / 2 - mBtnAddRemTextSize/2 + mBtnAddRemTextSize/2 + mBtnAddRemTextPaddingTop));
            int btnAddTextX = (int)(l + scale*(mBtnAddRemWidth / 2 - mBtnAddTextWidth/2f));
            c.drawText(mBtnAddText, btnAddTextX, btnAddTextY, mBtnAddRemTextPaint);
        }

        // The buttons are painted before the base class drawing, so whatever the base class draws
        // lands over them.
        return super.drawViewToolCustom(c, screenshotMode);
    }





    // PageButtons

    @Override
    public Rect getViewHitRectBtnAddPages()
    {
        // The bounds from the last draw pass, in view coordinates, used by the touch engine for
        // hit testing.
        return mBtnAddPages.getBounds();
    }

    @Override
    public Rect getViewHitRectBtnRemPages()
    {
        return mBtnRemovePages.getBounds();
    }

    /**
     * The group whose view shows the page buttons; isPageButtonsVisible compares against it.
     */
    public void setLastPageGrpId(GroupId grpId)
    {
        mGrpIdLastPage = grpId;
    }

    /**
     * A null mode is ignored. Every other mode recomputes both drawables from the enabled flags,
     * so only the button named by the mode shows as pressed.
     */
    @Override
    public void setToolMode(PTE_CewePhotobook.ToolModePhotobook toolMode)
    {
        if(toolMode == null)
        {
            return;
        }
        switch (toolMode)
        {
            // Adding pages: add shows pressed; remove shows enabled or disabled by its flag.
            case ADD_PAGES:
                mBtnRemovePages.selectDrawable(mBtnRemEnabled ? BTN_ENABLED : BTN_DISABLED);
                mBtnAddPages.selectDrawable(BTN_PRESSED);
                break;
            case REM_PAGES:
                mBtnAddPages.selectDrawable(mBtnAddEnabled ? BTN_ENABLED : BTN_DISABLED);
                mBtnRemovePages.selectDrawable(BTN_PRESSED);
                break;
            // NONE clears any pressed look and shows both buttons by their enabled flags.
            case NONE:
                mBtnRemovePages.selectDrawable(mBtnRemEnabled ? BTN_ENABLED : BTN_DISABLED);
                mBtnAddPages.selectDrawable(mBtnAddEnabled ? BTN_ENABLED : BTN_DISABLED);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isPageButtonsVisible()
    {
        // Matches by identity (==), so visibility needs the very GroupId object passed to
        // setLastPageGrpId.
        return mPrjGroupId == mGrpIdLastPage;
    }

    @Override
    public boolean isButtonRemoveEnabled()
    {
        return mBtnRemEnabled;
    }

    @Override
    public boolean isButtonAddEnabled()
    {
        return mBtnAddEnabled;
    }

    /**
     * Changing a flag resets both buttons to mode NONE, which also clears a pressed look left from
     * a touch.
     */
    public void setBtnRemEnabled(boolean enabled)
    {
        mBtnRemEnabled = enabled;
        setToolMode(PTE_CewePhotobook.ToolModePhotobook.NONE);
    }

    public void setBtnAddEnabled(boolean enabled)
    {
        mBtnAddEnabled = enabled;
        setToolMode(PTE_CewePhotobook.ToolModePhotobook.NONE);
    }


    //override default
    @Override
    protected String getCurrentBackgroundId(RectF viewInsetF)
    {
        // A drop is on the right page when its inset centre lies right of the full cut's centre;
        // an exact tie counts as left.
        boolean isRight = viewInsetF.centerX()>(getFullRectCut()).centerX();

        if(isRight)
        {
            return mBookEditor.getRightBackgroundAreaId(getProjectGroupId());
        }
        else
        {
            return mBookEditor.getLeftBackgroundAreaId(getProjectGroupId());
        }
    }


    @Override
    protected ListenableFuture<List<String>> setBackground(final Object object, final RectF viewInsetF)
    {

        // Runs the change as a GCD task and returns the list of strings that BookEditor's setter
        // yields. object must implement IBackground, otherwise the cast fails inside the task.
        return GCD.submit("setBackground", new Callable<List<String>>()
        {
            @Override
            public List<String> call() throws Exception
            {
                Id styleId = ((AbsAdapterBackgrounds.IBackground)object).getUri();
                // The cover takes a single cover background whatever side was hit; other groups
                // pick the side with the same centre test as getCurrentBackgroundId.
                if(mPrjGroupId == GroupId.Cover)
                {
                    return mBookEditor.setProductionBackgroundCover(styleId);
                }
                else
                {
                    boolean isRight = viewInsetF.centerX()>(getFullRectCut()).centerX();

                    if(isRight)
                    {
                        return mBookEditor.setProductionBackgroundRight(mPrjGroupId, styleId);
                    }
                    else
                    {
                        return mBookEditor.setProductionBackgroundLeft(mPrjGroupId, styleId);
                    }
                }
            }
        });

    }



    @Override
    protected boolean isAreaInPlane(Area obj, RectF plane)
    {

        // Plane membership is decided by BookEditor's marked-plane test instead of the base class
        // rule.
        return BookEditor.isAreaInMarkedPlane(obj, plane);
    }




    @NotInMain
    @Override
    protected void setAreaPropertiesForNewArea(Area area)
    {
        // Base class properties are applied first; BookEditor then adds its photobook properties
        // with no extra arguments.
        super.setAreaPropertiesForNewArea(area);
        try
        {
            mBookEditor.setAreaProperties(area, null, null);
        }
        catch (InterruptedException e)
        {
            // Failures are only printed or logged and not rethrown, so the new area keeps just the
            // base class properties.
            e.printStackTrace();
        } catch (ApplicationException e)
        {
            Log.e(getClass(), "Failed to set area properties", e);
        }
    }

    @NotInMain
    @Override
    protected void setAreaPropertiesAfterSetTemplate(String[] areaIdsEdited)
    {
        super.setAreaPropertiesAfterSetTemplate(areaIdsEdited);
        try
        {
            // After a template is set, BookEditor fills the empty areas of the current group with
            // its properties.
            mBookEditor.applyPropertiesToEmptyAreas(getProjectGroupId());
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        } catch (ApplicationException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSetTemplate(String[] areaIdsEdited)
    {
        // Only forwards to the base class; the template branch of setContent calls this once per
        // target plane.
        super.onSetTemplate(areaIdsEdited);
    }

    /**
     * Templates and backgrounds dropped with a chosen section are turned into a list of group and
     * plane targets and applied in one tracked job. Text styles go straight to an area; every
     * other case falls through to the base class.
     */
    @Override
    public boolean setContent(Object object, Vec2f downPointF, OnSetContentListener done)
    {
        List<ToApply> toApply = null;
        if((object instanceof Template || object instanceof AbsAdapterBackgrounds.IBackground) && mSetContentSection != null)
        {
            switch (mSetContentSection)
            {
                // Every group but the cover adds its left and right cut planes, each only when
                // BookEditor reports that side as not empty.
                case APPLY_TO_ALL_PAGES:
                    toApply = new LinkedList<>();
                    for(Group group : ((ProjectDocument)mProject.getModel().get()).getGroups())
                    {
                        if(group.getId().equals(GroupId.Cover))
                        {
                            continue;
                        }
                        if(!mBookEditor.isLeftPageEmpty(group.getId()))
                        {
                            toApply.add(new ToApply(group.getId(),PlaneType.LeftPageCut));
                        }
                        if(!mBookEditor.isRightPageEmpty(group.getId()))
                        {
                            toApply.add(new ToApply(group.getId(),PlaneType.RightPageCut));
                        }
                    }
                    break;
                // A single side that BookEditor reports empty yields an empty list rather than
                // null, so the drop is still handled here and does not fall through to the base
                // class.
                case APPLY_TO_LEFT_PAGE:
                    if(mBookEditor.isLeftPageEmpty(getProjectGroupId()))
                    {
                        toApply = new LinkedList<>();
                    }
                    else
                    {
                        toApply = new LinkedList<>();
                        toApply.add(new ToApply(getProjectGroupId(), PlaneType.LeftPageCut));
                    }
                    break;
                case APPLY_TO_RIGHT_PAGE:
                    if(mBookEditor.isRightPageEmpty(getProjectGroupId()))
                    {
                        toApply = new LinkedList<ToApply>();
                    }
                    else
                    {
                        toApply = new LinkedList<>();
                        toApply.add(new ToApply(getProjectGroupId(), PlaneType.RightPageCut));
                    }
                    break;
                case APPLY_TO_CURRENT_PAGE:
                    toApply = new LinkedList<>();
                    if(!mBookEditor.isLeftPageEmpty(getProjectGroupId()))
                    {
                        toApply.add(new ToApply(getProjectGroupId(), PlaneType.LeftPageCut));
                    }
                    if(!mBookEditor.isRightPageEmpty(getProjectGroupId()))
                    {
                        toApply.add(new ToApply(getProjectGroupId(), PlaneType.RightPageCut));
                    }
                    break;
                default:
                    // Any section not listed aborts with an exception.
                    throw new NotYetImplementedException("Unknown dropsection!");

            }
        }
        else if(object instanceof Text)
        {
            // text style goes to the marked area, or to a new one at the drop point
            Area marked = mObjMarked;
            // The style is applied to the marked area, or to a new HTML area created at the drop
            // point. This returns before mSetContentSection is cleared.
            return setDesignStyleTextProperties(marked == null ? createAreaHtml(downPointF).getArea() : marked,
                    (Text) object, done);
        }
        // The section is used for one drop only; the next drop needs a new section or takes the
        // default route.
        mSetContentSection = null;

        // A null list means no section was chosen or the object is neither template nor
        // background.
        if(toApply==null)
        {
            return super.setContent(object, downPointF, done);
        }

        boolean consumed = false;
        if(object instanceof Template)
        {
            Template content = (Template)object;

            // onTemplate fires before any work; onTemplateSet fires later from the job's success
            // or failure callback.
            if(mListenerOnTemplate!=null)
            {
                mListenerOnTemplate.onTemplate(content);
            }

            // For each target, the plane's inset rect is read from the project document, the
            // template is laid out there, and onSetTemplate gets the edited area ids.
            Future sub = applyToEach(apply ->
            {
                RectF plane = (((ProjectDocument)mProject.getModel().get())).getPlane(apply.group, apply.plane).getInset().asRectF();
                String[] areaId = setLayout(content, plane);
                onSetTemplate(areaId);
                return true;
            }, toApply);

            // The drop counts as consumed even when no job future comes back.
            consumed = true;

            // Without a future, no callback runs: onTemplateSet, done and the preview refresh are
            // all skipped.
            if(sub!=null)
            {
                final List<ToApply> finalToApply = toApply;
                // The job is registered as not cancelable, with its progress shown at once.
                mController.getFutureManager()
                        .prepare(sub)
                        .setCancelable(false)
                        .setProgressDelay(0)
                        .attach()
                        .addCallback(new FutureCallback<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean result)
                    {
                        if (object instanceof Template)
                        {
                            if (mListenerOnTemplate != null)
                            {
                                mListenerOnTemplate.onTemplateSet((Template)object);
                            }
                        }
                        mController.post(() -> dispatchOnDirtyObjectsAll());

                        // More than two targets are recorded as one multiple-backgrounds history
                        // step. One double page with both sides set gives 2 targets, so it stays
                        // SET_CONTENT; three or more sides give MULTIPLE_BACKGROUNDS_CHANGED.
                        if (finalToApply.size() > 2)
                        {
                            if (done != null)
                            {
                                done.onSetContent(Optional.none(), HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
                            }
                        } else
                        {
                            if (done != null)
                            {
                                done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                            }
                        }
                        // Previews are refreshed per target, so a group with both sides targeted
                        // is invalidated twice.
                        for(ToApply apply : finalToApply)
                        {
                            onPreviewInvalidated(apply.group);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        // On failure the template listener and done are still called, so callers
                        // are not left waiting, but previews are not refreshed.
                        if (object instanceof Template)
                        {
                            if (mListenerOnTemplate != null)
                            {
                                mListenerOnTemplate.onTemplateSet((Template)object);
                            }
                        }
                        mController.post(() -> dispatchOnDirtyObjectsAll());
                        if (done != null)
                        {
                            done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                        }
                    }
                });
            }
        }
        else if(object instanceof AbsAdapterBackgrounds.IBackground)
        {
            final AbsAdapterBackgrounds.IBackground content = (AbsAdapterBackgrounds.IBackground)object;
            Future sub = applyToEach(apply -> {
                // The cover takes the cover setter. Other groups are set by plane; a plane other
                // than the left or right cut changes nothing.
                if (apply.group==GroupId.Cover)
                {
                    mBookEditor.setProductionBackgroundCover(content.getUri());
                } else
                {
                    if (apply.plane == PlaneType.LeftPageCut)
                    {
                        mBookEditor.setProductionBackgroundLeft(apply.group, content.getUri());
                    } else if (apply.plane == PlaneType.RightPageCut)
                    {
                        mBookEditor.setProductionBackgroundRight(apply.group, content.getUri());
                    }
                }
                return true;
            }, toApply);

            consumed = true;

            if(sub!=null)
            {
                final List<ToApply> finalToApply = toApply;
                mController.getFutureManager()
                        .prepare(sub)
                        .setCancelable(false)
                        .setProgressDelay(0)
                        .attach()
                        .addCallback(new FutureCallback<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean result)
                    {
                        if (object instanceof Template)
                        {
                            if (mListenerOnTemplate != null)
                            {
                                mListenerOnTemplate.onTemplateSet((Template)object);
                            }
                        }
                        mController.post(() -> dispatchOnDirtyObjectsAll());

                        // Same history rule as for templates: more than two targets become
                        // MULTIPLE_BACKGROUNDS_CHANGED.
                        if (finalToApply.size() > 2)
                        {
                            if (done != null)
                            {
                                done.onSetContent(Optional.none(), HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
                            }
                        } else
                        {
                            if (done != null)
                            {
                                done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                            }
                        }
                        // Each target group's preview is invalidated once per targeted side.
                        for (ToApply apply : finalToApply)
                        {
                            onPreviewInvalidated(apply.group);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        if (object instanceof Template)
                        {
                            if (mListenerOnTemplate != null)
                            {
                                mListenerOnTemplate.onTemplateSet((Template)object);
                            }
                        }
                        // Failure still marks objects dirty and reports SET_CONTENT to done.
                        mController.post(() -> dispatchOnDirtyObjectsAll());
                        if (done != null)
                        {
                            done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                        }
                    }
                });
            }
        }
        return consumed;
    }

    @Override
    protected boolean setContent(Area obj, Object content, OnSetContentListener done)
    {
        // Text design styles on a known area skip the base class; any other content goes through
        // it.
        if (content instanceof Text)
        {
            return setDesignStyleTextProperties(obj, (Text) content, done);
        } else
        {
            return super.setContent(obj, content, done);
        }
    }

    protected boolean setDesignStyleTextProperties(Area obj, Text content, OnSetContentListener done)
    {
        // Applies the style's text rule to the area's HTML abstraction, then marks all objects
        // dirty at once on the calling thread. It reports the area id to done and always returns
        // true.
        AreaProperties.applyTextRule(obj.getAbstraction(AreaHtml.class), content);
        dispatchOnDirtyObjectsAll();
        if (done != null)
        {
            done.onSetContent(Optional.some(obj.getId()), HistoryAction.SET_CONTENT);
        }
        return true;
    }

    @Override
    public TextStyle getTemplateFontConfig()
    {
        // No template font config exists in the photobook engine, so this always returns null.
        return null;
    }
}
