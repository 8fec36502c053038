/*
 * A loading frame that fetches an order's status on a background thread and shows it in a layout
 * inflated off the main thread. When inflation finishes, the view holder is stored in mBinding.
 * applyOrder and the error path queue their UI work through thenApply on mBinding, so that work
 * waits for the holder and is run through main.runNow. applyOrderId loads the order with
 * getXtciOrder on mSwitchThreadOrder, then either passes it to applyOrder and records the id with
 * LastOrderFile, or sends the failure to the caller's callback and the holder. Pull-to-refresh
 * reloads the current id, and detaching interrupts every thread in the shared thread group.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TableLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.order_status.util.LastOrderFile
import de.brilaro.cewe.applib.core.ui.task.order_status.util.combinedOrderId
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getDescription
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getFormattedDate
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getStatusImageRes
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getStatusTextRes
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getXtciOrder
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame
import de.brilaro.cewe.applib.core.utils.asyncInflate
import de.brilaro.cewe.applib.core.utils.thenApply
import de.brilaro.cewe.applib.core.utils.SwitchThreadExecutor
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList
import de.brilaro.core.concurrent.TriggerValue

import kotlinx.android.extensions.LayoutContainer

/**
 * Queries the XTCI order information for an order id and displays it.
 */
class ViewXtciOrderStatus @JvmOverloads constructor(context: Context,
                                                    attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = 0)
    : LoadingFrame(context, attrs, defStyleAttr) {

    /**
     * Id used when the user pulls to refresh. applyOrderId sets it to the requested id, and
     * applyOrder later replaces it with the order's combined id.
     */
    private var mOrderId: String? = null
    /**
     * Shared by the async inflation and the order executor, so the single interrupt in
     * onDetachedFromWindow reaches both.
     */
    private val mThreadGroup: ThreadGroup = ThreadGroup(javaClass.name)
    private val mSwitchThreadOrder = SwitchThreadExecutor(mThreadGroup)
    /**
     * Stays empty until inflation completes. Its runner hands each queued action to main.runNow,
     * so view changes made through it go through the main-thread helper.
     */
    private var mBinding: TriggerValue<ViewHolder> =
            TriggerValue(TriggerValue.Runner { runnable -> run { main.runNow(runnable) } })

    init {
        // The layout is inflated on a thread in mThreadGroup, and the callback publishes the
        // holder that releases any queued thenApply work.
        asyncInflate(mThreadGroup, R.layout.xtciorderstatus) { view ->
            mBinding.set(ViewHolder(view))
        }
    }

    fun applyOrder(order: OrderInfoList.Order) {
        // Runs only once the holder exists, so an order that loads before inflation finishes is
        // still shown.
        mBinding thenApply {
            mOrderId = order.combinedOrderId

            it.setOrderInfoContent(order)
            // switchToView, inherited from LoadingFrame, swaps the loading state for the inflated
            // content and sizes it to fill the frame.
            switchToView(it.containerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Loads the order status with the given order id. Executes [onError] on error.
     */
    fun applyOrderId(orderId: String?, onError: (Throwable) -> Unit = {}) {
        // Set before the background task starts, so a refresh pulled during a load retries the
        // same id.
        mOrderId = orderId
        mSwitchThreadOrder.execute(Runnable {
            try {
                // A null id throws MissingOrderIdException inside the try, so it reaches onError
                // like a failed query. The id is written to LastOrderFile only when the load and
                // the hand-off to applyOrder both return without throwing.
                applyOrder(getXtciOrder(context, orderId ?: throw MissingOrderIdException()))

                // Store the order id if the order could be loaded successfully
                LastOrderFile.writeSuccessfulOrderToFile(context, mOrderId!!)
            } catch (e: Throwable) {
                // The caller's callback runs on the main thread, and the holder then shows the
                // error state.
                main.runNow { onError(e) }
                mBinding thenApply { it.setError(e) }
            }
        })
    }

    inner class ViewHolder(override val containerView: View) : LayoutContainer {
        private var mTrackingLink: String? = null

        init {
            containerView.findViewById<SwipeRefreshLayout>(R.id.xos_swipe_refresh)
                    .setOnRefreshListener { applyOrderId(mOrderId) }
            containerView.findViewById<AppCompatTextView>(R.id.xos_action_button)
                    .setOnClickListener { onClick_trackOrder() }
        }

        /**
         * Always stops the refresh spinner. An InterruptedException, such as one caused by
         * detaching, changes nothing else, so the content already shown stays.
         */
        fun setError(t: Throwable? = null) {
            containerView.findViewById<SwipeRefreshLayout>(R.id.xos_swipe_refresh).isRefreshing = false
            if (t !is InterruptedException) {
                containerView.findViewById<AppCompatImageView>(R.id.xos_header_image).setImageResource(R.drawable.ic_orderstatus_query)
                containerView.findViewById<AppCompatTextView>(R.id.xos_header_title).text = context.getString(R.string.order_status_unknown)
                containerView.findViewById<TableLayout>(R.id.xos_body_positions).removeAllViewsInLayout()
                switchToView(containerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
        }

        /**
         * Fills the header, body and position table from one order. Calling it again overwrites
         * the earlier order's content.
         */
        @SuppressLint("SetTextI18n")
        fun setOrderInfoContent(order: OrderInfoList.Order) {
            // Saved for onClick_trackOrder, which reads it when the button is tapped.
            mTrackingLink = order.tracking_link

            containerView.findViewById<SwipeRefreshLayout>(R.id.xos_swipe_refresh).isRefreshing = false
            containerView.findViewById<AppCompatImageView>(R.id.xos_header_image)
                    .setImageResource(order.getStatusImageRes())
            containerView.findViewById<AppCompatTextView>(R.id.xos_header_title)
                    .text = context.getString(order.getStatusTextRes())
            containerView.findViewById<AppCompatTextView>(R.id.xos_body_title)
                    .text = context.getString(R.string.order_status_your_order, order.getFormattedDate())
            containerView.findViewById<AppCompatTextView>(R.id.xos_body_subtitle)
                    .text = context.getString(R.string.order_status_order_number) + ": " + order.combinedOrderId

            // Reset position table
            containerView.findViewById<TableLayout>(R.id.xos_body_positions).removeAllViewsInLayout()

            // Fill position table with all information
            val tableLayout = containerView.findViewById<TableLayout>(R.id.xos_body_positions)
            // Each position adds one row showing its quantity and description. The row is inflated
            // with attachToRoot false and then added explicitly. Clearing the table first keeps a
            // refresh from duplicating rows, so an order with 3 positions always ends with 3 rows.
            for (position in order.positions) {
                val view = LayoutInflater.from(context).inflate(R.layout.xtciorderstatus_position, tableLayout, false)

                view.findViewById<AppCompatTextView>(R.id.xos_position_number).text = position.quantity.toString()
                view.findViewById<AppCompatTextView>(R.id.xos_position_description).text = position.getDescription(context)

                tableLayout.addView(view)
            }

            // The tracking link may be null
            if (mTrackingLink != null) {
                // The button is shown here and hidden again when a later order has no tracking
                // link.
                containerView.findViewById<AppCompatTextView>(R.id.xos_action_button).visibility = View.VISIBLE
            } else {
                containerView.findViewById<AppCompatTextView>(R.id.xos_action_button).visibility = View.GONE
            }
        }

        /**
         * Opens the tracking link with an ACTION_VIEW intent. The button is only visible when
         * mTrackingLink was non-null.
         */
        fun onClick_trackOrder() {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mTrackingLink))
            context.startActivity(intent)
        }
    }

    /**
     * Interrupting the group stops a pending inflation or order load before the view is detached.
     * A load interrupted this way ends in setError with an InterruptedException.
     */
    override fun onDetachedFromWindow() {
        mThreadGroup.interrupt()
        super.onDetachedFromWindow()
    }
}
