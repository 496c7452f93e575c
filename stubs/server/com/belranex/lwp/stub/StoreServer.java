// Stand-in for the wallpaper store web service: store list, detail, images, download, accounts, ratings and reports.
package com.belranex.lwp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves every host of hosts on 80 (http) and 443 (https, key store store.p12) of the loopback
 * address, from catalogue.txt and the sample folders, both under the stubs folder. State lives in
 * memory: a new start reads the catalogue again.
 */
public class StoreServer implements HttpHandler {

	/** The download and image host that list and detail name. */
	static final String HOST = "www.wallpaperhub.example";
	static final String PASSWORD = "changeit";
	static final int COMMENT_PAGE = 5;
	/** Days before the newest wallpaper that still count as new for the new and popular list. */
	static final int NEW_DAYS = 90;
	static final int MIN_AGE = 13;
	static final int BYME = 0, FEATURE = 1, NEWPOP = 2, ALLTIME = 3, JUSTIN = 4, SEARCH = 5, CREATOR = 6;

	static class Wallpaper {
		String key, name, owner, folder, desc;
		LocalDate created, updated;
		int cat, installs, uninstalls, usage, ratecount, ratepoint;
		long usesec;
		boolean featured, sound, touch, animate;
		byte[] lwp;
		long memsize;
		int width, height, slcount;
	}

	static class User {
		String name, password, email, gender, birth, country, registered, login;
	}

	static class Rating {
		String user, comment, time;
		int rate;
	}

	private static StoreServer running;

	private final File dir;
	private final Map<String, Wallpaper> wallpapers = new LinkedHashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Set<String> reserved = new HashSet<>();
	private final Map<String, List<Rating>> ratings = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private String[] broadcast;
	private HttpServer http;
	private HttpsServer https;

	StoreServer(File dir) {
		this.dir = dir;
	}

	/** Starts the store from the stubs folder of the working directory, stopping one already running. */
	public static StoreServer start() throws Exception {
		return start(new File("stubs"));
	}

	public static synchronized StoreServer start(File dir) throws Exception {
		stop();
		StoreServer s = new StoreServer(dir);
		s.load();
		s.listen();
		running = s;
		return s;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.https.stop(0);
			running = null;
		}
	}

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "stubs"));
		System.out.println("Store stand-in on " + InetAddress.getLoopbackAddress() + " ports 80 and 443");
	}

	// ---- counts and settings for tests

	public synchronized int installs(String key) {
		return wallpapers.get(key).installs;
	}

	public synchronized int uninstalls(String key) {
		return wallpapers.get(key).uninstalls;
	}

	public synchronized int usageReports(String key) {
		return wallpapers.get(key).usage;
	}

	public synchronized long useSeconds(String key) {
		return wallpapers.get(key).usesec;
	}

	public synchronized boolean hasUser(String name) {
		return users.containsKey(name.toLowerCase());
	}

	/** Replaces the broadcast message with a catalogue line "broadcast|id|style|action|msg|ok|cancel", or none for null. */
	public synchronized void setBroadcast(String line) {
		broadcast = line == null ? null : line.split("\\|", -1);
	}

	// ---- start

	private void load() throws Exception {
		Map<String, byte[]> packed = new HashMap<>();
		for (String line : Files.readAllLines(new File(dir, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "wallpaper":
				Wallpaper w = new Wallpaper();
				w.key = f[1];
				w.name = f[2];
				w.owner = f[3];
				w.cat = Integer.parseInt(f[4]);
				w.created = LocalDate.parse(f[5]);
				w.updated = LocalDate.parse(f[6]);
				w.installs = Integer.parseInt(f[7]);
				w.uninstalls = Integer.parseInt(f[8]);
				w.usesec = Long.parseLong(f[9]);
				w.ratecount = Integer.parseInt(f[10]);
				w.ratepoint = Integer.parseInt(f[11]);
				w.featured = f[12].contains("F");
				w.sound = f[12].contains("S");
				w.touch = f[12].contains("T");
				w.animate = f[12].contains("A");
				w.folder = f[13];
				w.desc = f[14];
				File folder = new File(dir, "wallpapers/" + w.folder);
				if (!packed.containsKey(w.folder))
					packed.put(w.folder, LwpPacker.pack(folder));
				w.lwp = packed.get(w.folder);
				w.memsize = size(folder);
				Element screen = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "oslw.xml"))
						.getElementsByTagName("screen").item(0);
				w.width = Integer.parseInt(screen.getAttribute("w"));
				w.height = Integer.parseInt(screen.getAttribute("h"));
				for (Node n = screen.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						w.slcount++;
				wallpapers.put(w.key, w);
				break;
			case "user":
				User u = new User();
				u.name = f[1];
				u.password = f[2];
				u.email = f[3];
				u.gender = f[4];
				u.birth = f[5];
				u.country = f[6];
				u.registered = u.login = f[7];
				users.put(u.name.toLowerCase(), u);
				break;
			case "reserved":
				for (int i = 1; i < f.length; i++)
					reserved.add(f[i].toLowerCase());
				break;
			case "comment":
				Rating r = new Rating();
				r.user = f[2];
				r.rate = Integer.parseInt(f[3]);
				r.time = f[4];
				r.comment = f[5];
				ratings.computeIfAbsent(f[1], k -> new ArrayList<>()).add(0, r);
				break;
			case "broadcast":
				broadcast = f;
				break;
			default:
				throw new IOException("catalogue: unknown line " + line);
			}
		}
	}

	private static long size(File f) {
		long n = 0;
		File[] list = f.listFiles();
		if (list != null)
			for (File c : list)
				n += c.isDirectory() ? size(c) : c.length();
		return n;
	}

	private void listen() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "store.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
		https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", this);
		https.createContext("/", this);
		http.start();
		https.start();
	}

	// ---- requests

	@Override
	public void handle(HttpExchange x) throws IOException {
		String type = "text/xml; charset=utf-8";
		byte[] out;
		int code = 404;
		try {
			Map<String, String> q = new HashMap<>();
			parse(x.getRequestURI().getRawQuery(), q);
			if ("POST".equals(x.getRequestMethod()))
				parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
			// a password over plain http is refused
			boolean clear = !(x instanceof HttpsExchange) && (q.containsKey("password") || q.containsKey("password1") || !q.getOrDefault("up", "").isEmpty());
			String path = clear ? "" : x.getRequestURI().getPath(), xml = null;
			synchronized (this) {
				switch (path) {
				case "/lwp_phone_listcatlwp2.jsp":
					xml = list(q);
					break;
				case "/lwp_phone_getwpdetail.jsp":
					xml = detail(q.get("k"));
					break;
				case "/lwp_phone_commentlist.jsp":
					xml = comments(q.get("k"), num(q.get("p"), 1));
					break;
				case "/lwp_phone_getuserrate.jsp":
					xml = userRate(q.get("k"), q.get("u"));
					break;
				case "/lwp_phone_rate.jsp":
					xml = rate(q);
					break;
				case "/lwp_phone_login.jsp":
					xml = login(q.get("username"), q.get("password"));
					break;
				case "/lwp_phone_signup.jsp":
					xml = signUp(q);
					break;
				case "/lwp_phone_install.jsp":
				case "/lwp_phone_uninstall.jsp":
				case "/lwp_phone_updateusage.jsp":
					xml = report(path, q.get("k"), q.get("t"));
					break;
				default:
				}
				if (xml != null) {
					out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/img/")) {
					type = "image/png";
					out = image(path);
				} else if (path.equals("/lwp_phone_download.jsp") && wallpapers.containsKey(q.get("k"))) {
					type = "application/zip";
					out = zip(wallpapers.get(q.get("k")));
				} else if (path.equals("/lwp_phone_watch.jsp") || path.equals("/dmca_policy.jsp")) {
					type = "text/html; charset=utf-8";
					out = page(path, q).getBytes(StandardCharsets.UTF_8);
				} else
					out = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = null;
			code = 500;
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(out == null ? code : 200, out == null ? -1 : out.length);
		try (OutputStream os = x.getResponseBody()) {
			if (out != null)
				os.write(out);
		}
	}

	private static void parse(String s, Map<String, String> q) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// ---- list

	private String list(Map<String, String> q) {
		int order = num(q.get("o"), FEATURE), cat = num(q.get("c"), 0);
		int page = Math.max(1, num(q.get("p"), 1)), size = Math.max(1, num(q.get("ps"), 8));
		String user = q.getOrDefault("u", ""), keyword = q.getOrDefault("k", "").trim().toLowerCase();
		LocalDate newest = wallpapers.values().stream().map(w -> w.created).max(Comparator.naturalOrder()).orElse(LocalDate.now());
		Comparator<Wallpaper> byNew = Comparator.comparing((Wallpaper w) -> w.created).reversed();
		Comparator<Wallpaper> byPop = Comparator.comparingInt((Wallpaper w) -> -w.installs).thenComparing(byNew);
		List<Wallpaper> found = new ArrayList<>();
		for (Wallpaper w : wallpapers.values()) {
			boolean in;
			switch (order) {
			case BYME:
				// the app URL-encodes the password before the list encodes the query again
				in = w.owner.equalsIgnoreCase(user) && checkUser(user, URLDecoder.decode(q.getOrDefault("up", ""), StandardCharsets.UTF_8));
				break;
			case FEATURE:
				in = w.featured;
				break;
			case NEWPOP:
				in = !w.created.isBefore(newest.minusDays(NEW_DAYS));
				break;
			case ALLTIME:
			case JUSTIN:
				in = true;
				break;
			case SEARCH:
				in = !keyword.isEmpty() && (w.name + " " + w.desc).toLowerCase().contains(keyword);
				break;
			case CREATOR:
				in = w.owner.equalsIgnoreCase(user);
				break;
			default:
				in = false;
			}
			if (in && (cat == 0 || w.cat == cat))
				found.add(w);
		}
		found.sort(order == NEWPOP || order == ALLTIME || order == SEARCH ? byPop : byNew);
		StringBuilder b = new StringBuilder("<wallpapers total=\"" + found.size() + "\">");
		if (page == 1 && broadcast != null)
			b.append("<broadcast id=\"").append(attr(broadcast[1])).append("\" style=\"").append(attr(broadcast[2]))
					.append("\" action=\"").append(attr(broadcast[3])).append("\" msg=\"").append(attr(broadcast[4]))
					.append("\" ok=\"").append(attr(broadcast[5])).append("\" cancel=\"").append(attr(broadcast[6])).append("\"/>");
		long now = Instant.now().getEpochSecond();
		for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
			Wallpaper w = found.get(i);
			b.append("<wallpaper>").append(el("lwpkey", w.key)).append(el("name", w.name)).append(el("host", HOST))
					.append(el("user", w.owner)).append(el("ago", now - epoch(w.created))).append(el("ratecount", rateCount(w)))
					.append(el("rate", ratePoint(w))).append(el("download", w.installs)).append(el("preview", previewUrl(w)))
					.append(el("sound", w.sound ? 1 : 0)).append(el("touch", w.touch ? 1 : 0)).append(el("animate", w.animate ? 1 : 0))
					.append("</wallpaper>");
		}
		return b.append("</wallpapers>").toString();
	}

	private static long epoch(LocalDate d) {
		return d.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
	}

	private static String previewUrl(Wallpaper w) {
		return "http://" + HOST + "/img/p/" + w.key + ".png";
	}

	private int rateCount(Wallpaper w) {
		return w.ratecount + ratings.getOrDefault(w.key, List.of()).size();
	}

	private int ratePoint(Wallpaper w) {
		return w.ratepoint + ratings.getOrDefault(w.key, List.of()).stream().mapToInt(r -> r.rate).sum();
	}

	private List<Rating> commented(String key) {
		List<Rating> l = new ArrayList<>();
		for (Rating r : ratings.getOrDefault(key, List.of()))
			if (!r.comment.isEmpty())
				l.add(r);
		return l;
	}

	// ---- detail, comments, ratings

	private String detail(String key) {
		Wallpaper w = wallpapers.get(key);
		if (w == null)
			return null;
		User u = users.get(w.owner.toLowerCase());
		String a = "http://" + HOST + "/img/a/" + w.owner;
		return "<wallpaper>" + el("name", w.name) + el("category", w.cat) + el("share", 1) + el("suitage", "all")
				+ el("usecount", w.installs) + el("ratepoint", ratePoint(w)) + el("ratecount", rateCount(w)) + el("host", HOST)
				+ el("preview", previewUrl(w)) + el("createtime", w.created) + el("width", w.width) + el("height", w.height)
				+ el("filesize", w.lwp.length) + el("memsize", w.memsize) + el("slcount", w.slcount) + el("version", w.updated)
				+ el("commentcount", commented(key).size()) + el("usesec", w.usesec) + el("description", w.desc) + el("hostid", 1)
				+ el("clusterid", 1) + el("username", w.owner) + el("gender", u == null ? "" : u.gender)
				+ el("birthdate", u == null ? "" : u.birth) + el("country", u == null ? "" : u.country)
				+ el("registertime", u == null ? "" : u.registered) + el("logintime", u == null ? "" : u.login)
				+ el("avatarbig", a + "_big.png") + el("avatartbn", a + "_tbn.png") + el("sound", w.sound ? 1 : 0)
				+ el("touch", w.touch ? 1 : 0) + el("animate", w.animate ? 1 : 0) + "</wallpaper>";
	}

	private String comments(String key, int page) {
		if (!wallpapers.containsKey(key))
			return null;
		List<Rating> l = commented(key);
		StringBuilder b = new StringBuilder("<usercomments total=\"" + l.size() + "\">");
		for (int i = (Math.max(page, 1) - 1) * COMMENT_PAGE; i < l.size() && i < page * COMMENT_PAGE; i++) {
			Rating r = l.get(i);
			b.append("<usercomment>").append(el("username", r.user)).append(el("comment", r.comment)).append(el("rate", r.rate))
					.append(el("ratetime", r.time)).append("</usercomment>");
		}
		return b.append("</usercomments>").toString();
	}

	private String userRate(String key, String user) {
		if (!wallpapers.containsKey(key))
			return null;
		int rate = 0;
		for (Rating r : ratings.getOrDefault(key, List.of()))
			if (r.user.equalsIgnoreCase(user) && rate == 0)
				rate = r.rate;
		return "<userrate>" + rate + "</userrate>";
	}

	/** One rating for each user and wallpaper: a new one replaces the user's last, comment and all. */
	private String rate(Map<String, String> q) {
		String key = q.get("key"), user = q.get("username");
		if (!wallpapers.containsKey(key))
			return null;
		if (!checkUser(user, q.get("password")))
			return "<ratersp>9002</ratersp>";
		int rate;
		try {
			rate = Math.round(Float.parseFloat(q.get("rate")));
		} catch (Exception e) {
			rate = 0;
		}
		if (rate < 1 || rate > 5)
			return "<ratersp>9999</ratersp>";
		List<Rating> l = ratings.computeIfAbsent(key, k -> new ArrayList<>());
		l.removeIf(r -> r.user.equalsIgnoreCase(user));
		Rating r = new Rating();
		r.user = users.get(user.toLowerCase()).name;
		r.rate = rate;
		r.comment = q.getOrDefault("comment", "").trim();
		r.time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		l.add(0, r);
		return "<ratersp>0</ratersp>";
	}

	// ---- accounts

	private boolean checkUser(String name, String password) {
		User u = name == null ? null : users.get(name.toLowerCase());
		return u != null && u.password.equals(password);
	}

	private String login(String name, String password) {
		if (!checkUser(name, password))
			return "<login><loginrsp>9002</loginrsp></login>";
		users.get(name.toLowerCase()).login = LocalDate.now().toString();
		return "<login><loginrsp>0</loginrsp></login>";
	}

	/**
	 * 0 records the user; 9009 for a taken name, with a free name in nicksugg for a reserved one;
	 * 9001 for an e-mail address that is not one; 9007 for a birth date that is no date, 9008 for one
	 * under MIN_AGE years ago; 9999 for a missing field.
	 */
	private String signUp(Map<String, String> q) {
		String name = q.getOrDefault("username", "").trim(), pass = q.getOrDefault("password1", ""), email = q.getOrDefault("email", "").trim();
		String code;
		String sugg = null;
		LocalDate birth = null;
		if (name.isEmpty() || pass.isEmpty() || !pass.equals(q.get("password2")))
			code = "9999";
		else if (reserved.contains(name.toLowerCase())) {
			code = "9009";
			for (int i = 1; sugg == null; i++)
				if (!users.containsKey((name + i).toLowerCase()))
					sugg = name + i;
		} else if (users.containsKey(name.toLowerCase()))
			code = "9009";
		else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			code = "9001";
		else {
			try {
				birth = LocalDate.of(num(q.get("birthday_yr"), -1), num(q.get("birthday_mon"), -1), num(q.get("birthday_day"), -1));
				code = birth.isAfter(LocalDate.now().minusYears(MIN_AGE)) ? "9008" : "0";
			} catch (DateTimeException e) {
				code = "9007";
			}
		}
		if ("0".equals(code)) {
			User u = new User();
			u.name = name;
			u.password = pass;
			u.email = email;
			u.gender = q.getOrDefault("gender", "");
			u.birth = birth.toString();
			u.country = q.getOrDefault("country", "");
			u.registered = u.login = LocalDate.now().toString();
			users.put(name.toLowerCase(), u);
		}
		return "<signup>" + el("signuprsp", code) + (sugg == null ? "" : el("nicksugg", sugg)) + "</signup>";
	}

	// ---- reports

	private String report(String path, String key, String t) {
		Wallpaper w = wallpapers.get(key);
		if (w == null)
			return null;
		if (path.contains("uninstall"))
			w.uninstalls++;
		else if (path.contains("install"))
			w.installs++;
		else {
			w.usage++;
			w.usesec += Math.max(0, num(t, 0));
		}
		return "<report><rsp>0</rsp></report>";
	}

	// ---- download, images, pages

	private byte[] zip(Wallpaper w) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bos)) {
			z.putNextEntry(new ZipEntry("o.lwp"));
			z.write(w.lwp);
			z.putNextEntry(new ZipEntry("p.png"));
			z.write(image("/img/p/" + w.key + ".png"));
			z.putNextEntry(new ZipEntry("n.txt"));
			z.write(w.name.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return bos.toByteArray();
	}

	/** A preview /img/p/KEY.png (240x400) or an avatar /img/a/USER_big.png (96) or _tbn.png (48), in colours of its name. */
	private synchronized byte[] image(String path) throws IOException {
		if (images.containsKey(path))
			return images.get(path);
		String name = path.substring(7, path.length() - 4);
		int w, h;
		if (path.startsWith("/img/p/") && wallpapers.containsKey(name)) {
			w = 240;
			h = 400;
		} else if (path.startsWith("/img/a/") && (name.endsWith("_big") || name.endsWith("_tbn"))
				&& users.containsKey(name.substring(0, name.length() - 4).toLowerCase())) {
			w = h = name.endsWith("_big") ? 96 : 48;
		} else
			return null;
		int c = name.hashCode() | 0xff000000, c2 = ~c | 0xff000000;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, y < h / 2 || x < w / 4 ? c : c2);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		images.put(path, bos.toByteArray());
		return bos.toByteArray();
	}

	private String page(String path, Map<String, String> q) {
		Wallpaper w = wallpapers.get(q.get("k"));
		if (path.contains("watch") && w != null)
			return "<html><head><title>" + text(w.name) + "</title></head><body style=\"margin:0;background:#000\"><img src=\""
					+ previewUrl(w) + "\" width=\"" + q.getOrDefault("dw", "") + "\"></body></html>";
		return "<html><body><h1>Copyright Infringement Notification</h1><p>Write to the store with the wallpaper key.</p></body></html>";
	}

	// ---- xml

	private static String el(String tag, Object value) {
		String s = String.valueOf(value);
		// an empty element gives the app's parsers no text, so they keep the tag absent
		return s.isEmpty() ? "" : "<" + tag + ">" + text(s) + "</" + tag + ">";
	}

	private static String text(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String attr(String s) {
		return text(s).replace("\"", "&quot;");
	}
}
