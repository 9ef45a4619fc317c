/*
 * Gives the inherited leaderboard widget service this package's LeaderboardWidgetProvider class,
 * pairing the two subclasses.
 */
package com.obdevo.android.gatewaypgajr;

public class LeaderboardWidgetService extends com.obdevo.android.LeaderboardWidgetService {
	
	@Override
	protected Class<?> getProviderClass() {
		return LeaderboardWidgetProvider.class;
	}
}
