/*
 * Builds a list adapter of text-style previews. On a forked task it creates a hidden book project
 * with one group and one HTML text area per text setup (spine setups excluded). It applies each
 * setup's text rule to sample text, sizes all areas alike, and publishes the project, render
 * engine, item list and preview size through four AtomicReferences. Callers such as getCount,
 * getView and getViewWidth block on those references with wait/notifyAll until init finishes, and
 * throw if init recorded an error. Each TextBoxPreview then forks a renderer that draws its group
 * through the shared engine and posts the bitmap and display name to the main thread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PRE_CewePhotobook;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.graphics.RectF;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec3f;
import de.brilaro.html.HTMLEngine;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Provides a list of text box types from a design style 
 */
public class AdapterPhotobookDesignStyleTexts extends BaseAdapter implements IAdapterFixedViewSize
{

	/**
	 * Preview cell for one text style: the rendered group as an image clipped to a rounded cutout,
	 * with a caption strip along the bottom; it can be dragged through DnDAbleView.
	 */
	public static class TextBoxPreview extends RelativeLayout implements DnDAbleView
	{
		/**
		 * Thread currently rendering this preview; each setItem replaces it, and the new thread
		 * stops the old one.
		 */
		Thread       renderer;
		TextItem     item;
		ThreadGroup  threads;
		/**
		 * One engine is handed to every preview of the adapter, and rendering locks on it, so only
		 * one preview draws at a time.
		 */
		PRE_Cewe     renderEngine;
		Dimension    previewSize;
		AppCompatImageView imageView;
		AppCompatTextView  textView;

		/**
		 * Alpha-only mask of the rounded cutout, cached and rebuilt only when the measured size
		 * changes.
		 */
		private Bitmap  mCutoutBitmap;
		private Canvas  mCutoutCanvas;
		private Paint   mBufferPaint;

		/**
		 * Posts the action directly onto the main thread's looper.
		 **/
		@Override
		public boolean post(final Runnable action)
		{
			// A Handler on the main looper, rather than View.post, lets the render thread deliver
			// results whether or not the view is attached to a window at that moment.
			return new Handler(Looper.getMainLooper()).post(action);
		}

		/**
		 * Draws the children, then composites the cutout mask with DST_ATOP, so the result takes
		 * the mask's alpha and everything outside the rounded shape becomes transparent; the
		 * contour drawable is painted last, on top, and is not masked.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas)
		{
			super.dispatchDraw(canvas);

			if(mCutoutBitmap == null || mCutoutBitmap.getWidth() != getMeasuredWidth()
					|| mCutoutBitmap.getHeight() != getMeasuredHeight()){
				if(mCutoutBitmap != null){
					// The old mask is recycled before it is replaced, which frees its pixel memory
					// at once.
					mCutoutBitmap.recycle();
				}
				mCutoutBitmap = Bitmap.createBitmap(
						getMeasuredWidth(),
						getMeasuredHeight(),
						Bitmap.Config.ALPHA_8);
				mCutoutCanvas = new Canvas(mCutoutBitmap);

				Drawable cutoutDrawable = getContext().getResources().getDrawable(R.drawable.view_background_cutout_round_edges);
				cutoutDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
				cutoutDrawable.draw(mCutoutCanvas);
			}
			canvas.drawBitmap(mCutoutBitmap, 0 , 0,mBufferPaint);

			final Drawable shadowDrawable = getContext().getResources().getDrawable(R.drawable.view_background_contour_round_edges);
			shadowDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
			shadowDrawable.draw(canvas);
		}

		public TextBoxPreview(Context context, ThreadGroup threads, PRE_Cewe renderEngine, Dimension previewSize)
		{
			super(context);
			imageView = new AppCompatImageView(context);
			addView(imageView, new LayoutParams(previewSize.getWidth(), previewSize.getHeight()));
			this.threads = threads;
			this.renderEngine = renderEngine;
			this.previewSize = previewSize;
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			setLayoutParams(new ViewGroup.LayoutParams(previewSize.getWidth(), previewSize.getHeight()));
			imageView.setAdjustViewBounds(false);

			setWillNotDraw(false);

			// A hardware layer gives the view its own offscreen buffer, so the DST_ATOP mask in
			// dispatchDraw affects only this view's pixels and not what lies beneath it in the
			// window.
			setLayerType(View.LAYER_TYPE_HARDWARE,null);
			mBufferPaint = new Paint();
			mBufferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

			textView = new AppCompatTextView(context);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			int padding = UIProperties.dipToPix(4);
			textView.setPadding(padding,padding,padding,padding);
			textView.setBackgroundColor(context.getResources().getColor(R.color.black_50percent_opaque));
			textView.setTextColor(Color.WHITE);
			// The caption strip spans the full width and a third of the preview height, pinned to
			// the bottom over the image; for example, a 270 px tall preview gets a 90 px strip.
			final LayoutParams layoutParams = new LayoutParams(previewSize.getWidth(), (int) (previewSize.getHeight()/3.0f));
			layoutParams.addRule(ALIGN_PARENT_BOTTOM);
			addView(textView, layoutParams);
		}

		/**
		 * Returns a background color for sufficient contrast
		 */
		static int chooseBG(Context ctx, int rgbColor){
			Vec3f rgb = new Vec3f(Color.red(rgbColor), Color.green(rgbColor), Color.blue(rgbColor));
			// The color is treated as a 3D vector and its length is compared with that of
			// (128,128,128), about 221.7. For example, (100,100,100) has length about 173 and gets
			// white, while (255,0,0) has length 255 and gets dark gray.
			if(rgb.length() < Math.sqrt(128 * 128 * 3))
				return Color.WHITE;
			else
				return ctx.getResources().getColor(R.color.textDarkGray);
		}

		/**
		 * Returns at once: the work runs on a thread forked into the view's thread group, and its
		 * results reach the UI only through post.
		 */
		public synchronized void setItem(final TextItem item)
		{
			// The previous renderer is captured before forking so the new task can stop it, and the
			// new task becomes the renderer; setItem is synchronized so two calls cannot capture the
			// same one.
			final Thread renderer = this.renderer;
			this.renderer = Forked.forkInto(threads, () -> {
				try
				{
					// Stops the preview's previous render before this one starts drawing.
					Interrupt.killThread(renderer);
					// Clears the old picture right away and sets a background that contrasts with
					// the style's font color, so the previous item is not shown while this one
					// renders.
					post(() -> {
						imageView.setImageBitmap(null);
						setBackgroundColor(chooseBG(getContext(), item.textSettings.getFontColor().getColor()));
					});

					this.item = item;
					AndroidBitmap bmp = AndroidGraphics.getInstance().createBitmap(previewSize
							.getWidth(),
							previewSize.getHeight());

					final ICanvas canvas = AndroidGraphics.getInstance().createCanvas(bmp);
					// Every preview shares this engine, so drawing is serialized on it.
					synchronized (renderEngine)
					{

						renderEngine.drawGroupPreview(canvas, item.groupToRenderOn, bmp.getWidth(), bmp.getHeight(),
								null);
					}
					// Image and caption are swapped in together on the main thread.
					post(() -> {
						imageView.setImageBitmap(bmp.unwrap());
						textView.setText(item.description);
						invalidate();
						requestLayout();
					});

				}
				catch (InterruptedException e)
				{
					// do quietly
				}

			});
		}

		public TextItem getItem()
		{
			return item;
		}

		@Override
		public void drawDnD(Canvas canvas)
		{
			draw(canvas);
		}

		@Override
		public int getDnDWidth()
		{
			return getWidth();
		}

		@Override
		public int getDnDHeight()
		{
			return getHeight();
		}

		@Override
		public boolean isDragable()
		{
			return true;
		}

		@Override
		public void setDraggingVisible(boolean visible)
		{

		}
	}

	/**
	 * One text style entry: the group in the hidden project that holds its area, the HTML area
	 * itself, the design-style text settings and the display name shown in the caption.
	 */
	public static class TextItem implements Comparable<TextItem>
	{
		public GroupId   groupToRenderOn;
		public AreaHtml  areaHtml;
		public Text textSettings;
		public String    description;

		public TextItem(GroupId groupToRenderOn, AreaHtml areaHtml, Text textSettings, String description)
		{
			this.groupToRenderOn = groupToRenderOn;
			this.areaHtml = areaHtml;
			this.textSettings = textSettings;
			this.description = description;

		}

		@Override
		public int compareTo(@NonNull TextItem another)
		{
			// Orders by the raw type string, not by display name; for example, "caption" sorts
			// before "content", which sorts before "headline".
			return textSettings.getType().compareTo(another.textSettings.getType());
		}
	}


	UIController mUIController;
	ThreadGroup  mThreads;

	/**
	 * Each reference stays null until the init task finishes; readers wait on the reference object
	 * itself and are woken by notifyAll in init's finally block.
	 */
	AtomicReference<CWProjectBook>    mBookProject;
	AtomicReference<PRE_CewePhotobook> mRenderEngine;
	AtomicReference<List<TextItem>>   mItems;
	AtomicReference<Dimension>        mItemDim;

	/**
	 * Set by the init task on any failure; the getters check it while waiting, so they throw
	 * instead of blocking forever.
	 */
	volatile Throwable mRuntimeError;

	CWWorkspace mWorkspace;

	/**
	 * Blocks until the item list is ready, or throws a RuntimeException that wraps the init
	 * failure.
	 */
	public void isInited() throws InterruptedException
	{
		getItems();
	}

	/**
	 * Maps CEWE type strings to user presentable strings
	 */
	interface ITextTypeTranslation
	{
		/** Return ceweType, e.g. title **/
		String getCeweType();
		/** Return ceweType, internationalized. Maybe corresponds with ceweType **/
		String getDisplayName(Context ctx);
	}

	/**
	 * Pairs a type string with a string resource; the display name is read from resources on each
	 * call.
	 */
	static class CTextTypeTranslation implements ITextTypeTranslation
	{
		String ceweType;
		int resId;

		public CTextTypeTranslation(String ceweType, int resId)
		{
			this.ceweType = ceweType;
			this.resId = resId;
		}

		@Override
		public String getCeweType()
		{
			return ceweType;
		}

		@Override
		public String getDisplayName(Context ctx)
		{
			return ctx.getResources().getString(resId);
		}
	}

	/**
	 * Known types; a type missing from this table is shown by its raw string (see createTextItem).
	 */
	static final ITextTypeTranslation sTextTypeTranslations[] = new ITextTypeTranslation[] {
			new CTextTypeTranslation("spine",    R.string.text_type_spine),
			new CTextTypeTranslation("caption",  R.string.text_type_caption),
			new CTextTypeTranslation("content",  R.string.text_type_content),
			new CTextTypeTranslation("headline", R.string.text_type_headline),
			new CTextTypeTranslation("title",    R.string.text_type_title),
	};


	public AdapterPhotobookDesignStyleTexts(UIController uiController, List<Text> setups)
	{
		this.mBookProject = new AtomicReference<>();
		this.mRenderEngine = new AtomicReference<>();
		this.mItems = new AtomicReference<>();
		this.mItemDim = new AtomicReference<>();

		this.mUIController = uiController;
		this.mWorkspace = uiController.getWorkspace();

		// exclude spine from this adapter
		for(int i = setups.size() - 1; i >= 0; --i)
		{
			// Walking from the end means removing index i does not shift the indexes still to be
			// visited; the caller's own list loses its spine entries.
			Text textSetup = setups.get(i);
			if("spine".equals(textSetup.getType()))
			{
				setups.remove(i);
			}
		}

		// init returns at once; the work runs on a forked thread.
		init(setups);
	}

	/**
	 * Whatever the task has built is published in finally, so even on failure the references are
	 * set, possibly to null, and waiters wake up to find mRuntimeError.
	 */
	protected void init(List<Text> setups)
	{
		Forked.forkInto(mThreads, () -> {
			CWProjectBook project = null;
			PRE_CewePhotobook engine = null;
			List<TextItem> items = null;
			Dimension maxDim = null;


			try
			{
				// A hidden project in the workspace holds the preview groups; finalize removes it
				// again.
				project = mWorkspace.create(CWProjectBook.class, "texts", DTProjectStatus.ProjectStatus.Hidden).get();
				engine = new PRE_CewePhotobook(mUIController, ImageController.create(AndroidGraphics.getInstance(),
						mUIController.getGlobalVFSPool()), AreaHelper.CreateWithoutProject(),
						null)
				{
					@Override
					protected IPaint createPaintAssemble(IGraphics graphics)
					{
						IPaint paint = super.createPaintAssemble(graphics);
						paint.setColor(0);
						return paint;
					}
				};
				project.setModel(new ProjectDocumentBook());
				engine.setProject(project);


				final ProjectDocumentBook doc = project.getModel().asNullable();
				// Each setup gets its own double-page group, numbered upward from 2.
				int groupId = 2;
				float maxFontSize_dp = -1;
				final float maxFontSize_mm;
				for (final Text setup : setups)
				{
					maxFontSize_dp = Math.max(maxFontSize_dp, setup.getFontSizeDp());
				}

				maxFontSize_mm = dp2mm(maxFontSize_dp);

				items = new ArrayList<>(setups.size());
				Dimension minSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
				for (final Text setup : setups)
				{
					TextItem item = createTextItem(mUIController.getContext(), doc, GroupId.getDoublePage(groupId++),
							setup, maxFontSize_mm);
					if(item != null)
					{
						items.add(item);
						final Dimension dim = measureTextItem(item);
						minSize = new Dimension(Math.min(dim.getWidth(), minSize.getWidth()),
								Math.min(dim.getHeight(), minSize.getHeight()));
					}
				}

				// One common area size for every item: 150 dp in mm times 10, with the width 1.35
				// times the height; 150 dp gives 23.85 mm, then 238.5, so the size is 321 x 238.
				float maxSize_mm = dp2mm(150) * 10;
				maxDim = new Dimension((int) (maxSize_mm * 1.35f), (int) (maxSize_mm));

				// Every item's planes and area get that same size, so all previews share one
				// layout.
				for (final TextItem item : items)
				{
					adjustTextItem(doc, item, maxDim);
				}

				// maxDim is then replaced by the on-screen preview size, 90 dp high and 1.35 times
				// as wide; for example, 270 px high gives 364 x 270.
				float maxPreviewSize_px = UIProperties.dipToPix(90);
				maxDim = new Dimension((int) (maxPreviewSize_px * 1.35f), (int) (maxPreviewSize_px));
			}
			catch (Throwable t)
			{
				// The failure is logged and stored; the finally block still publishes whatever was
				// built before it.
				Log.e(getClass(), t);
				mRuntimeError = t;
			}
			finally
			{
				// Each reference is set and notified under its own monitor, the same lock its
				// getter waits on.
				synchronized (mBookProject)
				{
					mBookProject.set(project);
					mBookProject.notifyAll();
				}
				synchronized (mRenderEngine)
				{
					mRenderEngine.set(engine);
					mRenderEngine.notifyAll();
				}
				synchronized (mItems)
				{
					mItems.set(items);
					mItems.notifyAll();
				}
				synchronized (mItemDim)
				{
					mItemDim.set(maxDim);
					mItemDim.notifyAll();
				}
			}
		});
	}

	/**
	 * Lays out the area's markup in a 9999 x 9999 space and returns the bounds truncated to ints;
	 * on any parse or read failure it prints the trace and returns 1 x 1.
	 */
	protected static Dimension measureTextItem(final TextItem item)
	{
		final HTMLEngine engine = new HTMLEngine(AndroidGraphics.getInstance());
		try
		{
			engine.buildRenderTree(XMLHelper.load(item.areaHtml.getMarkup()));
			engine.layoutRenderTree(9999, 9999);
			final RectF bounds = engine.getBounds();
			return new Dimension((int) bounds.width(), (int) bounds.height());
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return new Dimension(1, 1);
	}



	/**
	 * Sets the insets of the item's cut, safe and bleed planes to a rectangle from the origin to
	 * maxDim, then sizes the HTML area to that same rectangle.
	 */
	protected static void adjustTextItem(final ProjectDocumentBook doc, final TextItem item, final Dimension maxDim)
	{
		// create a rect for areas with the size of the maximum possible size of all areas

		// create the respective planes
		Rect plane = new Rect(0, 0, maxDim.getWidth(), maxDim.getHeight());
		doc.getPlane(item.groupToRenderOn, PlaneType.SinglePageCut).setInset(plane);
		doc.getPlane(item.groupToRenderOn, PlaneType.SinglePageSafe).setInset(plane);
		doc.getPlane(item.groupToRenderOn, PlaneType.SinglePageBleed).setInset(plane);

		// resize the area
		item.areaHtml.getArea().set(plane.asRectF());
	}

	/**
	 * Adds a new group and user subgroup, three 9999 x 9999 planes and an HTML area of that size,
	 * fills the area with sample text and applies the setup's text rule; adjustTextItem later sets
	 * planes and area to the common size.
	 */
	protected static TextItem createTextItem(final Context ctx, final ProjectDocumentBook doc, final GroupId groupId,
	                                         final Text setups, final float maxFontSize_mm)
	{
		// create one group for each item and create a plane configuration
		Group group = doc.addGroup(groupId);
		doc.addSubGroup(groupId, SubGroupId.USER());
		com.brilaro.wdg.RectF initialPlane = new com.brilaro.wdg.RectF(0, 0, 9999, 9999);
		doc.putPlane(groupId, PlaneType.SinglePageBleed, new Plane(initialPlane));
		doc.putPlane(groupId, PlaneType.SinglePageSafe, new Plane(initialPlane));
		doc.putPlane(groupId, PlaneType.SinglePageCut, new Plane(initialPlane));

		// create an html box into the group
		Area rawArea = doc.addArea(group.getId(), SubGroupId.USER(), AreaType.Html);
		rawArea.set(initialPlane);
		final AreaHtml area = rawArea.getAbstraction(AreaHtml.class);
		final HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(area);

		// for readings more user friendly text type name

		String translatedType = null;
		// Every entry is checked, so if types repeat the last match wins; with no match, the raw
		// type becomes the name.
		for(final ITextTypeTranslation translation: sTextTypeTranslations)
		{
			if(translation.getCeweType().equals(setups.getType()))
			{
				translatedType = translation.getDisplayName(ctx);
			}
		}
		if(translatedType == null)
			translatedType = setups.getType();

		// Fixed sample text, so every preview shows the same letters in its own style.
		editor.setText("ABCabc");

		AreaProperties.applyTextRule(area, setups);
		return new TextItem(groupId, area, setups, translatedType);
	}

	/**
	 * Wraps the stored init failure, so callers waiting on a reference stop with an exception.
	 */
	void throwError()
	{
		if (mRuntimeError != null)
		{
			throw new RuntimeException(mRuntimeError);
		}
	}

	/**
	 * Blocks the calling thread until init has published the list.
	 */
	List<TextItem> getItems() throws InterruptedException
	{
		synchronized (mItems)
		{
			// throwError runs before each wait, so once init has failed and notified, the woken
			// caller throws instead of waiting again.
			while (mItems.get() == null)
			{
				throwError();
				mItems.wait();
			}
			return mItems.get();
		}
	}

	/**
	 * Waits the same way as getItems, but an interrupt becomes an InterruptedRuntimeException, so
	 * callers such as getView need not declare InterruptedException.
	 */
	PRE_Cewe getRenderEngine()
	{
		synchronized (mRenderEngine)
		{
			while (mRenderEngine.get() == null)
			{
				throwError();
				try
				{
					mRenderEngine.wait();
				}
				catch (InterruptedException e)
				{
					throw new InterruptedRuntimeException(e);
				}
			}
			return mRenderEngine.get();
		}
	}

	/**
	 * Waits the same way as getRenderEngine; an interrupt here is wrapped in a plain
	 * RuntimeException.
	 */
	Dimension getItemDim()
	{
		synchronized (mItemDim)
		{
			while (mItemDim.get() == null)
			{
				throwError();
				try
				{
					mItemDim.wait();
				}
				catch (InterruptedException e)
				{
					throw new RuntimeException(e);
				}
			}
			return mItemDim.get();
		}
	}

	@Override
	public int getCount()
	{
		try
		{
			return getItems().size();
		}
		catch (InterruptedException e)
		{
			throw new InterruptedRuntimeException(e);
		}
	}

	@Override
	public TextItem getItem(int position)
	{
		try
		{
			return getItems().get(position);
		}
		catch (InterruptedException e)
		{
			throw new InterruptedRuntimeException(e);
		}
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id.
		return position;
	}

	@Override
	public android.view.View getView(int position, android.view.View convertView, ViewGroup parent)
	{
		TextItem item = getItem(position);

		// A recycled view is reused as a TextBoxPreview; setItem then stops its earlier render.
		TextBoxPreview view = (TextBoxPreview) convertView;
		if (view == null)
		{
			// Creating a new view waits for the engine and the preview size from init.
			view = new TextBoxPreview(mUIController.getContext(), mThreads, getRenderEngine(), getItemDim());
		}

		view.setItem(item);
		return view;
	}

	@Override
	public int getViewWidth()
	{
		return getItemDim().getWidth();
	}

	@Override
	public int getViewHeight()
	{
		return getItemDim().getHeight();
	}

	/**
	 * Removes the hidden preview project from the workspace once the adapter is garbage-collected;
	 * this is skipped if init never published one.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (mBookProject.get() != null)
			{
				mWorkspace.remove(mBookProject.get().getId());
			}
		}
		finally
		{
			super.finalize();
		}
	}

	protected static float dp2mm(float dp)
	{
		// about 25.4 mm per inch at 160 dpi
		return dp * 0.159f;
	}
}
