/*
 * Stores the wallet address and display currency that the JavaScript side sends, then makes both
 * home-screen widgets redraw with the new values. setWidgetWallet writes to the private "DATA"
 * preferences file, which the widget update code reads under the same keys. It then sends an
 * update broadcast to each widget provider.
 */
package com.tornenor.umiwallet

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class SharedStorage(private val context: ReactApplicationContext?) : ReactContextBaseJavaModule(context) {

    /**
     * Sends ACTION_APPWIDGET_UPDATE only to UmiWalletWidget, listing every placed instance so that
     * its onUpdate redraws each one. If no instance is placed, the id array is empty and onUpdate
     * loops over nothing.
     */
    private fun createIntentUmiWalletWidget() {
        val intent = Intent(currentActivity!!.applicationContext, UmiWalletWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        val ids: IntArray = AppWidgetManager.getInstance(currentActivity!!.applicationContext).getAppWidgetIds(ComponentName(currentActivity!!.applicationContext, UmiWalletWidget::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        currentActivity!!.applicationContext.sendBroadcast(intent)
    }

    /**
     * Same as above, but for SmallUmiWalletWidget instances.
     */
    private fun createIntentSmallUmiWalletWidget() {
        val intent = Intent(currentActivity!!.applicationContext, SmallUmiWalletWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        val ids: IntArray = AppWidgetManager.getInstance(currentActivity!!.applicationContext).getAppWidgetIds(ComponentName(currentActivity!!.applicationContext, SmallUmiWalletWidget::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        currentActivity!!.applicationContext.sendBroadcast(intent)
    }


    /**
     * Callable from JavaScript; "address" and "currency" must both be present, and the currency is
     * saved under the key "fiat".
     */
    @ReactMethod
    fun setWidgetWallet(data: ReadableMap) {
        val sharedPreferences = this.context?.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putString("address", data.getString("address")!!)
        editor?.putString("fiat", data.getString("currency")!!)
        // apply updates the in-memory preferences at once, so the broadcasts below already read
        // the new values.
        editor?.apply()


        // Обновление виджетов
        createIntentSmallUmiWalletWidget()
        createIntentUmiWalletWidget()
    }

    /**
     * JavaScript looks up this module by this name.
     */
    override fun getName(): String {
        return "SharedStorage"
    }
}
