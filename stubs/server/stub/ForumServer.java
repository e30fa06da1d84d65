// 替身：真实论坛服务器无法获得；这是一个内存中的可工作替代品（JDK HttpServer，经 JVM 代理设置接收客户端的全部 HTTP 请求）。
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 论坛服务器替身：按请求的主机与路径分发（mapi 接口、ver.php、推送通知、图片、论坛网站的教练页）
 */
public final class ForumServer {

	static final Charset GBK = Charset.forName("GBK");
	private static final Pattern SIZE = Pattern.compile("_(\\d+)x(\\d+)");
	private static HttpServer server;

	private ForumServer() {
	}

	/** 启动（每个 JVM 一次）并把 http 代理指向本服务器 */
	public static synchronized void start() {
		try {
			if (server == null) {
				reset();
				HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				s.createContext("/", ForumServer::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "forum-stub");
					t.setDaemon(true);
					return t;
				}));
				Thread t = new Thread(s::start); // 守护线程里启动，分发线程随之为守护线程
				t.setDaemon(true);
				t.start();
				t.join();
				server = s;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.clearProperty("http.nonProxyHosts");
		OAuthStub.start(server.getAddress().getPort());
	}

	/** 重新载入种子数据，清空队列与记录 */
	public static synchronized void reset() {
		try {
			Data.load(new JSONObject(new String(Files.readAllBytes(new File("stubs/server/stub/seed.json").toPath()),
					StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		OAuthStub.reset();
	}

	/** 排入一条推送通知，由 /notices 发出一次 */
	public static synchronized void pushNotice(String title, String message, String uri) {
		Data.notices.add(new JSONObject(Map.of("title", title, "message", message, "uri", uri)));
	}

	/** 设定 ver.php 答出的最新版本号（reset 时恢复种子数据） */
	public static synchronized void setVersion(String version) throws org.json.JSONException {
		Data.seed.getJSONObject("version").getJSONObject("jiuzi").put("version", version);
	}

	/** 改写专题的介绍（HTML，reset 时恢复种子数据） */
	public static synchronized void setSpecialContent(String activeid, String content) throws org.json.JSONException {
		JSONArray a = Data.seed.getJSONArray("specials");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("activeid").equals(activeid))
				a.getJSONObject(i).put("content", content);
	}

	/** 把种子数据中的一个列表（如 slides、phonecats）换成这些项（reset 时恢复种子数据） */
	public static synchronized void setList(String key, JSONObject... items) throws org.json.JSONException {
		Data.seed.put(key, new JSONArray(Arrays.asList(items)));
	}

	/** 最近一次发往该手机的验证码（短信替身） */
	public static synchronized String lastSmsCode(String mobile) {
		return Data.sms.get(mobile);
	}

	/** 收到的设备信息（forum.sendAndroidDeviceInfo 的参数） */
	public static synchronized List<Map<String, String>> deviceInfos() {
		return new ArrayList<>(Data.devices);
	}

	/** 收到的意见反馈（uid、username、message） */
	public static synchronized List<Map<String, String>> feedbacks() {
		return new ArrayList<>(Data.feedbacks);
	}

	/** 服务器日志里的请求行（经 http 代理来的是整个地址，经 https 隧道来的只有路径） */
	public static synchronized List<String> log() {
		return new ArrayList<>(Data.log);
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "text/html;charset=GBK";
		byte[] out;
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = uri.getRawPath();
			if (OAuthStub.serves(host)) {
				OAuthStub.handle(ex, host, path);
				return;
			}
			Req r = request(ex, uri.getRawQuery());
			synchronized (ForumServer.class) {
				Data.log.add(ex.getRequestMethod() + " " + uri);
				if (host.startsWith("img.")) {
					out = image(path);
					type = out.length > 1 && out[0] == (byte) 0xff && out[1] == (byte) 0xd8 ? "image/jpeg" : "image/png";
				} else {
					String body;
					if (host.startsWith("mapi.") && path.equals("/sh/mobiles/bbs.php"))
						body = api(r);
					else if (host.startsWith("app.") && path.equals("/ver.php"))
						body = Data.seed.getJSONObject("version").optJSONObject(r.s("app")) + "";
					else if (host.startsWith("bbs.") && path.equals("/coach.php"))
						body = new String(Files.readAllBytes(new File("stubs/server/stub/coach.html").toPath()), StandardCharsets.UTF_8);
					else if (host.startsWith("push.") && path.equals("/notices")) {
						body = new JSONArray(Data.notices).toString();
						Data.notices.clear();
					} else
						body = null;
					if (body == null || body.equals("null")) {
						code = 404;
						body = "not found";
					}
					out = body.getBytes(GBK);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes(GBK);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(out);
		}
	}

	private static String api(Req r) throws Exception {
		Integer uid = Data.sessions.get(r.s("session_key"));
		r.me = uid == null ? null : Data.users.get(uid);
		String m = r.s("method"), res = ForumApi.call(m, r);
		return res != null ? res : StreetApi.call(m, r);
	}

	/** 解析 GET 查询串与 POST 体（multipart/form-data 或 urlencoded），一律按 GBK */
	private static Req request(HttpExchange ex, String query) throws IOException {
		Req r = new Req();
		form(query, r);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (ct.startsWith("multipart/") && b.find())
			multipart(body, ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1), r);
		else if (body.length > 0)
			form(new String(body, StandardCharsets.ISO_8859_1), r);
		return r;
	}

	private static void form(String s, Req r) {
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				r.p.put(URLDecoder.decode(kv.substring(0, i), GBK), URLDecoder.decode(kv.substring(i + 1), GBK));
		}
	}

	private static void multipart(byte[] body, byte[] delim, Req r) {
		byte[] crlf2 = { '\r', '\n', '\r', '\n' };
		for (int at = find(body, delim, 0); at >= 0;) {
			int start = at + delim.length + 2, next = find(body, delim, start), head = find(body, crlf2, start);
			if (next < 0 || head < 0 || head > next)
				break;
			String h = new String(body, start, head - start, GBK);
			byte[] data = Arrays.copyOfRange(body, head + 4, next - 2);
			String name = attr(h, "name"), file = attr(h, "filename");
			if (name != null && file != null) {
				r.files.put(name, data);
				r.fileNames.put(name, file);
			} else if (name != null)
				r.p.put(name, new String(data, GBK));
			at = next;
		}
	}

	private static String attr(String header, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	private static int find(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** 存下上传的文件，返回其图片地址 */
	static String store(byte[] data, String fileName) {
		String ext = fileName != null && fileName.matches(".*\\.[A-Za-z]{3,4}") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
		String path = "/upload/" + Data.nextId++ + ext;
		Data.uploads.put(path, data);
		return Data.IMG + path.substring(1);
	}

	/** 上传的图片原样返回（".thumb.jpg" 为其缩略图），其余地址生成一张 PNG：尺寸取自名中的 _宽x高，颜色取自地址 */
	private static byte[] image(String path) throws IOException {
		boolean thumb = path.endsWith(".thumb.jpg");
		String base = thumb ? path.substring(0, path.length() - 10) : path;
		if (Data.uploads.containsKey(base))
			return Data.uploads.get(base);
		Matcher m = SIZE.matcher(base);
		int w = 100, h = 100, c = base.hashCode() | 0x404040;
		if (m.find()) {
			w = Math.min(1024, Integer.parseInt(m.group(1)));
			h = Math.min(1024, Integer.parseInt(m.group(2)));
		}
		if (thumb) {
			w = Math.max(1, w / 4);
			h = Math.max(1, h / 4);
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++)
				for (int s = 16; s >= 0; s -= 8)
					raw.write(((c >> s) & 0xff) * (2 * h - y) / (2 * h));
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		DataOutputStream o = new DataOutputStream(png);
		o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(o, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}
}
