/*
 * An app widget that shows a wallet's balance, the exchange rate, and the balance's value in a
 * chosen currency. updateAppWidget reads the address and currency from the "DATA" preferences and
 * runs an HTTPRequestThread, blocking until it ends. It then swaps in saved values where a result
 * failed, saves fresh ones, and pushes the views. onUpdate does this once right away and then
 * through a Timer for each widget, and onDeleted cancels those timers. The static currency and
 * address fields are overwritten on each update and read by UpdateWidgetView.
 */
package com.tornenor.umiwallet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UMIWalletWidget extends AppWidgetProvider {

    private static final String LOG = "com.tornenor.umiwallet";

    /**
     * US symbols keep comma grouping and a dot decimal on any device locale, so 1234.5 is shown as
     * "1,234.5".
     */
    private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    private static final DecimalFormat decimalFormat = new DecimalFormat("#,###.##", symbols);
    /**
     * Up to eight fraction digits, because two would round a small BTC rate such as 0.00001234 to
     * 0.
     */
    private static final DecimalFormat decimalFormatBTC = new DecimalFormat("#,###.########", symbols);

    private static final String LOADING_MESSAGE = "0";
    private static final String LOADING_MESSAGE_ADDRESS = "...";

    private static final int delayMs = 300;


    public static String currency = "usd";
    public static String address = null;

    /**
     * Static because a new provider instance handles each broadcast, so an instance field would
     * lose the timers between onUpdate and onDeleted.
     */
    private static final Map<Integer, Timer> timers = new HashMap<>();

    private static void setLoadingMessage(RemoteViews views){
        views.setTextViewText(R.id.count_value, LOADING_MESSAGE);
        views.setTextViewText(R.id.count_in_currency_value, LOADING_MESSAGE);
        views.setTextViewText(R.id.course_value, LOADING_MESSAGE);
        views.setTextViewText(R.id.wallet_address, LOADING_MESSAGE_ADDRESS);

    }

    /**
     * Synchronized because Timer threads and onUpdate can call this at the same time, and the
     * shared DecimalFormat objects are not thread-safe.
     */
    private static synchronized void UpdateWidgetView(RemoteViews views, Map<String, String> walletMap, Map<String, String> courseMap){
        views.setTextViewText(R.id.count_in_currency, currency.toUpperCase());
        views.setTextViewText(R.id.course_currency, currency.toUpperCase());

        // With an empty wallet map the loading placeholders stay. The count must already parse as
        // a double, since "ERROR" is replaced before this call.
        if(!walletMap.isEmpty()) {
            views.setTextViewText(R.id.count_value, decimalFormat.format(Double.parseDouble(walletMap.get("count"))));

            if (!courseMap.isEmpty()) {

                double countInCurrency;

                // Example: a count of 2.5 at a rate of 40 gives 100. If either value is 0 or
                // negative, the converted value shows as 0.
                if (Double.parseDouble(walletMap.get("count")) > 0 && Double.parseDouble(courseMap.get("course")) > 0) {
                    countInCurrency = Double.parseDouble(walletMap.get("count")) * Double.parseDouble(courseMap.get("course"));
                } else {
                    countInCurrency = 0;
                }

                // A rate of 0 comes from a missing currency entry, and in that case the rate row
                // is hidden.
                if (Double.parseDouble(courseMap.get("course")) > 0) {
                    if (currency.toUpperCase().equals("BTC")) {
                        views.setTextViewText(R.id.course_value, decimalFormatBTC.format(Double.parseDouble(courseMap.get("course"))));

                    } else {
                        views.setTextViewText(R.id.course_value, decimalFormat.format(Double.parseDouble(courseMap.get("course"))));
                    }
                    views.setViewVisibility(R.id.is_course, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.is_course, View.GONE);
                }

                if(countInCurrency > 0) {
                    if (currency.toUpperCase().equals("BTC")) {
                        views.setTextViewText(R.id.count_in_currency_value, decimalFormatBTC.format(countInCurrency));

                    } else {
                        views.setTextViewText(R.id.count_in_currency_value, decimalFormat.format(countInCurrency));
                    }
                }else{
                    if (currency.toUpperCase().equals("BTC")) {
                        views.setTextViewText(R.id.count_in_currency_value, decimalFormatBTC.format(0));

                    } else {
                        views.setTextViewText(R.id.count_in_currency_value, decimalFormat.format(0));
                    }
                }
            } else {
                // With no rate at all, the rate row is hidden and the converted value keeps its
                // "0" placeholder.
                views.setViewVisibility(R.id.is_course, View.GONE);
            }
        }
    }

    static void updateAppWidget(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        String savedCurrency = sharedPreferences.getString("fiat", "usd");
        String savedAddress = sharedPreferences.getString("address", null);
        // The key includes the address, so each address keeps its own last count.
        String savedWalletMap = sharedPreferences.getString("walletMap" + savedAddress, null);
        String savedCourseMap = sharedPreferences.getString("courseMap", null);

        currency = savedCurrency;
        address = savedAddress;

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.umi_wallet_widget);

        // Placeholders are set first, so any field the code below does not overwrite shows "0" or
        // "...".
        setLoadingMessage(views);

        if(address != null && !address.isEmpty()) {
            System.out.println("Есть адрес " + address);


            Map<String, String>walletMap = new HashMap<>();
            Map<String, String>courseMap = new HashMap<>();
            // These setters write static fields of HTTPRequestThread, which the new thread reads
            // when it runs.
            HTTPRequestThread thread = new HTTPRequestThread().setAddress(address).setCurrency(currency);
            thread.start();

            try{
                // wait until the request thread has finished
                do{
                    // This sleeps at least once and then polls every 300 ms, blocking the calling
                    // thread for the whole request.
                    Thread.sleep(delayMs);

                }while(thread.isAlive());

                // Reading the maps is safe here because seeing isAlive() return false makes the
                // thread's writes visible.
                walletMap = thread.getWallet();
                courseMap = thread.getCourse();

            } catch (Exception e) {
                Log.d(LOG, e.toString());
            }

            // fall back to the last saved values when a request gave nothing
            if(courseMap != null && !courseMap.isEmpty()){
                setToPreferences(context,"courseMap", courseMap.get("course"));
            }else if(savedCourseMap != null && !savedCourseMap.isEmpty()){
                courseMap = new HashMap<String, String>(){{
                    put("course", savedCourseMap);
                }};
            }

            // A failed wallet request shows the count saved for this address, or 0 when there is
            // none.
            if(walletMap != null && !walletMap.isEmpty() && walletMap.get("count").equals("ERROR")){
                walletMap = new HashMap<String, String>(){{
                    put("count", savedWalletMap != null && !savedWalletMap.isEmpty() ? savedWalletMap : "0");
                }};
            }

            // This map is empty only if the wait above threw, because requestWallet stores a count
            // whether it succeeds or fails. Note that a fallback "0" is saved here too.
            if(walletMap != null && !walletMap.isEmpty()){
                setToPreferences(context,"walletMap" + address, walletMap.get("count"));
            }else if(savedWalletMap != null && !savedWalletMap.isEmpty()){
                walletMap = new HashMap<String, String>(){{
                    put("count", savedWalletMap);
                }};
            }


            UpdateWidgetView(views, walletMap, courseMap);

            // The first push shows the data. The address-row changes below reach the widget only
            // with the second push at the end.
            appWidgetManager.updateAppWidget(appWidgetId, views);

            views.setViewVisibility(R.id.is_not_address, View.GONE);
            views.setViewVisibility(R.id.is_address, View.VISIBLE);
            views.setTextViewText(R.id.wallet_address, address);
        }else{
            System.out.println("Отсутствует адрес" + address);
            views.setViewVisibility(R.id.is_address, View.GONE);
            views.setViewVisibility(R.id.is_not_address, View.VISIBLE);
            views.setTextViewText(R.id.wallet_address, "");
        }

        Intent intent = new Intent(context, MainActivity.class);

        // Tapping anywhere on the widget opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.widget_main, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }


    /**
     * Null or empty values are skipped, so a missing result never erases a saved one. apply()
     * writes in the background.
     */
    public static void setToPreferences(Context context, String key, String val){
        if(val == null || val.isEmpty()){
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, val);
        editor.apply();
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (final int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
            // Each widget id keeps one Timer, and a new onUpdate cancels the one before. It fires at
            // once and then every 600000 ms (10 minutes), so the widget is refreshed twice at start.
            Timer timer = new Timer();
            Timer previous = timers.put(appWidgetId, timer);
            if (previous != null) previous.cancel();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own thread, so updates for different widgets can
                    // overlap, which is why UpdateWidgetView is synchronized.
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }, 0, 600000);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Cancelling stops the Timer thread, which would otherwise keep refreshing a removed
            // widget.
            Timer timer = timers.remove(appWidgetId);
            if (timer != null) timer.cancel();
        }
        super.onDeleted(context, appWidgetIds);
    }
}
