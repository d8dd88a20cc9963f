/*
 * Replacement for the Facebook Graph server, which can't be reached here: a small HTTP server on
 * this machine. It serves the "objects" of its JSON data by path and query (access_token aside),
 * the picture "files" it names by path (as application/octet-stream), and answers
 * method/fql.query by running the query on H2 over the tables page (page_id, name, location) and
 * offer (id, owner_id), filled from the offers in the data and their owners' pages. Every
 * https://graph.facebook.com in the data becomes this server's address, and starting it points
 * the app at it through the system property graph.url.
 */
package graphserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphServer implements HttpHandler {

	private final HttpServer server;
	private final JSONObject objects;
	private final JSONObject files;
	private final File fileDir;
	private final Connection db;

	/** Starts a server over the JSON text data, with the picture files in fileDir, on a free port. */
	public GraphServer(String data, File fileDir) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		JSONObject json = new JSONObject(data.replace("https://graph.facebook.com", url));
		objects = json.getJSONObject("objects");
		files = json.has("files") ? json.getJSONObject("files") : new JSONObject();
		this.fileDir = fileDir;
		db = new org.h2.Driver().connect("jdbc:h2:mem:", new Properties());
		Statement create = db.createStatement();
		create.execute("CREATE TABLE page (page_id VARCHAR PRIMARY KEY, name VARCHAR, location VARCHAR)");
		create.execute("CREATE TABLE offer (id VARCHAR PRIMARY KEY, owner_id VARCHAR)");
		for (Iterator<String> keys = objects.keys(); keys.hasNext();) {
			JSONObject offer = objects.optJSONObject(keys.next());
			if (offer == null || !offer.has("expiration_time") || !offer.has("from"))
				continue;
			String ownerId = offer.getJSONObject("from").getString("id");
			insert("MERGE INTO offer VALUES (?, ?)", offer.getString("id"), ownerId);
			JSONObject page = objects.optJSONObject(ownerId);
			if (page != null)
				insert("MERGE INTO page VALUES (?, ?, ?)", ownerId, page.optString("name"),
						page.has("location") ? page.getJSONObject("location").toString() : null);
		}
		server.createContext("/", this);
		server.start();
		System.setProperty("graph.url", url);
	}

	private void insert(String sql, String... values) throws Exception {
		PreparedStatement statement = db.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			statement.setString(i + 1, values[i]);
		statement.execute();
	}

	public void stop() throws Exception {
		server.stop(0);
		db.close();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String rawQuery = exchange.getRequestURI().getRawQuery();
		StringBuilder key = new StringBuilder(path);
		String fql = null;
		if (rawQuery != null)
			for (String param : rawQuery.split("&")) {
				if (param.startsWith("access_token=") || param.isEmpty())
					continue;
				key.append(key.length() == path.length() ? '?' : '&').append(param);
				if (param.startsWith("query="))
					fql = URLDecoder.decode(param.substring(6), "UTF-8");
			}
		int status = 200;
		String type = "application/json";
		byte[] body;
		try {
			if (files.has(path)) {
				type = "application/octet-stream";
				body = Files.readAllBytes(new File(fileDir, files.getString(path)).toPath());
			} else if (path.equals("method/fql.query")) {
				body = query(fql).getBytes("UTF-8");
			} else if (objects.has(key.toString())) {
				body = objects.get(key.toString()).toString().getBytes("UTF-8");
			} else {
				status = 404;
				body = "{\"error\":{\"message\":\"Unknown path\"}}".getBytes("UTF-8");
			}
		} catch (Exception e) {
			status = 500;
			body = JSONObject.quote(String.valueOf(e.getMessage())).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Runs FQL text as SQL; a column holding a JSON object comes back as that object. */
	private synchronized String query(String fql) throws Exception {
		JSONArray rows = new JSONArray();
		ResultSet result = db.createStatement().executeQuery(fql);
		while (result.next()) {
			JSONObject row = new JSONObject();
			for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
				String value = result.getString(i);
				if (value != null)
					row.put(result.getMetaData().getColumnLabel(i).toLowerCase(),
							value.startsWith("{") ? new JSONObject(value) : value);
			}
			rows.put(row);
		}
		return rows.toString();
	}
}
