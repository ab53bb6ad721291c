/*
 * A service that, on each start command, pushes one RemoteViews built from the widget layout to
 * the widget. The view is created in onCreate and kept in a static field, and nothing here sets
 * any text on it. onBind returns null, so the service cannot be bound.
 */
package com.tornenor.umiwallet;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

public class UpdateService extends Service {

    static RemoteViews view;

    public UpdateService() {

    }

    @Override
    public void onCreate() {
        view = new RemoteViews(getPackageName(), R.layout.umi_wallet_widget);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ComponentName thisWidget = new ComponentName(this, UMIWalletWidget.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // Updating by ComponentName applies the view to every instance of UMIWalletWidget.
        manager.updateAppWidget(thisWidget, view);

        return super.onStartCommand(intent, flags, startId);
    }


}
