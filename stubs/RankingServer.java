// Stand-in for the game's national ranking server, for this machine only: not the real server.
// It keeps the records it is sent in memory and answers the two calls that the game makes.
// Start: java stubs/RankingServer.java 8765 (the game reaches it through http.proxyHost/Port).
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RankingServer {

	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

	// 記録(名前、階数、端末名、時刻)
	private static class Record {
		String name, hw;
		int score;
		long time;
	}

	private static final List<Record> records = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/ez/nsshaft2/ranking.cgi", RankingServer::handle);
		server.start();
	}

	private static void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestMethod().equals("POST")
				? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: ex.getRequestURI().getRawQuery();
		String command = field(query, "command");
		if ("rec".equals(command)) {
			Record r = new Record();
			r.name = field(query, "name");
			r.hw = field(query, "hw");
			r.score = Integer.parseInt(field(query, "score"));
			r.time = System.currentTimeMillis();
			synchronized (records) {
				records.add(r);
				reply(ex, "text/plain", String.valueOf(rankOf(r.score, week())));
			}
		}
		else if ("iindex".equals(command)) {
			StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>全国ランキング(過去1週間)</title></head><body>\n<table>\n<tr><th>順位</th><th>名前</th><th>階</th></tr>\n");
			synchronized (records) {
				List<Record> week = week();
				week.sort((a, b) -> b.score - a.score);
				for (Record r : week) {
					sb.append("<tr><td>").append(rankOf(r.score, week)).append("</td><td>").append(escape(r.name))
							.append("</td><td>地下").append(r.score).append("階</td></tr>\n");
				}
			}
			reply(ex, "text/html; charset=UTF-8", sb.append("</table>\n</body></html>\n").toString());
		}
		else {
			ex.sendResponseHeaders(400, -1);
			ex.close();
		}
	}

	// 過去1週間の記録
	private static List<Record> week() {
		List<Record> week = new ArrayList<>();
		long since = System.currentTimeMillis() - WEEK;
		for (Record r : records) {
			if (r.time >= since) {
				week.add(r);
			}
		}
		return week;
	}

	// 順位 = 1 + それより高い記録の数
	private static int rankOf(int score, List<Record> week) {
		int rank = 1;
		for (Record r : week) {
			if (r.score > score) {
				++rank;
			}
		}
		return rank;
	}

	// The game sends its body unencoded, so a value runs to the next '&'.
	private static String field(String query, String key) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(key + "=")) {
					return pair.substring(key.length() + 1);
				}
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange ex, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
