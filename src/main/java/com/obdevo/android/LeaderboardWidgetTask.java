/*
 * Fetches the leaderboard image for the home-screen widget off the main thread and pushes it into
 * the widget's layout. doInBackground builds the request URI from its string arguments, downloads
 * the image and decodes it to a Bitmap. onPostExecute then replaces the widget's view through
 * AppWidgetManager. Two static fields keep the last image and its MD5 across task instances, so a
 * later request can ask the server whether the image has changed.
 */
package com.obdevo.android;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class LeaderboardWidgetTask extends AsyncTask<String, Integer, Bitmap> {

    /**
     * Set together only when a 200 response carries a Content-MD5 header, so a non-null lastMD5 is
     * always paired with the bytes it describes.
     */
    private static volatile String lastMD5 = null;
    private static volatile byte[] lastBitmap = null;
    
    /**
     * The context
     */
    private final Context theContext;

    /**
     * The class that is to receive the action intent.
     */
    private final Class<?> providerClass;

    LeaderboardWidgetTask(Context theContext, Class<?> providerClass) {
        this.theContext = theContext;
        this.providerClass = providerClass;
    }
    
    /**
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Bitmap doInBackground(String... uris) {
        Bitmap retval = null;
        URI imageURI = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // Rewrites the caller's last array element in place before resolving.
            if (lastMD5 != null && uris.length > 0) {
                // Add the MD5 of the last received bitmap to the last part of the URI
                StringBuilder buffer = new StringBuilder(uris[uris.length - 1]);
                // For the service's "board.png?title=Leaderboard&ifheader=Y" a '?' is already
                // present, so "&lastmd5=…" is appended.
                buffer.append(buffer.indexOf("?") < 0? "?" : "&");
                buffer.append("lastmd5=");
                buffer.append(URLEncoder.encode(lastMD5, "UTF-8"));
                uris[uris.length - 1] = buffer.toString();
            }
            // Throws URISyntaxException on a malformed part, or NullPointerException at toURL if
            // every part was empty; both end in the catch and a null result.
            imageURI = resolveURI(uris);
            conn = (HttpURLConnection) imageURI.toURL().openConnection();
            String cookies = ObdeVoActivity.getVersionCookie(theContext);
            conn.setRequestProperty("Cookie", cookies);
            conn.connect();
            switch (conn.getResponseCode()) {
            case HttpURLConnection.HTTP_OK :
                in = conn.getInputStream();
                byte[] byteArray = read(in);
                retval = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                String md5 = conn.getHeaderField("Content-MD5");
                if (md5 != null) {
                    lastMD5 = md5;
                    lastBitmap = byteArray;
                }
                break;
            // Reuses the cached bytes when the server reports the image unchanged for the MD5
            // sent. Any other status leaves retval null.
            case HttpURLConnection.HTTP_NOT_MODIFIED :
                retval = BitmapFactory.decodeByteArray(lastBitmap, 0, lastBitmap.length);
            }
        } catch (Exception e) {
            Log.d("ObdeVo", "doInBackground "+imageURI+" "+e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                Log.d("ObdeVo", "doInBackground "+e);
            }
            if (conn != null) conn.disconnect();
        }
        return retval;
    }
    
    /**
     * Collects the whole stream into memory in 4096-byte chunks until read returns -1.
     */
    private byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] transferBuffer = new byte[4096];
        boolean done = false;
        do {
            int bytesRead = in.read(transferBuffer, 0, transferBuffer.length);
            if (bytesRead < 0) {
                done = true;
            } else {
                bout.write(transferBuffer, 0, bytesRead);
            }
        } while (!done);
        return bout.toByteArray();
    }

    @Override
    protected void onPostExecute (Bitmap theBitmap) {
        RemoteViews updateViews = new RemoteViews(theContext.getPackageName(), R.layout.leaderboard);
        // A null bitmap from any failure blanks the widget rather than leaving a stale image.
        if (theBitmap == null) {
            updateViews.setImageViewResource(R.id.leaderboard, android.R.color.transparent);
        } else {
            updateViews.setImageViewBitmap(R.id.leaderboard, theBitmap);
        }
        ComponentName thisWidget = new ComponentName(theContext, providerClass);
        AppWidgetManager manager = AppWidgetManager.getInstance(theContext);
        manager.updateAppWidget(thisWidget, updateViews);
    }
    
    /**
     * Attempt to resolve the URIs by combining the first to the next
     * @param uris - A list of URIs to be combined
     * @return The first non-empty URI with every following one resolved against the result, or null if there are none.
     */
    private static URI resolveURI(String[] uris) throws URISyntaxException {
        URI canon = null;
        for (int i = 0; i < uris.length; i++) {
            if (uris[i] != null && uris[i].length() != 0) {
                URI temp = new URI(uris[i]);
                if (canon == null) {
                    canon = temp;
                } else {
                    canon = canon.resolve(temp);
                }
            }
        }
        return canon;
    }
}
