/*
 * Screen where the user enters an order number to look up its status, built around one
 * ViewOrderInfoQuery. The id typed so far survives a configuration change through the retained
 * non-configuration instance, and survives process death through the saved instance state. On
 * create both values are handed to the view. The preset from the intent is applied only on a fresh
 * start, and a later intent applies its preset again with the current id passed along.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;

/**
 * Asks for an order number (prefilled with the last order, or the one passed as extra "value")
 * and shows that order's status.
 */
public class OrderInfoQueryActivity extends AppCompatActivity {
	private static final String STATE_ORDER_ID = "orderId";

	private ViewOrderInfoQuery mQueryView;

	public static void start(Context context) {
		Intent intent = new Intent(context, OrderInfoQueryActivity.class);
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.order_status_title);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mQueryView = new ViewOrderInfoQuery(this);
		// A view id lets the framework save and restore the view's own state.
		mQueryView.setId(R.id.query_view);
		setContentView(mQueryView);

		// Holds the id returned by onRetainCustomNonConfigurationInstance before a configuration
		// change. Anything that isn't a String is passed on as null.
		Object last = getLastCustomNonConfigurationInstance();
		mQueryView.handleSavedInstances(savedInstanceState == null ? null : savedInstanceState.getString(STATE_ORDER_ID),
				last instanceof String ? (String) last : null);
		// Skipped on restore so the intent's preset doesn't overwrite the id the user already had.
		if (savedInstanceState == null) {
			mQueryView.setPresetOrderId(getIntent(), null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		mQueryView.setPresetOrderId(intent, mQueryView.getcurrentOrderId());
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return mQueryView.getcurrentOrderId();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_ORDER_ID, mQueryView.getcurrentOrderId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		AbsActivityCewe.registerOnResume();
	}

	@Override
	protected void onPause() {
		AbsActivityCewe.registerOnPause();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
