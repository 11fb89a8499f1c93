package com.rennevo.privara.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends the weather service's requests and returns the reply body as text.
 */
public class HttpManager {

	private static final int REQUEST_TIMEOUT = 30; // seconds
	private static String mUserAgent = null;

	/**
	 * Sets the User-Agent sent with every request, built from the application version.
	 */
	public static void initializeUserAgent(String appVersion)
	{
		mUserAgent = "Privara/" + appVersion;
	}

	/**
	 * Executes the request and returns the body decoded as UTF-8, unzipped when the reply is gzip.
	 */
	public static String sendRequest(HttpGet request) throws IOException
	{
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT * 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, REQUEST_TIMEOUT * 1000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		if (mUserAgent != null)
			request.setHeader("User-Agent", mUserAgent);

		HttpResponse response = httpClient.execute(request);
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		InputStream instream = response.getEntity().getContent();
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			instream = new GZIPInputStream(instream);
		}

		Writer writer = new StringWriter();
		char[] buffer = new char[32 * 1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
			int readed;
			while ((readed = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, readed);
			}
		} finally {
			instream.close();
		}
		return writer.toString();
	}
}
