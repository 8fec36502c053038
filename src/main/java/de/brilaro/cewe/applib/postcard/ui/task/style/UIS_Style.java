/*
 * Shows the postcard style picker as a UI state and offers static helpers that map a template file
 * to a drawable resource and pre-render postcard templates to WebP files. The constructor builds
 * the picker view, whose callback moves forward to the postcard editor with the cloned project,
 * and sets up the action bar; layout and measure pass straight to that view. The rendering helpers
 * read postcard articles and their templates from the resources module, draw each template within
 * a square size bound, and write the results into a render directory that is emptied first.
 */
package de.brilaro.cewe.applib.postcard.ui.task.style;

import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCEWE;
import de.brilaro.cewe.applib.core.utils.CachedRenderable;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.ArticleSize;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.annotation.Nullable;

public class UIS_Style extends AbsUIS<UIController<AbsActivityCewe<? extends AbsApplicationCewe>>, AbsActivityCewe<? extends AbsApplicationCewe>>
{
    private ChoosePostcardTemplateControllerView mView;

    public UIS_Style(UIController controller,
                     String fromState,
                     int articleId,
                     View... bufferViews) throws SwitchingException
    {
        super(controller, "styles", bufferViews);

        // The state's own background is cleared and the window's decor view gets the structured
        // background drawable instead.
        setBackgroundColor(null, true);
        ((AbsActivityCewe)(controller.getActivity())).getWindow().getDecorView().setBackgroundDrawable(controller.getContext().getResources().getDrawable(R.drawable.default_structured_background));

        // The callback receives either a cloned postcard project or the throwable that prevented
        // cloning; only a non-null clone leads forward to the postcard editor, otherwise the error
        // is just logged and the user stays here.
        mView = new ChoosePostcardTemplateControllerView(controller, articleId, new ChoosePostcardTemplateControllerView.OnTemplateInstantiated()
        {
            @Override
            public void onInit(CWProjectPostcard cloned,
                               Throwable throwable)
            {
                if (cloned != null)
                {
                   ProjectSpecifics.switchToUISPostcard(UIStates.UIDirection.Forward, UIS_Style.this.getController(),"open cloned postcard", cloned, true, false);

                } else
                {
                    Log.e(getClass(), throwable);
                }
            }

        });
        mView.setBackground(mView.getContext().getResources().getDrawable(de.brilaro.cewe.applib.postcard.R.drawable.default_structured_background));
        addView(mView);


        // The up arrow in the action bar runs goBackUpAction, while the hardware back button below
        // uses goBackToPriorUIState instead.
        getActionbarConfigurator()
            .setHierarchyUpAction(de.brilaro.cewe.applib.postcard.R.string.nav_assistent_style, new StandardActionbarConfigurator.OnMenuItemClicked()
            {
                @Override
                public void onMenuItemClicked(MenuItem item)
                {
                    goBackUpAction();
                }
            }).setCustomView(ViewActionbarCEWE.createWithoutLogos(controller)).enableSideMenu(getStandardSideMenu(true))
            .apply();

    }


    @Override
    protected void onAppear()
    {
        super.onAppear();

    }


    private void readStyles()
    {

        CWMResources mResources = ((UIController) mController).getCEWE().getModule(CWMResources.class);
        CWResources res = mResources.getFactory();
        res.getTemplateProvider();

    }



    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Width and height come from the controller rather than from l, r and b, so the view spans
        // the controller's whole area starting at the given top t.
        int w = ((UIController) mController).getWidth();
        int h = ((UIController) mController).getHeight();

        mView.layout(0, t, w, h);
    }

    @Override
    public void onMeasure(int wSpec, int hSpec)
    {
        mView.measure(wSpec, hSpec);
    }

    @Override
    protected void release()
    {
        // The view is detached before the superclass release runs.
        removeView(mView, false);
        super.release();
    }

    @Override
    protected boolean releasePriorStateChange(Runnable continuation)
    {
        // The continuation is never invoked here; the method only reports false.
        return false;
    }

    @Override
    public boolean dispatchBackButtonClick()
    {
        goBackToPriorUIState();
        // Returning true marks the back press as handled so it is not passed on.
        return true;
    }

    @Override
    public int getScreenOrientation()
    {
        return ((UIController) mController).getScreenOrientationDefault();
    }

    /**
     * Looks up the drawable id by reflection on the app's drawable R class, using the name from
     * getStyleResourceName; a missing class raises NotYetImplementedException and a missing or
     * unreadable field a RuntimeException.
     */
    public static int getStyleResource(int article, String templateFile){
        Class<?> cls = null;
        try
        {
            // the drawables live in the app's R class, which is looked up by name
            cls = Class.forName("de.brilaro.cewe.cewefotowelt.R$drawable");
        }
        catch (ClassNotFoundException e)
        {
            throw new NotYetImplementedException(e);
        }
        String tplResName = getStyleResourceName(article, templateFile);
        try
        {
            final Field field = cls.getDeclaredField(tplResName);
            // The field is static, so the object passed to get is not used to read it.
            final Integer id = (Integer) field.get(cls);
            return id;
        } catch(Exception e){
            throw new RuntimeException(e);
        }
    }
    public static String getStyleResourceName(int article, String templateFile){
       // The article id does not enter the name; for example template file "Classic" gives
       // "postcard_template_classic", lower-cased in the default locale.
       return String.format("postcard_template_%s", templateFile).toLowerCase();
    }
    public static void renderAllStyleTemplates(UIController controller){
        // The waiting dialog is released in the finally block, so it closes whether rendering
        // finishes, is cancelled or throws.
        final WaitingDialog progress = new WaitingDialog(controller.getContext(), true, null);

        Forked.fork(() ->
        {
            // Cancelling the dialog interrupts this worker thread, which the render loop turns
            // into an early return.
            progress.forwardCancellation(Thread.currentThread());
            try{
                // Zero and null select the defaults of 256 pixels and /sdcard/postcardStyles.
                renderAllStyleTemplates(controller, 0, null);
            }finally {
                progress.release();
            }
        });
    }
    public static void renderAllStyleTemplates(UIController controller, @Nullable int maxSize, @Nullable File renderDir){
        // A maxSize of zero means the default bound of 256 pixels per side.
        final int RENDER_SIZE = maxSize==0?256: maxSize; //maximum size for a presented style
        if(renderDir == null){
            renderDir = new File("/sdcard/postcardStyles");
        }
        // The directory is emptied before rendering, so each run rebuilds its files from scratch.
        UtilFile.deleteRecursive(renderDir);
        renderDir.mkdirs();

        controller.getContext()
                .getResources()
                .getDimensionPixelSize(de.brilaro.cewe.applib.postcard.R.dimen.defaultPadding);
        CWMResources mResources = controller.getCEWE().getModule(CWMResources.class);
        CWResources res = mResources.getFactory();

        List<Integer> postcards = res.getArticleProvider().getArticles(ArticleCategory.Postcards);

        for(Integer articleId : postcards){

            List<String> postcardTpl = res.getTemplateProvider().getTemplates("cwpostcard", articleId);

            ArticleSize articlesize = null;
            try
            {
                // A postcard article that cannot be found by id aborts the whole run with a
                // RuntimeException.
                articlesize = res.getArticleProvider().getArticleById(articleId).getSize();
            }
            catch (EntityNotFoundException e)
            {
                throw new RuntimeException(e);
            }

            // Article width and height are truncated to int, and the same square bound is used for
            // every article, so all templates of one article are drawn at the same cropped size.
            Dimension raw = new Dimension((int) articlesize.getWidth(), (int) articlesize.getHeight());
            Scale scale = Scale.scaleToFitInside(RENDER_SIZE, RENDER_SIZE);
            Dimension cropped = scale.apply(raw);
            for(String tpl : postcardTpl){

                File cache = new File(renderDir, String.format("%s.webp", getStyleResourceName(articleId, tpl)));
                // Because the file name leaves out the article id, a template listed under two
                // articles maps to the same file; the second one logs this message and is still
                // rendered to that file.
                if(cache.exists()){
                    Log.e(UIS_Style.class, "!!!! template exists " + cache.getAbsolutePath());
                }
                TemplateDrawer td = new TemplateDrawer(controller.getContext(), tpl);
                try {
                    final Bitmap rendered = td.draw(cropped.getWidth(), cropped.getHeight());
                    // Each bitmap is encoded as WebP at quality 65 and then recycled to free its
                    // memory before the next template.
                    AndroidGraphics.getInstance().encodeFile(AndroidBitmap.wrap(rendered), cache, IGraphics.IImageFormat.WEBP, 65);
                    rendered.recycle();

                } catch (InterruptedException int_e){
                    // An interrupt, for example from cancelling the dialog, ends the whole run
                    // rather than skipping just this template.
                    return;
                }
                catch(CachedRenderable.RenderException e){
                    // A failed render is logged and the loop moves on to the next template.
                    Log.e(UIS_Style.class, e);
                    e.printStackTrace();
                }
                catch(com.brilaro.wdg.EncodingException e){
                    // A template that cannot be encoded is logged and skipped like a failed render.
                    Log.e(UIS_Style.class, e);
                }



            }
        }
    }

    @Override
    public String getName()
    {
        // Returns the same state name that the constructor passes to the superclass.
        return "styles";
    }

}
