// Stand-in for the app's backend server, the ip-api location service and the picture hosts (see the class comment).
package backend;

import com.ixdetia.africanmusic.shared.Crypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend server (the JSON service GetJsonAsync posts to, the song, video and
 * ad files it names, the radio stream) and for the ip-api location service GetLocationAsync asks.
 * It answers every action the app sends from stubs/backend/catalogue.json and its in-memory accounts,
 * votes, counters and referral codes. Requests and answers are Base64(AES(JSON)) as Crypto makes them.
 * Through the http.proxyHost/http.proxyPort properties it also stands in for the picture hosts the app
 * names: each picture the data backs is one solid colour made from its address; others get 404.
 */
public class BackendServer {

	public static final String JSON_PATH = "/service/JsonAfrobeat";
	private static final long DAY = 24L * 3600 * 1000;
	private static final String EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";
	/* every MP3 here is MPEG-2 layer III, 16 kHz mono at 8 kbit/s: 36-byte frames, 1000 bytes a second */
	private static final byte[] FRAME = new byte[36];
	private static final int RATE = 1000, METAINT = 8000, BURST = 16000;
	private static File media;

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		final Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});
	private final String base;
	private final JSONObject data, settings;
	private final List<JSONObject> songs = new ArrayList<>(), videos = new ArrayList<>();
	private final Map<Integer, Integer> areas = new HashMap<>();
	private final Set<String> pictures = new HashSet<>();
	private final Map<Integer, JSONObject> accounts = new HashMap<>();
	private final Map<String, Integer> codes = new HashMap<>();
	private final Map<String, Map<Integer, Integer>> votes = new HashMap<>();
	private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
	private final Random random = new Random();
	private final long started = System.currentTimeMillis();
	private long shift;
	private int nextID = 1000;
	/** The radio is on air (from the data file); off air, getStreamingLinks gives "" and the stream ends. */
	public volatile boolean onAir;

	static {
		FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xF3; FRAME[2] = 0x18; FRAME[3] = (byte) 0xC0;
	}

	private BackendServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/catalogue.json").toPath()), StandardCharsets.UTF_8));
		settings = data.getJSONObject("settings");
		onAir = data.getJSONObject("radio").getBoolean("onAir");
		for (int i = 0; i < data.getJSONArray("songs").length(); i++) songs.add(data.getJSONArray("songs").getJSONObject(i));
		for (int i = 0; i < data.getJSONArray("videos").length(); i++) videos.add(data.getJSONArray("videos").getJSONObject(i));
		final JSONArray countries = data.getJSONArray("countries");
		for (int i = 0; i < countries.length(); i++)
			areas.put(countries.getJSONObject(i).getInt("value"), countries.getJSONObject(i).optInt("area"));
		for (int value : areas.keySet()) pictures.add("/images/others/afro_flags/" + value + ".png");
		for (JSONObject s : songs)
			if (s.getBoolean("hasPic")) pictures.addAll(List.of("/images/" + s.getInt("songID") + ".jpg", "/images/" + s.getInt("songID") + "_s.jpg"));
		for (JSONObject v : videos) pictures.add("/vi/" + v.getString("youtubeID") + "/hqdefault.jpg");
		for (int i = 0; i < data.getJSONArray("pictures").length(); i++) pictures.add("/images/others/" + data.getJSONArray("pictures").getString(i));
		makeMedia(data);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", x -> {
			try {
				serve(x);
			} catch (IOException e) {
				// the client went away
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				x.close();
			}
		});
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on a free port of 127.0.0.1, with the data file read from the module folder. */
	public static BackendServer start() {
		try {
			return new BackendServer();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The JSON service address, for -Dafricanmusic.backend.url. */
	public String url() { return base + JSON_PATH; }

	/** The port, for -Dhttp.proxyPort with -Dhttp.proxyHost=127.0.0.1: the picture hosts' addresses reach the stand-in. */
	public int port() { return http.getAddress().getPort(); }

	/** The ip-api style location address, for -Dafricanmusic.location.url. */
	public String locationUrl() { return base + "/json"; }

	/** Every decrypted request received, in order. */
	public List<JSONObject> requests() {
		synchronized (requests) { return new ArrayList<>(requests); }
	}

	/** A copy of an account's state, or null. */
	public synchronized JSONObject account(int id) {
		try {
			return accounts.containsKey(id) ? new JSONObject(accounts.get(id).toString()) : null;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Moves the server's clock (subscriptions, account ages) forward. */
	public synchronized void passDays(int days) { shift += days * DAY; }

	public static void main(String[] args) throws InterruptedException {
		final BackendServer s = start();
		System.out.println("Backend stand-in on " + s.base + " (Ctrl-C stops it). Give the app:");
		System.out.println("  -Dafricanmusic.backend.url=" + s.url() + " -Dafricanmusic.location.url=" + s.locationUrl()
				+ " -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port());
		Thread.currentThread().join();
	}

	/* the files are made once a run */
	private static synchronized void makeMedia(JSONObject all) throws Exception {
		if (media != null) return;
		final File dir = Files.createTempDirectory("backend-media").toFile();
		dir.deleteOnExit();
		final JSONArray s = all.getJSONArray("songs"), v = all.getJSONArray("videos");
		final int sample = all.getJSONObject("settings").getInt("sampleSeconds");
		for (int i = 0; i < s.length(); i++) {
			final JSONObject song = s.getJSONObject(i);
			final String[] hms = song.getString("duration").split(":");
			final int seconds = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
			final byte[] mp3 = new byte[(song.getBoolean("paid") ? Math.min(sample, seconds) : seconds) * RATE / 36 * 36];
			for (int p = 0; p < mp3.length; p += 36) System.arraycopy(FRAME, 0, mp3, p, 36);
			write(new File(dir, "song" + song.getInt("songID") + ".mp3"), mp3);
		}
		for (int i = 0; i < v.length(); i++) {
			final byte[] mp4 = new byte[65536];
			final byte[] head = "\0\0\0\030ftypisom\0\0\2\0isommp41\0\0\0\0mdat".getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(head, 0, mp4, 0, head.length);
			final int mdat = mp4.length - 24;
			mp4[24] = (byte) (mdat >>> 24); mp4[25] = (byte) (mdat >>> 16); mp4[26] = (byte) (mdat >>> 8); mp4[27] = (byte) mdat;
			write(new File(dir, "video" + v.getJSONObject(i).getInt("videoID") + ".mp4"), mp4);
		}
		final BufferedImage ad = new BufferedImage(320, 100, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 100; y++) for (int x = 0; x < 320; x++) ad.setRGB(x, y, 0x982415 + y);
		final File png = new File(dir, "ad.png");
		ImageIO.write(ad, "png", png);
		png.deleteOnExit();
		media = dir;
	}

	private static void write(File f, byte[] bytes) throws IOException {
		Files.write(f.toPath(), bytes);
		f.deleteOnExit();
	}

	private void serve(HttpExchange x) throws Exception {
		final String path = x.getRequestURI().getPath();
		if (path.equals(JSON_PATH) && x.getRequestMethod().equals("POST")) {
			final String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			final JSONObject in, out;
			try {
				in = new JSONObject(Crypto.realDecrypt(body));
			} catch (JSONException e) {
				send(x, 400, "text/plain", "undecipherable request".getBytes(StandardCharsets.UTF_8));
				return;
			}
			requests.add(in);
			synchronized (this) {
				out = answer(in.optString("action"), in);
			}
			send(x, 200, "text/plain; charset=utf-8", Crypto.realEncrypt(out.toString()).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/json")) {
			// The location is always the fixed one from the data file, whatever address asks,
			// unlike ip-api, which looks up where the requesting address is; only the status and
			// query fields follow the request, and query is the caller's own address as ip-api
			// gives it.
			final JSONObject where = new JSONObject(data.getJSONObject("location").toString());
			where.put("status", "success").put("query", x.getRemoteAddress().getAddress().getHostAddress());
			send(x, 200, "application/json", where.toString().getBytes(StandardCharsets.UTF_8));
		} else if (pictures.contains(path)) {
			// Every backed picture comes back as 64 by 64 pixels of one colour taken from the
			// path's hash, so the same address always gives the same image; real YouTube hqdefault
			// thumbnails, for one, are 480 by 360 photographs.
			final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			final int[] colour = new int[64 * 64];
			Arrays.fill(colour, path.hashCode() & 0xFFFFFF);
			image.setRGB(0, 0, 64, 64, colour, 0, 64);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, path.endsWith(".png") ? "png" : "jpg", out);
			send(x, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", out.toByteArray());
		} else if (path.equals("/radio")) {
			radio(x);
		} else if (path.equals("/watch") && x.getRequestURI().getQuery() != null) {
			send(x, 200, "text/html", ("<html><body>Video " + x.getRequestURI().getQuery().replaceAll("[^\\w=]", "") + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			final String name = path.matches("/songs/\\d+\\.mp3") ? "song" + path.substring(7) : path.matches("/videos/\\d+\\.mp4")
					? "video" + path.substring(8) : path.equals("/ad.png") ? "ad.png" : "";
			final File f = new File(media, name);
			if (!name.isEmpty() && f.isFile())
				send(x, 200, name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : "image/png", Files.readAllBytes(f.toPath()));
			else
				send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
	}

	/** A live stream paced at its bitrate after a burst; with "Icy-MetaData: 1" a title block every METAINT bytes. */
	private void radio(HttpExchange x) throws Exception {
		if (!onAir) {
			send(x, 404, "text/plain", "off air".getBytes(StandardCharsets.UTF_8));
			return;
		}
		final boolean icy = "1".equals(x.getRequestHeaders().getFirst("Icy-MetaData"));
		x.getResponseHeaders().set("Content-Type", "audio/mpeg");
		x.getResponseHeaders().set("icy-name", data.getJSONObject("radio").getString("name"));
		if (icy) x.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		x.sendResponseHeaders(200, 0);
		final OutputStream out = x.getResponseBody();
		final long start = System.nanoTime();
		final byte[] block = new byte[RATE];
		for (long sent = 0; onAir; sent += RATE) {
			for (int i = 0; i < RATE; i++) block[i] = FRAME[(int) ((sent + i) % 36)];
			out.write(block);
			if (icy && (sent + RATE) % METAINT == 0) {
				final byte[] text = ("StreamTitle='" + onAirNow() + "';").getBytes(StandardCharsets.UTF_8);
				final byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
				meta[0] = (byte) ((meta.length - 1) / 16);
				System.arraycopy(text, 0, meta, 1, text.length);
				out.write(meta);
			}
			out.flush();
			try {
				final long ahead = (sent + RATE - BURST) * 1000 / RATE - (System.nanoTime() - start) / 1000000;
				if (ahead > 0) Thread.sleep(ahead);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** "Artist - Title" of the radio track playing now: the tracks follow each other from the start. */
	private String onAirNow() throws JSONException {
		final JSONObject radio = data.getJSONObject("radio");
		final JSONArray tracks = radio.getJSONArray("tracks");
		final JSONObject t = tracks.getJSONObject((int) ((System.currentTimeMillis() - started) / 1000 / radio.getInt("trackSeconds") % tracks.length()));
		return t.getString("artist") + " - " + t.getString("title");
	}

	private long now() { return System.currentTimeMillis() + shift; }

	private static JSONObject o(Object... keysAndValues) throws JSONException {
		final JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private static JSONObject result(boolean ok) throws JSONException { return o("result", ok); }

	private static boolean filled(JSONObject in, String... keys) {
		for (String k : keys) if (in.optString(k).trim().isEmpty()) return false;
		return true;
	}

	/** The calling account: userID and key must match one. */
	private JSONObject caller(JSONObject in) {
		final JSONObject a = accounts.get(in.optInt("userID", -3));
		return a != null && a.optString("key").equals(in.optString("key")) ? a : null;
	}

	private JSONObject newAccount() throws JSONException {
		final StringBuilder key = new StringBuilder();
		while (key.length() < 10) key.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
		final JSONObject a = o("id", ++nextID, "key", key.toString(), "created", now(), "points", 0, "referred", 0,
				"downloads", 0, "subEnd", 0L);
		accounts.put(nextID, a);
		return a;
	}

	private static JSONObject find(List<JSONObject> list, String idKey, int id) {
		for (JSONObject m : list) if (m.optInt(idKey) == id) return m;
		return null;
	}

	private List<JSONObject> top() {
		final List<JSONObject> top = new ArrayList<>(songs);
		top.sort(Comparator.comparing((JSONObject s) -> -s.optInt("nbrDownloads")).thenComparing(s -> s.optInt("songID")));
		return top.subList(0, Math.min(top.size(), settings.optInt("topSize")));
	}

	private JSONObject song(JSONObject s) throws JSONException {
		final JSONObject view = new JSONObject(s, new String[] {"songID", "hasPic", "isPromo", "nbrDownloads", "artist", "genre",
				"title", "duration", "hot", "country", "paid", "playOnly"});
		final long bytes = new File(media, "song" + s.getInt("songID") + ".mp3").length();
		return view.put("songUrl", base + "/songs/" + s.getInt("songID") + ".mp3")
				.put("size", String.format(Locale.ROOT, "%.2f", bytes / 1048576.0)).put("inTheTop", top().indexOf(s) + 1);
	}

	private JSONObject video(JSONObject v) throws JSONException {
		return o("videoID", v.getInt("videoID"), "isPromo", v.getBoolean("isPromo"), "nbrViews", v.getInt("nbrViews"),
				"artist", v.getString("artist"), "genre", v.getString("genre"), "title", v.getString("title"),
				"link", base + "/watch?v=" + v.getString("youtubeID"), "downloadLink", base + "/videos/" + v.getInt("videoID") + ".mp4");
	}

	/** getSongs / nextSongs / getVideos / nextVideos: keywords in title or artist, a country or an African area, promoted first then newest. */
	private JSONObject page(boolean ofSongs, JSONObject in) throws JSONException {
		final String idKey = ofSongs ? "songID" : "videoID", kind = ofSongs ? "songs" : "videos";
		final String[] words = in.optString("keywords").toLowerCase(Locale.ROOT).trim().split("\\s+");
		final int country = in.optInt("country");
		final List<JSONObject> hits = new ArrayList<>();
		next:
		for (JSONObject m : ofSongs ? songs : videos) {
			final String text = (m.optString("title") + " " + m.optString("artist")).toLowerCase(Locale.ROOT);
			for (String w : words) if (!text.contains(w)) continue next;
			final int c = m.optInt("country");
			if (country == 0 || c == country || areas.getOrDefault(c, 0) == country) hits.add(m);
		}
		hits.sort(Comparator.comparing((JSONObject m) -> !m.optBoolean("isPromo")).thenComparing(m -> -m.optInt(idKey)));
		final int from = Math.max(0, in.optInt("index")), to = Math.min(hits.size(), from + settings.getInt("pageSize"));
		final JSONArray list = new JSONArray();
		for (int i = from; i < to; i++) list.put(ofSongs ? song(hits.get(i)) : video(hits.get(i)));
		return o("idQuery", in.optInt("idQuery"), kind + "Number", hits.size(), "index", Math.max(to, from),
				"gotNext", to < hits.size(), kind, list);
	}

	private String version(String versionAndPlatform, JSONObject in) {
		if (!versionAndPlatform.matches("\\d+(\\.\\d+)*--\\d+")) return "-1";
		final String[] mine = versionAndPlatform.split("--")[0].split("\\."), min = settings.optString("minVersion").split("\\.");
		for (int i = 0; i < Math.max(mine.length, min.length); i++) {
			final int a = i < mine.length ? Integer.parseInt(mine[i]) : 0, b = i < min.length ? Integer.parseInt(min[i]) : 0;
			if (a != b) {
				if (a < b) return "0";
				break;
			}
		}
		return in.optInt("userID", -3) != -3 && caller(in) == null ? "2" : "1";
	}

	private JSONObject answer(String action, JSONObject in) throws JSONException {
		final JSONObject a = caller(in);
		final long now = now();
		final JSONObject song = find(songs, "songID", in.optInt("songID", in.optInt("mediaID", in.optInt("songorvideid"))));
		final JSONObject video = find(videos, "videoID", in.optInt("videoID", in.optInt("mediaID", in.optInt("songorvideid"))));
		switch (action) {
			case "validateVersion":
				return o("resultNew", version(in.optString("versionAndPlatform"), in));
			case "requestID": {
				final JSONObject n = newAccount();
				return o("requestedID", n.getInt("id"), "key", n.getString("key"));
			}
			case "continuePhoneRegistration": {
				if (!filled(in, "tokenID", "uid")) return o("errorCode", -10);
				final String cc = in.optString("userphonecountrycode").replace("+", ""), number = in.optString("userphonenumber");
				if (!cc.matches("\\d{1,4}") || !number.matches("\\d{4,15}")) return o("errorCode", -1);
				JSONObject owner = a;
				for (JSONObject acc : accounts.values()) if (("+" + cc + number).equals(acc.optString("phone"))) owner = acc;
				if (owner == null || !owner.optString("phone", "+" + cc + number).equals("+" + cc + number)) owner = newAccount();
				owner.put("phone", "+" + cc + number).put("uid", in.optString("uid"));
				return o("requestedID", owner.getInt("id"), "key", owner.getString("key"));
			}
			case "getSongs": case "nextSongs":
				return page(true, in);
			case "getVideos": case "nextVideos":
				return page(false, in);
			case "getTop40": {
				final JSONArray list = new JSONArray();
				for (JSONObject s : top()) list.put(song(s));
				return o("songs", list);
			}
			case "getCountries": {
				final JSONArray list = new JSONArray(), all = data.getJSONArray("countries");
				for (int i = 0; i < all.length(); i++) list.put(o("key", all.getJSONObject(i).getString("key"), "value", all.getJSONObject(i).getInt("value")));
				return o("countries", list);
			}
			case "getNewRandomGoodSongs": {
				final Set<String> notIn = new HashSet<>(List.of(in.optString("notIn").split("-")));
				final List<JSONObject> good = new ArrayList<>();
				for (JSONObject s : songs) if (!s.getBoolean("paid") && !notIn.contains(String.valueOf(s.getInt("songID")))) good.add(s);
				Collections.shuffle(good, random);
				good.sort(Comparator.comparing((JSONObject s) -> !s.optBoolean("isPromo")));
				final JSONArray list = new JSONArray();
				for (JSONObject s : good.subList(0, Math.min(good.size(), settings.getInt("randomSongs"))))
					list.put(o("title", s.getString("title"), "artist", s.getString("artist"), "songID", s.getInt("songID"),
							"songUrl", base + "/songs/" + s.getInt("songID") + ".mp3", "canSkip", !s.getBoolean("isPromo")));
				return o("songs", list);
			}
			case "getForOrphans": {
				final JSONArray list = new JSONArray();
				for (String pair : in.optString("artistsAndTitles").split("###")) {
					final String[] at = pair.split("---", 2);
					for (JSONObject s : songs)
						if (at.length == 2 && s.getString("artist").equalsIgnoreCase(at[0].trim()) && s.getString("title").equalsIgnoreCase(at[1].trim()))
							list.put(song(s));
				}
				return o("songs", list);
			}
			case "getExpirationDateAndNbrDownloads": {
				final long end = a == null ? 0 : a.getLong("subEnd");
				final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
				day.setTimeZone(TimeZone.getTimeZone("GMT"));
				return o("subExpired", end <= now, "tooMuchSongsFree", a == null || a.getInt("downloads") >= settings.getInt("freeSongs"),
						"nbrDownSongs", a == null ? 0 : a.getInt("downloads"), "expirationDate", end == 0 ? "" : day.format(new Date(end)),
						"points", a == null ? 0 : a.getInt("points"), "nbrPplReferred", a == null ? 0 : a.getInt("referred"));
			}
			case "createReferrer": {
				final String code = in.optString("code");
				if (a == null || !code.matches("[A-Z0-9]{1,20}")) return o("result", "-100");
				if (codes.containsKey(code) && codes.get(code) != a.getInt("id")) return o("result", "-1");
				codes.remove(a.optString("code"));
				codes.put(code, a.getInt("id"));
				a.put("code", code);
				return o("result", "1");
			}
			case "myFriendReferredMe": {
				if (a == null || a.getInt("id") != in.optInt("referredID") || a.has("referrer")) return o("result", "-100");
				final Integer by = codes.get(in.optString("referrerCode"));
				if (by == null) return o("result", "-1");
				if (by == a.getInt("id")) return o("result", "-4");
				final JSONObject referrer = accounts.get(by);
				if (referrer.getLong("created") > a.getLong("created")) return o("result", "-2");
				if (now - a.getLong("created") > 30 * DAY) return o("result", "-3");
				a.put("referrer", by);
				referrer.put("points", referrer.getInt("points") + settings.getInt("pointsPerReferral")).put("referred", referrer.getInt("referred") + 1);
				return o("result", "1");
			}
			case "getNumberOfReferred":
				if (a == null || a.getInt("id") != in.optInt("referrerID")) return o("result", "-100", "points", "0");
				return o("result", String.valueOf(a.getInt("referred")), "points", String.valueOf(a.getInt("points")));
			case "use10Points":
				if (a == null) return o("result", "-100");
				if (a.getLong("subEnd") > now) return o("result", "2");
				if (a.getInt("points") < 10) return o("result", "3");
				a.put("points", a.getInt("points") - 10).put("subEnd", now + 30 * DAY);
				return o("result", "1");
			case "getvotes": case "vote": {
				final int type = in.optInt("type"), note = in.optInt("note", -1), voter = in.optInt("deviceid");
				if ((type == 1 ? song : type == 2 ? video : null) == null) return result(false);
				final Map<Integer, Integer> these = votes.computeIfAbsent(type + "-" + in.optInt("songorvideid"), k -> new HashMap<>());
				if (action.equals("vote")) {
					if (a == null || a.getInt("id") != voter || note < 0 || note > 2) return result(false);
					if (note == 0) these.remove(voter);
					else these.put(voter, note);
				}
				return o("result", true, "positive", Collections.frequency(these.values(), 1),
						"negative", Collections.frequency(these.values(), 2), "mine", these.getOrDefault(voter, 0));
			}
			case "getAdInfos": {
				final JSONObject ad = data.getJSONObject("ad");
				return o("adActionlink", ad.getString("adActionlink"), "adMessage", ad.getString("adMessage"), "adImageLink", base + "/ad.png");
			}
			case "getStreamingLinks":
				return o("streamLink", onAir ? base + "/radio" : "", "streamLinkMeta", onAir ? base + "/radio" : "");
			case "registerdevice":
				if (a == null || !filled(in, "deviceid")) return result(false);
				a.put("token", in.getString("deviceid"));
				return o("registerresult", "1");
			case "contactUs": case "bookDJ":
				return result(filled(in, "name", "message") && in.optString("email").matches(EMAIL));
			case "suggestAFriend":
				return result(filled(in, "myName", "friendName") && in.optString("friendEmail").matches(EMAIL)
						&& (in.optString("inviteCode").isEmpty() || codes.containsKey(in.optString("inviteCode"))));
			case "updateLastConnected":
				if (a == null || a.getInt("id") != in.optInt("deviceid")) return result(false);
				a.put("lastConnected", now);
				return result(true);
			case "addlocationinfos":
				if (a == null || a.getInt("id") != in.optInt("deviceid")) return result(false);
				try {
					a.put("location", new JSONObject(in.optString("locationinfos")));
				} catch (JSONException e) {
					return result(false);
				}
				return result(true);
			case "increaseListenings":
				if (song == null) return result(false);
				song.put("nbrListenings", song.optInt("nbrListenings") + 1);
				return result(true);
			case "increaseDownloads":
				if (song == null || a == null || song.getBoolean("paid") || song.getBoolean("playOnly")) return result(false);
				song.put("nbrDownloads", song.getInt("nbrDownloads") + 1);
				a.put("downloads", a.getInt("downloads") + 1);
				return result(true);
			case "increaseVideoDownloads":
				if (video == null) return result(false);
				video.put("downloads", video.optInt("downloads") + 1);
				return result(true);
			case "increaseDownloadsVideos":
				if (video == null) return result(false);
				video.put("nbrViews", video.getInt("nbrViews") + 1);
				return result(true);
			case "updateListOfSongs": {
				final String list = in.optString("listOfSongs");
				if (a == null || !list.matches("(\\d+-\\d+(,\\d+-\\d+)*)?")) return result(false);
				final JSONObject played = a.optJSONObject("played") != null ? a.getJSONObject("played") : new JSONObject();
				for (String pair : list.isEmpty() ? new String[0] : list.split(","))
					played.put(pair.split("-")[0], Integer.parseInt(pair.split("-")[1]));
				a.put("played", played);
				return result(true);
			}
			case "userStreaming":
				return result(onAir);
			case "sharingAttempt": {
				final JSONObject shared = in.optInt("type") == 1 ? song : in.optInt("type") == 2 ? video : null;
				if (shared == null) return result(false);
				shared.put("shares", shared.optInt("shares") + 1);
				return result(true);
			}
			case "smsQuotaExceeded": case "pingBack":
				return result(true);
			default:
				return o("errorCode", -100);
		}
	}
}
