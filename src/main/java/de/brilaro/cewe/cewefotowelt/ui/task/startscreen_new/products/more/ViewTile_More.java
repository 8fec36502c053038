/*
 * Tile for one "more" entry. It inflates its layout and fills the image, title, combined text and
 * link label from the state's More object. The tile stays disabled until a background thread has
 * fetched the entry's action. Clicking the link advances the selection state, and when no further
 * choice remains, it runs the fetched action on a thread in the tile's own thread group. All
 * threads in that group are interrupted when the tile leaves the window.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;

import org.slf4j.LoggerFactory;

public class ViewTile_More extends AbsViewSelStateTile<SelectionStateMore>
{
	@BindView(R.id.view_tile_more_title) protected TextView	mTitle;
	@BindView(R.id.view_tile_more_text) protected TextView		mText;
	@BindView(R.id.view_tile_more_link) protected TextView		mLink;
	@BindView(R.id.view_tile_more_image) protected ViewResourceImage mImage;

	
	/**
	 * Parent group for the init and action threads, named after this tile, so that
	 * onDetachedFromWindow can interrupt both together.
	 */
	protected ThreadGroup	mThreads;
	/**
	 * Written by the init thread and null until getAction returns; the click handler copies it
	 * into a local before use.
	 */
	private Runnable		mAction;
	private Thread			mActionThread;
	private Thread			mInitThread;
	
	
	public ViewTile_More(ViewContext vc, SelectionStateMore selState, ViewSelStateChoicePage.ListenerSwitchToNextState l)
	{
		super(vc, selState, l);
		
		mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), toString());
	}
	
	@Override
	public View initContent()
	{
		More more = getState().getMore();
		
		View tileLayout = LayoutInflater.from(getContext()).inflate(R.layout.view_tile_more, this, false);
		ButterKnife.bind(this, tileLayout);
		
		setImage( more.getImageRes() );
		setTitle( more.getTitle() );
		// Subtitle and info text are joined with a <br/> only when both are present and the info
		// text is non-empty. For example, subtitle "A" with info "B" gives "A<br/>B", a null
		// subtitle with info "B" gives "B", and subtitle "A" with null info gives "A".
		String subtitle = more.getSubtitle();
		if(subtitle != null) {
			if(more.getInfoText() != null && !more.getInfoText().isEmpty()) {
				subtitle += "<br/>";
			}
		} else {
			subtitle = "";
		}
		String infoText = more.getInfoText() != null ? more.getInfoText() : "";
		setText( String.format("%s%s", subtitle, infoText) );
		setLinkText( more.getActionText() );
		
		// The layout is disabled until the action is known. It is re-enabled only when getAction
		// returns non-null, and an interrupt leaves it disabled.
		main.run( () -> tileLayout.setEnabled(false) );
		mInitThread = Forked.forkInto(mThreads, () -> {
			
			try
			{
				mAction = more.getAction();
				if(mAction != null) {
					main.run( () -> tileLayout.setEnabled(true) );
				}
			}
			catch(InterruptedException e) {}
		} );
		
		return tileLayout;
	}
	
	public void setImage(@DrawableRes int imgRes)
	{
		mImage.setImageResource(imgRes);
	}
	
	public void setTitle(CharSequence title)
	{
		mTitle.setText(title);
	}
	
	public void setText(CharSequence text)
	{
		mText.setText( text );
	}

	public void setLinkText(CharSequence text)
	{
		mLink.setText( text );
	}
	
	/**
	 * Bound to the link's click. The superclass advances the state first, so nextChoice is checked
	 * against the updated state. Only at the end of the chain is the action run, through
	 * ThreadUtils.switchThread with the previous action thread.
	 */
	@Override
	@OnClick(R.id.view_tile_more_link)
	public void switchToNextChoice()
	{
		super.switchToNextChoice();
		if(getState().nextChoice() == null) { // has no sub-choices anymore
			Runnable action = mAction;
			if(action != null) {
				mActionThread = ThreadUtils.switchThread(mThreads, mActionThread, action);
			} else {
				LoggerFactory.getLogger(ViewTile_More.class).warn("failed to run action from tile " + getState().getMore().getType());
			}

		}
	}
	
	/**
	 * Interrupting the group reaches both a pending getAction and a running action once the tile
	 * is detached.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mThreads.interrupt();
	}
}
