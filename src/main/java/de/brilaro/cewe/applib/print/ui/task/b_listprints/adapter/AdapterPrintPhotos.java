package de.brilaro.cewe.applib.print.ui.task.b_listprints.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.utils.UtilDS;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.view.ViewPrintPhotoRow;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.core.collections.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import std.Destroyable;
import std.Err;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class AdapterPrintPhotos extends RecyclerView.Adapter<AdapterPrintPhotos.ViewHolder> implements Destroyable {
	private       Context                 mContext;
	private       CWProjectAbstractPrints mProject;
	private       DataSourcePool          mDsp;
	private       List<PrintType>         mPrintTypes;
	private       List<Print>             mPrints;
	private       ImagePreviews           mImagePreviews;
	@Nullable
	private       ItemClickListener mOnItemClickListener;
	@Nullable
	private       ItemPreviewLongClickListener mOnItemPreviewLongClickListener;
	/**
	 * Shared with every row view; rows record load errors by resource id so the alternative
	 * listener can tell a missing file.
	 */
	private final ConcurrentMap<Id, Err> mKnownErrors                        = new ConcurrentHashMap<>();
	private final ISourceManager.OnAlternativeDTOFoundListener mOnAlternativeDTOFoundListener;

	/**
	 * Rows currently bound, used to push updates into visible rows; entries leave on recycle.
	 */
	private final Set<ViewPrintPhotoRow> mViews = new HashSet<>();

	public AdapterPrintPhotos(Context context, CWProjectAbstractPrints project, List<PrintType> printTypes, ImagePreviews imagePreviews) {
		mContext = context;
		mProject = project;
		mPrintTypes = printTypes;
		mPrints = new ArrayList<>();
		mImagePreviews = imagePreviews;
		// A merged pool with the shared cache is used for all row models instead of the project
		// pool itself.
		mDsp = DataSourcePool.merge(project.getDSPool());
		mDsp.setCache(VFS.getCache());

		mOnLoginStatusChangedListener = SM.get().registerOnLoginStatusChangedListener((dsid, loggedIn) -> {
			//TODO for now, we just do a plain and stupid refresh
			refresh();
		});

		mOnAlternativeDTOFoundListener = SM.get().registerOnAlternativeDTOFoundListener((errori, alternatives) -> {
			List<Id> sameIdDsList = Collections.map(alternatives, (in) -> in.get(DTId.class).get());
			// If an alternative shares the failing id, the resource is left unchanged.
			if (sameIdDsList.contains(errori)) {
				return; //at least one alternative has the same dsId, no automatic uri update required
			}

			// Only the first alternative is used; other alternatives from the same data source are
			// treated as interchangeable.
			Id alternativeId = sameIdDsList.get(0);
			if (UtilDS.isSameDataSource(alternativeId, errori) || UtilDS.isFileNotFoundError(mKnownErrors.get(errori))) {
				//when our image in the project is from the same datasource (= project transference) or we know, that the image is missing
				// (= assume, that the very same image was just uploaded to the user specific local folder)
				//Assumption: the same data source may have more than one alternative. However in this case we don't care what is used
				updateResourceId(errori, alternativeId);
			}
		});
	}

	private void updateResourceId(Id errorId, Id alternativeId) {
		//TODO we don't really know if the image in the project really belongs to the print
		//TODO this may be a stupid assumption, but in this case the chance is so low, since we assume the very
		//same data source anyway, so we could just exchange it everywhere

		for (Print print : mPrints) {
			// Every print referring to the failing id is switched, not only one.
			if (print.resource().get().equals(errorId)) {
				print.resource().set(alternativeId);
				mKnownErrors.remove(errorId); //if someone else registers, he should not be informed anymore that we know that file not found error

				for(ViewPrintPhotoRow tmpRow : mViews){
					// Rows are matched by identity on the print stored as tag in onBindViewHolder.
					if(tmpRow.getTag() == print){
						tmpRow.setModel(mDsp, print, true);
					}
				}
			}
		}
	}

	public interface ItemClickListener {
		void onClick(View v, int position);
	}
	//---------------------------------------------------------------------------------------

	public interface ItemPreviewLongClickListener {
		boolean onLongClick(View view, int position, boolean errorInPreview);
	}
	//---------------------------------------------------------------------------------------

	public void setOnItemClickListener(ItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}
	//---------------------------------------------------------------------------------------

	public void setOnItemPreviewLongClickListener(ItemPreviewLongClickListener onItemPreviewLongClickListener) {
		mOnItemPreviewLongClickListener = onItemPreviewLongClickListener;
	}

	protected void refresh() {
		// the view may probably hold old preview state
		// therefore we must destroy all previews in order to redraw them correctly
		for (ViewPrintPhotoRow view : mViews) {
			// Previews are cleared first so rebinding cannot show a stale image from before the
			// refresh.
			view.destroyPreview();
		}

		// now it should be save to notify that we want to redraw the data
		notifyDataSetChanged();
	}

	@Override
	public void onViewRecycled(@NonNull ViewHolder holder) {
		super.onViewRecycled(holder);
		ViewPrintPhotoRow view = (ViewPrintPhotoRow) holder.itemView;
		// this method should not keep the reference anymore to allow the gc to pick it
		view.destroyPreview();
		// Recycled rows are dropped from the set so updates no longer reach views showing another
		// print.
		mViews.remove(view);
	}

	private final ISourceManager.OnLoginStatusChangedListener mOnLoginStatusChangedListener;

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		final ViewPrintPhotoRow view = new ViewPrintPhotoRow(mContext, mPrints, mPrintTypes, mKnownErrors, mImagePreviews);

		view.setOnPreviewLongClickListener((tView) -> {
			Print print = (Print) view.getTag();

			if (mOnItemPreviewLongClickListener != null && print != null) {
				// The position is looked up from the tag at click time, since the bound position
				// shifts after inserts and removals.
				int pos = mPrints.indexOf(print);
				return mOnItemPreviewLongClickListener.onLongClick(tView, pos, view.isError());
			}

			return false;
		});

		view.setOnClickListener((v) -> {
			Print print = (Print) view.getTag();

			if (mOnItemClickListener != null && print != null) {
				int pos = mPrints.indexOf(print);
				mOnItemClickListener.onClick(view, pos);
			}

		});

		view.setOnRefresh(() -> {
			refresh();
		});

		view.setButtonDuplicateClickListener((viewx) -> {
			Print print = (Print) view.getTag();
			if (print == null) {
				return;
			}

			duplicateItem(print);
		});

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		Print print = mPrints.get(position);
		ViewPrintPhotoRow view = (ViewPrintPhotoRow) holder.itemView;
		view.setModel(mDsp, print, false);
		view.setTag(print);

		mViews.add(view);
	}

	@Override
	public int getItemCount() {
		return mPrints.size();
	}
	//---------------------------------------------------------------------------------------

	public void setModel(List<Print> prints) {
		// Without a loaded project model the list is left as is, so the new prints are ignored.
		if (!mProject.getModel().isPresent()) {
			return;
		}

		mPrints = prints;
		notifyDataSetChanged();
	}
	//---------------------------------------------------------------------------------------

	public void removeItem(int position) {
		if (position < 0) {
			return;
		}

		if (!mProject.getModel().isPresent()) {
			return;
		}

		Print print = mPrints.get(position);
		mProject.getModel().get().prints().remove(print);
		mPrints.remove(position);
		mProject.getHistoryProvider(mProject).pushVersion(mProject.getModel().get(), "Removed photo");
		notifyItemRemoved(position);
	}

	//---------------------------------------------------------------------------------------
	private void duplicateItem(Print print) {
		if (!mProject.getModel().isPresent()) {
			return;
		}

		// The copy goes right after the original; the editor inserts it in the model at the same
		// index.
		int duplicatedPrintPosition = mPrints.indexOf(print) + 1;
		Print duplicatedPrint = mProject.getEditor().duplicateToPosition(print, duplicatedPrintPosition);
		mPrints.add(duplicatedPrintPosition, duplicatedPrint);
		mProject.getHistoryProvider(mProject).pushVersion(mProject.getModel().get(), "Duplicated photo");
		notifyItemInserted(duplicatedPrintPosition);
	}

	@Override
	public void destroy() {
		// Both source manager listeners must be unregistered, or they keep calling this adapter
		// after its screen is gone.
		SM.get().unregisterListener(mOnLoginStatusChangedListener);
		SM.get().unregisterListener(mOnAlternativeDTOFoundListener);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View view) {
			super(view);
		}
	}
}
