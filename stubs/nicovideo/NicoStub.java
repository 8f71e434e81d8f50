/*
 * NicoStub: a stand-in for the niconico servers, for the tests and the example only; it is not the
 * real site. It runs as an HTTP proxy on localhost and answers every request itself, computed from
 * the small data set below: plain requests come with absolute URIs, https ones are tunnelled with
 * CONNECT and read over TLS with the key in stubs/nicostub.p12 (password nicostub).
 * Start: java stubs/nicovideo/NicoStub.java [port]   (port 8080 when none is given)
 */
package nicovideo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each connection goes through serve, which unwraps a CONNECT tunnel into TLS, reads one request
 * and passes it, under this object's lock, to answer. answer picks a handler by host and path and
 * builds a Reply from the fixed VIDEOS list. Unlike the real site, logins, mylist tokens, mylist
 * contents and waybackkeys live only in this object's maps, so they are gone when the process
 * ends. Each connection also carries just one request and is then closed.
 */
public class NicoStub {
	static final String WWW = "http://www.nicovideo.jp/";
	static final String MESSAGE_SERVER = "http://msg.nicovideo.jp/10/api/";
	/**
	 * Only this one mail and password can log in, and every session it creates belongs to user
	 * 1001, unlike the real site, which checks against its registered accounts.
	 */
	static final String MAIL = "user@example.com", PASSWORD = "secret", USER_ID = "1001";

	/** A video of the stand-in's data. */
	static class Video {
		final String id, thread, title, description, uploader, type, flags;
		final List<String> tags;
		final int length, views, comments, mylists;
		final long registered;

		Video(String id, String thread, String title, String description, String tags, int length, String registered,
				int views, int comments, int mylists, String uploader, String type, String flags) {
			this.id = id;
			this.thread = thread;
			this.title = title;
			this.description = description;
			this.tags = Arrays.asList(tags.split(" "));
			this.length = length;
			this.registered = LocalDateTime.parse(registered).toEpochSecond(ZoneOffset.ofHours(9));
			this.views = views;
			this.comments = comments;
			this.mylists = mylists;
			this.uploader = uploader;
			this.type = type;
			this.flags = flags;
		}

		/** The value that a search's sort key or a ranking's type orders by. */
		long count(String key) {
			switch (key) {
			case "v": case "view": return views;
			case "r": case "res": return comments;
			case "m": case "mylist": return mylists;
			case "l": return length;
			default: return registered;
			}
		}

		/** The bytes of its file: its id repeated to the file's size, half of it for the economy file. */
		byte[] file(boolean low) {
			byte[] name = (id + (low ? ".low:" : ":")).getBytes();
			byte[] bytes = new byte[length * 1024 / (low ? 2 : 1)];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = name[i % name.length];
			}
			return bytes;
		}

		/** Its comments, dated ten minutes apart from upload; fork: the uploader's. */
		List<String> chats(boolean fork, long until) {
			List<String> chats = new ArrayList<>();
			int count = fork ? 3 : comments;
			for (int no = 1; no <= count; no++) {
				long date = registered + (fork ? 0 : no * 600L);
				if (date <= until) {
					chats.add("<chat thread=\"" + thread + "\" no=\"" + no + "\" vpos=\"" + (no - 1) * length * 100L / count
							+ "\" date=\"" + date + "\" user_id=\"" + (fork ? "up-" + uploader : "u" + no % 7) + "\">"
							+ esc((fork ? "uploader note " : "comment ") + no + " on " + title) + "</chat>");
				}
			}
			return chats;
		}
	}

	static final List<Video> VIDEOS = Arrays.asList(
			new Video("sm101", "1300000101", "Cat wakes up", "A sleepy cat stretches in the sun", "cat animal",
					45, "2026-01-05T10:00", 5200, 180, 40, "tama", "flv", ""),
			new Video("sm102", "1300000102", "Cat and dog", "A cat meets a dog in the garden", "cat dog animal",
					250, "2026-02-10T12:00", 8800, 420, 95, "pochi", "mp4", ""),
			new Video("sm103", "1300000103", "Piano practice", "Playing scales on the piano", "music piano",
					540, "2026-03-01T20:30", 3100, 650, 120, "kenban", "mp4", "economy"),
			new Video("so104", "1300000104", "Official anime episode 1", "The first episode of the season", "anime official",
					1440, "2026-04-01T00:00", 20000, 1500, 800, "channel", "mp4", "needs_key"),
			new Video("nm105", "1300000105", "Flash cat song", "A cat sings in flash", "cat music flash",
					95, "2025-12-24T18:00", 1500, 90, 60, "flashy", "swf", ""),
			new Video("sm106", "1300000106", "Lost upload", "A cat video whose file is gone", "cat",
					30, "2026-05-05T05:05", 300, 12, 2, "ghost", "flv", "not_served"),
			new Video("sm107", "1300000107", "猫の寝顔", "眠る猫のアップ", "猫 animal",
					75, "2026-06-01T09:00", 900, 60, 20, "ねこ好き", "flv", ""));

	private final Map<String, String> mylistOwners = new HashMap<>();
	private final Map<String, List<Video>> mylists = new HashMap<>();
	/** session to user id, session to mylist token, waybackkey to session and thread */
	private final Map<String, String> sessions = new HashMap<>(), tokens = new HashMap<>(), waybackKeys = new HashMap<>();
	private final ServerSocket server;
	private final SSLSocketFactory tls;

	private NicoStub(int port) throws Exception {
		mylistOwners.put("1000", USER_ID);
		mylists.put("1000", new ArrayList<>(Arrays.asList(video("sm102"), video("sm103"))));
		mylistOwners.put("2000", "1002");
		mylists.put("2000", new ArrayList<>(Arrays.asList(video("sm101"))));
		char[] password = "nicostub".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/nicostub.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Starts a stand-in on localhost (port 0: any free one) and returns its port. */
	public static int start(int port) throws Exception {
		final NicoStub stub = new NicoStub(port);
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					final Socket socket = stub.server.accept();
					Thread t = new Thread(() -> stub.serve(socket));
					t.setDaemon(true);
					t.start();
				} catch (IOException ex) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return stub.server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		System.out.println("NicoStub (stand-in for the niconico servers) listening on port "
				+ start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
		Thread.currentThread().join();
	}

	/** One request per connection; CONNECT is answered and the request is read inside TLS. */
	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = readHeaders(in);
			String url = line[1];
			if ("CONNECT".equals(line[0])) {
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				SSLSocket ssl = (SSLSocket) tls.createSocket(socket, null, socket.getPort(), true);
				ssl.setUseClientMode(false);
				socket = ssl;
				in = new BufferedInputStream(ssl.getInputStream());
				line = readLine(in).split(" ");
				headers = readHeaders(in);
				url = "https://" + url.replaceFirst(":\\d+$", "") + line[1];
			}
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			for (int n = 0, read; n < body.length && (read = in.read(body, n, body.length - n)) > 0; n += read) {
			}
			Reply reply;
			synchronized (this) {
				reply = answer(line[0], URI.create(url), headers, new String(body, "UTF-8"));
			}
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + reply.type
					+ "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n" + reply.headers + "\r\n")
					.getBytes("UTF-8"));
			out.write(reply.body);
			out.flush();
		} catch (Exception ex) {
			System.err.println("NicoStub: " + ex);
		} finally {
			try {
				socket.close();
			} catch (IOException ex) {
				// closed already
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1 && b != '\n';) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("UTF-8");
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<>();
		for (String h; !(h = readLine(in)).isEmpty();) {
			int colon = h.indexOf(':');
			headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
		}
		return headers;
	}

	/** An answer: status, content type, extra header lines and body. */
	static class Reply {
		final int status;
		final String type, headers;
		final byte[] body;

		Reply(int status, String type, String headers, byte[] body) {
			this.status = status;
			this.type = type;
			this.headers = headers;
			this.body = body;
		}

		Reply(int status, String type, String text) throws IOException {
			this(status, type, "", text.getBytes("UTF-8"));
		}
	}

	private Reply answer(String method, URI uri, Map<String, String> headers, String body) throws IOException {
		String path = uri.getRawPath(), host = uri.getHost();
		String last = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
		Map<String, String> query = params(uri.getRawQuery());
		Matcher cookie = Pattern.compile("user_session=([^;\\s]+)").matcher(headers.getOrDefault("cookie", ""));
		String session = cookie.find() && sessions.containsKey(cookie.group(1)) ? cookie.group(1) : null;
		Video video = video(last);
		if (path.equals("/secure/login") && "POST".equals(method)) {
			Map<String, String> form = params(body);
			if (!MAIL.equals(form.get("mail")) || !PASSWORD.equals(form.get("password"))) {
				return page(200, "ログインできませんでした", "");
			}
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.put(id, USER_ID);
			return new Reply(200, "text/html; charset=utf-8", "Set-Cookie: user_session=" + id
					+ "; Domain=.nicovideo.jp; Path=/\r\n", "<html><body>ok</body></html>".getBytes());
		} else if (path.equals("/secure/logout")) {
			sessions.remove(session);
			return page(200, "ログアウトしました", "");
		} else if (host.equals("www.nicovideo.jp") && path.matches("/(search|tag)/.+")) {
			return search(path.startsWith("/tag/"), last, query);
		} else if (path.matches("/ranking/(mylist|view|res)/\\w+/all")) {
			final String type = path.split("/")[2];
			List<Video> ranked = new ArrayList<>(VIDEOS);
			ranked.sort(Comparator.comparingLong((Video v) -> v.count(type)).reversed());
			return feed("ranking " + type, ranked, true);
		} else if (path.startsWith("/mylist/")) {
			return mylists.containsKey(last) ? feed("mylist " + last, mylists.get(last), false) : page(404, "マイリストが見つかりません", "");
		} else if (path.startsWith("/api/getthumbinfo/")) {
			return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + (video == null
					? "<nicovideo_thumb_response status=\"fail\"><error><code>DELETED</code></error></nicovideo_thumb_response>"
					: "<nicovideo_thumb_response status=\"ok\"><thumb><video_id>" + video.id + "</video_id><title>"
							+ esc(video.title) + "</title><description>" + esc(video.description) + "</description><watch_url>"
							+ WWW + "watch/" + video.id + "</watch_url></thumb></nicovideo_thumb_response>"));
		} else if (path.startsWith("/watch/")) {
			for (Video v : VIDEOS) {
				if (v.thread.equals(last)) {
					return new Reply(302, "text/html", "Location: " + WWW + "watch/" + v.id + "\r\n", new byte[0]);
				}
			}
			return video == null ? page(404, "お探しの動画は見つかりません", "") : page(200, video.title, video.description);
		} else if (path.startsWith("/api/getflv/")) {
			String flv = session == null ? "closed=1&done=true" : video == null ? "error=invalid_v1&done=true"
					: "thread_id=" + video.thread + "&l=" + video.length
							+ "&url=" + enc("http://smile-com00.nicovideo.jp/smile?" + (video.flags.equals("economy") ? "m=" + video.id + ".low" : "v=" + video.id))
							+ "&link=" + enc("http://www.smilevideo.jp/view/" + video.thread) + "&ms=" + enc(MESSAGE_SERVER)
							+ "&user_id=" + sessions.get(session) + "&hms=" + (video.flags.equals("needs_key") ? "&needs_key=1" : "");
			return new Reply(200, "text/plain", flv);
		} else if (path.equals("/api/getthreadkey")) {
			return new Reply(200, "text/plain", "threadkey=" + Integer.toHexString(("key" + query.get("thread")).hashCode()) + "&force_184=1");
		} else if (path.equals("/api/getwaybackkey")) {
			if (session == null) {
				return new Reply(200, "text/plain", "error=invalid_session");
			}
			String key = UUID.randomUUID().toString().substring(0, 8);
			waybackKeys.put(key, session + " " + query.get("thread"));
			return new Reply(200, "text/plain", "waybackkey=" + key);
		} else if (host.equals("www.smilevideo.jp")) {
			Video v = video(last);
			return v == null ? page(404, "not found", "") : page(200, "user", "<span class=\"nickname\">" + esc(v.uploader) + "</span>");
		} else if (path.equals("/smile")) {
			String name = query.containsKey("m") ? query.get("m") : query.getOrDefault("v", "");
			Video v = video(name.replace(".low", ""));
			if (session == null || v == null || v.flags.equals("not_served")) {
				return new Reply(200, "text/plain", "");
			}
			String type = v.type.equals("swf") ? "application/x-shockwave-flash" : "video/" + v.type;
			return new Reply(200, type, "", v.file(name.endsWith(".low")));
		} else if (uri.toString().equals(MESSAGE_SERVER)) {
			return comments(session, body);
		} else if (path.startsWith("/mylist_add/video/")) {
			if (session == null || video == null) {
				return page(200, "ログインしてください", "");
			}
			tokens.putIfAbsent(session, UUID.randomUUID().toString().replace("-", ""));
			return page(200, "マイリスト登録", "<input type=\"hidden\" name=\"item_type\" value=\"0\">\n<input type=\"hidden\" "
					+ "name=\"item_id\" value=\"" + video.thread + "\">\n<script>\nNicoAPI.token = \"" + tokens.get(session) + "\";\n</script>");
		} else if (path.equals("/api/mylist/add") && "POST".equals(method)) {
			Map<String, String> form = params(body);
			Video v = video(form.getOrDefault("item_id", ""));
			String group = form.getOrDefault("group_id", "");
			if (session == null || v == null || !tokens.getOrDefault(session, "").equals(form.get("token"))
					|| !sessions.get(session).equals(mylistOwners.get(group))) {
				return new Reply(403, "application/json", "{\"status\":\"fail\"}");
			}
			if (!mylists.get(group).contains(v)) {
				mylists.get(group).add(v);
			}
			return new Reply(200, "application/json", "{\"status\":\"ok\"}");
		}
		return page(404, "ページが見つかりません", "");
	}

	/** A video by its id or its thread id; null when unknown. */
	private static Video video(String id) {
		for (Video v : VIDEOS) {
			if (v.id.equals(id) || v.thread.equals(id)) {
				return v;
			}
		}
		return null;
	}

	private Reply search(boolean tag, String word, Map<String, String> query) throws IOException {
		List<Video> hits = new ArrayList<>();
		for (Video v : VIDEOS) {
			boolean hit = true;
			for (String w : word.toLowerCase(Locale.ROOT).split("\\s+")) {
				hit &= (v.title + " " + v.description).toLowerCase(Locale.ROOT).contains(w);
			}
			if (tag ? v.tags.contains(word) : hit) {
				hits.add(v);
			}
		}
		final String sort = query.getOrDefault("sort", "f"), order = query.getOrDefault("order", "d");
		hits.sort(Comparator.comparingLong((Video v) -> v.count(sort)));
		if (order.equals("d")) {
			Collections.reverse(hits);
		}
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		StringBuilder html = new StringBuilder();
		// Search pages hold three results each here, where the site's pages list many more. For
		// example, page 2 shows hits at index 3 to 5, and a page number of zero or less shows
		// none.
		for (int i = (page - 1) * 3; i >= 0 && i < Math.min(page * 3, hits.size()); i++) {
			html.append("<a href=\"watch/").append(hits.get(i).id).append("\" class=\"watch\">").append(esc(hits.get(i).title)).append("</a>\n");
		}
		for (int p = 1; p <= (hits.size() + 2) / 3; p++) {
			if (p != page) {
				html.append("<a href=\"/").append(tag ? "tag/" : "search/").append(enc(word)).append("?page=").append(p)
						.append("&amp;sort=").append(sort).append("&amp;order=").append(order).append("\">").append(p).append("</a>\n");
			}
		}
		return page(200, word, html.toString());
	}

	private Reply feed(String title, List<Video> videos, boolean ranked) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<title>")
				.append(esc(title)).append("</title>\n");
		for (int i = 0; i < videos.size(); i++) {
			Video v = videos.get(i);
			String content = "<p class=\"nico-thumbnail\"><img src=\"http://tn.smilevideo.jp/smile?i=" + v.thread
					+ "\"></p><p class=\"nico-description\">" + esc(v.description) + "</p>";
			xml.append("<entry><title>").append(ranked ? "第" + (i + 1) + "位：" : "").append(esc(v.title))
					.append("</title><link rel=\"alternate\" href=\"").append(WWW).append("watch/").append(v.id)
					.append("\"/><content type=\"html\">").append(esc(content)).append("</content></entry>\n");
		}
		return new Reply(200, "application/atom+xml; charset=utf-8", xml.append("</feed>\n").toString());
	}

	/** The message server: the thread's last comments, the uploader's with fork, up to when with a valid waybackkey. */
	private Reply comments(String session, String body) throws IOException {
		Video v = video(attribute(body, "thread"));
		String when = attribute(body, "when");
		boolean validKey = when == null || (session + " " + attribute(body, "thread")).equals(waybackKeys.get(attribute(body, "waybackkey")));
		if (v == null || !validKey) {
			return new Reply(200, "text/xml", "<packet><thread resultcode=\"" + (v == null ? 1 : 11) + "\"/></packet>");
		}
		Matcher leaves = Pattern.compile(",(\\d+)</thread_leaves>").matcher(body);
		int count = leaves.find() ? Integer.parseInt(leaves.group(1)) : -Integer.parseInt(attribute(body, "res_from"));
		List<String> chats = v.chats("1".equals(attribute(body, "fork")), when == null ? Long.MAX_VALUE : Long.parseLong(when));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet><thread resultcode=\"0\" thread=\"")
				.append(v.thread).append("\" last_res=\"").append(chats.size()).append("\"/>");
		for (String chat : chats.subList(Math.max(0, chats.size() - count), chats.size())) {
			xml.append(chat);
		}
		return new Reply(200, "text/xml", xml.append("</packet>").toString());
	}

	private static String attribute(String xml, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** An HTML page with the site's title form; its meta tag leaves it no well-formed XML, as the site's pages are. */
	private static Reply page(int status, String title, String body) throws IOException {
		return new Reply(status, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\">\n<title>" + esc(title)
				+ " \u2010 ニコニコ動画(原宿)</title>\n</head><body>\n" + body + "\n</body></html>\n");
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
