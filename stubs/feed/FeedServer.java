// Stand-in for the servers the app names but that can't be had here: the feed server www.marketfeed.example
// (categories and item lists as XML, and item pictures) and the version server www.appvendor.example.
// One small HTTP server on loopback; the JVM's proxy settings (http.proxyHost, http.proxyPort) send the app's
// requests to it. Every answer is built from the data files beside this one and from the request.
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeedServer {
	static final int PAGE_SIZE = 45;
	static final String DIR = "stubs/feed/";

	/** Starts the server on the proxy port once per JVM. */
	public static synchronized void ensureStarted() {
		if (System.getProperty("feed.started") != null)
			return;
		try {
			HttpServer server = HttpServer.create(
					new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("http.proxyPort")), 0);
			server.createContext("/", FeedServer::handle);
			server.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("feed.started", "true");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] body = null;
		if (path.equals("/index.php") && "mobile/appxml".equals(query.get("r")))
			body = categories().getBytes(StandardCharsets.UTF_8);
		else if (path.equals("/index.php") && "mobile/rss".equals(query.get("r")))
			body = items(fields, Integer.parseInt(query.getOrDefault("page", "1"))).getBytes(StandardCharsets.UTF_8);
		else if (path.equals("/aappver.php")) {
			List<String> lines = Files.readAllLines(Paths.get(DIR, "version.txt"));
			body = (System.getProperty("feed.version", lines.get(0)) + "\n" + lines.get(1) + "\n")
					.getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/img/") && new File(DIR, new File(path).getName()).isFile()) {
			body = Files.readAllBytes(Paths.get(DIR, new File(path).getName()));
			// a plain byte stream: the JVM's URLConnection.getContent() hands those back as an InputStream,
			// as Android's does for every type
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		exchange.close();
	}

	/** The category list: each group as a sec, then each category as an i whose sid is its group's index. */
	static String categories() throws IOException {
		List<Map<String, String>> rows = rows("categories.txt");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><cats>");
		List<String> groups = groups(rows, "sec", xml);
		for (Map<String, String> row : rows)
			xml.append("<i>").append(tags(row, "sec")).append(tag("sid", "" + groups.indexOf(row.get("sec"))))
					.append("</i>");
		return xml.append("</cats>").toString();
	}

	/**
	 * One page of the list the form fields pick: param names the list (with code, a category's own list),
	 * search matches code against titles, no fields gives the default deal list, sort=todayhot orders by hot.
	 */
	static String items(Map<String, String> fields, int page) throws IOException {
		String param = fields.getOrDefault("param", "gb"), code = fields.get("code");
		List<Map<String, String>> picked = new ArrayList<>();
		for (Map<String, String> row : rows("items.txt"))
			if (param.equals("search") ? code != null && row.get("it").contains(code)
					: row.get("list").equals(code == null ? param : param + "/" + code))
				picked.add(row);
		if ("todayhot".equals(fields.get("sort")))
			picked.sort(Comparator.comparing((Map<String, String> row) -> Integer.parseInt(row.getOrDefault("hot", "0"))).reversed());
		picked = picked.subList(Math.min(picked.size(), (page - 1) * PAGE_SIZE), Math.min(picked.size(), page * PAGE_SIZE));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss>");
		List<String> groups = groups(picked, "rsec", xml);
		for (Map<String, String> row : picked)
			xml.append("<i>").append(tags(row, "list", "hot", "rsec"))
					.append(row.containsKey("rsec") ? tag("sec", "" + groups.indexOf(row.get("rsec"))) : "").append("</i>");
		return xml.append("</rss>").toString();
	}

	/** The rows' distinct values of key, in order, each also written to xml as a tag of that name. */
	static List<String> groups(List<Map<String, String>> rows, String key, StringBuilder xml) {
		List<String> groups = new ArrayList<>();
		for (Map<String, String> row : rows)
			if (row.containsKey(key) && !groups.contains(row.get(key))) {
				groups.add(row.get(key));
				xml.append(tag(key, row.get(key)));
			}
		return groups;
	}

	/** A data file's lines, each tab-separated name=value pairs. */
	static List<Map<String, String>> rows(String file) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(DIR, file))) {
			Map<String, String> row = new LinkedHashMap<>();
			for (String pair : line.split("\t"))
				if (pair.contains("="))
					row.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			if (!row.isEmpty())
				rows.add(row);
		}
		return rows;
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> form = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty())
			for (String pair : encoded.split("&"))
				form.put(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8),
						pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], StandardCharsets.UTF_8) : "");
		return form;
	}

	static String tags(Map<String, String> row, String... skip) {
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, String> e : row.entrySet())
			if (!List.of(skip).contains(e.getKey()))
				xml.append(tag(e.getKey(), e.getValue()));
		return xml.toString();
	}

	static String tag(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}
}
