/*
 * Runs each widget job once, end to end. It covers storing a wallet through the native module, the
 * drawing of the large, small and classic widgets, the update service's push and where a tap
 * leads. Inputs go into the DATA preferences, and answers come from the served wallet data. From
 * the expected figures, the umi balance there is 12,345.67, with USD rate 1.2575 and EUR rate
 * 1.1612. The glz balance is 2,500.5, with USD rate 0.0452. The large and small widgets draw on a
 * network reply, so they are read through awaitRedraw.
 */
package com.tornenor.umiwallet

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.tornenor.umiwallet.WidgetHost.app
import com.tornenor.umiwallet.WidgetHost.awaitRedraw
import com.tornenor.umiwallet.WidgetHost.place
import com.tornenor.umiwallet.WidgetHost.setWallet
import com.tornenor.umiwallet.WidgetHost.tap
import com.tornenor.umiwallet.WidgetHost.text
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/** One test a job, against the wallet servers' stand-in and its stubs/wallet-data.properties. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private fun wallet(address: String, fiat: String) {
        // commit writes before it returns, so the provider that place runs next sees this wallet.
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("address", address).putString("fiat", fiat).commit()
    }

    @Test
    fun setWidgetWalletStoresTheWalletAndRedrawsLargeAndSmallWidgets() {
        val large = place(UmiWalletWidget::class.java, R.layout.umi_wallet_widget)
        val small = place(SmallUmiWalletWidget::class.java, R.layout.small_umi_wallet_widget)
        // The first draws, kept so that the later waits accept only a newer view.
        val before = listOf(awaitRedraw(large), awaitRedraw(small))

        setWallet(UMI_ADDRESS, "EUR")

        val data = app.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        assertEquals(UMI_ADDRESS, data.getString("address", null))
        assertEquals("EUR", data.getString("fiat", null))
        // Both widgets show the EUR rate with four decimals, followed by the euro sign.
        assertEquals("1.1612 €", text(awaitRedraw(large, before[0]), R.id.course))
        assertEquals("1.1612 €", text(awaitRedraw(small, before[1]), R.id.course))
    }

    @Test
    fun largeWidgetShowsBalanceRateAndUmiMark() {
        wallet(UMI_ADDRESS, "USD")
        val view = awaitRedraw(place(UmiWalletWidget::class.java, R.layout.umi_wallet_widget))

        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.is_address).visibility)
        // The balance splits at the point, with grouping before it. The fiat value is 12,345.67 ×
        // 1.2575 = 15,524.680025, shown as ~15,524.68.
        assertEquals("12,345", text(view, R.id.balance_before_point))
        assertEquals("67", text(view, R.id.balance_after_point))
        assertEquals("1.2575 $", text(view, R.id.course))
        assertEquals("~15,524.68 $", text(view, R.id.balance_fiat))
        // A umi wallet shows the logo image and hides the text name; the glz test below expects
        // the reverse.
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.image_currency).visibility)
        assertEquals(View.GONE, view.requireViewById<View>(R.id.text_currency).visibility)
    }

    @Test
    fun smallWidgetShowsAGlzWalletOnItsOwnLayout() {
        wallet(GLZ_ADDRESS, "USD")
        val view = awaitRedraw(place(SmallUmiWalletWidget::class.java, R.layout.small_umi_wallet_widget))

        // 2,500.5 shows as 2,500 and 5, and 2,500.5 × 0.0452 = 113.0226, here kept to four
        // decimals.
        assertEquals("2,500", text(view, R.id.balance_before_point))
        assertEquals("5", text(view, R.id.balance_after_point))
        assertEquals("0.0452 $", text(view, R.id.course))
        assertEquals("~113.0226 $", text(view, R.id.balance_fiat))
        assertEquals("GLZ", text(view, R.id.text_currency))
        assertEquals(View.GONE, view.requireViewById<View>(R.id.image_currency).visibility)
    }

    @Test
    fun classicWidgetShowsCountValueRateAndAddressInTheStoredFiat() {
        wallet(UMI_ADDRESS, "EUR")
        // No awaitRedraw is needed: the classic widget has drawn by the time place returns.
        val view = WidgetHost.widgets.getViewFor(place(UMIWalletWidget::class.java, R.layout.umi_wallet_widget))

        assertEquals("12,345.67", text(view, R.id.count_value))
        // 12,345.67 × 1.1612 = 14,335.792…, shown with two decimals, and the rate 1.1612 shows as
        // 1.16.
        assertEquals("14,335.79", text(view, R.id.count_in_currency_value))
        assertEquals("EUR", text(view, R.id.count_in_currency))
        assertEquals("1.16", text(view, R.id.course_value))
        assertEquals(UMI_ADDRESS, text(view, R.id.wallet_address))
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.is_address).visibility)
    }

    @Test
    fun updateServicePushesTheBareLayoutToTheClassicWidgets() {
        // Plays Android's AppWidgetService, which Robolectric leaves out for a provider-wide update.
        val pushed = mutableListOf<Pair<ComponentName, RemoteViews>>()
        // The interface is loaded by name, and AppWidgetManager's mService is replaced by a proxy.
        // The proxy records updateAppWidgetProvider calls and returns null for every call.
        val service = Class.forName("com.android.internal.appwidget.IAppWidgetService")
        ReflectionHelpers.setField(AppWidgetManager.getInstance(app), "mService",
            Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
                if (method.name == "updateAppWidgetProvider") pushed += args[0] as ComponentName to args[1] as RemoteViews
                null
            })

        // Runs onCreate and then onStartCommand once; exactly one push may result.
        Robolectric.buildService(UpdateService::class.java).create().startCommand(0, 1)

        val (provider, views) = pushed.single()
        assertEquals(ComponentName(app, UMIWalletWidget::class.java), provider)
        assertEquals(R.layout.umi_wallet_widget, views.layoutId)
        // The layout arrives without data, so the count field is empty.
        assertEquals("", text(views.apply(app, null), R.id.count_value))
    }

    @Test
    fun tappingAWidgetOpensTheApp() {
        wallet(UMI_ADDRESS, "USD")
        val large = awaitRedraw(place(UmiWalletWidget::class.java, R.layout.umi_wallet_widget))
        val small = awaitRedraw(place(SmallUmiWalletWidget::class.java, R.layout.small_umi_wallet_widget))
        val classic = WidgetHost.widgets.getViewFor(place(UMIWalletWidget::class.java, R.layout.umi_wallet_widget))

        val splash = "com.zoontek.rnbootsplash.RNBootSplashActivity"
        // The large and small widgets open the boot splash activity, while the classic widget
        // opens MainActivity directly.
        assertEquals(splash, tap(large)?.className)
        assertEquals(splash, tap(small)?.className)
        assertEquals(MainActivity::class.java.name, tap(classic)?.className)
    }

    companion object {
        /**
         * Both addresses have balances in the served data. getMainPrefix maps the first to umi and
         * the second to glz.
         */
        const val UMI_ADDRESS = "umi1qqqxd8mdw0a5tq5rw5n2ls6kn7wkfuwm3wr4mdyrqxhe8zgwr3nqqjrl4y5"
        const val GLZ_ADDRESS = "glz1q8h3yxsqa4e0j4wdqhvmwrz2kyf6tld7l2wvnmfv0sxttp5zgqq8cn3qrh"
    }
}
