/*
 * Postcard-specific editor state built on the generic editor. The constructor wraps the project
 * data in a PostcardEditor, routes addresses chosen in the menu bar to the engine controller, and
 * writes the separator text inside a data-source transaction. The menu bar and engine controllers
 * are kept in fields by the create factory overrides and used by the address and stamp flows.
 * Ordering first requires a real address and a stamp, offering a dialog for each, before the base
 * order runs. A successful check adds the project to the cart and hands off to the shopping cart
 * state, and saving names the project after the recipient.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor;

import android.util.Pair;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.GlobalConfig;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.MenuBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.postcard.R;
import de.brilaro.cewe.applib.postcard.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.dndbars.BarControllerPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.menubars.MenuBarControllerPostcard;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.ppm.PostcardMarkupGenerator;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.projectmanager.Scrapers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import std.None;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * A postcard state for realizing a postcard editor task.
 * <p/>
 * <p/>
 * For implementation guidelines see {@link UIS_Editor}.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class UIS_EditorPostcard<Activity extends WDYActivity>
        extends UIS_Editor<UIController<?>, WDYActivity, ProjectDocumentPostcard, PrjEngineCtrlPostcard> {

    // Assigned in createMenuBarController and kept as the postcard subtype so the address callback
    // and open/edit calls are reachable. The constructor uses it right after super returns, so it
    // must already be set by then.
    private MenuBarControllerPostcard mMenuBarController;
    // Assigned in createPrjEngineCtrl. It may still be null before that, which is why onMeasure
    // checks it.
    private PrjEngineCtrlPostcard mPrjEngineCtrl;
    // One-shot request to open the address editor. onAppear clears it before opening, so the
    // dialog appears only on the first appearance.
    private boolean mOpenAddressDialog = false;
    // Produces the state to move to after a successful check. It is called without a null check.
    private final ListenerOnCreateUIS_Shoppingcart mListenerOnCreateUIS_Shoppingcart;

    // Callback that builds the shopping cart state for the checked project. It may throw
    // SwitchingException, which surfaces when the editor goes forward.
    public static interface ListenerOnCreateUIS_Shoppingcart {

        public AbsUserInterfaceState createUIS_Shoppingcart(CWProject<ProjectDocumentPostcard> project)
                throws SwitchingException;
    }

    // Builds the postcard editor over the project data and wires the address callback. It then
    // writes the separator and, optionally, the sender placeholder. Transaction errors are only
    // printed, so construction never fails on them.
    public UIS_EditorPostcard(UIController uic, String contextName, CWProject project,
            boolean readOnly,
            ListenerOnCreateUIS_Shoppingcart listenerOnCreateUIS_Shoppingcart,
            boolean openAddressDialog, View... firstUserInteractionViews)
            throws SwitchingException {
        super(uic, contextName, project, readOnly, firstUserInteractionViews);
        mListenerOnCreateUIS_Shoppingcart = listenerOnCreateUIS_Shoppingcart;
        mPostcardEditor = PostcardEditor.edit(uic.getCEWE().getModule(CWMResources.class).getFactory(), getProjectData());

        // When an address is set from the menu bar, the engine controller stores it with its
        // locale and status. The cached config dialog state is then dropped so it is rebuilt.
        mMenuBarController.setListenerOnSetAddress(new MenuBarControllerPostcard.ListenerOnSetAddress() {
            @Override
            public void onSetAddress(ProjectDocument project, Address address, Locale locale, AddressEnums.Status status) {
                mPrjEngineCtrl.setAddress(project, address, locale, status);
                mDialogConfig = null;
            }
        });

        // The fixed separator text is used only when the global flag is on. Otherwise it is
        // derived from the app name and the advertising pattern resource.
        if (GlobalConfig.WDY_ACTION) {
            Result result = getProject().getData().execute(DataSource.IsolationLevel.Best, (DataSourceTransaction transaction) -> {
                mPostcardEditor.setSeparator("powered by brilaro", transaction);
                if (ACTIVATE_FEATURE_SENDER_ADDRESS) {
                    mPostcardEditor.setEmptySenderPlaceholderText(getContext().getResources().getString(R.string.your_sender_address));
                }
                return Result.none();
            });
            if (result.hasErr()) {
                ((DSErr) result.getErr()).asException().printStackTrace();
            }
        } else {
            // Only the text half of the pair is used; the logo flag is ignored. For example, app
            // name "Foo" with pattern "$logo $appname app" gives the separator "Foo app".
            final Pair<Boolean, String> pair = UIS_EditorPostcard.parsePattern((AppLibSpecificsFactory.getAppSpecifics().getAppName(uic.getContext())), getRString(R.string.postcard_advertising_pattern));
            Result result = getProject().getData().execute(DataSource.IsolationLevel.Best, (DataSourceTransaction transaction) -> {
                mPostcardEditor.setSeparator(pair.second, transaction);
                // The sender placeholder is written only when the static
                // ACTIVATE_FEATURE_SENDER_ADDRESS switch is on, and it is false as declared.
                if (ACTIVATE_FEATURE_SENDER_ADDRESS) {
                    mPostcardEditor.setEmptySenderPlaceholderText(getContext().getResources().getString(R.string.your_sender_address));
                }
                return Result.none();
            });
            // The raw Result is cast to its typed form so the DSErr can be turned into an
            // exception for the stack trace.
            if (result.hasErr()) {
                Result<None, DSErr> e = (Result<None, DSErr>) result;
                e.getErr().asException().printStackTrace();
            }
        }

        mOpenAddressDialog = openAddressDialog;

    }

    @Override
    protected void onAppear() {
        super.onAppear();
        // The address area is expected to exist. getArea is dereferenced without a null check
        // here, in doSave and in order.
        AreaHtmlWithAddress address = getProjectData().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
        // A placeholder address, or an explicit request to open the dialog, is refilled with the
        // sample address from the postcard resources. This keeps the preview showing an example.
        if (address.isPlaceholderAddress() || mOpenAddressDialog) {
            try {
                // An interrupt leaves the address unchanged, but the placeholder flag is still set
                // below. Any other exception is rethrown unchecked.
                address.setAddress(PostcardEditor.getAddressExample(mPostcardEditor.getResources()), PostcardMarkupGenerator.getPostcardMarkup(mPostcardEditor.getResources()));
            } catch (InterruptedException interruptedException) {
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Marking it a placeholder again makes doSave skip renaming and makes order still
            // demand a real address.
            address.setPlaceholderAddress(true);
        }

        // The flag is cleared before opening, so a later onAppear does not reopen the editor.
        if (mOpenAddressDialog) {
            mOpenAddressDialog = false;
            openAddressDialog();
        }
    }


    @Override
    protected MenuBarController createMenuBarController(final UIS_Editor ctrl, final CWProject<ProjectDocumentPostcard> prj) {
        // Also stores the controller in mMenuBarController, which the constructor and
        // openAddressDialog rely on.
        mMenuBarController = new MenuBarControllerPostcard(ctrl, prj, getImageController());
        return mMenuBarController;
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        return ArticleCategory.Postcards;
    }

    @Override
    protected String getConfigTitle() {
        return mContext.getString(R.string.postcard);
    }

    /**
     * Icon the first, followed by text
     *
     * @param appname The app name to replace the $appname marker
     * @param pattern The pattern with $logo and $.. marker
     * @return a pair with first boolean if $logo was used
     */
    @Deprecated
    public static Pair<Boolean, String> parsePattern(String appname, String pattern) {
        // Pattern.quote is needed because "$" is a regex metacharacter. Without it, "$logo" would
        // not match literally. Trimming removes the space left where the logo marker stood.
        boolean hasLogo = pattern.contains("$logo");
        String res = pattern.replaceAll(Pattern.quote("$logo"), "");
        res = res.replaceAll(Pattern.quote("$appname"), appname);
        String afterLogoText = res.trim();
        return new Pair<Boolean, String>(hasLogo, afterLogoText);
    }

    @Override
    protected IProjectNavigation getPrjNavigation() {
        // Describes a fixed two-group project: groups cannot be removed or moved, and there are no
        // page numbers and no cover group.
        return new IProjectNavigation() {

            @Override
            public GroupId getCurrentGrpId() {
                // Returns null until the engine controller exists, so callers must handle a
                // missing current group.
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getCurrentPrjGrpId();
            }

            @Override
            public int getGroupCount() {
                return 2;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getGroupIdsOrdered();
            }

            @Override
            public String getFormattedPageNumber(int idx) {
                return null;
            }

            @Override
            public GroupState getGroupState(GroupId groupId) {
                ProjectDocumentPostcard prj = getProjectData();
                // A group with no filled areas is EMPTY and one with all areas filled is FULL.
                // Anything in between is PARTIALLY_FILLED.
                UtilCheck.ResultCheckEmptyAreas check = UtilCheck.checkEmptyAreas(prj.getGroup(groupId));
                if (check.isGroupEmpty()) {
                    return GroupState.EMPTY;
                }
                if (check.isGroupFull()) {
                    return GroupState.FULL;
                }
                return GroupState.PARTIALLY_FILLED;
            }

            @Override
            public boolean isGroupRemovable(GroupId groupId) {
                return false;
            }

            @Override
            public boolean isGroupMovable(GroupId groupId) {
                return false;
            }

            @Override
            public GroupId getGroupIdCover() {
                return null;
            }

        };
    }

    @Override
    @NotInMain
    protected Result<None, DSErr> doSave(final CWProject.SafeKind _safeKind) throws InterruptedException {
        // The base save runs first. If it fails, that error is returned and the project name is
        // left untouched.
        Result<None, DSErr> noneDSErrResult = super.doSave(_safeKind);

        if (noneDSErrResult.hasErr()) {
            return noneDSErrResult;
        }

        // A real (non-placeholder) address drives the name. For example, first name "Anna" and
        // last name "Berg" become "Anna Berg", which is then inserted into the adr_postcard_to
        // string.
        AreaHtmlWithAddress address = getProjectData().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
        //set address as project name
        if (!address.isPlaceholderAddress()) {
            String projectName = address.getAddress().getFirstname() + " " + address.getAddress().getLastname();

            projectName = mContext.getString(R.string.adr_postcard_to, projectName);

            final Map<String, String> propAdditions = new HashMap<String, String>();


            final String finalProjectName = projectName;
            // The rename result replaces the base save result. A failure to write the name is
            // therefore what the caller sees.
            noneDSErrResult = getProject().getData().execute(DataSource.IsolationLevel.Best, (DataSourceTransaction transaction) -> {
                Scrapers.writeProjectName(transaction, finalProjectName);
                return Result.none();
            });

        }


        return noneDSErrResult;
    }

    private PostcardEditor mPostcardEditor;

    // Static switch that gates the sender placeholder text in both constructor branches.
    private static boolean ACTIVATE_FEATURE_SENDER_ADDRESS = false;


    @Override
    protected AbsBarController createBarController(String _barName,
            UIS_Editor uis_editor,
            DnDViewLayer dndViewLayer,
            ViewBarTools view_preview_bar,
            DnDContext contextTranslator) {
        // The postcard bar controller is configured from the project's editor settings.
        return new BarControllerPostcard(uis_editor, dndViewLayer, view_preview_bar,
                contextTranslator, getProjectData().getEditorSettings());
    }

    @Override
    protected void onCheckSuccess(final CWProject<ProjectDocumentPostcard> prj) {
        UtilProject.addProjectToCart(getContext(), prj);

        // The cart entry is added immediately, but the shopping cart state is created lazily by
        // the listener only when the editor actually goes forward.
        this.setGoingForward(() -> mListenerOnCreateUIS_Shoppingcart.createUIS_Shoppingcart(getProject()));
    }

    @Override
    protected PrjEngineCtrlPostcard createPrjEngineCtrl(UIController uic) {
        mPrjEngineCtrl = new PrjEngineCtrlPostcard(uic, getProject(), mPostcardEditor, getImageController());
        // Receives mPostcardEditor and the image controller, and stores the controller in
        // mPrjEngineCtrl for the address, stamp and orientation code.
        return mPrjEngineCtrl;
    }

    // Reports whether the stamp area holds content. It returns false if the area is absent, true
    // if its image is set, and otherwise true only if an area entangled with it carries a drawing.
    private boolean hasStamp() {
        Area stampArea = getProjectData().getArea(UID.STAMP_USERAREA);
        if (stampArea == null) {
            return false;
        }
        if (!stampArea.getAbstraction(AreaImage.class).isEmpty()) {
            return true;
        }

        //Search drawing
        for (Area area : AreaHelper.CreateWithProject(getProject()).getAllEntangledAreas(stampArea)) {
            if (area.hasAbstraction(AreaDrawing.class)) {
                return true;
            }
        }

        return false;
    }

    // Selects the address area on the address side, opens the menu bar on that area and switches
    // it into edit mode.
    private void openAddressDialog() {
        //open address dialog
        final Area addressArea = getProjectData().getArea(UID.ARTWORK_ADDRESS);
        getPrjEngineCtrl().select(GroupId.AddressSide, addressArea);
        mMenuBarController.open(addressArea.getId());
        mMenuBarController.edit(true);

    }

    // Gates ordering. Each failed check shows a dialog and returns, so the user must trigger order
    // again after fixing the address or stamp.
    @Override
    protected void order(CWProject<ProjectDocumentPostcard> prj) {
        AreaHtmlWithAddress address = getProjectData().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
        if (address.isPlaceholderAddress()) {
            Dlg.buildMessage(mContext).setMessage(TextRes.from(R.string.adr_postcard_needs_address)).addButton(R.string.adr_postcard_enter_address, new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    openAddressDialog();
                }
            }).create().show();
            return;
        }


        //check stamp
        if (!hasStamp()) {
            Dlg.buildMessage(mContext).setMessage(TextRes.from(R.string.pb_check_stamp_image)).addButton(R.string.pb_check_stamp_image_btn_choose, new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    getController().isVideoEnabled();
                    // Opens the file picker bar so the user can choose a stamp image, then clears
                    // the selection on the address side.
                    mDnDBarController.open(AbsBarController.TT_FilePicker.class);
                    mPrjEngineCtrl.select(GroupId.AddressSide, (Area) null);
                }
            }).addButton(R.string.pb_check_stamp_image_btn_std, new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();

                    //Add default stamp
                    AreaImage stampImage = getProjectData().getArea(UID.STAMP_USERAREA).getAbstraction(AreaImage.class);
                    CWResourcesFactory factory = ((UIController) mController).getCEWE().getModule(CWMResources.class).getFactory();
                    // Sets the bundled default stamp image, then scales and center-crops it to the
                    // stamp area using the image's rotated size. If reading the size fails, the
                    // error is printed and the image stays set unscaled.
                    stampImage.setImage(CWResourcesFactory.getRAWResource("motive_postcard_01.png"));



                    try {
                        UtilWDYPPM.scale_cropCenter(getImageController().getRotImageSize(stampImage.getImage()), stampImage);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Records an undo step for the default stamp, then redraws and clears the
                    // selection.
                    mPrjEngineCtrl.dispatchUndoSnapshot(HistoryAction.SET_DEFAULT_STAMP);
                    getPrjEngineCtrl().invalidate();
                    mPrjEngineCtrl.select(GroupId.AddressSide, (Area) null);
                }
            }).create().show();
            return;
        }

        // Reached only when the address is real and a stamp image or drawing exists.
        super.order(prj);
    }

    @Override
    protected void addSpecificsToConfigView(ViewConfiguration view) {
        super.addSpecificsToConfigView(view);
        // Marks postage as included in the configuration view.
        view.setPortoIncluded(true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The project is rotated when the available space is taller than wide. For example, 1080
        // by 1920 yields ROT_PLUS_90, while 1920 by 1080 yields DEFAULT. The orientation is set
        // before delegating to the base measurement.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (mPrjEngineCtrl != null) {
            //rotate the project when the available space is taller than wide
            mPrjEngineCtrl.setProjectOrientation(height > width ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean isProductNameEditable() {
        return false;
    }

    @Override
    protected boolean showActionbarConfigProduct() {
        return true;
    }

}
