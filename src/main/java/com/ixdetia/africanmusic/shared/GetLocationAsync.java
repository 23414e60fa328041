/*
 * Fetches the device's location from a public IP lookup service in the background. The URL comes
 * from the africanmusic.location.url system property, or Commun.JSON_LOCATION_LINK if that is
 * unset. Only the second parameter, a Context, is read, to check connectivity first. The raw reply
 * is trimmed and converted by Commun.ipApiResponseToNormal into the returned JSON object. Any
 * failure returns null, and connectionAvailable tells callers whether the network was the cause.
 */
package com.ixdetia.africanmusic.shared;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/* Gets the location from the public ip. Uses ip-api.com as host */
public class GetLocationAsync extends MyAsync<Object, java.lang.Void, JSONObject> {
	/**
	 * Set by doInBackground and read after the task finishes, to tell a missing connection from
	 * other failures.
	 */
	public boolean connectionAvailable = false;
	
    @Override
    protected JSONObject doInBackground(Object... params) {
    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    	
    	if (Commun.isInternetAvailable((Context)params[1])) {
    		this.connectionAvailable = true;
    	} else {
    		this.connectionAvailable = false;
    		return null;
    	}
    	
    	HttpParams myParams = new BasicHttpParams();
    	// Fixed timeouts of 10 s to connect and 12 s per read; unlike GetJsonAsync, there is no
    	// setter to change them.
    	HttpConnectionParams.setConnectionTimeout(myParams, 10000);
    	HttpConnectionParams.setSoTimeout(myParams, 12000);
    	 
		DefaultHttpClient client = new DefaultHttpClient(myParams);
		HttpGet get = new HttpGet(System.getProperty("africanmusic.location.url", Commun.JSON_LOCATION_LINK));
		StringEntity entity = null;

		try {
			// the entity is built but not attached to the GET request
			entity = new StringEntity("", "utf-8");
			entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
			
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
			HttpResponse resp = client.execute(get);

			HttpEntity ent = resp.getEntity();
			String page = EntityUtils.toString(ent).trim();
			
			return Commun.ipApiResponseToNormal(page);

		} catch (HttpHostConnectException HHCE) {
			// Cancels the task, so onCancelled runs instead of onPostExecute, and the method still
			// returns null.
			this.cancel(true);
		} catch (UnsupportedEncodingException e) {
			Log.e("USER", e.getMessage());
		} catch (ClientProtocolException e) {
			this.connectionAvailable = false;
		} catch (ConnectException e) {
			this.connectionAvailable = false;
		} catch (UnknownHostException e) {
			this.connectionAvailable = false;
		} catch (IOException e) {
			this.connectionAvailable = false;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// catches all other errors not caught above
			e.printStackTrace();
		}
		
		return null;
    }
}
