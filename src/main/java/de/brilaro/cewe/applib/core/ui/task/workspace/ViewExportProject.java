/*
 * Builds an export form with a filename field prefilled from the project's display name, a hidden
 * red error label, and an embedded file chooser whose current path is the export target. The host
 * reads the filename and path through the getters after validatePath confirms a path is chosen.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.views.MVW_FileChooser;
import de.brilaro.cewe.applib.core.R;

import java.io.File;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;

public class ViewExportProject extends LinearLayout {

	private EditText         mEtFilename;
	private TextView         mTvErrorName;
	private MVW_FileChooser  mViewDc;

	private DTO mProject;

	public ViewExportProject(Context context, DTO project) {
		super(context);
		mProject = project;

		initUI();
	}

	private void initUI() {

		Context context = getContext();
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		mEtFilename = new EditText(context);
		mEtFilename.setHint(R.string.export_enter_name);
		// Slashes in the display name become dashes, e.g. Trip/Beach becomes Trip-Beach; an empty
		// string is passed as the fallback name.
		mEtFilename.setText(mProject.get(DTDisplayName.class, "").replaceAll( "/","-" ) );
		addView(mEtFilename);

		mTvErrorName = new TextView(context);
		mTvErrorName.setTextColor(Color.RED);
		mTvErrorName.setVisibility(View.GONE);
		mTvErrorName.setTypeface(null, Typeface.BOLD);
		addView(mTvErrorName);

		mViewDc = new MVW_FileChooser(context);
		mViewDc.setButtonsVisible(false);
		mViewDc.setFocusable(true);
		mViewDc.setFocusableInTouchMode(true);
		// Focus is requested on the chooser, not on the filename field.
		mViewDc.requestFocus();
		mViewDc.setBackgroundColor(Color.WHITE);
		mViewDc.setTextColor(Color.BLACK);
		mViewDc.setChooseMode(0, null);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mViewDc, lp);
	}


	public boolean validatePath() {

		// Fails only when the chooser has no current path; the filename is not checked.
		if(mViewDc.getCurrentPath() == null)
			return false;

		mEtFilename.getText().toString();

		return true;
	}

	public File getCurrentPath() {

		return mViewDc.getCurrentPath();
	}

	public String getFileName() {
		return mEtFilename.getText().toString();
	}
}
