package com.obdevo.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LeaderboardWidgetService extends Service {

    private static final String BOARD = "board.png?title=Leaderboard&ifheader=Y";
    /**
     * 12 hours in ms: 12 * 60 * 60 * 1000 = 43,200,000.
     */
    private static final long MAX_AGE = 12L * 60 * 60 * 1000;
    
    /**
     * Static and volatile, so a value set from another thread is seen by later service starts in
     * the same process.
     */
    private static volatile String dataPath = null;
    
    private static volatile long expires = 0;
    
    /**
     * Get the class that is to receive the action intent.
     * @return the class that is to receive the action intent.
     */
    protected Class<?> getProviderClass() {
        return LeaderboardWidgetProvider.class;
    }

    /**
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        final LeaderboardWidgetTask task = new LeaderboardWidgetTask(this, getProviderClass());
        String tempPath = "/api/";
        // Falls back to "/api/" when no path is set, when it is empty, or when 12 hours have
        // passed since it was set.
        if (dataPath != null && dataPath.length() > 0 && System.currentTimeMillis() < expires) {
            tempPath = dataPath;
        }
        // The task resolves these in order: home URL, then data path, then the board image
        // relative to them.
        task.execute(getString(R.string.ObdeVoAppHomeUrl), tempPath, BOARD);
    }

    /**
     * Set the path to the data to show in the leaderboard.
     * e.g. /api/foo/bar/qux
     * @param dataPath - the path to the data.
     */
    public static void setDataPath(String dataPath) {
        LeaderboardWidgetService.dataPath = dataPath;
        // Each call restarts the 12-hour window.
        expires = System.currentTimeMillis() + MAX_AGE;
    }
}
