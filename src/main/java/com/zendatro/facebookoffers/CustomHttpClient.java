package com.zendatro.facebookoffers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the Graph API. When the system property graph.url is set, what the code
 * addresses to graph.facebook.com goes there instead.
 */
public class CustomHttpClient {

	public static String graphUrl(String url) {
		String graph = System.getProperty("graph.url");
		return graph == null ? url : url.replaceFirst("^https?://graph\\.facebook\\.com", graph);
	}

	// returns the body of the answer; an error status throws
	public static String executeHttpGet(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(graphUrl(url)).openConnection();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null)
				body.append(line).append('\n');
			in.close();
			return body.toString();
		} finally {
			connection.disconnect();
		}
	}
}
