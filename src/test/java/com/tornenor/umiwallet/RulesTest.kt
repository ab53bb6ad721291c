/*
 * Checks, under Robolectric, the parsing, prefix, symbol, formatting and cache fallback rules that
 * the widget providers rest on, and how they use threads. Each test writes its inputs into the
 * DATA preferences with store. It then either calls renderData directly or drives a widget through
 * WidgetHost, which places it, sends APPWIDGET_UPDATE and idles the main looper until a new view
 * appears. Network answers come from the served wallet data, so expected figures such as the
 * 12,345.67 balance follow from it.
 */
package com.tornenor.umiwallet

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import com.android.volley.NetworkDispatcher
import com.tornenor.umiwallet.WidgetHost.app
import com.tornenor.umiwallet.WidgetHost.awaitRedraw
import com.tornenor.umiwallet.WidgetHost.place
import com.tornenor.umiwallet.WidgetHost.text
import com.tornenor.umiwallet.WidgetHost.widgets
import com.tornenor.umiwallet.WidgetJobsTest.Companion.UMI_ADDRESS
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.util.Collections
import kotlin.concurrent.thread

/** The rules and branches that the widget jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Read again on every use, because Robolectric gives each test a new application.
     */
    private val data get() = app.getSharedPreferences("DATA", Context.MODE_PRIVATE)

    private fun store(vararg pairs: Pair<String, String>) {
        val editor = data.edit()
        pairs.forEach { editor.putString(it.first, it.second) }
        // commit writes before it returns, so the next widget update reads these values.
        editor.commit()
    }

    /** Sends the widget its APPWIDGET_UPDATE and waits for the redraw. */
    private fun update(widgetId: Int): View {
        // Taken first: place makes every update build a new view, so a changed identity marks the
        // redraw.
        val before = widgets.getViewFor(widgetId)
        WidgetHost.update(UmiWalletWidget(), widgetId)
        return awaitRedraw(widgetId, before)
    }

    @Test
    fun parseJsonReadsHundredthsAndUpperCaseRatesAndGivesZeroForMissingKeys() {
        // getCount reads data.balance.confirmed_value in hundredths, so 12345 gives 123.45. A
        // missing or null level at any depth gives 0.
        assertEquals(0.0, ParseJson.getCount("{}"), 0.0)
        assertEquals(0.0, ParseJson.getCount("""{"data": null}"""), 0.0)
        assertEquals(0.0, ParseJson.getCount("""{"data": {"balance": {"confirmed_value": null}}}"""), 0.0)
        assertEquals(123.45, ParseJson.getCount("""{"data": {"balance": {"confirmed_value": 12345}}}"""), 1e-9)
        // The fiat is upper-cased to find its key, so "eur" finds EUR. A fiat with no entry gives
        // 0.
        assertEquals(1.5, ParseJson.getCourse("""{"data": {"EUR": {"value": 1.5}}}""", "eur"), 0.0)
        assertEquals(0.0, ParseJson.getCourse("""{"data": {"EUR": {"value": 1.5}}}""", "usd"), 0.0)
        assertThrows(JSONException::class.java) { ParseJson.getCount("not json") }
    }

    @Test
    fun glsAndGlzAddressesAreGlzAndAnythingElseIsUmi() {
        // An address starting with gls or glz maps to glz. Anything else, even the two letters gl
        // or an empty string, maps to umi.
        assertEquals("glz", getMainPrefix("gls1abc"))
        assertEquals("glz", getMainPrefix("glz1abc"))
        assertEquals("umi", getMainPrefix("gl"))
        assertEquals("umi", getMainPrefix(""))
        assertEquals(R.drawable.glz_logo, getImage("glz"))
        assertEquals(R.drawable.umi_logo, getImage("umi"))
    }

    @Test
    fun fiatSymbols() {
        // Known codes become their sign. A blank code or null gives an empty string, and an
        // unknown code such as GBP is shown as itself.
        assertEquals("$", getFiatSymbol("USD"))
        assertEquals("\u20bd", getFiatSymbol("RUB"))
        assertEquals("\u20b4", getFiatSymbol("UAH"))
        assertEquals("\u20ac", getFiatSymbol("EUR"))
        assertEquals("\u20bf", getFiatSymbol("BTC"))
        assertEquals("", getFiatSymbol(" "))
        assertEquals("", getFiatSymbol(null))
        assertEquals("GBP", getFiatSymbol("GBP"))
    }

    @Test
    fun renderDataRoundsDownSplitsAtThePointAndTreatsTheTextNullAsNoAddress() {
        // renderData is called directly, with no fetch, so its view can be read from the manager
        // at once.
        val id = widgets.createWidget(UmiWalletWidget::class.java, R.layout.umi_wallet_widget)
        val manager = AppWidgetManager.getInstance(app)
        fun render(course: String, balance: String): View {
            renderData(app, manager, id, R.layout.umi_wallet_widget, course, balance)
            return widgets.getViewFor(id)
        }

        store("address" to UMI_ADDRESS, "fiat" to "USD")
        // The balance is in hundredths, so 12399 gives 123 and 99. The rate 0.123456789 is cut to
        // 0.1234. The fiat value is 123.99 × 0.123456789 = 15.30740…, cut to 15.3074.
        var view = render("0.123456789", "12399")
        assertEquals("123", text(view, R.id.balance_before_point))
        assertEquals("99", text(view, R.id.balance_after_point))
        assertEquals("0.1234 $", text(view, R.id.course))
        assertEquals("~15.3074 $", text(view, R.id.balance_fiat))

        view = render("2", "500")
        assertEquals("5", text(view, R.id.balance_before_point))
        assertEquals("00", text(view, R.id.balance_after_point))

        store("fiat" to "BTC")
        // BTC keeps eight decimals, cut rather than rounded: 0.0000123456789 gives 0.00001234,
        // where rounding would end in 35.
        assertEquals("0.00001234 \u20bf", text(render("0.0000123456789", "100"), R.id.course))

        // The text "null" stored as the address counts as no address.
        store("address" to "null")
        view = render("2", "500")
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.is_not_address).visibility)
        assertEquals(View.GONE, view.requireViewById<View>(R.id.is_address).visibility)
    }

    @Test
    fun aMissingRateUsesTheCachedRateOfThatFiatAndCoinElseZero() {
        // The data file has no GBP rate; a cached GLZ rate is another coin's.
        store("address" to UMI_ADDRESS, "fiat" to "GBP", "courseGBPglz" to "3")
        // With no fetched GBP rate and no courseGBP entry, the rate is 0. The courseGBPglz entry
        // is not read for this umi wallet.
        val id = place(UmiWalletWidget::class.java, R.layout.umi_wallet_widget)
        assertEquals("0 GBP", text(awaitRedraw(id), R.id.course))

        // The next update uses the cached rate 2, so the fiat value is 12,345.67 × 2 = 24,691.34.
        store("courseGBP" to "2")
        val view = update(id)
        assertEquals("2 GBP", text(view, R.id.course))
        assertEquals("~24,691.34 GBP", text(view, R.id.balance_fiat))
    }

    @Test
    fun aMissingBalanceUsesTheCachedBalanceOnlyWhileTheAddressIsUnchanged() {
        // Neither address is in the data file.
        store("address" to "umi1unknown", "fiat" to "USD")
        val id = place(UmiWalletWidget::class.java, R.layout.umi_wallet_widget)
        assertEquals("0", text(awaitRedraw(id), R.id.balance_before_point))

        // The entries are keyed by widget id. While the stored address equals oldAddress, the
        // cached 500 hundredths shows as 5.
        store("balance$id" to "500", "oldAddress$id" to "umi1unknown")
        assertEquals("5", text(update(id), R.id.balance_before_point))

        // Once the address differs from oldAddress, the cached balance is dropped and the widget
        // shows 0 again.
        store("address" to "umi1other")
        assertEquals("0", text(update(id), R.id.balance_before_point))
    }

    @Test
    fun theClassicWidgetGivesUpOnASilentServerAndShowsTheSavedCountAndRate() {
        store("address" to UMI_ADDRESS, "fiat" to "USD")
        // The classic widget draws synchronously here from the live data, and the final assertions
        // expect these first values.
        val id = place(UMIWalletWidget::class.java, R.layout.umi_wallet_widget)

        // A proxy that takes every connection and never answers stands for a silent server.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val held = Collections.synchronizedList(mutableListOf<Socket>())
        // Closing silent makes accept throw; runCatching absorbs that and ends this daemon thread.
        thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
        // The default selector is JVM-wide, so it is restored in finally; otherwise every later
        // connection would stall.
        val direct = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, silent.localSocketAddress))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            // As the classic widget's Timer does.
            val update = thread { UMIWalletWidget.updateAppWidget(app, AppWidgetManager.getInstance(app), id) }
            update.join(20_000)
            // The thread must have ended within 20 s, so updateAppWidget returned by itself
            // although the server never answers.
            assertFalse(update.isAlive)
        } finally {
            ProxySelector.setDefault(direct)
            silent.close()
            held.forEach { it.close() }
        }
        val view = widgets.getViewFor(id)
        assertEquals("12,345.67", text(view, R.id.count_value))
        // The rate 1.2575 shows with two decimals as 1.26, and 12,345.67 × 1.2575 = 15,524.68.
        assertEquals("1.26", text(view, R.id.course_value))
        assertEquals("15,524.68", text(view, R.id.count_in_currency_value))
    }

    /** Live threads that are not in [before], once those that are ending have ended (5 s at most). */
    private fun newThreads(before: Set<Thread>, expected: Int, which: (Thread) -> Boolean): Int {
        // Polls because stopping threads may take a moment to end. A count still above expected
        // after 5 s is returned so that the assertion shows it.
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            val count = Thread.getAllStackTraces().keys.count { which(it) && it !in before }
            if (count <= expected || System.currentTimeMillis() > deadline) return count
            Thread.sleep(50)
        }
    }

    @Test
    fun updatesShareOneRequestQueueAndKeepOneTimerPerClassicWidget() {
        store("address" to UMI_ADDRESS, "fiat" to "USD")
        val large = place(UmiWalletWidget::class.java, R.layout.umi_wallet_widget)
        awaitRedraw(large)
        // Taken after the first redraw, so the request queue's existing dispatcher threads are
        // excluded.
        val before = Thread.getAllStackTraces().keys
        update(large)
        // An update that built a second queue would add NetworkDispatcher threads; none may
        // appear.
        assertEquals(0, newThreads(before, 0) { it is NetworkDispatcher })

        // java.util.Timer names its threads Timer-0, Timer-1 and so on.
        val timer = { thread: Thread -> thread.name.startsWith("Timer-") }
        val classic = place(UMIWalletWidget::class.java, R.layout.umi_wallet_widget)
        WidgetHost.update(UMIWalletWidget(), classic)
        // onUpdate has run twice, from place and from this update, yet only one new Timer thread
        // may exist.
        assertEquals(1, newThreads(before, 1, timer))
        UMIWalletWidget().onDeleted(app, intArrayOf(classic))
        // onDeleted must end that widget's timer thread.
        assertEquals(0, newThreads(before, 0, timer))
    }
}
