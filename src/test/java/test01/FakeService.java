package test01;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * The dispatch service's side in tests: a loopback HTTP server that the MIDlet reaches through
 * the http.proxyHost/http.proxyPort setting. Each test sets the answers of the calls it needs
 * (the last answer of a call repeats; an unset call gets an empty answer) and reads the calls sent.
 */
final class FakeService implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, List<String>> answers = new HashMap<>();
	private final List<String> calls = new ArrayList<>();

	FakeService() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			String query = exchange.getRequestURI().getRawQuery();
			String body;
			synchronized (this) {
				calls.add(name + "?" + (query == null ? "" : query));
				List<String> list = answers.get(name);
				body = list == null || list.isEmpty() ? "" : list.size() == 1 ? list.get(0) : list.remove(0);
				notifyAll();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		answer("list_orders_regions", "last_sync\n1");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/** The answers of this call, in turn; the last one stays. Lines are joined by "\n". */
	synchronized void answer(String call, String... bodies) {
		List<String> list = new ArrayList<>();
		for (String b : bodies) {
			list.add(b);
		}
		answers.put(call, list);
	}

	/** Waits for the n-th call (from 1) of that name and gives its parameters. */
	Map<String, String> awaitCall(String name, int n) {
		Phone.await(n + "th call " + name + " (calls: " + calls() + ")", () -> count(name) >= n);
		synchronized (this) {
			int seen = 0;
			for (String call : calls) {
				if (call.startsWith(name + "?") && ++seen == n) {
					Map<String, String> params = new LinkedHashMap<>();
					for (String pair : call.substring(name.length() + 1).split("&")) {
						int eq = pair.indexOf('=');
						if (eq > 0) {
							params.put(pair.substring(0, eq), pair.substring(eq + 1));
						}
					}
					return params;
				}
			}
		}
		throw new AssertionError(name);
	}

	Map<String, String> awaitCall(String name) {
		return awaitCall(name, 1);
	}

	synchronized int count(String name) {
		int n = 0;
		for (String call : calls) {
			if (call.startsWith(name + "?")) {
				n++;
			}
		}
		return n;
	}

	synchronized String calls() {
		return calls.toString();
	}

	@Override
	public void close() {
		Phone.endCurrent();
		server.stop(0);
	}

	/** The ten lines of an order, as TaxiOrder.parse reads them. */
	static String order(int index, String from, boolean delayed, int region) {
		return index + "\n" + from + "\nto " + index + "\nentrance\ndetails\n250\n10.00\n"
				+ (delayed ? 1 : 0) + "\n12.30\n" + region;
	}

	/** A state answer with this state code and last_sync 1, then the given lines. */
	static String state(int code, String... more) {
		return "current_order_state\n" + code + "\nlast_sync\n1\n" + String.join("\n", more);
	}

	static String lines(String... lines) {
		return String.join("\n", lines);
	}
}
