package com.obdevo.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The widget is refreshed by a service that is started on every widget update and, while the
 * widget is enabled, on every screen-on.
 */
public class LeaderboardWidgetProvider extends AppWidgetProvider {

    /** The provider object registered for screen-on; each broadcast gets a new provider object. */
    private static LeaderboardWidgetProvider screenOnReceiver;

    /**
     * Get the class that is to receive the service intent if the widget is enabled.
     * @return the class that is to receive the service intent if the widget is enabled.
     */
    protected Class<?> getServiceClass() {
        // Subclasses may return a different service.
        return LeaderboardWidgetService.class;
    }

    /**
     * Get the service intent.
     * @param context The context.
     * @return the service intent.
     */
    private Intent getServiceIntent(Context context) {
        return new Intent(context, getServiceClass());
    }

    /**
     * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
     */
    @Override
    public void onDisabled(Context context) {
        // Undoes the registration made in onEnabled, on the same application context. None is left
        // when the process was restarted since.
        if (screenOnReceiver != null) {
            context.getApplicationContext().unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }
        context.stopService(getServiceIntent(context));
    }

    /**
     * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
     */
    @Override
    public void onEnabled(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen-on is only delivered to receivers registered at runtime. The application context
        // keeps the registration beyond this call.
        screenOnReceiver = this;
        context.getApplicationContext().registerReceiver(this, filter);
    }
    
    /**
     * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Super goes first so the standard widget broadcasts still reach onEnabled, onDisabled and
        // onUpdate.
        super.onReceive(context, intent);
        if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            context.startService(getServiceIntent(context));
        }
    }

    /**
     * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(getServiceIntent(context));
    }
}
