/*
 * Provides a base screen for order-fulfilment steps that holds one content frame whose child can
 * be swapped with setContentView. The constructor keeps the calculated cart and the timeline for
 * subclasses, then creates the frame and adds it here. onMeasure and onLayout then size that
 * frame. Subclasses pass their step view to setContentView, which pads it and wraps it before
 * switching it in.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.ViewTimeLine;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

public abstract class AbsUIS_Fulfillment<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>> extends AbsUIS<UICtrl, Act>
{
	/* Local informations */
	protected CartOrderpartsCalculations mCartCalculated;
	protected ViewTimeLine mTimeLine;
	
	private LayoutFrame mViewContent;
	
	protected AbsUIS_Fulfillment(UICtrl _Controller, CartOrderpartsCalculations _CartCalculated, ViewTimeLine _TimeLine) throws SwitchingException
	{
		super(_Controller, "order fulfilment");
		setBackgroundColor(((UIController) mController).getDefaultColorBackground(), false);
		
		mTimeLine = _TimeLine;
		mCartCalculated = _CartCalculated;
		
		mViewContent = new LayoutFrame(getContext());
		this.addView(mViewContent);
	}
	
	@Override
	public void onLayout(boolean _Changed, int _Left, int _Top, int _Right, int _Bottom)
	{
		/* Available view size */
		int w = ((UIController) mController).getWidth();
		int h = ((UIController) mController).getHeight();
		
		// Width and height come from the controller rather than from the passed bounds, so the
		// frame spans the controller's area starting at _Top. For example, a 1080x1920 controller
		// with _Top 0 lays the frame out at (0,0,1080,1920).
		mViewContent.layout(0, _Top, w, h);
	}
	
	@Override
	public void onMeasure(int _WidthMeasureSpec, int _HeightMeasureSpec)
	{
		/* measure the content view */
		mViewContent.measure(_WidthMeasureSpec, _HeightMeasureSpec);
	}
	
	/**
	 * Subclasses can override this to change the horizontal padding that setContentView applies.
	 */
	protected int getPaddingLeftRight()
	{
		return UIProperties.GetPadding();
	}
	
	public void setContentView(View _View)
	{
		int paddingLeftRight = getPaddingLeftRight();
		// Only left and right padding are set here, so any top or bottom padding the view already
		// had is reset to 0.
		_View.setPadding(paddingLeftRight , 0, paddingLeftRight , 0);
		
		/*
		 * The content is wrapped into a relative layout spanning from the left to the right edge.
		 */
		_View.setId(432);
		RelativeLayout fl = new RelativeLayout(mContext);
		
		RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Aligning to both parent edges stretches the wrapped view across the full width, even
		// though its params say WRAP_CONTENT.
		flp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		flp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		fl.addView(_View , flp);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The wrapper fills the frame, and the false flag is passed to LayoutFrame.switchView as
		// it is.
		mViewContent.switchView(fl , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);

		fl.bringToFront();
	}
}
