/*
 * Drives the three widget providers end to end and prints what they show, using JUnit only as a
 * runner. The large and small widgets are placed and their first draws are awaited. setWallet then
 * stores the wallet, and the code waits for those two to redraw. The classic widget gets an
 * explicit APPWIDGET_UPDATE instead. Each widget's visible blocks, visible texts and tap target
 * are then printed.
 */
package com.tornenor.umiwallet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tornenor.umiwallet.WidgetHost.app
import com.tornenor.umiwallet.WidgetHost.awaitRedraw
import com.tornenor.umiwallet.WidgetHost.place
import com.tornenor.umiwallet.WidgetHost.setWallet
import com.tornenor.umiwallet.WidgetHost.tap
import com.tornenor.umiwallet.WidgetHost.update
import com.tornenor.umiwallet.WidgetHost.widgets
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (not a test): places the three widgets as a launcher does, sets the wallet
 * from -Daddress and -Dcurrency as the app's JavaScript does, and prints what each widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val large = place(UmiWalletWidget::class.java, R.layout.umi_wallet_widget)
        val small = place(SmallUmiWalletWidget::class.java, R.layout.small_umi_wallet_widget)
        val classic = place(UMIWalletWidget::class.java, R.layout.umi_wallet_widget)
        // Kept so that the waits after setWallet return only on the redraw the new wallet causes.
        val before = listOf(awaitRedraw(large), awaitRedraw(small))

        // There is no default address, and setWallet takes a non-null String, so the run needs
        // -Daddress. The currency falls back to USD.
        setWallet(System.getProperty("address"), System.getProperty("currency", "USD"))
        awaitRedraw(large, before[0])
        awaitRedraw(small, before[1])
        // setWidgetWallet does not reach the classic widget: Android's periodic update does.
        update(UMIWalletWidget(), classic)

        show("Large widget (UmiWalletWidget)", large)
        show("Small widget (SmallUmiWalletWidget)", small)
        show("Classic widget (UMIWalletWidget)", classic)
    }

    private fun show(title: String, widgetId: Int) {
        val view = widgets.getViewFor(widgetId)
        val blocks = mapOf(R.id.is_not_address to "no address", R.id.loading_data to "loading", R.id.is_address to "data")
        // Names whichever of the three blocks are VISIBLE.
        val shown = blocks.filter { view.requireViewById<View>(it.key).visibility == View.VISIBLE }.values
        println("$title shows: ${shown.joinToString()}")
        for (text in textViews(view)) {
            println("  ${app.resources.getResourceEntryName(text.id)}: ${text.text}")
        }
        // Prints null when the tap starts no activity.
        println("  tap starts: ${tap(view)?.className}")
    }

    /**
     * Walks the view tree depth first and drops any subtree that is not VISIBLE, so only text a
     * user would see is printed.
     */
    private fun textViews(view: View): List<TextView> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
