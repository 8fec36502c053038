/*
 * Coordinates the floating edit tools of the project editor. These are one context menu bar per
 * area type (image, HTML text, SVG), plus effect, border and font-settings windows and a split
 * before/after effect preview. open() picks the bar that matches the selected area's type, binds a
 * render-element observer to that area and starts an auto-hide timer on the main thread; show(),
 * hide(), toggle() and close() then move the same set of views between states. Button callbacks
 * from the bars and windows are routed to the project engine controller, which performs the edits,
 * previews and undo snapshots. The host attaches the views from getViews() and drives onMeasure()
 * and onLayout(), which place each visible tool on the side of the selected area with the most
 * free room.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.effects.FilmStrip;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.listener.RunnableDebounced;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.exif.ExifTags;
import de.brilaro.android.views.exif.IPrettyPathProvider;
import de.brilaro.android.views.exif.ViewExif;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.BorderAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.ExifWhiteList;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.AbsRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.borders.ViewMenuBorder;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.ViewEffectsPreview;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.ViewMenuEffect;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBase;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * A subclass that opens HtmlWithAddress areas must override getMenuBarForHtmlWithAddress(),
 * because the version here throws. A subclass may also override getVideoQRPublicDisclaimer() to
 * add a text below the storage choices in the video dialog.
 */
public class MenuBarController {
    /**
     * Tracks running effect and border preview computations for the area opened last, so that the
     * effect and border windows can show a loading icon. open() rebinds it and close() detaches
     * it.
     */
    MyRenderElementObserver myRenderElementObserver = new MyRenderElementObserver();
    /**
     * Holds every view built in createMenuBar(), in creation order: preview, image bar, HTML bar,
     * SVG bar, effect window, border window, font window. getViews() hands this list to the host
     * so that it can attach them.
     */
    protected List<View> mAllViews = new ArrayList<>();
    /**
     * The bar currently in use. It starts as the image bar, and open() replaces it with the bar
     * that matches the area type. Most show, hide, measure and layout calls act on this bar only.
     */
    private AbsMenuBar mMenuBar;
    private MenuBarImage mMenuBarImage;
    private MenuBarHtml mMenuBarHtml;
    private MenuBarSVG mMenuBarSVG;
    private ViewMenuFontSettings mMenuFontSettings;
    /**
     * Remembers that the font window was opened from the HTML bar, so that show() reopens that
     * window instead of the bar. It is reset to MENU_NONE whenever the bar itself is shown, opened
     * or closed.
     */
    private MenuEnum mCurrentMenu = MenuEnum.MENU_NONE;
    private ViewMenuEffect mMenuWndEffect;
    private ViewMenuBorder mMenuWndBorder;
    private UIS_Editor mEditor;
    private RectF mLayoutRectMenuBar = new RectF();
    private ViewEffectsPreview mViewEffectsPreview;
    // Id of the area the menu bar was opened for
    private String mCurrentArea;
    /**
     * Visibility flag written by show(), hide(), open(), close() and toggle(). toggle() reads it
     * to decide whether to hide or show.
     */
    private boolean mIsShown = true;

    /**
     * Main-looper handler used only for the auto-hide timer, so mRunHide runs on the UI thread.
     */
    private  final Handler mHandler;
    /**
     * Posted by autoHide(). It hides the tools only when none of the effect, border or font
     * windows is open, so an open sub-window keeps everything on screen past the timeout.
     */
    private Runnable mRunHide = new Runnable() {
        @Override
        public void run() {
            if(!mMenuWndEffect.isVisible() && !mMenuWndBorder.isVisible() && !mMenuFontSettings.isVisible()) {
                hide();
            }
        }
    };

    /**
     * Minimum auto-hide delay in milliseconds. autoHide() raises it to one second per button of
     * the current bar when that is longer.
     */
    private static final long TIME_AUTO_HIDE = 3000;
    /**
     * Pixel margin kept from the screen edges when tool positions are clamped, taken from the
     * app's standard padding.
     */
    private final int MARGIN_SCREEN;
    /**
     * Gap in pixels (20 dip converted) between the selected area and a tool placed beside it.
     */
    private final int MARGIN_BETWEEN_BOX;
    private final CWProject<? extends ProjectDocument> mProject;


    public MenuBarController(UIS_Editor editor, CWProject<? extends ProjectDocument> project, ImageController imageController) {
        mEditor = editor;
        mProject = project;
        // The handler is bound to the main looper whichever thread builds the controller.
        mHandler = new Handler(Looper.getMainLooper());

        MARGIN_SCREEN = UIProperties.GetPadding();
        MARGIN_BETWEEN_BOX = UIProperties.dipToPix(20);

        // Must come after mEditor and mProject are set, because building the views reads the
        // editor's context, recent-colour controller and project.
        createMenuBar(imageController);
    }

    public Context getContext() {
        return mEditor.getContext();
    }

    private AbsPrjEngineCtrl<? extends ProjectDocument> getPrjEngineCtrl() {
        return mEditor.getPrjEngineCtrl();
    }

    /**
     * Builds one listener for the delete, z-order and border buttons that the image, HTML and SVG
     * bars share. It is protected so that a subclass can return its own.
     */
    protected AbsMenuBar.MenuBarListener createMenuBarListener() {
        return new AbsMenuBar.MenuBarListener<AreaBase>() {
            @Override
            public boolean onAreaDelete( AreaBase areaBase ) {
                // Missing area, area data or id is logged, and the delete still goes through the
                // ordinary removal path rather than being dropped.
                if(areaBase == null){
                    LoggerFactory.getLogger(MenuBarController.class).error("areabase == null!");
                    return tryRemovingContent();
                } else if(areaBase.getArea() == null){
                    LoggerFactory.getLogger(MenuBarController.class).error("areabase.getArea() == null!");
                    return tryRemovingContent();
                } else if(areaBase.getArea().getId() == null){
                    LoggerFactory.getLogger(MenuBarController.class).error("areabase.getArea().getId() == null!");
                    return tryRemovingContent();
                }

                // Areas whose id starts with the signature-text prefix are cleared with
                // removeContent(true), the tools are hidden, and the method reports true.
                if(areaBase.getArea().getId().startsWith(UID.SIGNATURE_TEXT)) {
                    // areaBase ist ein Text aus der Unterschriftenleiste
                    getPrjEngineCtrl().removeContent(true);
                    MenuBarController.this.hide();
                    return true;
                } else {
                    return tryRemovingContent();
                }
            }

            // Tries removeContent(false) first. On a null result the whole area is deleted, the
            // tools are hidden and true is returned. On a non-null result the area stays and false
            // is returned.
            private boolean tryRemovingContent() {
                String removedArea = getPrjEngineCtrl().removeContent(false);

                if(removedArea == null) {
                    getPrjEngineCtrl().delete();
                    hide();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onAreaUp() {
                // Both z-order buttons forward to the engine controller and return its answer
                // unchanged.
                return getPrjEngineCtrl().changeZUp();
            }

            @Override
            public boolean onAreaDown() {
                return getPrjEngineCtrl().changeZDown();
            }

            @Override
            public boolean onAreaBorder(AreaBase areaBase) {
                // The bar is hidden before the border window opens, so the two are not on screen
                // together. The window gets the area's current border settings, or null when there
                // are none, and the method returns false.
                mMenuBar.hide(false);

                AreaBorder areaBorder = areaBase.getArea().getAbstraction(AreaBorder.class);

                if(areaBorder.getBorderSettings() != null) {
                    mMenuWndBorder.setSettings(areaBorder.getBorderSettings());
                } else {
                    mMenuWndBorder.setSettings(null);
                }
                mMenuWndBorder.show(null);

                return false;
            }
        };
    }

    /**
     * Creates every tool view, registers it in mAllViews, and wires each bar and window to the
     * engine controller. The image controller parameter is used only by the video dialog to decode
     * video info.
     */
    private void createMenuBar(final ImageController mImageController) {
        mViewEffectsPreview = new ViewEffectsPreview(mEditor.getContext());
        mAllViews.add(mViewEffectsPreview);
        // Dragging the split line in the preview view moves the engine's effect comparison split
        // to the same position.
        mViewEffectsPreview.setListener(new ViewEffectsPreview.PreviewListener() {
            @Override
            public void onSplitterDrag(float pos) {
                getPrjEngineCtrl().setEffectPreviewSplitterPos(pos);
            }
        });

        // Image Menu
        mMenuBarImage = new MenuBarImage(mEditor, mProject);
        // The image bar is the starting bar until open() picks another.
        mMenuBar = mMenuBarImage;
        mAllViews.add(mMenuBarImage);

        mMenuBarHtml = new MenuBarHtml(mEditor, mProject);
        mAllViews.add(mMenuBarHtml);

        mMenuBarSVG = new MenuBarSVG(mEditor, mProject);
        mAllViews.add(mMenuBarSVG);

        // Effect Menu
        mMenuWndEffect = new ViewMenuEffect(mEditor.getContext(), mEditor.getRecentColorController(), mEditor);
        mAllViews.add(mMenuWndEffect);

        // Border Menu
        mMenuWndBorder = new ViewMenuBorder( mEditor );
        mAllViews.add(mMenuWndBorder);

        // Font Settings
        mMenuFontSettings = new ViewMenuFontSettings(mEditor);
        mAllViews.add(mMenuFontSettings);

        // One listener object serves all three bars, so delete, z-order and border behave the same
        // for every area type.
        AbsMenuBar.MenuBarListener listener = createMenuBarListener();
        mMenuBarImage.setListener(listener);

        mMenuBarImage.setListenerImage(new MenuBarImage.IMenuBarImage() {
            @Override
            public void onAreaEffect() {
                // The bar is hidden, then the effect window opens. Its onShow listener below
                // starts the engine preview before the window appears.
                mMenuBar.hide(false);
                mMenuWndEffect.show(null);
            }

            @Override
            public void onAreaVideoRemoveStorage(final AreaImage image) {
                // Areas sharing the video's set-meta marker are looked up before delete(), while
                // the selected image area is still in the project.
                List<Area> sameAreas = AreaHelper.CreateWithProject(mProject).findAreasWithSameMeta(image.getArea(), getVideoMetaTag(image.getArea()));

                getPrjEngineCtrl().delete();
                hide();
                DialogBuilderFactory.showMessageDialog(getPrjEngineCtrl().getController().getContext(), null, TextRes.from(R.string.video_dlg_msg_delete_qrcode));

                // Only the first matching area is changed. Its first film-strip effect is removed,
                // and the edited list is written back with setImageEffects().
                if (sameAreas.size()>0){
                    AreaImage imageSameMeta = sameAreas.get(0).getAbstraction(AreaImage.class);
                    List<FilterSettings> filters = imageSameMeta.getImageEffects();

                    if (filters != null) {
                        for (Iterator<FilterSettings> it = filters.iterator(); it.hasNext(); ) {
                            FilterSettings one = it.next();
                            if (one instanceof FilmStrip.SettingsFilmStrip) {
                                it.remove();
                                break;
                            }
                        }

                        imageSameMeta.setImageEffects(filters);
                    }
                }
            }

            @Override
            public void onAreaDetails(final AreaImage rImage) {
                // The file shown defaults to the area's image id. The EXIF tags to display come
                // from the white list.
                Id id = rImage.getImage();
                final List<ExifTags> exifTagsList = ExifWhiteList.getWhiteList();

                PropertiesVideo videoFromQR = mMenuBarImage.getVideoFromQR(rImage.getArea());
                // For an image linked to a QR video whose data source the source manager can't
                // guess, the details show the video file instead, and the file-size tag is dropped
                // from the list.
                if (videoFromQR != null) {
                    if (!SourceManager.get().guessSourceByDataSourceId(id.getDataSourceId()).isPresent()) {
                        id = videoFromQR.getVideoURI();

                        //remove filesize tag from details, when it is a video from storage!
                        if (exifTagsList.contains(ExifTags.FileSize)) {
                            exifTagsList.remove(ExifTags.FileSize);
                        }
                    }
                }

                final Context ctx = mEditor.getContext();
                // The id is resolved with authorisation first. The count-1 plural string is the
                // message used when the file can't be accessed. The dialog opens only in the
                // completion callback, using the resolved DTO's DTId.
                getPrjEngineCtrl().getController().
                        resolveDoAuth(  mProject.getDSPool(),
                                        id, ctx.getResources().getQuantityString(R.plurals.pb_check_files_could_not_access, 1))
                .addCallback(new PostFutureCallback<DTO>() {
                    @Override
                    protected void onCompleted(DTO dto) {
                        ViewExif.showAsAlertDialog(ctx,
                                mEditor.getProject().getDSPool(),
                                dto.get(DTId.class).get(),
                                ctx.getString(R.string.dlg_details),
                                exifTagsList,
                                true,
                                new IPrettyPathProvider() {
                                    @Override
                                    public String getPrettyPath(Id id) {
                                        String path = SM.guessMostReadableSourceAndPath(getContext(), id);

                                        // Cuts the readable path down to its folder and keeps the
                                        // final slash, so a/b/c.jpg gives a/b/. A path without a
                                        // slash is returned unchanged.
                                        if (path.contains("/")) {
                                            return path.substring(0, path.lastIndexOf('/') + 1);
                                        } else {
                                            return path;
                                        }
                                    }
                                }, new ExceptionCallback() {
                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        // The error dialog is built on the main thread. Its retry
                                        // action calls onAreaDetails again with the same area,
                                        // which repeats the resolve and the dialog.
                                        Task.create(Exec.inMain(), () -> {
                                            DefaultFutureManager.showExceptionDialog(ctx,
                                                    throwable,
                                                    () -> onAreaDetails(rImage),
                                                    null,
                                                    null);

                                            return Result.none();
                                        });
                                    }
                                });
                    }
                });
            }

            @Override
            public void onAreaDraw(AreaImage rImage) {
                CWMCustomization customizationModule = mEditor.getController().getCEWE()
                                .getModule(CWMCustomization.class);
                customizationModule.getConfiguration();
                // Side buttons are switched off before draw mode starts for this area. The HTML
                // bar's onAreaDraw does the same for text areas.
                mEditor.getPrjEngineCtrl().getEngineEdit().disableSideButtons();
                mEditor.getDrawController().enableDrawMode(rImage.getArea());
            }

            // Scans the area's AREA_SET_META markers in order and returns the first one equal to
            // the set-meta value of any PropertiesVideo in the area's document. Returns null when
            // none matches.
            private String getVideoMetaTag(final Area area) {
                for (String tag : area.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                    for ( PropertiesVideo prop : area.getParentDocument().getProperties(PropertiesVideo.class)) {
                        final String metaTag = prop.getAreaSetMeta();
                        if (metaTag.equals(tag)) {
                            return tag;
                        }
                    }
                }

                return null;
            }

            @Override
            public void onAreaEditVideo(final AreaImage rImage, final PropertiesVideo video, final RunnableOnce onDone) {
                // Video info is decoded for the frame at fraction 0.0, the start, before the work
                // moves to the main thread. The dialog later reads the video's length and rotated
                // size from it.
                final var rInfo = mImageController.decodeVideoInfo(video.getVideoURI(), VideoCreatorQueue.VideoFrameIndex.fromFraction(0.0));
                // Build and show the dialog on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = mEditor.getContext();
                        // The group given to setVideoStorageOption is the engine's current project
                        // group, fetched once when the dialog is built.
                        final Group group = getPrjEngineCtrl().getData().getGroup(getPrjEngineCtrl().getCurrentPrjGrpId());

                        final LinearLayout layout = new LinearLayout(ctx);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        int padding = UIProperties.GetPadding();

                        final TextView txtAdditionInfo = new TextView(ctx);
                        txtAdditionInfo.setPadding(padding, 0, 0, padding);
                        // Videos with a max quadratic size of at least 1280, the value
                        // configureTranscoding() sets, get the HD info text; smaller ones get the
                        // normal text.
                        int areaSetMinSquare = video.getMaxQuadraticSize();
                        if (areaSetMinSquare >= 1280){
                            txtAdditionInfo.setText(R.string.assetloader_video_addition_info_hd);
                        } else {
                            txtAdditionInfo.setText(R.string.assetloader_video_addition_info);
                        }
                        layout.addView(txtAdditionInfo);

                        // Storage categories in radio-button order. The OK handler maps the
                        // checked index back to this list, and an index equal to its size means
                        // the last, no-storage button.
                        final List<AddonCategory> addonCategories = new ArrayList<>();
                        final RadioGroup radioGroup = new RadioGroup(ctx);

                        // A video longer than five minutes gets only an error text. No radio group
                        // is added and the category list stays empty, so OK later calls
                        // setVideoStorageOption with null.
                        if (rInfo.get().getLength().getAs(Scalar.UnitTime.MINUTES).doubleValue() > 5.0){
                            final TextView txtError = new TextView(ctx);
                            txtError.setTextColor(Color.RED);
                            txtError.setPadding(padding, 0, 0, padding);
                            txtError.setText(ctx.getString(R.string.assetloader_error_video_length_exceeded, 5));
                            layout.addView(txtError);

                        } else {
                            try {
                                boolean isQRCodeForVideo = true;
                                // For the stamp user area the storage buttons are still built, but
                                // disabled.
                                if (rImage != null && rImage.getArea().getId().equals(UID.STAMP_USERAREA)) {
                                    isQRCodeForVideo = false;
                                }
                                CWResources resources = mEditor.getCEWE().getModule(CWMResources.class).getFactory();
                                // The category currently set for this video in the group. Its
                                // button starts checked.
                                AddonCategory currentCategory = UtilArea.getVideoStorage(resources, group, video);

                                int articleID = mProject.getModel().get().getArticleIdAsInt();
                                addonCategories.addAll(resources.getArticleProvider().getAddonCategories(articleID, PEE_Cewe.ADDONS_VIDEO_STORAGE));
                                // Sorting fixes the button order, and with it the index mapping
                                // used when OK is pressed.
                                Collections.sort(addonCategories);
                                List<AddOn> articleAddons = resources.getArticleProvider().getAddOnByArticle(articleID);
                                DeliveryType deliveryType = UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(resources.getArticleProvider(), articleID);

                                boolean isAnythingChecked = false;
                                for (AddonCategory videoStorageAddon : addonCategories) {
                                    RadioButton btnAddon = new AppCompatRadioButton(ctx);

                                    // Price label: the first article add-on whose categories
                                    // include this one supplies the formatted price for quantity
                                    // 1, using the mail-order or first available delivery type. A
                                    // question mark stays when none matches.
                                    String strPrice = "?";
                                    outer:
                                    for (AddOn addOn : articleAddons) {
                                        for (AddonCategory cat : resources.getArticleProvider().getAddonCategories(addOn.getId())) {
                                            if (cat == videoStorageAddon) {
                                                strPrice = Formatter.formatMoney(getContext(), resources.getArticleProvider().getAddonPrice(articleID, addOn.getId(), 1, deliveryType));
                                                break outer;
                                            }
                                        }
                                    }
                                    btnAddon.setText(getCategoryTranslation(videoStorageAddon, strPrice));

                                    // Generate a temporary View ID to hopefully prevent any overlaps
                                    btnAddon.setId(AbsUIS.generateViewId());

                                    // Storage options can't be chosen for the stamp user area
                                    if (!isQRCodeForVideo) {
                                        btnAddon.setEnabled(false);
                                    }

                                    radioGroup.addView(btnAddon);

                                    // Categories are compared with ==, which suffices because
                                    // AddonCategory values are enum constants, as the switch in
                                    // getCategoryTranslation shows.
                                    if (videoStorageAddon == currentCategory) {
                                        radioGroup.check(btnAddon.getId());
                                        isAnythingChecked = true;
                                    }
                                }

                                // The last button means no storage. Its text reads remove only for
                                // an area marked as the QR code for video storage that has no
                                // other area with the same set-meta value; otherwise it reads
                                // photo only.
                                boolean isQRCodeArea = rImage.getArea().getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE);
                                boolean anyQRWithThisMetaAreaFound = false;
                                if (isQRCodeArea) {
                                    List<Area> sameAreas = AreaHelper.CreateWithProject(mProject).findAreasWithSameMeta(rImage.getArea(), getVideoMetaTag(rImage.getArea()));
                                    if (sameAreas.size() > 0) {
                                        anyQRWithThisMetaAreaFound = true;
                                    }
                                }

                                // This button is added after all category buttons, so its index in
                                // the group equals the category count.
                                RadioButton btnAddon = new AppCompatRadioButton(ctx);
                                if (!isQRCodeArea) {
                                    btnAddon.setText(getContext().getText(R.string.assetloader_video_duration_just_foto));
                                } else {
                                    if(anyQRWithThisMetaAreaFound) {
                                        btnAddon.setText(getContext().getText(R.string.assetloader_video_duration_just_foto));
                                    } else {
                                        btnAddon.setText(getContext().getText(R.string.assetloader_video_remove));
                                    }
                                }

                                radioGroup.addView(btnAddon);
                                btnAddon.setId(AbsUIS.generateViewId());

                                // If no category button matched the current category, the
                                // no-storage button is checked instead.
                                if (!isAnythingChecked) {
                                    radioGroup.check(btnAddon.getId());
                                }
                                layout.addView(radioGroup);

                                // The disclaimer is empty in this class, so this text appears only
                                // when a subclass returns one.
                                if (!getVideoQRPublicDisclaimer().isEmpty()) {
                                    final TextView txtPublicDisclaimer = new TextView(ctx);
                                    txtPublicDisclaimer.setText(getVideoQRPublicDisclaimer());
                                    txtPublicDisclaimer.setPadding(padding, padding, 0, padding);
                                    layout.addView(txtPublicDisclaimer);
                                }
                            } catch (EntityNotFoundException e) {
                                Log.w(MenuBarController.class, "failed to retrieve AddonCategory", e);
                            }
                        }

                        final Group finalGroup = group;

                        DialogBuilderFactory.getInstance().newDialogBuilderContent(ctx)
                                .setTitle(R.string.assetloader_video_title)
                                .setContent(layout)
                                .addButtonOk(new Dialog.OnValidate() {
                                    @Override
                                    public void onBeforeValidated(Dialog dialog) {
                                        // The OK work runs behind a waiting dialog and locks the
                                        // document first, then the group, while it changes areas.
                                        // The dialog is dismissed on the main thread at the end.
                                        WaitingDialog.forRunnable(getContext(), false, null, () -> {
                                            synchronized (rImage.getArea().getParentDocument()) {
                                                synchronized (rImage.getArea().getParentGroup()) {

                                                    // Position of the checked button in the radio group.
                                                    // Values 0 to size-1 select a category and size
                                                    // means no storage; for example, with three
                                                    // categories, index 3 is no storage.
                                                    int indexCheckedButton = radioGroup.indexOfChild(layout.findViewById(radioGroup.getCheckedRadioButtonId()));
                                                    boolean isStorageChosen = indexCheckedButton != addonCategories.size();

                                                    PEE_Cewe.ListenerOnFile listener = mMenuBarImage.mEditor.getPrjEngineCtrl().getEngineEdit().getListenerOnImage();
                                                    if (listener != null) {
                                                        // One onFileRemove is sent for each group area
                                                        // carrying this video's set-meta marker, then one
                                                        // onFileAdd, plus a second one when storage is
                                                        // chosen. With two such areas and storage chosen,
                                                        // that is two removes and two adds.
                                                        List<Area> idListAll = rImage.getArea().getParentGroup().collectAreasByMarker(Markers.Namespace.AREA_SET_META, video.getAreaSetMeta());
                                                        for (Area idArea : idListAll) {
                                                            listener.onFileRemove(video.getVideoURI());
                                                        }

                                                        listener.onFileAdd(video.getVideoURI());
                                                        if (isStorageChosen) {
                                                            listener.onFileAdd(video.getVideoURI());
                                                        }
                                                    }

                                                    // Without categories the storage option is set to
                                                    // null. Otherwise the checked category is applied,
                                                    // or null for an out-of-range index, and the
                                                    // film-strip effect is updated to match.
                                                    if (addonCategories.isEmpty()) {
                                                        getPrjEngineCtrl().setVideoStorageOption(null, finalGroup, video);
                                                    } else {
                                                        final AddonCategory addon;
                                                        if (indexCheckedButton < addonCategories.size() && indexCheckedButton >= 0) {
                                                            addon = addonCategories.get(indexCheckedButton);
                                                        } else {
                                                            addon = null;
                                                        }

                                                        // Bootstrap changes made by the user to the select area.
                                                        getPrjEngineCtrl().setVideoStorageOption(addon, finalGroup, video);

                                                        boolean isAddonSet = addon != null;

                                                        // The film strip goes on the image itself when it is
                                                        // not a QR storage area. For a QR area it goes on
                                                        // the first other area with the same set-meta value,
                                                        // and on none if there is none.
                                                        AreaImage qrForThisOne = null;
                                                        if (!(rImage.getArea().getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE))) {
                                                            qrForThisOne = rImage;
                                                        } else {
                                                            List<Area> sameAreas = AreaHelper.CreateWithProject(mProject).findAreasWithSameMeta(rImage.getArea(), getVideoMetaTag(rImage.getArea()));
                                                            if (sameAreas.size() > 0) {
                                                                qrForThisOne = sameAreas.get(0).getAbstraction(AreaImage.class);
                                                            }
                                                        }

                                                        if (isAddonSet) {
                                                            FilmStrip.SettingsFilmStrip filter = null;
                                                            // Orientation follows the rotated frame size: wider
                                                            // than tall gives TopBottom, and anything else, a
                                                            // square frame included, gives LeftRight.
                                                            if (rInfo.get().getRotatedSize().getWidth() > rInfo.get().getRotatedSize().getHeight()) {
                                                                filter = ImageFilterFactory.modifiableTemplate(FilmStrip.SettingsFilmStrip.class);
                                                                filter.orientation().set(FilmStrip.StripOrientation.TopBottom);
                                                            } else {
                                                                filter = ImageFilterFactory.modifiableTemplate(FilmStrip.SettingsFilmStrip.class);
                                                                filter.orientation().set(FilmStrip.StripOrientation.LeftRight);
                                                            }

                                                            if (qrForThisOne != null) {
                                                                List<FilterSettings> filters = qrForThisOne.getArea().getAbstraction(AreaImage.class).getImageEffects();
                                                                if (filters == null) {
                                                                    filters = new ArrayList<>();
                                                                }
                                                                // An existing film strip is kept and no second one
                                                                // is added. The list, new or existing, is always
                                                                // written back to the target area.
                                                                for (FilterSettings one : filters) {
                                                                    if (one instanceof FilmStrip.SettingsFilmStrip) {
                                                                        filter = null;
                                                                        break;
                                                                    }
                                                                }
                                                                if (filter != null) {
                                                                    filters.add(filter);
                                                                }
                                                                qrForThisOne.getArea().getAbstraction(AreaImage.class).setImageEffects(filters);
                                                            }
                                                        } else {
                                                            // With no storage chosen, the first film-strip
                                                            // effect is removed from the target area and the
                                                            // list is written back.
                                                            if (qrForThisOne != null) {
                                                                List<FilterSettings> filters = qrForThisOne.getArea().getAbstraction(AreaImage.class).getImageEffects();
                                                                if (filters != null) {
                                                                    for (Iterator<FilterSettings> it = filters.iterator(); it.hasNext(); ) {
                                                                        FilterSettings one = it.next();
                                                                        if (one instanceof FilmStrip.SettingsFilmStrip) {
                                                                            it.remove();
                                                                            break;
                                                                        }
                                                                    }

                                                                    qrForThisOne.getArea().getAbstraction(AreaImage.class).setImageEffects(filters);
                                                                }
                                                            }
                                                        }

                                                    }

                                                    // Dismissing the dialog and running the optional
                                                    // onDone callback happen on the main thread.
                                                    main.run(() -> {
                                                        dialog.dismiss();
                                                        if (onDone != null) {
                                                            onDone.run();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });
            }

            @Override
            public void onOpenDnDBarPhotos() {
                mEditor.openDndBarPhotos();
            }
        });

        // The HTML bar shares the common listener and adds its own handlers for text, font and
        // drawing.
        mMenuBarHtml.setListener(listener);
        mMenuBarHtml.setListenerHtml(new MenuBarHtml.MenuBarHtmlListener() {
            @Override
            public void onTextChanged(String newValue) {
                getPrjEngineCtrl().setText(newValue);
            }

            @Override
            public void onChangeFontSettings(AreaHtml areaHtml) {
                mMenuBar.hide(false);
                mMenuFontSettings.show(null);
                // Recorded so that a later show() reopens the font window instead of the bar.
                mCurrentMenu = MenuEnum.MENU_FONT;
            }

            @Override
            public synchronized void onAreaDraw(AreaHtml rHtml) {
                mEditor.getPrjEngineCtrl().getEngineEdit().disableSideButtons();
                mEditor.getDrawController().enableDrawMode(rHtml.getArea());
            }

            @Override
            public void onEditorClosed() {
                // Closing the text editor brings the tools back, with a new auto-hide timer,
                // through show().
                MenuBarController.this.show();
            }
        });

        mMenuBarSVG.setListener(listener);

        // Effects
        mMenuWndEffect.setListener(new ViewMenuBar.ViewMenuBarListener() {
            @Override
            public void onHide() {
                // When the effect window closes, the engine preview for the opened area and the
                // split view are turned off. The bar returns with a new auto-hide timer only if an
                // area is still selected.
                getPrjEngineCtrl().disableEffectsPreview(mCurrentArea);
                viewPreviewDisable();

                if (getPrjEngineCtrl().getSelArea() != null) {
                    mMenuBar.show(null);
                    autoHide();
                }

                mEditor.closeDnDBar();
            }

            @Override
            public boolean onShow(final RunnableOnce runShow) {
                // Showing is deferred. The engine preview is enabled asynchronously, and only its
                // completion shows the split view and runs runShow, while true is returned at
                // once.
                getPrjEngineCtrl().enableEffectsPreview().addCallback(new PostFutureCallback<Void>() {
                    @Override
                    protected void onCompleted(Void dta) {
                        viewPreviewEnable();
                        runShow.run();
                    }
                });

                return true;
            }
        });

        // Menu Effects Buttons
        mMenuWndEffect.setListenerEffect(new ViewMenuEffect.EffectBarListener() {
            @Override
            public void onApply(List<FilterSettings> settings) {
                // Effect changes are ignored when no area is selected.
                if (getPrjEngineCtrl().getSelArea() == null) {
                    return;
                }

                getPrjEngineCtrl().setImageEffects(settings);
                mMenuWndEffect.hide(false);
            }

            @Override
            public void onRemove(List<FilterSettings> settings, boolean close) {
                if (getPrjEngineCtrl().getSelArea() == null) {
                    return;
                }

                getPrjEngineCtrl().setImageEffects(settings);
                // Only a remove with close set hides the window and refreshes the image bar's
                // buttons.
                if (close) {
                    mMenuWndEffect.hide(false);
                    if(mMenuBarImage != null) {
                        mMenuBarImage.updateButtons();
                    }
                }
            }

            @Override
            public void onCancel() {
                mMenuWndEffect.hide(false);
            }

            @Override
            public void onChangeCurrentFilter(final int position) {
                // Switching filters restarts the engine preview for the opened area at that filter
                // position and moves the split line back to the centre.
                getPrjEngineCtrl().enableEffectsPreview(mCurrentArea, Integer.valueOf(position));
                mViewEffectsPreview.setSplitPosToCenter();
            }

            @Override
            public void onChangeFilterSettings(final List<FilterSettings> filterSettings) {
                // Live setting changes only update the preview. The area's stored effects change
                // in onApply and onRemove.
                getPrjEngineCtrl().updateEffectPreview(filterSettings);
            }
        });

        mMenuWndBorder.setListener(new ViewMenuBar.ViewMenuBarListener() {
            @Override
            public void onHide() {
                // Reverses onShow: edit tools and the selection frame come back, and the border
                // preview is cleared.
                getPrjEngineCtrl().showEditTools();
                getPrjEngineCtrl().showSelection();
                getPrjEngineCtrl().disableBorderPreview();
            }

            @Override
            public boolean onShow(RunnableOnce runShow) {
                // Edit tools and the selection frame are hidden while the border window is open,
                // and false is returned.
                getPrjEngineCtrl().hideEditTools();
                getPrjEngineCtrl().hideSelection();
                return false;
            }
        });
        mMenuWndBorder.setListenerMenuBorder( new ViewMenuBorder.ListenerMenuBorder() {
            @Override
            public void onApply() {
                mMenuWndBorder.hide(false);
            }

            @Override
            public void onSetSettings(BorderSettings settings, ViewMenuBorder.ApplyType applyType) {
                // Border settings are applied only while an area is selected.
                Area currentArea = getPrjEngineCtrl().getSelArea();

                if(currentArea == null) {
                    return;
                }

                final BorderAction action;

                // Analytics action: a colour-stroke border maps its position to middle, inner or
                // outer. Any other settings type, or an unlisted position, reports UNKOWN.
                action = Lang.match(settings, Lang.unmatched((t) -> BorderAction.UNKOWN),
                    Lang.is(
                        BorderColorStroke.BorderSettingsColorStroke.class,
                        (stroke) -> {
                            switch (stroke.position().get()) {
                                case CENTER:
                                    return BorderAction.SET_MIDDLE_BORDER;
                                case INSIDE:
                                    return BorderAction.SET_INNER_BORDER;
                                case OUTSIDE:
                                    return BorderAction.SET_OUTER_BORDER;
                            }
                            return BorderAction.UNKOWN;
                        })
                );

                mEditor.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                    .eventEffectBorderAction(action);

                // Scope of the change is the selected area alone, the user areas of its group, or
                // the user areas of every group.
                switch(applyType)  {
                    case FOR_SELECTION:
                        currentArea.getAbstraction(AreaBorder.class).setBorderSettings(settings);
                        break;
                    case FOR_GROUP:
                        setSettingsForGroup(currentArea.getParentGroup(),
                                settings);
                        break;
                    case FOR_ALL_GROUPS:
                        for (Group group : getPrjEngineCtrl().getData().getGroups()) {
                            setSettingsForGroup(group, settings);
                        }
                        break;
                }

                mMenuWndBorder.hide(false);

                // The undo snapshot is taken after the settings are written, and the border
                // preview is cleared afterwards.
                getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.BORDER_CHANGED);
                getPrjEngineCtrl().disableBorderPreview();
            }

            @Override
            public void onRemove() {
                mMenuWndBorder.hide(false);
            }

            private void setSettingsForGroup(Group group, BorderSettings settings) {
                // Only areas in the group's USER subgroup that have a border abstraction are
                // changed; other areas are skipped.
                for (Area area : group.getSubGroup(SubGroupId.USER()).getSortedAreas()) {
                    if (area.hasAbstraction(AreaBorder.class)) {
                        area.getAbstraction(AreaBorder.class).setBorderSettings(
                                settings);
                    }
                }
            }

            @Override
            public void onChangePreviewSettings(BorderSettings settings, ViewMenuBorder.ApplyType applyType) {
                // Group scope and all-groups scope share the same engine preview call.
                switch (applyType) {
                    case FOR_SELECTION:
                        getPrjEngineCtrl().updateBorderPreviewForSelection(settings);
                        break;
                    case FOR_GROUP:
                        getPrjEngineCtrl().updateBorderPreviewForAll(settings);
                        break;
                    case FOR_ALL_GROUPS:
                        getPrjEngineCtrl().updateBorderPreviewForAll(settings);
                        break;
                }
            }

            @Override
            public void onChangeApplyType(BorderSettings settings, ViewMenuBorder.ApplyType applyType) {
                // When the scope changes back to the selection, the previous preview is cleared
                // before the selection-only preview is drawn.
                switch (applyType) {
                    case FOR_SELECTION:
                        // disable first
                        getPrjEngineCtrl().disableBorderPreview();
                        getPrjEngineCtrl().updateBorderPreviewForSelection(settings);
                        break;
                    case FOR_GROUP:
                        getPrjEngineCtrl().updateBorderPreviewForAll(settings);
                        break;
                    case FOR_ALL_GROUPS:
                        getPrjEngineCtrl().updateBorderPreviewForAll(settings);
                        break;
                }
            }
        });
    }

    public void onAreaEditVideo(AreaImage rImage, PropertiesVideo video, RunnableOnce onDone) {
        mMenuBarImage.onAreaEditVideo(rImage, video, onDone);
    }

    /**
     * Turns transcoding on with a max quadratic size of 1280 and a target bitrate of 5*1024*1000 =
     * 5,120,000. The 1280 value also selects the HD info text in the video dialog.
     */
    public void configureTranscoding(PropertiesVideo video){
        video.setTranscode(true);
        video.setMaxQuadraticSize(1280);
        video.setTargetBitrate(5*1024*1000);
    }

    /**
     * Builds a storage category's label with the price inserted. Only the five duration categories
     * are handled, and any other category throws InternalError.
     */
    private String getCategoryTranslation(AddonCategory addon, String priceStr) {
        switch (addon) {
            case VideoStorage1Year:
                return getContext().getString(R.string.assetloader_video_duration_1_year, priceStr);
            case VideoStorage3Years:
                return getContext().getString(R.string.assetloader_video_duration_3_years, priceStr);
            case VideoStorage5Years:
                return getContext().getString(R.string.assetloader_video_duration_5_years, priceStr);
            case VideoStorage10Years:
                return getContext().getString(R.string.assetloader_video_duration_10_years, priceStr);
            case VideoStorage30Years:
                return getContext().getString(R.string.assetloader_video_duration_30_years, priceStr);
            default:
                throw new InternalError("implement me " + addon);
        }
    }

    /**
     * Shows the split view only when it isn't already showing, an area is selected, and that area
     * has at least one image effect. The effect window receives the area's effect list first, and
     * edit tools are hidden afterwards.
     */
    private void viewPreviewEnable() {
        if (mViewEffectsPreview.isVisible()) {
            return;
        }

        AbsPrjEngineCtrl<? extends ProjectDocument> pjCtrl = getPrjEngineCtrl();
        Area area = getPrjEngineCtrl().getSelArea();

        if (area == null) {
            return;
        }

        AreaImage rImage = area.getAbstraction(AreaImage.class);

        if (rImage.getImageEffects() == null || rImage.getImageEffects().isEmpty()) {
            return;
        }

        List<FilterSettings> settings = rImage.getImageEffects();
        mMenuWndEffect.setProperties(settings);
        mViewEffectsPreview.show(rImage,
                pjCtrl.getViewScale(),
                pjCtrl.getSelAreaWindowBounds(),
                mEditor.getPrjEngineCtrl().getProjectOrientation().getRotationDegree());
        pjCtrl.hideEditTools();
    }

    /**
     * Hides the split view and restores the edit tools. It does nothing when the view is already
     * hidden.
     */
    private void viewPreviewDisable() {
        if (!mViewEffectsPreview.isVisible()) {
            return;
        }

        mViewEffectsPreview.hide();
        getPrjEngineCtrl().showEditTools();
    }

    /**
     * hide() and show() set mIsShown themselves. The final assignment sets it to the opposite of
     * its starting value in either case.
     */
    public void toggle() {
        boolean wasShown = mIsShown;
        if(wasShown) {
            hide();
        } else {
            show();
        }

        mIsShown = !wasShown;
    }

    /**
     * Without a selection, any remembered font menu is dropped. With MENU_FONT and a hidden font
     * window, that window is shown and the method returns early, leaving the bar and the timer
     * untouched.
     */
    public void show() {
        if (getPrjEngineCtrl().getSelArea() == null) {
            mCurrentMenu = MenuEnum.MENU_NONE;
        }

        if(mCurrentMenu != MenuEnum.MENU_NONE) {
            switch (mCurrentMenu) {
                case MENU_FONT:
                    if (mMenuFontSettings.isVisible() == false) {
                        mMenuFontSettings.show(null);
                        return;
                    }
                    break;
            }
        }

        // When the bar reports that it was shown, layout is requested and every sub-window is
        // closed. The auto-hide timer restarts either way.
        if(mMenuBar.show(null)) {
            mMenuBar.requestLayout();
            mCurrentMenu = MenuEnum.MENU_NONE;
            mMenuWndEffect.hide(false);
            mMenuWndBorder.hide(false);
            mMenuFontSettings.hide(false);
        }

        autoHide();

        mIsShown = true;
    }

    /**
     * The parameter shadows the field of the same name, and this.mCurrentArea stores it. The old
     * bar is hidden first, then the bar for the area's type is chosen and opened.
     */
    public void open(final String mCurrentArea) {
        mCurrentMenu = MenuEnum.MENU_NONE;

        if (mMenuBar.isVisible()) {
            mMenuBar.hide(false);
        }

        Area parentArea = mProject.getModel().get().getArea(mCurrentArea);
        this.mCurrentArea = mCurrentArea;

        // Calendar SVG and production background areas get no bar: the method returns after hiding
        // the old bar and storing the id, with no observer and no timer. Area types not listed
        // keep the previous bar without opening it.
        switch (parentArea.getType()) {
            case Image:
                mMenuBar = mMenuBarImage;
                AreaImage image = parentArea.getAbstraction(AreaImage.class);
                mMenuBar.open(image);
                break;
            case Html:
                mMenuBar = mMenuBarHtml;
                mMenuBar.open(parentArea.getAbstraction(AreaHtml.class));
                break;
            case HtmlWithAddress:
                // Resolved through an overridable method; the version in this class throws
                // IllegalStateException.
                mMenuBar = getMenuBarForHtmlWithAddress();
                mMenuBar.open(parentArea.getAbstraction(AreaHtmlWithAddress.class));
                break;
            case SVGCalendarium:
            case ProductionBackground:
                return;
            case SVG:
                mMenuBar = mMenuBarSVG;
                mMenuBar.open(parentArea.getAbstraction(AreaSVG.class));
                break;
        }

        // Every sub-window is closed, so a new area always starts with just its bar.
        mMenuBar.requestLayout();
        mMenuWndEffect.hide(false);
        mMenuWndBorder.hide(false);
        mMenuFontSettings.hide(false);

        // Rebinds the loading-icon observer to this area's render element.
        myRenderElementObserver.observe(mCurrentArea);

        autoHide();

        mIsShown = true;
    }

    /**
     * The base version always throws, so any subclass that opens HtmlWithAddress areas has to
     * supply the bar here.
     */
    protected AbsMenuBar getMenuBarForHtmlWithAddress() {
        throw new IllegalStateException("This has to be overridden");
    }

    /**
     * Unlike hide(), this also detaches the render observer, clears the loading icons and resets
     * the font memory, and it closes the bar instead of hiding it.
     */
    public void close() {
        mCurrentMenu = MenuEnum.MENU_NONE;

        myRenderElementObserver.reset();
        mMenuBar.close();
        mMenuWndEffect.hide(false);
        mMenuWndBorder.hide(false);
        mMenuFontSettings.hide(false);

        mIsShown = false;
    }

    public void hide() {
        // The bar is hidden with true and the sub-windows with false. A pending auto-hide timer is
        // left in place.
        mMenuBar.hide(true);
        mMenuWndEffect.hide(false);
        mMenuWndBorder.hide(false);
        mMenuFontSettings.hide(false);

        mIsShown = false;
    }

    /**
     * Leaving edit mode shows the tools again. Entering it runs mRunEdit, whose runDebounced()
     * calls the current bar's edit().
     */
    public void edit(boolean active) {
        if (!active) {
            show();
            return;
        }

        mRunEdit.run();
    }

    private RunnableDebounced mRunEdit = new RunnableDebounced() {
        @Override
        protected void runDebounced() {
            mMenuBar.edit();
        }
    };

    public boolean isMenuBarVisible() {
        return mMenuBar.isVisible();
    }

    public List<View> getViews() {
        return mAllViews;
    }

    /**
     * The parameters are used as pixel sizes and wrapped into AT_MOST specs. The bar, and the
     * preview when visible, get the full size; the three windows lose two screen margins plus, off
     * smartphones, the button height. Example: 1600 high with margin 16 and button 100 on a tablet
     * gives 1600 - 32 - 100 = 1468.
     */
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec, int buttonHeight) {
        int spec1 = View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, View.MeasureSpec.AT_MOST);
        int spec2 = View.MeasureSpec.makeMeasureSpec(heightMeasureSpec, View.MeasureSpec.AT_MOST);
        mMenuBar.measure(spec1, spec2);

        if(mViewEffectsPreview.getVisibility() == View.VISIBLE) {
            mViewEffectsPreview.measure(spec1, spec2);
        }

        final int keyboardHeight = UIProperties.IsScreenSmarphone() ? 0 : buttonHeight;

        spec2 = View.MeasureSpec.makeMeasureSpec(heightMeasureSpec - 2 * MARGIN_SCREEN - keyboardHeight, View.MeasureSpec.AT_MOST);
        mMenuWndEffect.measure(spec1, spec2);
        mMenuWndBorder.measure(spec1, spec2);
        mMenuFontSettings.measure(spec1, spec2);
    }

    /**
     * Lays out nothing without an engine controller, without a selected area, or when no tool is
     * visible. Otherwise each visible tool is placed relative to the selected area's window
     * bounds.
     */
    public void onLayout(int offX, int offY, int width, int height, int buttonBarHeight) {
        if (getPrjEngineCtrl() == null) {
            return;
        }

        if (getPrjEngineCtrl().getSelArea() == null) {
            return;
        }

        if (!mMenuBar.isVisible() && !mMenuWndEffect.isVisible() && !mMenuWndBorder.isVisible() && !mMenuFontSettings.isVisible()) {
            return;
        }

        RectF rectSelWnd = getPrjEngineCtrl().getSelAreaWindowBounds();

        if (mMenuBar.isVisible()) {
            layoutAreaTool(mMenuBar, offX, offY, width, height, rectSelWnd, buttonBarHeight);
        }

        if (mMenuWndEffect.isVisible()) {
            layoutAreaTool(mMenuWndEffect, offX, offY, width, height, rectSelWnd, buttonBarHeight);
        }

        if (mMenuFontSettings.isVisible()) {
            layoutAreaTool(mMenuFontSettings, offX, offY, width, height, rectSelWnd, buttonBarHeight);
        }

        if (mMenuWndBorder.isVisible()) {
            layoutAreaTool(mMenuWndBorder, offX, offY, width, height, rectSelWnd, buttonBarHeight);
        }

        if (mViewEffectsPreview.getVisibility() == View.VISIBLE) {

            // The preview view goes above and to the left of the selection, offset by thumb size
            // plus text offset. y adds offY, while x is taken from the bounds as they are.
            int x = (int) (rectSelWnd.left - (mViewEffectsPreview.getThumbSize()+ mViewEffectsPreview.getTextOffset()));
            int y = (int) (rectSelWnd.top + offY- (mViewEffectsPreview.getThumbSize()+ mViewEffectsPreview.getTextOffset()));
            mViewEffectsPreview.layout(x, y, x + mViewEffectsPreview.getMeasuredWidth(), y + mViewEffectsPreview.getMeasuredHeight());
        }
    }

    /**
     * Chooses a side of the selected area for view v and lays it out there. The area bounds are
     * first shifted by the offsets. The move and rotate tool positions are turned into outside
     * positions and rotated by project orientation and area rotation, so they match the sides seen
     * on screen.
     */
    private void layoutAreaTool(View v, int offX, int offY, int width, int height, RectF rectSelWnd, int buttonBarHeight) {
        RectF rectAreaSel = new RectF(rectSelWnd);
        rectAreaSel.top += offY;
        rectAreaSel.bottom += offY;
        rectAreaSel.left += offX;
        rectAreaSel.right += offX;

        OutsideToolLocation sMove = mEditor.getPrjEngineCtrl().getEngineEdit().getToolLocMove().convertToOutside();
        OutsideToolLocation sRotation = mEditor.getPrjEngineCtrl().getEngineEdit().getToolLocRotate().convertToOutside();

        sMove = sMove.rotate(mEditor.getPrjEngineCtrl().getProjectOrientation().getRotationDegree());
        sRotation = sRotation.rotate(mEditor.getPrjEngineCtrl().getProjectOrientation().getRotationDegree());

        sMove = sMove.rotate(getPrjEngineCtrl().getSelArea().getRotation());
        sRotation = sRotation.rotate(getPrjEngineCtrl().getSelArea().getRotation());

        // Despite its name, this set holds every location except the move and rotate tool sides
        // and the two inside locations. A location missing from it is therefore one where a tool
        // handle sits.
        EnumSet<OutsideToolLocation> occoupiedLoc = EnumSet.complementOf(EnumSet.of(sMove,
                sRotation,
                OutsideToolLocation.BOTTOM_INSIDE,
                OutsideToolLocation.RIGHT_INSIDE));

        OutsideToolLocation bestLoc = null;
        float maxSpace = Float.MIN_VALUE;

        // Each of the four sides is scored as free space minus the view's size in that direction.
        // A side with a tool handle also loses the tool offset and falls to -Float.MAX_VALUE if
        // that goes negative. Example: 300 px free below the area and a view 120 high, with no
        // tool there, scores 180.
        for (OutsideToolLocation loc : EnumSet.of(
                                        OutsideToolLocation.LEFT,
                                        OutsideToolLocation.RIGHT,
                                        OutsideToolLocation.BOTTOM,
                                        OutsideToolLocation.TOP)) {
            // Freier Platz in Pixeln ist das Ziel
            float spaceNeeded = 0;
            // offY is passed as 0 because rectAreaSel already includes the vertical offset.
            float spaceAvailable = getFreeSpaceAt(offX, 0, width, height, rectAreaSel, loc);

            switch (loc) {
                case BOTTOM_INSIDE:
                    // Case wird sicher nicht passieren
                case BOTTOM:
                case TOP:
                    spaceNeeded = v.getMeasuredHeight();
                    break;
                case LEFT:
                case RIGHT:
                case RIGHT_INSIDE:
                    spaceNeeded = v.getMeasuredWidth();
            }

            spaceAvailable = spaceAvailable - spaceNeeded;

            // Werden auch die Location beruecksichtigt, die schon verwendet werden?
            if (!occoupiedLoc.contains(loc)) {
                spaceAvailable = spaceAvailable - getPrjEngineCtrl().getEngineEdit().getOutsideToolOffset();

                if (spaceAvailable < 0) {
                    // No space available
                    spaceAvailable = -Float.MAX_VALUE;
                }
            }

            // The first side always wins because bestLoc is still null, so the starting maxSpace
            // matters only for that test. Later sides need a strictly larger score, so a tie keeps
            // the side that comes earlier in the EnumSet's ordinal order.
            if(bestLoc == null || spaceAvailable > maxSpace) {
                // Initial or better loc found.
                maxSpace = spaceAvailable;
                bestLoc = loc;
            }
        }

        int x = 0;
        int y = 0;

        // Fallback placement: x sits beside the area on the side away from the screen centre and y
        // centres the view on the area. Both are clamped, and the lower bounds, applied last, win
        // when the space is too small.
        if (bestLoc == null) {
            x = Math.min(offX + getLeftEffectBar(v, rectAreaSel, width, MARGIN_BETWEEN_BOX),
                    width - MARGIN_SCREEN - v.getMeasuredWidth());
            x = Math.max(x, MARGIN_SCREEN);

            // Hmmmm, nicht schoen, aber die Berechnung stimmt
            y = (int) (rectAreaSel.top + rectAreaSel.height() / 2 - v.getMeasuredHeight() / 2);
            // Off smartphones, the button bar height pushes the lowest allowed y down.
            int yButtonBar = UIProperties.IsScreenSmarphone() ? 0 : buttonBarHeight;

            int yLowerHalfBox = y + yButtonBar + MARGIN_SCREEN;
            int yUpperBoxBoundary = height - MARGIN_SCREEN - v.getMeasuredHeight();
            y = Math.min(y, yUpperBoxBoundary);
            y = Math.max(y, yLowerHalfBox);
        } else {
            int spaceBetween = MARGIN_BETWEEN_BOX;

            // Next to a tool handle the gap grows by the tool offset, so the view clears the
            // handle.
            if (!occoupiedLoc.contains(bestLoc)) {
                // Hier Abstand vergroessern
                spaceBetween += getPrjEngineCtrl().getEngineEdit().getOutsideToolOffset();
            }

            // Used for vertical/horizontal positioning
            float xLeftRight = rectAreaSel.centerX() - v.getMeasuredWidth()/2;
            float yTopBottom = rectAreaSel.centerY() - v.getMeasuredHeight()/2;

            switch (bestLoc) {
                case BOTTOM_INSIDE:
                    // Case dazwischen
                case BOTTOM:
                    // Below: x centres the view on the area, clamped between MARGIN_SCREEN and
                    // width - MARGIN_SCREEN - view width. y is the area bottom plus the gap, kept
                    // inside the bottom margin and not above buttonBarHeight. Example: area centre
                    // 500 and a view 300 wide give x 350.
                    x = Math.min(((int) xLeftRight), width - MARGIN_SCREEN - v.getMeasuredWidth());
                    x = Math.max(x, MARGIN_SCREEN);
                    y = Math.min(((int) rectAreaSel.bottom) + spaceBetween, height - v.getMeasuredHeight() - MARGIN_SCREEN);
                    y = Math.max(y, buttonBarHeight);
                    break;
                case TOP:
                    x = Math.min(((int) xLeftRight), width - MARGIN_SCREEN - v.getMeasuredWidth());
                    x = Math.max(x, MARGIN_SCREEN);
                    // Above: y is the area top minus the view height and the gap. The same clamps
                    // keep it inside the screen and below the button bar.
                    y = Math.min(((int) rectAreaSel.top) - v.getMeasuredHeight() - spaceBetween, height - v.getMeasuredHeight() - MARGIN_SCREEN);
                    y = Math.max(y, buttonBarHeight);
                    break;
                case LEFT:
                    // Left and right: x is the area edge minus or plus the gap, with the view
                    // width also subtracted on the left. y centres the view on the area, and the
                    // same clamps apply.
                    x = Math.min(((int) rectAreaSel.left) - v.getMeasuredWidth() - spaceBetween, width - v.getMeasuredWidth() - MARGIN_SCREEN);
                    x = Math.max(x, MARGIN_SCREEN);
                    y = Math.min(((int) (yTopBottom)), height - v.getMeasuredHeight() - MARGIN_SCREEN);
                    y = Math.max(y, buttonBarHeight);
                    break;
                case RIGHT:
                    // Case dazwischen
                case RIGHT_INSIDE:
                    x = Math.min(((int) rectAreaSel.right) + spaceBetween, width - v.getMeasuredWidth() - MARGIN_SCREEN);
                    x = Math.max(x, MARGIN_SCREEN);
                    y = Math.min(((int) (yTopBottom)), height - v.getMeasuredHeight() - MARGIN_SCREEN);
                    y = Math.max(y, buttonBarHeight);
                    break;
                default:
                    throw new NotYetImplementedException("Position-Type not known!");
            }
        }

        // Final placement uses the measured size, so onMeasure must have run first.
        v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
    }

    /**
     * Free pixels between the area and the screen edge on the given side. The inside variants use
     * the same edges as BOTTOM and RIGHT. Example: height 1000, offY 0 and bottom 700 give 300.
     */
    private float getFreeSpaceAt(float offX, float offY, float width, float height, RectF rectAreaSel, OutsideToolLocation pos) {
        switch (pos) {
            case BOTTOM_INSIDE:
                // Case wird sicher nicht passieren
            case BOTTOM:
                return (height - offY - rectAreaSel.bottom);
            case TOP:
                return rectAreaSel.top - offY;
            case LEFT:
                return rectAreaSel.left - offX;
            case RIGHT:
                // Case dazwischen
            case RIGHT_INSIDE:
                return (width - offX - rectAreaSel.right);
            default:
                throw new NotYetImplementedException("Unknown tool-loc!");
        }
    }

    /**
     * Inside variants count as their outer side. The angle is bucketed into 90-degree ranges
     * centred on 0, 90, 180 and 270, the ordinal is advanced by 0 to 3 and wrapped modulo 4, and
     * the enum value at that index is returned. Example: 100 degrees advances one step.
     */
    private OutsideToolLocation rotateOutsideToolLocation(float ratation, OutsideToolLocation pos) {
        if(pos == OutsideToolLocation.RIGHT_INSIDE) {
            pos = OutsideToolLocation.RIGHT;
        } else if(pos == OutsideToolLocation.BOTTOM_INSIDE) {
            pos = OutsideToolLocation.BOTTOM;
        }

        while (ratation < 0) {
            ratation = 360 - ratation;
        }

        int i = pos.ordinal();

        if (ratation <= 45 || ratation > 360 - 45) {
            return pos;
        } else if (ratation <= 90 + 45) {
            i += 1;
        } else if (ratation <= 180 + 45) {
            i += 2;
        } else if (ratation <= 360 - 45) {
            i += 3;
        }

        // The wrap keeps the index within the first four enum values.
        i %= 4;

        return OutsideToolLocation.values()[i];
    }

    /**
     * Brechnet die Position des Effect Boxes
     */
    public int getLeftEffectBar(View view, RectF rectImg, int width, int distance) {
        // Compares the area's horizontal centre with half the width. An area in the left half puts
        // the view to its right, otherwise the view goes to its left. Example: left 100, area
        // width 200 and screen 1000 give centre 200 < 500, so the result is 300 + distance.
        if (rectImg.left + rectImg.width() / 2 < width / 2) {
            return (int) (rectImg.left + rectImg.width()) + distance;
        }

        return (int) rectImg.left - view.getMeasuredWidth() - distance;
    }

    public View getViewPreview() {
        return mViewEffectsPreview;
    }

    public boolean isEffectsPreviewVisible() {
        return mViewEffectsPreview.isVisible();
    }

    /**
     * Closes the effect window and, when its cancel button is hidden, also removes the effect.
     */
    public void cancelEffectsPreview(){
        mMenuWndEffect.hide(false);

        if (!mMenuWndEffect.isBtnCancelVisible()) {
            mMenuWndEffect.removeEffect();
        }
    }

    /**
     * The cancel-button state is set through the RunnableOnce handed to show(), not before the
     * call.
     */
    public void showEffectsPreview(final boolean btnCancelEnabled) {
        mMenuBar.hide(false);
        mMenuWndEffect.show(new RunnableOnce() {
            @Override
            protected void runOnce() {
                mMenuWndEffect.setBtnCancelVisible(btnCancelEnabled);
            }
        });
    }

    public void notifyOrientationChanged(UtilWDYPPM.Orientation orientation) {
        mViewEffectsPreview.setOrientation(orientation);
    }

    enum MenuEnum {
        MENU_NONE,
        MENU_FONT,
    }

    /**
     * Restarts the timer: any pending hide is removed, then mRunHide is posted after the larger of
     * 3000 ms and 1000 ms per button of the current bar. Example: 5 buttons wait 5000 ms and 2
     * buttons wait 3000 ms.
     */
    private void autoHide() {
        mHandler.removeCallbacks(mRunHide);

        int items = mMenuBar.getButtonCount();

        long msDelay = TIME_AUTO_HIDE;
        msDelay = Math.max(items*1000, msDelay);

        mHandler.postDelayed(mRunHide, msDelay);
    }

    /**
     * Extra text shown under the storage choices in the video dialog. The empty value here keeps
     * it out of the layout.
     */
    protected String getVideoQRPublicDisclaimer() {
        return "";
    }

    /**
     * Counts running effect and border preview computations for one render element, and shows the
     * matching window's loading icon while its count is above zero. The methods are synchronized,
     * so counter changes and rebinding happen under one lock.
     */
    class MyRenderElementObserver implements AbsRenderElement.ObserverInterface {
        AbsRenderElement mCurrentlyObserving;
        int myEffectCtr = 0;
        int myBorderCtr = 0;

        @Override
        public synchronized void noteEvent(IRenderElement sender, ObservableEvent event) {
            // Events from any other element, or arriving while nothing is observed, are ignored.
            if ((mCurrentlyObserving == null) || !sender.getId().equals(mCurrentlyObserving.getId())) {
                return;
            }

            switch (event) {
                case EVT_START_COMPUTING_EFFECT_PREVIEW:
                    myEffectCtr++;
                    break;
                case EVT_FINISHED_COMPUTING_EFFECT_PREVIEW:
                    // Counters never drop below zero, so a finish event without a matching start
                    // leaves 0.
                    myEffectCtr = Math.max(0, --myEffectCtr);
                    break;
                case EVT_START_COMPUTING_BODER_PREVIEW:
                    myBorderCtr++;
                    break;
                case EVT_FINISHED_COMPUTING_BORDER_PREVIEW:
                    myBorderCtr = Math.max(0, --myBorderCtr);
                    break;
                // Other event types return before the icons are touched.
                default:
                    return;
            }

            // Each icon is set from its own counter after every counted event, so both windows
            // always reflect the current counts.
            if (myEffectCtr > 0) {
                mMenuWndEffect.setLoadingIconVisible(true);
            } else {
                mMenuWndEffect.setLoadingIconVisible(false);
            }

            if (myBorderCtr > 0) {
                mMenuWndBorder.setLoadingIconVisible(true);
            } else {
                mMenuWndBorder.setLoadingIconVisible(false);
            }
        }

        /**
         * Both counts and icons are cleared before detaching, so a newly opened area starts
         * without loading state.
         */
        public synchronized void reset() {
            myEffectCtr = 0;
            myBorderCtr = 0;

            mMenuWndEffect.setLoadingIconVisible(false);
            mMenuWndBorder.setLoadingIconVisible(false);

            if (mCurrentlyObserving == null) {
                return;
            }

            mCurrentlyObserving.removeObserver(this);
            mCurrentlyObserving = null;
        }

        /**
         * Always resets first, so at most one element is observed at a time. If the area has no
         * AbsRenderElement, nothing is observed and its events are dropped.
         */
        public synchronized void observe(String areaId) {
            reset();

            IRenderElement element = getPrjEngineCtrl().getEngineRender().getRenderElement(areaId);

            if ((element != null) && (element instanceof AbsRenderElement)) {
                mCurrentlyObserving = (AbsRenderElement) element;
                mCurrentlyObserving.addObserver(this);
            }
        }
    }

}
