/*
 * Lets the user type an order id into a layout that is inflated off the main thread, and starts
 * OrderInfoActivity for it. Until inflation finishes and mBinding is signaled, view work queued
 * with mBinding.then waits, so callers may preset or restore text before the layout exists. The
 * inner ViewHolder wires the edit field and button, keeps a dash after the sixth character, and
 * enables the button only when the text matches ORDER_ID_PATTERN. An id can also come from an
 * Intent extra or from LastOrderFile.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.order_status.util.LastOrderFile
import de.brilaro.cewe.applib.core.ui.task.order_status.util.ORDER_ID_PATTERN
import de.brilaro.cewe.applib.core.utils.DebounceLock
import de.brilaro.cewe.applib.core.utils.asyncInflate
import de.brilaro.core.concurrent.TriggerCondition

/**
 * A FrameLayout holding the order id field, whose views exist only once viewHolder is set.
 */
@Suppress("UNNECESSARY_SAFE_CALL")
class ViewOrderInfoQuery @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val mThreadGroup = ThreadGroup(javaClass.name)
    /**
     * Signaled once, after viewHolder is assigned and the layout added, so queued actions can
     * dereference viewHolder with !!.
     */
    private var mBinding = TriggerCondition(main::runNow)
    private var lastCompleteOrderId: String? = null

    init {
        asyncInflate(mThreadGroup, R.layout.orderinfoquery){viewHolder = ViewHolder(it); addView(it); mBinding.signal()}

    }

    private var presetOrderId: String? = null
    fun getLastOrderId() = lastCompleteOrderId

    override fun onDetachedFromWindow() {
        // Interrupts the threads asyncInflate was started in, so inflation still running for a
        // detached view is interrupted.
        mThreadGroup.interrupt()
        super.onDetachedFromWindow()
    }

    fun setPresetOrderId(orderId: String?) {
        orderId?.let { mBinding.then { viewHolder!!.layout.findViewById<EditText>(R.id.edit_order_id).setText(orderId) } }
    }

    /**
     * Falls back to 1 while the layout is not yet inflated.
     */
    fun getCursorPosition() = viewHolder?.layout?.findViewById<EditText>(R.id.edit_order_id)?.selectionStart ?: 1

    /**
     * An unhandled "value" extra wins: it is shown, the intent is marked handled so a later call
     * ignores it, and the info screen opens. Otherwise orderId, or failing that the last saved
     * order, is only shown, with a saved order fully selected.
     */
    fun setPresetOrderId(intent: Intent, orderId: String?) {
        val intentOrderId = intent.getStringExtra("value")
        val handled = intent.getBooleanExtra("handled", false)
        var startInfo = true
        var isLastOrderId = false
        var queryOrderId: String? = null
        if (handled || intentOrderId == null) {
            queryOrderId = orderId
            if (queryOrderId == null) {
                queryOrderId = LastOrderFile.getLastOrderFromFile(getContext())
                isLastOrderId = queryOrderId != null
            }
            startInfo = false
        } else {
            queryOrderId = intentOrderId
            intent.putExtra("handled", true)
        }
        setPresetOrderId(queryOrderId)
        if (isLastOrderId) {
            markOrderIdFull()
        }
        if (startInfo) {
            OrderInfoActivity.start(getContext(), queryOrderId!!)
        }

    }

    fun markOrderIdFull() {
        mBinding.then { viewHolder!!.layout.findViewById<EditText>(R.id.edit_order_id).selectAll() }
    }

    /**
     * A non-configuration value takes precedence over the saved state; with both null nothing is
     * queued.
     */
    fun handleSavedInstances(savedInstanceState: String?, nonConfigurationInstance: String?) {
            if (nonConfigurationInstance == null) {
                savedInstanceState?.let { orderId ->
                    mBinding.then { viewHolder!!.layout.findViewById<EditText>(R.id.edit_order_id).setText(orderId) }
                }
            } else {
                mBinding.then { viewHolder!!.layout.findViewById<EditText>(R.id.edit_order_id).setText(nonConfigurationInstance) }
            }
    }

    fun getcurrentOrderId(): String? {
        // Returns null before inflation finishes instead of touching a missing viewHolder.
        if (mBinding.isSignaled) {
            return viewHolder!!.layout.findViewById<EditText>(R.id.edit_order_id).editableText.toString()
        }
        return null
    }

    private var viewHolder: ViewHolder? = null
    var queryOrderStatusAction: ((orderId: String) -> Unit)? = null

    inner class ViewHolder(val layout: View) {
        private val mQueryLock = DebounceLock()

        init {
            configureEditText()

            findViewById<ViewOrderInfoQuery>(R.id.query_view).queryOrderStatusAction = {orderId: String -> OrderInfoActivity.start(context, orderId) }
            layout.findViewById<Button>(R.id.select).setOnClickListener { tryDisposeQueryStatusAction() }
            validateInput()
            layout.findViewById<EditText>(R.id.edit_order_id).requestFocus()
        }

        /**
         * Returns true only if an action is set, the input matches the pattern and the debounced
         * block has run by the time tryDebounced returns; the editor listener uses this to consume
         * the key only when a query fired.
         */
        fun tryDisposeQueryStatusAction(): Boolean {
            var result = false
            queryOrderStatusAction?.let { action: (orderId: String) -> Unit ->
                if (isValidInput()) {
                    mQueryLock.tryDebounced(500) {
                        action.invoke(getInputOrderId())
                        result = true
                    }
                }
            }
            return result
        }

        fun getInputOrderId(): String {
            return layout.findViewById<EditText>(R.id.edit_order_id).text.toString()
        }

        private fun isValidInput() = ORDER_ID_PATTERN.matches(getInputOrderId())

        fun validateInput() {
            val selectBtn = layout.findViewById<Button>(R.id.select)
            selectBtn.isEnabled = isValidInput()
        }

        private fun configureEditText() {
            // Enter or the done and next IME actions submit the id.
            layout.findViewById<EditText>(R.id.edit_order_id).setOnEditorActionListener { _, actionId, event ->
                ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) || arrayOf(EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT).contains(actionId)) && tryDisposeQueryStatusAction()
            }

            // Keeps the order id formatted with a single dash after the sixth character
            layout.findViewById<EditText>(R.id.edit_order_id).addTextChangedListener(object : TextWatcher {
                var mDashHasBeenAutomaticallySet: Boolean = false
                var mDashHasBeenAutomaticallyDeleted: Boolean = false
                var deleteBeforeDash = false

                // Flags a one-character change that removes or replaces the dash, so
                // afterTextChanged can also drop the digit before it.
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    if (count == 1 && s[start] == '-') {
                        deleteBeforeDash = true
                    }
                }

                override fun afterTextChanged(s: Editable) {
                    if (s.contains('-') && !mDashHasBeenAutomaticallySet) {
                        // A dash is kept only as the seventh of seven characters; typing "12-"
                        // leaves "12". The insert at 170 re-enters this listener with
                        // mDashHasBeenAutomaticallySet true, so pasting "1234567" becomes
                        // "123456-7" without this check removing the new dash.
                        if (s.length != 7 || s.indexOf('-') != 6) {
                            mDashHasBeenAutomaticallyDeleted = true
                            val startPosition = s.indexOf('-')
                            val endPosition = startPosition + 1
                            s.delete(startPosition, endPosition)
                            deleteBeforeDash = false
                            mDashHasBeenAutomaticallyDeleted = false
                        }
                    }

                    if (!s.contains('-')) {
                        if (s.length > 5) {
                            val position = 6
                            mDashHasBeenAutomaticallySet = true
                            s.insert(position, "-")
                            mDashHasBeenAutomaticallySet = false
                        }

                        if (deleteBeforeDash && !mDashHasBeenAutomaticallyDeleted) {
                            deleteBeforeDash = false
                            s.delete(5, 6)
                        }
                    }

                    // Runs after every change, including nested ones, so the button state follows
                    // the final text.
                    validateInput()

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }

    }
}
