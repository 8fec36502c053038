/*
 * Builds the keyaccount logo bitmap for the start-screen menu and inserts a decor view holding it
 * into a page layout. getDecorLogo looks up the menubar logo id and measures it, then scales it to
 * the list-header height and renders it. Every failure becomes a LogoEmptyException.
 * addDecorViewToPageLayout inflates the decor layout; depending on whether the layout has the
 * customer-care fields, it either adds just the logo or also looks up a hotline phone number or
 * email on a forked thread and fills it in through main.run.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineDynamic;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineEmailDynamic;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlinePhoneDynamic;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewChoicePageLayout;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import javax.annotation.Nullable;

import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class UtilProductsDecor {

	/**
	 * retrieves or will calculate the decor image for the menu
	 *
	 * @param context, used for dimensions and target view
	 * @return the logo
	 */
	public static Bitmap getDecorLogo(ViewContext context) throws LogoEmptyException {
		final Context realContext = context.getContext();

		try {
			final AbsApplicationCewe app = AbsApplicationCewe.getInstance(realContext);
			final Id id = context.getResources().getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Menubar);
			// The logo's size is read first so that an empty logo is rejected before scaling and
			// rendering.
			Dimension dim = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), app.getVFSPool(), id, VFS.getCache(), false).get();
			if (isLogoEmpty(dim.getWidth(), dim.getHeight())) {
				throw new LogoEmptyException("Height or width of logo <=1!");
			}


			// The target height is the header height dimension in pixels, applied to the measured
			// logo size.
			Dimension tDim = Scale.scaleToMatchHeight(realContext.getResources().getDimensionPixelSize(R.dimen.startscreen_list_header_height)).apply(dim);

			AndroidBitmap resultBitmap = (AndroidBitmap) BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), tDim.getWidth(), tDim.getHeight())
					.execute(app.getVFSPool(), id, StandardBitmapLoader.EXACT)
					.getBitmap()
					.get();
			return resultBitmap.unwrap();
		} catch (Throwable t) {
			Log.e(UtilProductsDecor.class, t);
			throw new LogoEmptyException(t);
		}
	}

	/**
	 * A size of 1 pixel or less in either direction counts as empty: 120x1 is empty, 120x2 is not.
	 */
	private static boolean isLogoEmpty(int w, int h) {
		return w <= 1 || h <= 1;
	}

	/**
	 * This image shall be shown as decorator on the menu selector, e.g. the keyaccount logo or a default text decorator.
	 *
	 * @param context       the context to be used
	 * @param decorViewHost the layout which receives the decor view
	 */
	public static boolean addDecorViewToPageLayout(final ViewContext context, final ViewChoicePageLayout decorViewHost, @Nullable final Runnable runnable) {
		final Context realContext = context.getContext();
		final boolean displayDecor = realContext.getResources().getBoolean(R.bool.startscreen_show_logo_on_teaser);

		// The method returns false without touching the host when the resource flag disables the
		// logo or no logo can be built. It returns true once a decor view has been handed to
		// main.run for insertion.
		if (!displayDecor) {
			return false;
		}

		Bitmap bitmap;
		try {
			bitmap = getDecorLogo(context);
		} catch (LogoEmptyException t) {
			return false;
		}

		// The view is inflated against the outer content frame without being attached, so it
		// receives that parent's layout params, which the simple branch casts to
		// FrameLayout.LayoutParams.
		final View decorView = LayoutInflater.from(realContext).inflate(R.layout.startscreen_choice_products_decor, decorViewHost.getOuterContentFrame(), false);
		final DecorViewBinding view = new DecorViewBinding(decorView);

		final boolean isSimpleTeaserView = (view.customer_care_headline == null); // if so, just don't inject the context phone view fields
		if (isSimpleTeaserView) {

			// The simple layout goes through addDecorView with its inflated params, whereas the
			// full layout is added directly to the host's content view.
			main.run(() -> {
				view.image.setImageBitmap(bitmap);
				decorViewHost.addDecorView(decorView, (FrameLayout.LayoutParams) decorView.getLayoutParams());
			});


		} else {
			//first, add the decor view
			main.run(() -> {
				// Clicking the client area runs the optional callback; a null runnable makes the
				// click do nothing.
				view.client_area.setOnClickListener(v -> Runnables.runIfNotNull(runnable));
				view.image.setImageBitmap(bitmap);
				decorViewHost.getContent().addView(decorView);
			});

			//now get the phone number of the context
			Forked.forkInto(Thread.currentThread().getThreadGroup(), () -> {
				final HotlineDynamic hotline = new HotlineDynamic((UIController) UIController.getInstance(realContext));
				// The first non-blank phone number is taken. Only when no phone number exists is
				// the first non-blank email used as a fallback.
				String phoneNumber = Collections.first(Collections.map(hotline.getPhones(), HotlinePhoneDynamic::getNumber), UtilText::isNotBlank);
				final boolean isPhoneNumberFound = phoneNumber != null;
				String emailFallback = null;
				if (phoneNumber == null) {
					emailFallback = Collections.first(Collections.map(hotline.getEmails(), HotlineEmailDynamic::getAddress), UtilText::isNotBlank);
				}
				final String finalHotline = (isPhoneNumberFound) ? phoneNumber : emailFallback;

				// With a phone number, the text gets a 10 dp phone icon; with only an email, it
				// gets no icon. With neither, the client area is made invisible but keeps its
				// layout space.
				main.run(() -> {
					if (finalHotline != null) {
						view.customer_care_second_line.setText(finalHotline);
						if (isPhoneNumberFound) {
							Drawable phoneIcon = UtilDrawable.getSizedDrawable(realContext, R.drawable.ic_phone_white_48dp, UIProperties.dipToPix(10.0F));
							view.customer_care_second_line.setCompoundDrawables(phoneIcon, null, null, null);
						}
					} else {
						view.client_area.setVisibility(View.INVISIBLE);
					}
				});
			});
		}

		return true;
	}

	static class DecorViewBinding {
		@BindView(R.id.image) ImageView image;
		@Nullable @BindView(R.id.customer_care_first_line) TextView customer_care_headline;
		@Nullable @BindView(R.id.customer_care_second_line) TextView customer_care_second_line;
		@Nullable @BindView(R.id.client_area) ViewGroup client_area;

		public DecorViewBinding(View view) {
			ButterKnife.bind(this, view);
		}
	}
}
