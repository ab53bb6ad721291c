/*
 * Gives tests the hosts' side through Robolectric shadows. Redraws are detected by view identity:
 * place makes every update build a new view, and awaitRedraw idles the main looper until the view
 * for an id is no longer the one passed in. setWallet follows the app's own path. It builds
 * SharedStorage from MainApplication's package list, calls it, and hands each broadcast it sends
 * to a new receiver.
 */
package com.tornenor.umiwallet

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the hosts' part for the start example and the tests: the launcher that places the widgets,
 * React Native calling the module from JavaScript, and Android delivering broadcasts.
 */
object WidgetHost {
    /**
     * Read on each use, since Robolectric makes a new application per test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Places a widget as a launcher does; its provider's onUpdate runs. Each update then draws the
     * widget's view anew, so that a redraw shows as a new view.
     */
    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int {
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        return widgets.createWidget(provider, layout)
    }

    /**
     * Calls setWidgetWallet through the module that MainApplication's package list creates, then
     * delivers each broadcast that it sends to the provider it names, as Android does.
     */
    fun setWallet(address: String, currency: String) {
        val host = (app as ReactApplication).reactNativeHost
        // getPackages is protected in ReactNativeHost, so it is opened by reflection; invoke still
        // runs MainApplication's override.
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val packages = getPackages.invoke(host) as List<ReactPackage>
        val context = ReactApplicationContext(app)
        // Gives the context a resumed activity, as a running app has when JavaScript calls the
        // module.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Fails unless there is exactly one SharedStoragePackage and it returns exactly one
        // module.
        val module = packages.filterIsInstance<SharedStoragePackage>().single().createNativeModules(context).single() as SharedStorage

        // Clearing the receivers and recorded intents first means only this call's broadcasts are
        // delivered below.
        shadowOf(app).registeredReceivers.forEach { app.unregisterReceiver(it.broadcastReceiver) }
        shadowOf(app).clearBroadcastIntents()
        module.setWidgetWallet(JavaOnlyMap.of("address", address, "currency", currency))
        for (intent in shadowOf(app).broadcastIntents) {
            // Every broadcast must name its receiver class explicitly. A fresh instance, made with
            // its no-argument constructor, receives it.
            val receiver = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance()
            (receiver as BroadcastReceiver).onReceive(app, intent)
        }
    }

    /** Delivers APPWIDGET_UPDATE for one widget to its provider, as Android's periodic update does. */
    fun update(provider: AppWidgetProvider, widgetId: Int) {
        // AppWidgetProvider.onReceive turns this action and id array into an onUpdate call for
        // that one widget.
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
    }

    /** Idles the main looper, where Volley delivers, until the widget is drawn again or 10 s pass. */
    fun awaitRedraw(widgetId: Int, before: View = widgets.getViewFor(widgetId)): View {
        val deadline = System.currentTimeMillis() + 10_000
        // The default value of before is taken at call time, so a bare call waits for the next
        // redraw. The sleep gives network threads time between idles.
        while (widgets.getViewFor(widgetId) === before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // After 10 s this may still be the old view; the caller's assertions then fail on it.
        return widgets.getViewFor(widgetId)
    }

    fun text(view: View, id: Int) = view.requireViewById<TextView>(id).text.toString()

    /** Taps the widget and returns the activity that the tap starts. */
    fun tap(view: View): ComponentName? {
        view.requireViewById<View>(R.id.widget_main).performClick()
        // nextStartedActivity removes and returns the start that the click recorded, or null if
        // there was none.
        return shadowOf(app).nextStartedActivity?.component
    }
}
