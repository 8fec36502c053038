/*
 * Base screen for info content: the constructor sets up the action bar with the info title and
 * adds a LayoutFrame that later holds whatever view setContentView switches in. Layout and
 * measuring go entirely to that frame, which is sized from the controller, not from the bounds
 * passed in. The static sendHtml writes HTML text to the public Downloads folder and offers it
 * through the system share chooser, together with a rendered text version.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Html;
import android.text.style.BulletSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCustomSC;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.IOException;

import org.slf4j.LoggerFactory;

public abstract class AbsUISInfo<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {

    private LayoutFrame mViewContent;

    public AbsUISInfo(UICtrl controller) throws SwitchingException {
        super(controller, "info");

        // The action bar is set up before the content frame exists; onLayout and onMeasure allow
        // for the null frame.
        setupActionBar(controller, de.brilaro.cewe.applib.core.R.string.nav_info);

        mViewContent = new LayoutFrame(mContext);

        addView(mViewContent);
    }


    protected void setupActionBar(UICtrl controller, int titleResId) {
        UIController.CWActionbarConfigurator configurator = getActionbarConfigurator();

        Log.w(this.getClass(), "Setting ActionBarCustomViewTitle from AbsUISInfo! (Title: " + getRString(R.string.nav_hotline) + ")");
        // The up arrow is routed to the same handling as the back button.
        configurator.setHierarchyUpAction(titleResId, new StandardActionbarConfigurator.OnMenuItemClicked() {
            @Override
            public void onMenuItemClicked(MenuItem item) {
                AbsUISInfo.this.dispatchBackButtonClick();
            }
        });
        Log.w(this.getClass(), "Setting ActionBarCustomView from AbsUISInfo! (No title)");
        configurator.setCustomView(ViewActionbarCustomSC.createWithoutLogos(controller));
        configurator.setRespectInLayout(true);

        // Called last, so the title, the custom view and the layout flag are all set before they
        // are applied.
        configurator.apply();

    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Width and height come from the controller, not from l, r and b; only the top offset t is
        // taken from the arguments.
        int myWidth = ((UIController) mController).getWidth();
        int myHeight = ((UIController) mController).getHeight();
        if(mViewContent != null) {
            mViewContent.layout(0, t, myWidth, myHeight);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mViewContent != null) {
            mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Switches the shown content view.
     */
    public void setContentView(View contentView) {
        mViewContent.switchView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
    }

    @Override
    protected void release() {
        super.release();
    }

    public FutureManager getFutureManager() {
        return ((UIController) mController).getFutureManager();
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        return false;
    }

    public static void sendHtml(Context ctx, String htmlContent, String getType) {

        try {
            // Null or empty content is reported with a toast, and nothing is written.
            if (htmlContent == null || htmlContent.isEmpty()) {

                Toast.makeText(ctx, "Error: No content available", Toast.LENGTH_LONG).show();
                return;
            }



            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The mkdirs result is not used; the exists() check that follows decides whether the
            // folder is usable, which also covers a folder that was already there.
            downloads.mkdirs();
            if (!downloads.exists()) {
                Toast.makeText(ctx, "Error: Download directory is not accessible", Toast.LENGTH_LONG).show();
                return;
            }



            String name = ctx.getString(AbsApplicationCewe.getInstance(ctx).getAppNameResource());

            // Spaces in both parts become underscores, e.g. app name "My App" and type "Privacy
            // Policy" give My_App_Privacy_Policy.html.
            File file = new File(downloads, name.replace(' ', '_') + "_" + getType.replace(' ', '_') + ".html");

            try {
                UtilText.writeUTF(file, htmlContent);
            } catch (IOException e) {
                LoggerFactory.getLogger(AbsUISInfo.class).error("failed to write", e);
                Toast.makeText(ctx, "Error: Download directory not writeable", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            // An empty recipient array is sent, so no address is preset.
            String[] recipient = new String[]{};
            intent.putExtra(Intent.EXTRA_EMAIL, recipient);
            intent.putExtra(Intent.EXTRA_SUBJECT, name + " " + getType);

            // The HTML is rendered to styled text for the message body, with createBulletSpan
            // supplying plain BulletSpan objects at the given indentation; the raw file is
            // attached separately.
            CharSequence strippedHtml = WDYHtml.fromHtml(htmlContent, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler() {
                @Override
                protected Object createBulletSpan(int indentation) {
                    return new BulletSpan(indentation);
                }
            });

            intent.putExtra(Intent.EXTRA_TEXT, strippedHtml);
            // The attachment URI comes from the FileProvider registered under the package name
            // plus ".provider"; the read-permission flag lets the chosen app open it.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx,
                    ctx.getApplicationContext().getPackageName() + ".provider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {
            LoggerFactory.getLogger(AbsUISInfo.class).warn("failed to open intent", e);
            Toast.makeText(ctx,  "Error: Intent impossible: " + e.toString() , Toast.LENGTH_LONG).show();
        }
    }

}
