package dictserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's dictionary server, which can't be had here. A small HTTP server on the
 * loopback address: a GET with Message=getDictUSER is answered with its word list in the form
 * that Dictionary.buildDictFromServerData reads ($Subject@WORD;WORD$Subject@WORD...), after the
 * words of UserData (the same form) are added to that list and saved to its data file. Any other
 * message gets status 400.
 *
 * Alone: java stubs/dictserver/DictionaryServer.java [port] [data file]
 */
public class DictionaryServer {
	public static final String DEFAULT_DATA = "stubs/dictserver/dictionary.txt";
	static final String HEADER = "# Word list of the dictionary server stand-in"
			+ " (stubs/dictserver/DictionaryServer.java), in the form of its replies.\n";

	private final Path m_dataFile;
	private final Map<String, Set<String>> m_words = new LinkedHashMap<>();
	private HttpServer m_server;

	public DictionaryServer(Path dataFile) throws IOException {
		m_dataFile = dataFile;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (!line.startsWith("#"))
				merge(line);
		}
	}

	/**
	 * Starts on the given loopback port (0 takes a free one) and returns the address for Client.
	 */
	public String start(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/server", this::handle);
		m_server.start();
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/server";
	}

	public void stop() {
		m_server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		int status = 400;
		String body = "unknown message";
		if ("GET".equals(exchange.getRequestMethod()) && "getDictUSER".equals(query.get("Message"))) {
			if (query.containsKey("UserData")) {
				merge(query.get("UserData"));
				Files.write(m_dataFile, (HEADER + serialize() + "\n").getBytes(StandardCharsets.UTF_8));
			}
			status = 200;
			body = serialize();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * Adds every $Subject@WORD;WORD segment, upper-cased; segments without a subject are skipped.
	 */
	private void merge(String data) {
		for (String segment : data.split("\\$")) {
			int at = segment.indexOf('@');
			if (at <= 0)
				continue;
			Set<String> words = m_words.computeIfAbsent(segment.substring(0, at), k -> new LinkedHashSet<>());
			for (String word : segment.substring(at + 1).split(";")) {
				if (!word.trim().isEmpty())
					words.add(word.trim().toUpperCase());
			}
		}
	}

	private String serialize() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Set<String>> e : m_words.entrySet())
			sb.append('$').append(e.getKey()).append('@').append(String.join(";", e.getValue()));
		return sb.toString();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
		System.out.println("Dictionary server stand-in at " + new DictionaryServer(data).start(port));
	}
}
