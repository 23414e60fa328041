/*
 * Sends a JSON request to the backend in the background and returns the decrypted JSON reply. The
 * caller passes the request object first and a Context second. The request is extended by
 * Commun.addAdditionalInfos and encrypted with Crypto.realEncrypt before it is posted, and the
 * trimmed reply goes through Crypto.realDecrypt before it is parsed. connectionAvailable records
 * whether the network check and the exchange got through, and every failure path returns null.
 */
package com.ixdetia.africanmusic.shared;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetJsonAsync extends MyAsync<Object, java.lang.Void, JSONObject> {
	
	public boolean connectionAvailable = false;
	private int connectionTimeOut = 10000;
	private int soTimeOut = 12000;
	
    @Override
    protected JSONObject doInBackground(Object... jsonWrapper) {
    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    	
    	if (Commun.isInternetAvailable((Context)jsonWrapper[1])) {
    		this.connectionAvailable = true;
    	} else {
    		this.connectionAvailable = false;
    		return null;
    	}
    	
    	HttpParams myParams = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(myParams, this.connectionTimeOut);
    	HttpConnectionParams.setSoTimeout(myParams, this.soTimeOut);
    	 
		DefaultHttpClient client = new DefaultHttpClient(myParams);
		HttpPost post = new HttpPost(System.getProperty("africanmusic.backend.url", "https://www.backend.example/service/JsonAfrobeat"));
		StringEntity entity = null;

		try {
			/* add the additional infos to the json passed in */
			JSONObject contentPayLoad = Commun.addAdditionalInfos((JSONObject) jsonWrapper[0], (Context)jsonWrapper[1]);
			// encrypted to AES string using real KEY
			String stringToEncrypt = Crypto.realEncrypt(contentPayLoad.toString());
			entity = new StringEntity(stringToEncrypt, "utf-8");
			entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
			post.setEntity(entity);

			// Zero retries, so a failed request fails once within the configured timeouts instead
			// of being sent again.
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
			HttpResponse resp = client.execute(post);

			HttpEntity ent = resp.getEntity();
			String page = EntityUtils.toString(ent).trim();
			
			// If decryption fails it yields an empty string; new JSONObject then throws
			// JSONException, so the result is null.
			String decryptedPage = Crypto.realDecrypt(page);

			return new JSONObject(decryptedPage);

		} catch (HttpHostConnectException HHCE) {
			// Cancelling means AsyncTask calls onCancelled instead of onPostExecute;
			// connectionAvailable stays true on this path.
			this.cancel(true);
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			this.connectionAvailable = false;
			return null;
		} catch (ConnectException e) {
			connectionAvailable = false;
		} catch (UnknownHostException e) {
			this.connectionAvailable = false;
		} catch (IOException e) {
			this.connectionAvailable = false;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			// catches all other errors not caught above
			connectionAvailable = false;
		}
		
		return null;
	}
	
	@Override
    protected void onPostExecute(JSONObject result) {
		
	}
	
	/**
	 * Sets the socket timeout 2 seconds past the connect timeout: waitFor 5000 gives 5000 ms to
	 * connect and 7000 ms to read. It only applies if called before the task runs.
	 */
	public GetJsonAsync setConnectionTimeoutAndSoTimeout(int waitFor) {
		this.connectionTimeOut = waitFor;
		this.soTimeOut = waitFor + 2000;
		
		return this;
	}
}
