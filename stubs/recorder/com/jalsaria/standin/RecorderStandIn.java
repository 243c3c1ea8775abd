package com.jalsaria.standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a network video recorder, which is a device and is not rebuilt here. It answers
 * the HTTP commands the app sends (digest authentication, login page, account rights, camera and
 * stream info, playback span, key, start and stop, event pages, dome control, and the VMS forms
 * of them) and RTSP DESCRIBE for its streams, from a data file and from what each request
 * carries.
 *
 * Run: java RecorderStandIn.java HTTP_PORT RTSP_PORT DATA_FILE [ADDRESS] (port 0 takes a free port;
 * the address defaults to 127.0.0.1, and a second recorder can take another loopback address such
 * as 127.0.0.2, since the app tells recorders apart by address).
 *
 * HTTP is written here on a plain socket, one request per connection: the JDK's own server
 * changes the case of header names, and the app looks for "WWW-Authenticate" exactly.
 */
public class RecorderStandIn {
	private static final String REALM = "Recorder";
	/** The digest challenge, formatted with the realm, nonce and opaque; the data file may give another. */
	private static final String CHALLENGE = "Digest realm=\"%s\", domain=\"/\", qop=\"auth\", nonce=\"%s\", opaque=\"%s\", algorithm=\"MD5\"";
	private final Properties data = new Properties();
	private final ServerSocket http;
	private final ServerSocket rtsp;
	private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> usedCounts = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final SecureRandom random = new SecureRandom();
	private final Set<String> playbackKeys = new HashSet<String>();
	private Long playbackTime = null;
	private long playbackStartedAt;
	private List<String[]> eventWindow = new ArrayList<String[]>();
	private int eventPage = 0;

	public static void main(String[] args) throws IOException, InterruptedException {
		RecorderStandIn r = new RecorderStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2],
				args.length > 3 ? InetAddress.getByName(args[3]) : InetAddress.getLoopbackAddress());
		System.out.println("recorder stand-in on " + r.http.getInetAddress().getHostAddress() + ": HTTP port " + r.httpPort() + ", RTSP port " + r.rtspPort()
				+ ", model " + r.data.getProperty("model"));
		Thread.currentThread().join();
	}

	public static RecorderStandIn start(int httpPort, int rtspPort, String dataFile) throws IOException {
		return new RecorderStandIn(httpPort, rtspPort, dataFile, InetAddress.getLoopbackAddress());
	}

	private RecorderStandIn(int httpPort, int rtspPort, String dataFile, InetAddress address) throws IOException {
		try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data.load(in);
		}
		http = listen(address, httpPort);
		try {
			rtsp = listen(address, rtspPort);
		} catch (IOException e) {
			http.close();
			throw e;
		}
		accept(http, true);
		accept(rtsp, false);
	}

	private static ServerSocket listen(InetAddress address, int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(address, port), 50);
		return s;
	}

	public int httpPort() { return http.getLocalPort(); }

	public int rtspPort() { return rtsp.getLocalPort(); }

	/** The commands and DESCRIBE requests received, in order. */
	public List<String> log() {
		synchronized (log) { return new ArrayList<String>(log); }
	}

	public void stop() {
		try {
			http.close();
			rtsp.close();
		} catch (IOException e) {
			// closing
		}
	}

	private void record(String line) {
		log.add(line);
		System.out.println("recorder: " + line);
	}

	private int channels() { return Integer.parseInt(data.getProperty("channels")); }

	private String cam(int ch, String key) { return data.getProperty("cam." + ch + "." + key); }

	private boolean hasCamera(int ch) { return ch >= 0 && ch < channels() && cam(ch, "name") != null; }

	/** One stream's "bitrate,width,height" field. */
	private String stream(int ch, boolean main, int field) {
		String s = cam(ch, main ? "main" : "sub");
		return s == null ? "0" : s.split(",")[field].trim();
	}

	private boolean isVMS() { return "VMS".equalsIgnoreCase(data.getProperty("model")); }

	// ---------------------------------------------------------------- HTTP

	/** Serves one HTTP request on the socket and closes it. */
	private void serveHttp(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			String line;
			while (!(line = readLine(in)).isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
			for (int got = 0, n; got < body.length && (n = in.read(body, got, body.length - got)) > 0; got += n);
			String target = request[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = query(q < 0 ? null : target.substring(q + 1));
			if (request[0].equals("POST"))
				params.putAll(query(new String(body, StandardCharsets.UTF_8)));
			OutputStream out = socket.getOutputStream();
			if (data.containsKey("fail" + path)) {
				reply(out, Integer.parseInt(data.getProperty("fail" + path)), "", "Failed");
				return;
			}
			if (path.equals("/info.get")) {
				reply(out, 200, "", "Model=[" + data.getProperty("model") + "]\nChannelNum=[" + channels() + "]\n");
				return;
			}
			if (authorized(headers.get("authorization"), request[0], target) == null) {
				String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				nonces.add(nonce);
				reply(out, 401, "WWW-Authenticate: " + String.format(data.getProperty("auth.challenge", CHALLENGE), REALM, nonce,
						Long.toHexString(random.nextLong())) + "\r\n", "Unauthorized");
				return;
			}
			String answer = command(path, params);
			reply(out, answer == null ? 404 : 200, "", answer == null ? "Not Found" : answer);
		} catch (IOException | RuntimeException e) {
			// a broken request or a client that went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder s = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r') s.append((char) c);
		if (c < 0 && s.length() == 0) throw new IOException("closed");
		return s.toString();
	}

	private synchronized String command(String path, Map<String, String> p) {
		switch (path) {
		case "/auth/login": {
			String refuse = data.getProperty("login.refuse", "");
			if (!refuse.isEmpty())
				return "Result=[" + refuse + "]\n";
			return "Result=[Success]\nModel=[" + data.getProperty("model") + "]\nChannelNum=[" + channels() + "]\n";
		}
		case "/config_file/account_config.json":
			return accountConfig();
		case "/camera/camera_info_get":
			return cameraInfo();
		case "/information/stream_info_get":
			return streamInfo();
		case "/config_file/connection_config.json":
			return connectionConfig();
		case "/information/live_channel_status_get":
			return aliveChannels();
		case "/datasearch/getpbtime_zone":
		case "/datasearch/playback_pbtime_get":
			return "{\"Code\":\"Success\",\"Start_Time\":\"" + data.getProperty("record.start") + "\",\"End_Time\":\""
					+ data.getProperty("record.end") + "\"}";
		case "/datasearch/playback_authority_register":
		{
			String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			playbackKeys.add(key);
			record("playback register KEY=" + key);
			return "{\"Code\":\"Success\",\"KEY\":\"" + key + "\"}";
		}
		case "/datasearch/playback_authority_unregister":
			if (!keyMatches(p))
				return error("Wrong KEY");
			record("playback unregister KEY=" + p.get("KEY"));
			playbackKeys.remove(p.get("KEY"));
			playbackTime = null;
			return success();
		case "/datasearch/playback_start_zone":
		case "/datasearch/playback_start":
			return startPlayback(p);
		case "/datasearch/playback_stop":
			if (!keyMatches(p))
				return error("Wrong KEY");
			record("playback stop");
			playbackTime = null;
			return success();
		case "/datasearch/get_first_page_info":
			return firstEventPage(p);
		case "/datasearch/get_pre_page_info":
			return eventPage(eventPage - 1);
		case "/datasearch/get_next_page_info":
			return eventPage(eventPage + 1);
		case "/camera/ptz_control_move":
			return ptz("move", p, "XSPEED", "YSPEED");
		case "/camera/ptz_control_zoom":
			return ptz("zoom", p, "SPEED", null);
		case "/camera/ptz_control_autofocus":
			return ptz("autofocus", p, null, null);
		default:
			return null;
		}
	}

	private static String success() { return "{\"Code\":\"Success\"}"; }

	private static String error(String msg) { return "{\"Code\":\"Error\",\"Msg\":\"" + msg + "\"}"; }

	private boolean keyMatches(Map<String, String> p) {
		return playbackKeys.contains(p.get("KEY"));
	}

	private String startPlayback(Map<String, String> p) {
		if (!keyMatches(p))
			return error("Wrong KEY");
		long time;
		try {
			time = Long.parseLong(p.get("PBtime"));
		} catch (NumberFormatException e) {
			return error("No PBtime");
		}
		if (time < Long.parseLong(data.getProperty("record.start")) || time > Long.parseLong(data.getProperty("record.end")))
			return error("No record at this time");
		playbackTime = time;
		playbackStartedAt = Instant.now().toEpochMilli(); // the real clock, also inside a test's sandbox
		record("playback start PBtime=" + time);
		return success();
	}

	private String ptz(String what, Map<String, String> p, String speed1, String speed2) {
		String ch = p.get("CH");
		if (ch == null || !hasCamera(Integer.parseInt(ch)))
			return error("No such channel");
		String line = "ptz " + what + " CH=" + ch;
		if (speed1 != null) line += " " + speed1 + "=" + p.get(speed1);
		if (speed2 != null) line += " " + speed2 + "=" + p.get(speed2);
		record(line);
		return success();
	}

	private String accountConfig() {
		StringBuilder s = new StringBuilder("{\"Account\":[");
		boolean first = true;
		for (String key : data.stringPropertyNames()) {
			if (!key.startsWith("account.") || !key.endsWith(".password")) continue;
			String name = key.substring(8, key.length() - 9);
			if (!first) s.append(',');
			first = false;
			s.append("{\"Username\":\"").append(name).append('"');
			for (String right : new String[] { "Device", "PTZ", "Playback" })
				s.append(",\"").append(right).append("\":").append(data.getProperty("account." + name + "." + right.toLowerCase(Locale.ROOT), "1"));
			s.append(",\"Covert\":[").append(data.getProperty("account." + name + ".covert", "")).append("]}");
		}
		return s.append("]}").toString();
	}

	private String cameraInfo() {
		StringBuilder s = new StringBuilder("{\"Code\":\"Success\",\"camera\":[");
		boolean first = true;
		for (int ch = 0; ch < channels(); ch++) {
			if (!hasCamera(ch)) continue;
			if (!first) s.append(',');
			first = false;
			s.append("{\"Channel\":\"CH").append(ch).append("\",\"Name\":\"").append(cam(ch, "name"))
					.append("\",\"IP\":\"").append(cam(ch, "ip")).append("\",\"State\":\"").append(cam(ch, "state"))
					.append("\",\"StreamPort\":\"554\",\"Model\":\"").append(cam(ch, "model"))
					.append("\",\"Account\":\"admin\",\"Password\":\"\",\"ManaPort\":\"80\",\"NVR_CH\":\"").append(ch + 1).append("\"}");
		}
		return s.append("]}").toString();
	}

	private String streamInfo() {
		StringBuilder main = new StringBuilder(), sub = new StringBuilder();
		for (int ch = 0; ch < channels(); ch++) {
			String sep = ch == 0 ? "" : ",";
			main.append(sep).append("{\"BITRATE\":\"").append(hasCamera(ch) ? stream(ch, true, 0) : "0").append("\"}");
			sub.append(sep).append("{\"BITRATE\":\"").append(hasCamera(ch) ? stream(ch, false, 0) : "0").append("\"}");
		}
		return "{\"Code\":\"Success\",\"Main_Stream\":[" + main + "],\"Sub_Stream\":[" + sub + "]}";
	}

	private String connectionConfig() {
		StringBuilder s = new StringBuilder("{\"Camera_Connect_Setting\":{\"Camera_Connect_Info\":{");
		boolean first = true;
		for (int ch = 0; ch < channels(); ch++) {
			if (!hasCamera(ch)) continue;
			for (String kind : new String[] { "Main", "Dual" }) {
				if (!first) s.append(',');
				first = false;
				boolean active = !stream(ch, kind.equals("Main"), 0).equals("0");
				s.append("\"CH").append(ch).append('-').append(kind).append("\":{\"Activated\":").append(active ? 1 : 0)
						.append(",\"Title\":\"").append(cam(ch, "name")).append("\",\"Host\":\"").append(cam(ch, "ip"))
						.append("\",\"Rtsp_Port\":\"554\",\"Model\":\"").append(cam(ch, "model"))
						.append("\",\"Account\":\"admin\",\"Password\":\"\",\"Mge_Port\":\"80\",\"Nvrch\":\"").append(ch + 1).append("\"}");
			}
		}
		return s.append("}}}").toString();
	}

	private String aliveChannels() {
		StringBuilder s = new StringBuilder("{\"Code\":\"Success\",\"Alive_Channel\":[");
		boolean first = true;
		for (int ch = 0; ch < channels(); ch++) {
			if (!hasCamera(ch) || !"Y".equals(cam(ch, "state"))) continue;
			s.append(first ? "" : ",").append(ch);
			first = false;
		}
		return s.append("]}").toString();
	}

	private String firstEventPage(Map<String, String> p) {
		long from = Long.parseLong(p.get("StartTime")), to = Long.parseLong(p.get("EndTime"));
		SimpleDateFormat f = utcFormat("yyyy/MM/dd HH:mm:ss");
		eventWindow = new ArrayList<String[]>();
		for (int i = 0; data.getProperty("event." + i) != null; i++) {
			String[] e = data.getProperty("event." + i).split(",");
			try {
				long t = f.parse(e[0].trim()).getTime() / 1000;
				if (t >= from && t <= to)
					eventWindow.add(new String[] { e[0].trim(), e[1].trim(), e[2].trim() });
			} catch (java.text.ParseException bad) {
				throw new IllegalStateException("bad event " + i);
			}
		}
		return eventPage(0);
	}

	private String eventPage(int page) {
		int size = Integer.parseInt(data.getProperty("events.pageSize", "10"));
		int pages = (eventWindow.size() + size - 1) / size;
		if (pages > 0 && (page < 0 || page >= pages))
			return error(page < 0 ? "This is the first page" : "This is the last page");
		eventPage = Math.max(page, 0);
		StringBuilder s = new StringBuilder("{\"Code\":\"Success\",\"Msg\":\"Page " + (pages == 0 ? 0 : eventPage + 1) + "/" + pages
				+ "\",\"EventList\":[");
		for (int i = eventPage * size; i < Math.min(eventWindow.size(), (eventPage + 1) * size); i++) {
			String[] e = eventWindow.get(i);
			s.append(i == eventPage * size ? "" : ",").append("[\"").append(e[0]).append("\",\"").append(e[1]).append("\",").append(e[2]).append(']');
		}
		return s.append("]}").toString();
	}

	/**
	 * Checks a Digest Authorization header for this request's method and target, each nonce and
	 * count once; returns the user or null.
	 */
	private String authorized(String header, String method, String target) {
		if (header == null || !header.startsWith("Digest "))
			return null;
		Map<String, String> f = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]+)").matcher(header.substring(7));
		while (m.find())
			f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
		String user = f.get("username");
		String password = user == null ? null : data.getProperty("account." + user + ".password");
		if (password == null || !nonces.contains(f.get("nonce")) || !target.equals(f.get("uri"))
				|| !usedCounts.add(f.get("nonce") + ":" + f.get("nc")))
			return null;
		String ha1 = md5(user + ":" + f.get("realm") + ":" + password);
		String ha2 = md5(method + ":" + f.get("uri"));
		String expected = md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2);
		return expected.equals(f.get("response")) ? user : null;
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : d) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> query(String q) {
		Map<String, String> p = new HashMap<String, String>();
		if (q == null || q.isEmpty()) return p;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return p;
	}

	private static void reply(OutputStream out, int code, String headers, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 401 ? " Unauthorized" : code == 404 ? " Not Found" : " Server Error") + "\r\n" + headers
				+ "Content-Type: text/plain\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(b);
		out.flush();
	}

	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	// ---------------------------------------------------------------- RTSP

	private void accept(final ServerSocket server, final boolean isHttp) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					final Socket s = server.accept();
					Thread session = new Thread(() -> {
						if (isHttp) serveHttp(s); else serveRtsp(s);
					}, "recorder-session");
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "recorder-accept");
		t.setDaemon(true);
		t.start();
	}

	private void serveRtsp(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			String requestLine;
			while ((requestLine = in.readLine()) != null) {
				Map<String, String> headers = new HashMap<String, String>();
				String line;
				while ((line = in.readLine()) != null && !line.isEmpty()) {
					int colon = line.indexOf(':');
					if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				}
				String[] parts = requestLine.split(" ");
				String cseq = headers.containsKey("cseq") ? headers.get("cseq") : "0";
				String answer = parts.length < 2 ? status(400, "Bad Request", cseq)
						: parts[0].equals("DESCRIBE") ? describe(parts[1], headers.get("authorization"), cseq)
						: parts[0].equals("OPTIONS") ? status(200, "OK", cseq) + "Public: OPTIONS, DESCRIBE\r\n\r\n"
						: status(501, "Not Implemented", cseq) + "\r\n";
				out.write(answer.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String status(int code, String text, String cseq) {
		return "RTSP/1.0 " + code + " " + text + "\r\nCSeq: " + cseq + "\r\n";
	}

	private synchronized String describe(String uri, String authorization, String cseq) {
		record("DESCRIBE " + uri);
		String user = null;
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] cred = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			if (cred.length == 2 && cred[1].equals(data.getProperty("account." + cred[0] + ".password")))
				user = cred[0];
		}
		if (user == null)
			return status(401, "Unauthorized", cseq) + "WWW-Authenticate: Basic realm=\"" + REALM + "\"\r\n\r\n";
		Matcher m = Pattern.compile("/CH(\\d+)([MD])(PB)?$").matcher(uri);
		if (!m.find())
			return status(404, "Not Found", cseq) + "\r\n";
		int ch = Integer.parseInt(m.group(1));
		boolean main = m.group(2).equals("M"), playback = m.group(3) != null;
		if (!hasCamera(ch) || (playback && playbackTime == null))
			return status(404, "Not Found", cseq) + "\r\n";
		StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=CH" + ch + "\r\nt=0 0\r\n");
		if (playback) // the position playback has reached since it started
			sdp.append("a=range:clock=").append(utcFormat("yyyyMMdd'T'HHmmss'Z'")
					.format(new Date(playbackTime * 1000 + Instant.now().toEpochMilli() - playbackStartedAt))).append("-\r\n");
		sdp.append("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=x-dimensions:").append(stream(ch, main, 1)).append(',')
				.append(stream(ch, main, 2)).append("\r\n");
		byte[] body = sdp.toString().getBytes(StandardCharsets.UTF_8);
		return status(200, "OK", cseq) + "Content-Type: application/sdp\r\nContent-Base: " + uri + "/\r\nContent-Length: " + body.length
				+ "\r\n\r\n" + sdp;
	}
}
