/*
 * Screen that shows the status of one order. start packs the order id into the intent, and
 * onCreate reads it back and hands it to a ViewXtciOrderStatus, logging a warning if the order
 * can't be found. Resume and pause are reported to AbsActivityCewe, and the up button just
 * finishes the screen.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import org.slf4j.LoggerFactory;

import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;

/**
 * Shows the status of one order (asked from the order server).
 */
public class OrderInfoActivity extends AppCompatActivity {
	private static final String EXTRA_ORDER_ID = "orderId";

	public static void start(Context context, String orderId) {
		Intent intent = new Intent(context, OrderInfoActivity.class);
		intent.putExtra(EXTRA_ORDER_ID, orderId);
		// On Android, starting an activity from a context that isn't an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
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
		ViewXtciOrderStatus view = new ViewXtciOrderStatus(this);
		setContentView(view);
		String orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
		// The failure handler is a Kotlin function, so it must return Unit.INSTANCE. The order id
		// is null if the intent carried none.
		view.applyOrderId(orderId, t -> {
			LoggerFactory.getLogger(OrderInfoActivity.class).warn("order {} not found", orderId, t);
			return kotlin.Unit.INSTANCE;
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered after super on resume and before super on pause, so the registration brackets
		// the time the screen is in front.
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
