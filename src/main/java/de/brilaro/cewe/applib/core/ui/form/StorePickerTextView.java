/*
 * A form field for picking a store that shows the store's address but reads and writes the store's
 * location id as its value. Tapping it opens a location finder dialog limited to stores. A
 * confirmed pick is passed to setText as an id string. setText loads the store in a background
 * task and, back on the main thread, shows the formatted address, or clears the field if the
 * lookup fails. getText turns the shown address back into the id held in mInternalStore.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.text.Spanned;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress;
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewLastFilial;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class StorePickerTextView extends EditTextWithHint {
	private XTCIService mXTCIService;
	/**
	 * Store from the last pick or successful lookup; it is reset to null when a lookup fails.
	 */
	private StoreLocation mInternalStore;

	public StorePickerTextView(Context context) {
		super(context);
		UIController    c               = UIController.getInstance(context);


		mXTCIService = c.getCEWE().getModule(CWMXTCIService.class)
						.getXTCI();

		setSecondaryHint(R.string.form_register_pick_a_store);
		setOnClickListener(v -> {
			LocationFinderFactory.getInstance().showDialog(c,
							true,
							R.string.my_account_change_last_store_button_text,
							R.string.my_account_overview_change_last_shop,
							finder -> finder.search(LocationQuery.queryStores(c.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction())),
							(optional, cancelledInSubDialog) -> {
								// A pick is ignored if the result is empty, the store has no id,
								// or the sub-dialog was cancelled. mInternalStore is set right
								// away and then replaced when the lookup started by setText
								// finishes.
								if (optional.isPresent() && optional.get().getLocId() != null && !cancelledInSubDialog) {
									mInternalStore = optional.get();
									setText(""+mInternalStore.getLocId().getValue());
								}
							});
		});
	}

	@Override
	public void setText(String id) {
		Task<StoreLocation> task = getStoreFromLocationId(id);

		// The view is only updated in the main-thread callback; until it runs, the previous text
		// stays visible.
		task.whenDone(Exec.inMain(), r -> {
			if (r.isOk()) {
				mInternalStore = r.get();
				super.setText(ViewLastFilial.createAddressString(new ViewAddress.ViewAddressModel(r.get())).toString());
			} else {
				mInternalStore = null;
				super.setText("");
			}
			// The error is cleared on both success and failure, so a stale validation message
			// never stays next to newly loaded text.
			setError(null);
			return Result.none();
		});
	}

	@Override
	public void setText(Spanned spanned) {
		Task<StoreLocation> task = getStoreFromLocationId(spanned.toString());

		task.whenDone(Exec.inMain(), r -> {
			if (r.isOk()) {
				mInternalStore = r.get();
				super.setText(ViewLastFilial.createAddressString(new ViewAddress.ViewAddressModel(r.get())).toString());
			} else {
				mInternalStore = null;
				super.setText("");
			}
			setError(null);
			return Result.none();
		});
	}

	@Override
	public String getText() {
		String shown = super.getText();
		// Empty or null shown text means nothing was picked, so it is returned as is.
		if (shown == null|| shown.isEmpty()) {
			return shown;
		}

		if (mInternalStore == null) {
			return "";
		}

		// Example: after setText("123") succeeds, the view shows the store's address but getText
		// returns "123".
		return String.valueOf(mInternalStore.getLocId().getValue());
	}

	private Task<StoreLocation> getStoreFromLocationId(String id) {
		return Task.create(Exec.inBackground(), () -> {
			try {
				// The id is parsed as a long; only an XTCIException is turned into an error
				// Result.
				StoreLocation              l = mXTCIService.getStore(Long.parseLong(id));
				return Result.ok(l);
			} catch (XTCIException e) {
				return Result.err(DSErr.auto(e));
			}
		});
	}
}
