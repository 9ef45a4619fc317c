/*
 * Gives the inherited leaderboard widget provider this package's LeaderboardWidgetService class
 * through getServiceClass.
 */
package com.obdevo.android.gatewaypgajr;

public class LeaderboardWidgetProvider extends com.obdevo.android.LeaderboardWidgetProvider {

    @Override
    protected Class<?> getServiceClass() {
        return LeaderboardWidgetService.class;
    }
}
