/*
 * Adds a User-Agent header, built from the app's version name, to a request before it is executed.
 */
package com.valtalio.SmartDots.libraries;

import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;

import com.valtalio.SmartDots.MyApp;

/**
 * Readies a request before the client executes it: the request names the app and its version.
 */
public class HttpRequestHelper
{
	public static void configureClient(HttpClient client, HttpRequest request)
	{
		request.setHeader("User-Agent", "SmartDots/" + MyApp.getVersionName());
	}
}
