// 替身：QQ 互联、新浪微博、腾讯微博的开放平台无法获得；这是它们授权页、token、用户信息与发微博接口的可工作替代品。
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方开放平台替身：授权页当作固定账号已登录并同意，直接跳回 redirect_uri（带 code 或 access_token）；
 * https 请求经本类的 CONNECT 代理口，用自签证书解开 TLS 后转给论坛替身服务器按主机分发
 */
@SuppressWarnings("deprecation")
public final class OAuthStub {

	static final String QQ = "graph.qq.com", SINA = "api.weibo.com", QQW = "open.t.qq.com";
	/** 各平台上登录的账号：id、昵称、头像 */
	private static final Map<String, String[]> ACCOUNTS = Map.of(
			QQ, new String[] { "5F2A9C0E3B7D41A8", "江城QQ友", Data.IMG + "qq_100x100.png" },
			SINA, new String[] { "2280011234", "汉口看客", Data.IMG + "sina_180x180.png" },
			QQW, new String[] { "7C31E5A0D2B94F68", "武昌微友", Data.IMG + "qqw_100x100.png" });
	/** 论坛本站经 https 访问的主机（带密码的登录、注册，推送拉取），证书也为它们签 */
	private static final List<String> SITE = List.of("mapi.forum-app.example", "push.forum-app.example");
	private static final char[] PW = "stub".toCharArray();
	private static final Map<String, String[]> codes = new HashMap<>(), tokens = new HashMap<>();
	private static final List<String> posted = new ArrayList<>();
	private static int next;
	private static SSLContext ssl;
	private static ServerSocket tunnel;

	private OAuthStub() {
	}

	static boolean serves(String host) {
		return ACCOUNTS.containsKey(host);
	}

	/** 发到各平台的微博，"主机:内容" */
	public static synchronized List<String> posted() {
		return new ArrayList<>(posted);
	}

	static synchronized void reset() {
		codes.clear();
		tokens.clear();
		posted.clear();
	}

	/** 开 https 代理口（每个 JVM 一次），让 JVM 信任替身证书并把 https 代理指向它；TLS 解开后转给 port */
	static synchronized void start(int port) {
		if (tunnel == null) {
			try {
				tunnel = tunnel(port);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	private static ServerSocket tunnel(int port) throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Principal dn = new X500Principal("CN=OAuth stand-in");
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.ONE);
		g.setIssuerDN(dn);
		g.setSubjectDN(dn);
		g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		g.setNotAfter(new Date(System.currentTimeMillis() + 3650 * 86400000L));
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256WithRSA");
		g.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(Stream.concat(ACCOUNTS.keySet().stream(), SITE.stream())
				.map(h -> new GeneralName(GeneralName.dNSName, h)).toArray(GeneralName[]::new)));
		Certificate cert = g.generate(kp.getPrivate());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("key", kp.getPrivate(), PW, new Certificate[] { cert });
		ks.setCertificateEntry("ca", cert);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PW);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket s = server.accept();
				daemon(() -> connect(s, port));
			}
		});
		return server;
	}

	private interface Job {
		void run() throws Exception;
	}

	private static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// 连接断开
			}
		}, "oauth-stub");
		t.setDaemon(true);
		t.start();
	}

	/** CONNECT 隧道：应答 200 后作为 TLS 服务端，明文转给论坛替身服务器 */
	private static void connect(Socket s, int port) throws Exception {
		InputStream in = s.getInputStream();
		StringBuilder head = new StringBuilder();
		for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0;)
			head.append((char) c);
		if (!head.toString().startsWith("CONNECT ")) {
			s.close();
			return;
		}
		s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, null, s.getPort(), true);
		tls.setUseClientMode(false);
		Socket plain = new Socket(InetAddress.getLoopbackAddress(), port);
		daemon(() -> pipe(plain, tls));
		pipe(tls, plain);
	}

	private static void pipe(Socket from, Socket to) throws IOException {
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		}
	}

	/** 论坛替身服务器把这些主机的请求交给这里 */
	static void handle(HttpExchange ex, String host, String path) throws Exception {
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		// Query and body are merged and the HTTP method is never checked, so write calls such as
		// statuses/update.json succeed here over GET, which the real platform rejects because it
		// requires POST.
		form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
		int code = 200;
		String body = "";
		synchronized (OAuthStub.class) {
			if (path.endsWith("/authorize")) {
				code = 302;
				ex.getResponseHeaders().set("Location", authorize(host, p));
			} else if ((body = api(host + path, p, ACCOUNTS.get(host))) == null) {
				code = 404;
				body = "not found";
			} else if (body.contains("\"error_code\""))
				code = 400;
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(out);
		}
	}

	private static void form(String s, Map<String, String> p) {
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** 授权页：账号已登录并同意，code 方式跳回 ?code=，token 方式跳回 #access_token=... */
	private static String authorize(String host, Map<String, String> p) {
		// The redirect is issued without checking client_id or that redirect_uri matches a
		// registered callback, and any state parameter is dropped, whereas real OAuth 2.0
		// authorize pages validate the app and its callback and echo state back on the redirect.
		String to = p.get("redirect_uri"), key = String.valueOf(next++);
		if ("code".equals(p.get("response_type"))) {
			codes.put("C" + key, new String[] { p.get("client_id"), to });
			return to + "?code=C" + key;
		}
		tokens.put("T" + key, new String[] { host, p.get("client_id") });
		// expires_in is a fixed value and the token is never checked against it, so tokens here
		// stay valid until reset, unlike real platform tokens, which stop working once they
		// expire.
		return to + "#access_token=T" + key + "&expires_in=7776000&" + (host.equals(SINA) ? "uid=" : "openid=") + ACCOUNTS.get(host)[0];
	}

	/** 有效的 access_token 且属于该平台时返回其 client_id */
	private static String client(String host, Map<String, String> p) {
		String[] t = tokens.get(p.get("access_token"));
		return t != null && t[0].equals(host) ? t[1] : null;
	}

	private static String api(String url, Map<String, String> p, String[] me) throws JSONException {
		switch (url) {
		case QQ + "/oauth2.0/token": {
			// The exchange checks only code, client_id and redirect_uri and ignores client_secret
			// and grant_type, which a real OAuth 2.0 token endpoint requires before issuing a
			// token.
			String[] c = codes.remove(p.get("code"));
			if (c == null || !c[0].equals(p.get("client_id")) || !c[1].equals(p.get("redirect_uri")))
				return "callback( {\"error\":100019,\"error_description\":\"code to access token error\"} );\n";
			tokens.put("T" + next, new String[] { QQ, c[0] });
			return "access_token=T" + next++ + "&expires_in=7776000&refresh_token=R" + next;
		}
		case QQ + "/oauth2.0/me": {
			String c = client(QQ, p);
			return c == null ? "callback( {\"error\":100016,\"error_description\":\"access token check failed\"} );\n"
					: "callback( " + new JSONObject().put("client_id", c).put("openid", me[0]) + " );\n";
		}
		case QQ + "/user/get_simple_userinfo":
			return (me[0].equals(p.get("openid")) && String.valueOf(p.get("oauth_consumer_key")).equals(client(QQ, p))
					? new JSONObject().put("ret", 0).put("msg", "").put("nickname", me[1]).put("figureurl_qq_2", me[2])
					: new JSONObject().put("ret", 100016).put("msg", "access token check failed")).toString();
		case SINA + "/2/users/show.json":
			return client(SINA, p) != null && me[0].equals(p.get("uid"))
					? new JSONObject().put("id", Long.parseLong(me[0])).put("idstr", me[0]).put("screen_name", me[1])
							.put("avatar_large", me[2]).toString()
					: "{\"error\":\"invalid_access_token\",\"error_code\":21332}";
		case SINA + "/2/statuses/update.json":
			if (client(SINA, p) == null)
				return "{\"error\":\"invalid_access_token\",\"error_code\":21332}";
			posted.add(SINA + ":" + p.get("status"));
			return new JSONObject().put("id", next++).put("text", p.get("status")).toString();
		case QQW + "/api/t/add":
			if (!me[0].equals(p.get("openid")) || !String.valueOf(p.get("oauth_consumer_key")).equals(client(QQW, p)))
				return "{\"ret\":3,\"msg\":\"check sign error\",\"errcode\":37}";
			posted.add(QQW + ":" + p.get("content"));
			return new JSONObject().put("ret", 0).put("msg", "ok").put("data", new JSONObject().put("id", String.valueOf(next++))).toString();
		}
		return null;
	}
}
