/*
 * Vertical layout with a message line above one checkbox per data-source id that the SourceManager
 * can resolve. Each checkbox keeps its id, so getSelection and setSelection convert between
 * checked boxes and id lists.
 */
package de.brilaro.cewe.applib.core.ui.task.vfslinker;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

/**
 * Shows a message and a checkbox for each known data source
 */
class ViewStartScan extends LinearLayout {

	private static class MyCheckbox extends CheckBox {
		private final String mUID;

		public MyCheckbox(Context context, String uid) {
			super(context);
			mUID = uid;
		}

		public String getUID() {
			return mUID;
		}
	}

	private final TextView mMessage;
	private final List<MyCheckbox> mCheckBoxes;

	public ViewStartScan(Context context, List<String> uids) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		mMessage = new TextView(getContext());
		addView(mMessage);
		mCheckBoxes = new ArrayList<>();
		for (String uid : uids) {
			// An id with no resolvable source gets no checkbox, so getSelection never returns it.
			Optional<ISourceManager.ISource> oSource = SourceManager.get().guessSourceByDataSourceId(uid);
			if (!oSource.isPresent()) {
				continue;
			}

			MyCheckbox checkbox = new MyCheckbox(getContext(), uid);
			checkbox.setText(oSource.get().getResIdName());
			mCheckBoxes.add(checkbox);
			addView(checkbox);
		}
	}

	public void setMessage(String msg) {
		mMessage.setText(msg);
	}

	/**
	 * Returns the ids in the order their checkboxes were added, not the order they were checked.
	 */
	public List<String> getSelection() {
		List<String> res = new ArrayList<>();
		for (MyCheckbox mb : mCheckBoxes) {
			if (mb.isChecked()) {
				res.add(mb.getUID());
			}
		}
		return res;
	}

	/**
	 * Unchecks every box first, so the result matches the given list exactly. Ids without a
	 * checkbox are ignored, and duplicate ids just check the same box again.
	 */
	public void setSelection(List<String> selection) {

		for (CheckBox checkBox : mCheckBoxes) {
			checkBox.setChecked(false);
		}
		for (String uid : selection) {
			for (MyCheckbox mb : mCheckBoxes) {
				if (mb.getUID().equals(uid)) {
					mb.setChecked(true);
				}
			}
		}

	}

}
