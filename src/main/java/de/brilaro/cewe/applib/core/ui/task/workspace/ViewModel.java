/*
 * Mutable holder pairing a DTO with the mode it is shown in, normal or multi-select; both can be
 * replaced after construction.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import std.datasource.DTO;

class ViewModel {

	public  enum ViewModelMode {NORMAL, MULTISELECT}

	private DTO              mDTO;
	private ViewModelMode    mViewMode;

	ViewModel(DTO dto, ViewModelMode viewMode) {

		mDTO = dto;
		mViewMode = viewMode;
	}

	public DTO getDTO() {

		return mDTO;
	}

	public void setDTO(DTO DTO) {

		mDTO = DTO;
	}

	public ViewModelMode getViewMode() {
		return mViewMode;
	}

	public void setViewMode(ViewModelMode viewMode) {
		mViewMode = viewMode;
	}
}
