/*
 * Helpers shared by both widget providers to fetch, cache and draw a wallet's balance and exchange
 * rate. updateAppWidget reads the saved address and fiat code and sends two GET requests on one
 * Volley queue. One request fetches the price and the other fetches the account. Each callback
 * falls back to cached preferences, stores its value in a captured local, and only the second one
 * to finish calls renderData. renderData formats the numbers, chooses which panel is visible,
 * makes a tap open the app and pushes the views to the widget.
 */
package com.tornenor.umiwallet

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zoontek.rnbootsplash.RNBootSplashActivity
import org.json.JSONObject
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * A null or empty message is skipped, so a cached value is never replaced by an empty one.
 */
fun setToPreferences(context : Context, key: String?, message: String?) {
    if (!message.isNullOrEmpty()) {
        val sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, message)
        editor.apply()
    }

}

/**
 * Switches between three panels: no address, wallet data and loading; callers pass View.VISIBLE or
 * View.GONE for each.
 */
fun setViewsVisibility(views: RemoteViews, notAddressVisible:Int, isAddressVisible:Int, loadingDataVisible:Int) {
    // Логика видимости
    views.setViewVisibility(R.id.is_not_address, notAddressVisible)
    views.setViewVisibility(R.id.is_address, isAddressVisible)
    views.setViewVisibility(R.id.loading_data, loadingDataVisible)

}


/**
 * "gls…" or "glz…" gives "glz"; every other address, including "", gives "umi". The result picks
 * the price URL, the logo and the course cache key.
 */
fun getMainPrefix(address: String):String {
    val addrPrefix = address.take(3)
    return if (addrPrefix == "gls" || addrPrefix == "glz") {
        "glz"
    } else {
        "umi"
    }
}


fun getImage(prefix: String): Int {
    return if (prefix == "glz") R.drawable.glz_logo else R.drawable.umi_logo
}

/**
 * For "umi" the currency is shown as an image; otherwise the text view shows the prefix in
 * capitals, e.g. "GLZ".
 */
fun selectCurrencyVisible(views: RemoteViews, address: String ) {
    val mainPrefix = getMainPrefix(address)

    if (mainPrefix == "umi") {
        // Начальная зависимость видимости
        views.setViewVisibility(R.id.image_currency, View.VISIBLE)
        views.setViewVisibility(R.id.text_currency, View.GONE)
        views.setImageViewResource(R.id.logo, R.drawable.umi_logo)

    } else {
        // Начальная зависимость видимости
        views.setViewVisibility(R.id.image_currency, View.GONE)
        views.setViewVisibility(R.id.text_currency, View.VISIBLE)
        views.setTextViewText(R.id.text_currency, mainPrefix.uppercase())

        views.setImageViewResource(R.id.logo, getImage(mainPrefix))
    }
}

/**
 * Known codes map to a symbol, null or blank gives "", and any other code is returned unchanged,
 * e.g. "GBP" stays "GBP".
 */
fun getFiatSymbol(fiat : String?): String? {
    var symbol: String? = fiat

    if (fiat == "USD") {
        symbol = "$"
    } else if (fiat == "RUB") {
        symbol = "\u20bd"
    } else if (fiat == "UAH") {
        symbol = "\u20b4"
    } else if (fiat == "EUR") {
        symbol = "\u20ac"
    } else if (fiat == "BTC") {
        symbol = "\u20bf"
    } else if (fiat.isNullOrBlank()) {
        symbol = ""
    }

    return symbol
}

/**
 * Errors are only logged and successFunc is not called. In that case the other callback's check in
 * updateAppWidget never sees both values, and nothing is drawn for that update.
 */
fun sendRequest(queue: RequestQueue,url: String, successFunc: (response: String) -> Unit) {
    val stringRequest = StringRequest(
        Request.Method.GET, url,
        { response ->
            successFunc(response)
        },
        { error ->
            Log.d("SharedStorage","error")
        })

// Add the request to the RequestQueue.
    queue.add(stringRequest)
}

fun renderData (
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    layout : Int,
    course : String,
    balance : String,
) {
    val symbols = DecimalFormatSymbols(Locale.US)
    // Rounding DOWN truncates instead of rounding: 1234.569 becomes "1,234.56", and a whole 1234.0
    // becomes "1,234" with no fraction part.
    val formatBalance = DecimalFormat("#,###.##", symbols)
    val formatCourse = DecimalFormat("#,##0.####", symbols)
    val formatCourseBtc = DecimalFormat("#,##0.########", symbols)
    formatBalance.roundingMode = RoundingMode.DOWN
    formatCourse.roundingMode = RoundingMode.DOWN
    formatCourseBtc.roundingMode = RoundingMode.DOWN

    val views = RemoteViews(context.packageName, layout)

    val sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
    val address: String? = sharedPreferences.getString("address", null)
    val fiatParam : String? = sharedPreferences.getString("fiat", "USD")


    val balanceAmount = balance.toDouble() / 100

    // Both a blank value and the literal text "null" count as no address.
    if (address.isNullOrBlank() || address == "null") {
        // Логика видимости
        setViewsVisibility(views, View.VISIBLE, View.GONE, View.GONE)

    }
    // Код для нормального состояния виджета
    else {
        // Логика видимости
        setViewsVisibility(views, View.GONE, View.GONE, View.VISIBLE)

        // Получение символа фиата
        val fiatSymbol = getFiatSymbol(fiatParam)
        // Форматированный курс
        val courseFormatted = (if (fiatParam == "BTC") formatCourseBtc.format(course.toDouble()) else formatCourse.format(course.toDouble())) + " " + fiatSymbol

        // сумма
        val formattedBalance = formatBalance.format(balanceAmount)

        // до запятой и после запятой
        val formattedBalanceBeforePoint : String
        // Splits the formatted balance at the point: "1,234.5" gives "1,234" and "5", since the
        // pattern does not pad. "1,234" has no point, so "00" is shown after it.
        val formattedBalanceAfterPoint : String
        if (formattedBalance.contains(".")) {
            formattedBalanceBeforePoint = formattedBalance.split(".")[0]
            formattedBalanceAfterPoint = formattedBalance.split(".")[1]
        } else {
            formattedBalanceBeforePoint = formattedBalance
            formattedBalanceAfterPoint="00"
        }

        // баланс кошелька в фиате
        val balanceCurrency = (if (fiatParam == "BTC") formatCourseBtc.format(course.toDouble()*balanceAmount) else formatCourse.format(course.toDouble()*balanceAmount)) + " " + fiatSymbol


        // Sets the logo and currency display from the address prefix.
        selectCurrencyVisible(views, address)
        views.setTextViewText(R.id.balance_before_point, formattedBalanceBeforePoint)
        views.setTextViewText(R.id.balance_after_point, formattedBalanceAfterPoint)
        views.setTextViewText(R.id.course, courseFormatted)
        views.setTextViewText(R.id.balance_fiat, "~$balanceCurrency")

        // Логика видимости
        setViewsVisibility(views, View.GONE, View.VISIBLE, View.GONE)
    }

    // A tap on the widget opens RNBootSplashActivity.
    val intent = Intent(context, RNBootSplashActivity::class.java);

    // Обновите виджет с учетом изменений
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there. Request code 0 makes all widgets share one PendingIntent.
        views.setOnClickPendingIntent(R.id.widget_main, PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_IMMUTABLE))
    } else {
        views.setOnClickPendingIntent(R.id.widget_main, PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT))
    }
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
// One queue for every update: each queue starts its own dispatcher threads, which run until stopped.
private var requestQueue: RequestQueue? = null

/**
 * Called once per widget id from each provider's onUpdate, with that provider's layout.
 */
fun updateAppWidget(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    layout : Int
) {
    // Created lazily on the application context and kept for later updates.
    val queue = requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
    val sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
    val sharedAddress: String? = sharedPreferences.getString("address", null)
    // Per-widget record of the address whose balance is cached under "balance" plus the widget id.
    val sharedOldAddress: String? = sharedPreferences.getString("oldAddress" + appWidgetId, null)
    val fiatParam : String? = sharedPreferences.getString("fiat", "USD")
    val mainPrefix = getMainPrefix(sharedAddress ?: "")
    // An empty prefix for umi makes the cache key e.g. "courseUSD", while glz gives
    // "courseUSDglz".
    val prefix = if (mainPrefix == "umi") "" else mainPrefix
    var urlExchange = "https://prices.example/public-exchange/" + mainPrefix + "-price"
    var urlBalance = "https://mainnet.example/api/addresses/" + sharedAddress + "/account";

    // Both callbacks capture these locals; Volley delivers responses on the main thread, so they
    // run one after the other and the second sees both set.
    var course:String?=null
    var balance:String?=null

    sendRequest(queue, urlExchange) { response ->
        var getCourse : String?= JSONObject(response).optString(fiatParam)
        // optString returns "" for a missing key, which falls back to the cached rate, or else to
        // zero with eight decimals for BTC.
        if (getCourse.isNullOrEmpty()) {
            val getCourseFromSharedPreference: String? = sharedPreferences.getString("course" + fiatParam + prefix, null)

            if (getCourseFromSharedPreference.isNullOrBlank()) {
                getCourse = if (fiatParam == "BTC") {
                    "0.00000000"
                } else {
                    "0.00"
                }
            } else {
                getCourse = getCourseFromSharedPreference
            };
        } else {
            setToPreferences(context, "course" + fiatParam + prefix, getCourse)
        }

        course = getCourse;

        // проверка получения всех данных
        if (!course.isNullOrEmpty() && !balance.isNullOrEmpty()) {
            // The first response to arrive finds the other value still null and returns without
            // drawing.
            renderData(context, appWidgetManager, appWidgetId, layout, course!!, balance!!);
        }
    }

    sendRequest(queue, urlBalance) { response ->
        // Получение баланса с сервера или с кэшированных данных
        var getBalance : String?= JSONObject(response).optJSONObject("data")?.optString("confirmedBalance")

        // A missing "data" object or balance field leads here.
        if (getBalance.isNullOrEmpty()) {
            val getUmiBalanceFromSharedPreference: String? = sharedPreferences.getString("balance" + appWidgetId, null)
            // если не удалось получить с сервера и с памяти
            if (getUmiBalanceFromSharedPreference.isNullOrBlank() || sharedOldAddress != sharedAddress) {
                getBalance = "0.00"
            } else {
                getBalance = getUmiBalanceFromSharedPreference
            };
        } else {
            setToPreferences(context, "balance" + appWidgetId, getBalance)

            //установить Старый адрес, для проверки если адрес был изменен, то баланс кошелька равен 0
            if (sharedOldAddress.isNullOrBlank() || sharedOldAddress != sharedAddress ) {
               setToPreferences(context,"oldAddress" + appWidgetId,  sharedAddress)
            }
        }

        balance = getBalance;

        // проверка получения всех данных
        if (!course.isNullOrEmpty() && !balance.isNullOrEmpty()) {
            renderData(context, appWidgetManager, appWidgetId, layout, course!!, balance!!);
        }
    }
}
