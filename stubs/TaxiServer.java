/*
 * Stand-in for the dispatch service that test01.Hello talks to (Hello.starturl). Not the real
 * service: a small working replacement for trying the MIDlet on this machine. It listens on
 * 127.0.0.1 only; the MIDlet's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort),
 * so the MIDlet keeps its URLs.
 *
 *   java stubs/TaxiServer.java PORT DATAFILE
 *
 * The data file (see stubs/taxi-data.txt) gives the drivers, the latest program version and the
 * orders; it is read again when it changes, and orders with a new index are taken up. Everything
 * else (who holds which order, each driver's state and region, last_sync) lives in this process.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaxiServer {

	static final String PREFIX = "/taxist-terminal/ver5/";

	static class Order {
		int index;
		String[] fields; // the ten lines of TaxiOrder.parse
		Driver holder;
		boolean done;

		boolean delayed() {
			return !"0".equals(fields[7]);
		}

		String lines() {
			return String.join("\n", fields) + "\n";
		}
	}

	static class Driver {
		String login, password;
		int balance, region, state;
		Order current; // held (state 1), given (2) or under way (3..6)
		final List<Order> delayed = new ArrayList<>();
		Order cancelling;
	}

	final Path dataFile;
	FileTime loaded;
	int lastVersion;
	long lastSync = 1;
	final Map<String, Driver> drivers = new HashMap<>();
	final Map<Integer, Order> orders = new LinkedHashMap<>();

	TaxiServer(Path dataFile) {
		this.dataFile = dataFile;
	}

	public static void main(String[] args) throws IOException {
		TaxiServer taxi = new TaxiServer(Path.of(args[1]));
		taxi.reload();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", taxi::serve);
		server.start();
		System.out.println("TaxiServer (dispatch service stand-in) on 127.0.0.1:" + args[0] + ", data " + args[1]);
	}

	/** Reads the data file when it changed: drivers and version anew, orders with a new index. */
	synchronized void reload() throws IOException {
		FileTime modified = Files.getLastModifiedTime(dataFile);
		if (modified.equals(loaded)) {
			return;
		}
		loaded = modified;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String[] w = line.trim().split("\\s+", 2);
			if (w[0].equals("version")) {
				lastVersion = Integer.parseInt(w[1].trim());
			} else if (w[0].equals("driver")) {
				String[] d = w[1].trim().split("\\s+");
				Driver driver = drivers.computeIfAbsent(d[0], k -> new Driver());
				driver.login = d[0];
				driver.password = d[1];
				driver.balance = Integer.parseInt(d[2]);
			} else if (w[0].equals("order")) {
				String[] f = w[1].trim().split("\\|", -1);
				int index = Integer.parseInt(f[0].trim());
				if (f.length == 10 && !orders.containsKey(index)) {
					Order order = new Order();
					order.index = index;
					order.fields = f;
					orders.put(index, order);
					lastSync++;
				}
			}
		}
	}

	void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> p = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				p.put(eq < 0 ? pair : pair.substring(0, eq),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String answer;
		int status = 200;
		synchronized (this) {
			reload();
			if (!path.startsWith(PREFIX)) {
				status = 404;
				answer = "";
			} else {
				answer = call(path.substring(PREFIX.length()), p);
			}
		}
		System.out.println(exchange.getRequestMethod() + " " + path + "?" + query + " -> "
				+ status + " " + answer.replace("\n", "\\n"));
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	String call(String name, Map<String, String> p) {
		if (name.equals("check_version")) {
			return "last_version\n" + lastVersion + "\n";
		}
		Driver d = drivers.get(p.get("login"));
		if (d == null || !d.password.equals(p.get("password"))) {
			return "access_denied\n";
		}
		Order order = p.containsKey("order") ? orders.get(Integer.valueOf(p.get("order"))) : null;
		boolean isCurrent = order != null && order == d.current;
		switch (name) {
		case "get_current_state_regions":
			return state(d);
		case "list_orders_regions":
			StringBuilder sb = new StringBuilder("last_sync\n" + lastSync + "\n");
			for (Order o : orders.values()) {
				if (o.holder == null && !o.done) {
					sb.append("order\n").append(o.lines());
				}
			}
			return sb.toString();
		case "set_region":
			d.region = Integer.parseInt(p.get("region"));
			return changed();
		case "get_balance":
			return "balance\n" + d.balance + "\n";
		case "get_order":
			if (d.state != 0 || order == null || order.holder != null || order.done) {
				return "denied\n";
			}
			order.holder = d;
			return take(d, order, 1);
		case "is_order_assigned":
			if (d.state == 1 && isCurrent && order.holder == d) {
				return take(d, order, 2);
			}
			if (d.state == 1) {
				d.current.holder = null;
				take(d, null, 0);
			}
			return "denied\n";
		case "accept_order":
			if (d.state != 2 || !isCurrent || !order.delayed()) {
				return "denied\n";
			}
			d.delayed.add(order);
			return take(d, null, 0);
		case "moving_out_on_order":
			if (d.state == 2 && isCurrent) {
				return take(d, order, 3);
			}
			if (d.state == 0 && d.delayed.remove(order)) {
				return take(d, order, 3);
			}
			return "denied\n";
		case "has_arrived":
			return isCurrent && (d.state == 3 || d.state == 4) ? take(d, order, 5) : "denied\n";
		case "client_come":
			return isCurrent && d.state == 5 ? take(d, order, 6) : "denied\n";
		case "order_finished":
			if (d.state != 6 || !isCurrent) {
				return "denied\n";
			}
			order.done = true;
			return take(d, null, 0);
		case "cancel_order":
			if ((isCurrent && d.state >= 2) || d.delayed.contains(order)) {
				d.cancelling = order;
				return changed();
			}
			return "denied\n";
		case "is_order_cancelled":
			if (d.cancelling == null || d.cancelling != order) {
				return "denied\n";
			}
			order.holder = null;
			d.cancelling = null;
			d.delayed.remove(order);
			return isCurrent ? take(d, null, 0) : changed();
		case "invite_client":
		case "call_client":
			return isCurrent && d.state >= 3 ? "ok\n" : "denied\n";
		default:
			return "denied\n";
		}
	}

	/** The driver's current order and state change; so does last_sync. */
	String take(Driver d, Order current, int state) {
		d.current = current;
		d.state = state;
		return changed();
	}

	String changed() {
		lastSync++;
		return "ok\n";
	}

	String state(Driver d) {
		StringBuilder sb = new StringBuilder();
		sb.append("current_order_state\n").append(d.state).append('\n');
		sb.append("current_big_region\n").append(d.region).append('\n');
		sb.append("last_sync\n").append(lastSync).append('\n');
		if (d.state == 1) {
			sb.append("waiting_for_assign\n");
		}
		if (d.cancelling != null) {
			sb.append("waiting_for_cancel\n");
		}
		if (d.current != null) {
			sb.append("current_order\n").append(d.current.lines());
		}
		for (Order o : d.delayed) {
			sb.append("delayed_order\n").append(o.lines());
		}
		return sb.toString();
	}
}
