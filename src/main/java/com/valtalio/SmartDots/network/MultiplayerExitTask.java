/*
 * Posts the user's name and hash to the server's multiplayer_exit endpoint on a background thread,
 * then passes a Boolean success flag to onResult on the UI thread. Callers set resources, username
 * and userHash before execute. The request carries form-encoded data, a Basic Authorization
 * header, and connection and read timeouts taken from string resources.
 */
package com.valtalio.SmartDots.network;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.valtalio.SmartDots.R;
import android.util.Base64;
import com.valtalio.SmartDots.libraries.HttpRequestHelper;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MultiplayerExitTask extends AsyncTask<Object, Void, Object>
{
	/**
	 * Must be set before execute; postExit reads the URL, timeouts and error messages from it.
	 */
	public Resources	resources;

	// Server response.
	private String		response;

	// Error message for a failed request.
	private String		errorMessage;

	public String		username;
	public String		userHash;

	public MultiplayerExitTask()
	{
		response = "";
		errorMessage = "";
		username = "";
		userHash = "";
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return postExit(params);
	}

	/**
	 * Returns true when a response body arrives. BasicResponseHandler throws for status codes of
	 * 300 or above, and that exception is handled by the IOException branch.
	 */
	protected Boolean postExit(Object... args)
	{
		Boolean result = false;

		try
		{
			Vector<NameValuePair> nameValuePairs = new Vector<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("hash", userHash));

			String url = resources.getString(R.string.server_url)
					+ "multiplayer_exit";

			HttpPost request = new HttpPost(url);

			// Encodes POST data
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Passes HTTP Basic Authentication parameters
			String authString = "YOUR_USERNAME" + ":" + "YOUR_PASSWORD";
			// The user:password pair is Base64-encoded with NO_WRAP so that no line break ends up
			// in the header value.
			authString = "Basic "
					+ Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
			request.setHeader("Authorization", authString);

			// Sets connection and socket timeout
			HttpParams params = new BasicHttpParams();
			// These resource strings hold timeouts in milliseconds. A value that isn't numeric
			// throws NumberFormatException, which the generic catch absorbs with no error message,
			// and the task returns false.
			HttpConnectionParams.setConnectionTimeout(params,
					Integer.parseInt(resources
							.getString(R.string.connectionTimeout)));
			HttpConnectionParams.setSoTimeout(params,
					Integer.parseInt(resources
							.getString(R.string.waitForDataTimeout)));

			DefaultHttpClient httpclient = new DefaultHttpClient(params);

			HttpRequestHelper.configureClient(httpclient, request);

			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			// Gets server response in a string form
			response = httpclient.execute(request, responseHandler);
			httpclient.getConnectionManager().shutdown();

			// BasicResponseHandler returns null when the response has no entity, and that counts
			// as a connection problem.
			if (response != null)
			{
				result = true;
			}
			else
			{
				errorMessage = resources
						.getString(R.string.errorConnectionProblem);
			}
		}
		catch (IOException e)
		{
			// Covers network failures and error status codes.
			errorMessage = resources.getString(R.string.errorUnableToConnect);
		}
		catch (Exception e)
		{
		}

		return result;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// Runs on the UI thread with the Boolean from postExit.
		onResult((Boolean) result);
	}

	// Override to handle the result
	// =============================================================================
	protected void onResult(Boolean success)
	{
	};
}
