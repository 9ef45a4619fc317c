package com.obdevo.android;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An AsyncTask to POST form data to (or GET) an arbitrary URL and get a JSON object in return.
 */
public class JsonRequestTask extends AsyncTask<String, Void, JSONObject>
{
    private static final String ENCODING = "UTF-8";
    
    private final String urlString;

    private final boolean isPost;

    /**
     * Set only when doInBackground catches an exception. It stays null when the server answers
     * with a non-200 code.
     */
    private Exception err = null;
    
    /**
     * @param urlString The complete URL for the POST.
     */
    public JsonRequestTask(String urlString)
    {
        this(urlString, true);
    }
    
    /**
     * @param urlString The complete URL for the POST.
     * @param isPost - true if this should be a post vs a get
     */
    public JsonRequestTask(String urlString, boolean isPost)
    {
        this.urlString = urlString;
        this.isPost = isPost;
    }
    
    /**
     * Do the JSON task synchronously on the same thread.
     * @param context The object whose name/value pairs should be turned into
     * the map to be sent to the JsonRequestTask.doInBackground method to
     * do the JSON request.
     * @return The JSON object returned, same as the onPostExecute parameter
     */
    public JSONObject doSynchronous(JSONObject context)
    {
        JSONArray names = context.names();
        // Flattens the object into name/value pairs, e.g. {"a":1,"b":"x"} -> ["a","1","b","x"].
        String[] args = new String[names.length() * 2];
        for (int i = 0; i < names.length(); i++) {
            args[i*2] = names.optString(i);
            args[i*2 + 1] = context.optString(args[i*2]);
        }
        // Runs on the calling thread, and onPostExecute is not invoked. Check getException
        // afterwards.
        return doInBackground(args);
    }
    
    /**
     * Do the JSON request in a background thread.
     * @param args a list of the name/value pairs of form data to be POSTed or GET parameters added to the URL.
     * @return JSONObject returned from the POST or null if the request failed.
     */
    @Override
    protected JSONObject doInBackground(String... args)
    {
        JSONObject result = null;
        InputStream connIn = null;
        OutputStream connOut = null;
        HttpURLConnection connection = null;
        try {
            // Prepare the POST
            String parameters = encodeParameters(args);
            String requestString = urlString;
            // For GET the parameters go on the URL, using '&' if it already has a query: "x?a=1" +
            // "b=2" -> "x?a=1&b=2". For POST they become the body.
            if (parameters.length() > 0 && !isPost) {
                StringBuilder buffer = new StringBuilder(urlString);
                buffer.append(urlString.indexOf('?') < 0? '?' : '&');
                buffer.append(parameters);
                requestString = buffer.toString();
            }
            URL connURL = new URL(requestString);
            connection = (HttpURLConnection)connURL.openConnection();
            connection.setAllowUserInteraction(false);
            // Waits 10 s to connect and 30 s for data.
            connection.setConnectTimeout(10000);
            // Redirects are not followed, so a 3xx response counts as a failure and yields null.
            connection.setInstanceFollowRedirects(false);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            
            if (isPost) {
                connection.setRequestMethod("POST");
                // Cookies are sent on POST only. They come from the WebView cookie store for this
                // URL, so the request carries the web session.
                String cookies = CookieManager.getInstance().getCookie(urlString);
                if (cookies != null && cookies.length() > 0) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                // The body is sent as UTF-8 bytes, and the length header uses the byte count, not
                // the char count.
                byte[] postData = parameters.getBytes(ENCODING);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Length", String.valueOf(postData.length));
                connection.setDoOutput(true);
                // do the POST
                connOut = connection.getOutputStream();
                connOut.write(postData);
                connOut.flush();
                // Also closed again below. That second close covers a write that throws before
                // reaching here.
                connOut.close();
            } else {
                connection.setRequestMethod("GET");
            }
            
            // Parse the response
            int resultCode = connection.getResponseCode();
            // Only 200 is parsed; other codes are logged and return null. A body that is not JSON
            // throws, and the exception is stored in err.
            if (resultCode == HttpURLConnection.HTTP_OK) {
                connIn = connection.getInputStream();
                result = new JSONObject(readString(connIn));
            } else {
                Log.d("ObdeVo", "JsonRequestTask response code: "+resultCode+" for url: "+urlString);
            }
            
        } catch (Exception e) {
            // Every failure is absorbed here. Callers see null and must use getException to learn
            // why.
            err = e;
            Log.d("ObdeVo", "JsonRequestTask exception: "+e+" for url: "+urlString);
        }
        
        // Release the connection if it is open 
        if (connOut != null) {
            try {
                connOut.close();
            } catch (Exception e) {
                Log.d("ObdeVo", "JsonRequestTask out close exception: "+e+" for url: "+urlString);
            }
        }
        if (connIn != null) {
            try {
                connIn.close();
            } catch (Exception e) {
                Log.d("ObdeVo", "JsonRequestTask in close exception: "+e+" for url: "+urlString);
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
        return result;
    }
    
    /**
     * Encode the parameter list.
     * @param args - the parameters to encode
     * @return the encoded string
     * @throws IOException
     */
    private String encodeParameters(String[] args)
        throws IOException
    {
        StringBuilder buffer = new StringBuilder();
        // With an odd count the last name gets an empty value: ["a","1","b"] -> "a=1&b=".
        for (int i = 0; i < args.length; i += 2) {
            if (i > 0) {
                buffer.append("&");
            }
            buffer.append(URLEncoder.encode(args[i], ENCODING));
            buffer.append("=");
            if (i + 1 < args.length) {
                buffer.append(URLEncoder.encode(args[i+1], ENCODING));
            }
        }
        
        return buffer.toString();
    }
    
    /**
     * Exception from the last doInBackground run, or null. Null together with a null result means
     * a non-200 response.
     */
    public Exception getException()
    {
        return err;
    }
    
    /**
     * Read the entire input stream and return the encoded bytes as a string.
     * @param in - the input stream to read
     * @return the stream as a string
     * @throws IOException
     */
    private String readString(InputStream in)
        throws IOException
    {
        StringBuilder retval = new StringBuilder();
        // The response is always decoded as UTF-8, whatever charset the server declares.
        BufferedReader src = new BufferedReader(new InputStreamReader(in, ENCODING));
        char[] buffer = new char[8192];
        int len;
        do {
            len = src.read(buffer);
            // read returns -1 at end of stream; 0 and positive counts are appended.
            if (len >= 0) {
                retval.append(buffer, 0, len);
            }
        } while (len >= 0);
        return retval.toString();
    }
}
