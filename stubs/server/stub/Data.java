// 替身：真实论坛服务器无法获得；本类保存替身服务器的内存状态（由 seed.json 载入）并把实体写成客户端模型解析的 JSON。
package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 替身服务器的状态：用户、会话、版块、帖子、消息、图片、收藏等
 */
final class Data {

	static final String IMG = "http://img.forum-app.example/";
	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*src=\"([^\"]+)\"");

	static JSONObject seed;
	static final Map<Integer, JSONObject> users = new LinkedHashMap<>();
	static final Map<String, Integer> sessions = new HashMap<>();
	static final Map<Integer, JSONObject> forums = new LinkedHashMap<>();
	static final Map<Integer, JSONObject> threads = new LinkedHashMap<>();
	static final List<JSONObject> posts = new ArrayList<>(), pms = new ArrayList<>(), sys = new ArrayList<>(),
			pics = new ArrayList<>(), comments = new ArrayList<>(), notices = new ArrayList<>();
	/** 关系："ft:uid:tid" 收藏帖，"ff:uid:fid" 收藏版，"fs:uid:s_id" 收藏商户，"lk:uid:contentid" 赞，"sr:uid:pmid"/"sd:uid:pmid" 系统消息已读/已删 */
	static final Set<String> rel = new HashSet<>();
	/** 第三方账号 "类型:id" → uid */
	static final Map<String, Integer> binds = new HashMap<>();
	/** 短信替身：手机号 → 最近发出的验证码 */
	static final Map<String, String> sms = new HashMap<>();
	static final Map<String, byte[]> uploads = new HashMap<>();
	static final Map<String, Set<String>> online = new HashMap<>();
	static final List<Map<String, String>> devices = new ArrayList<>(), feedbacks = new ArrayList<>();
	/** 服务器日志：收到的请求行（方法与地址） */
	static final List<String> log = new ArrayList<>();
	static int nextId;

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** 距今 offset 天的日期（日历日期取真实时间） */
	static String day(int offset, String format) {
		return new SimpleDateFormat(format).format(new Date(new Date().getTime() + offset * 86400000L));
	}

	static String res(int result, String msg, Object data) throws JSONException {
		JSONObject o = new JSONObject().put("result", result).put("msg", msg);
		return (data == null ? o : o.put("data", data)).toString();
	}

	static void load(JSONObject s) throws JSONException {
		seed = s;
		for (Map<?, ?> m : List.of(users, forums, threads, sessions, binds, sms, uploads, online))
			m.clear();
		for (java.util.Collection<?> c : List.of(posts, pms, sys, pics, comments, notices, devices, feedbacks, rel, log))
			c.clear();
		nextId = 10000;
		for (JSONObject u : list(s, "users")) {
			u.put("regdate", now() - u.getInt("regdays") * 86400L);
			users.put(u.getInt("uid"), u);
		}
		for (JSONObject f : list(s, "forums"))
			forums.put(f.getInt("fid"), f);
		for (JSONObject t : list(s, "threads")) {
			JSONArray ps = (JSONArray) t.remove("posts");
			long first = ago(t.getInt("ago"));
			for (int i = 0; i < ps.length(); i++) {
				JSONArray p = ps.getJSONArray(i);
				addPost(t.getInt("tid"), p.getInt(0), p.getString(1), "", p.length() > 2 ? ago(p.getInt(2)) : first);
			}
			threads.put(t.getInt("tid"), t.put("dateline", first));
		}
		for (JSONObject m : list(s, "pms"))
			pms.add(m.put("pmid", nextId++).put("dateline", ago(m.getInt("ago"))).put("read", m.optBoolean("read")));
		for (JSONObject m : list(s, "sysmsgs"))
			sys.add(m.put("pmid", nextId++).put("dateline", ago(m.getInt("ago"))));
		for (JSONObject p : list(s, "pics")) {
			int id = pics.size() + 1;
			pics.add(p.put("contentid", id).put("image", IMG + "pic/" + id + "_480x480.png").put("dateline", ago(p.getInt("ago"))));
		}
		for (JSONObject c : list(s, "comments"))
			comments.add(c.put("id", nextId++).put("dateline", ago(c.getInt("ago"))));
		JSONArray a = s.getJSONArray("likes");
		for (int i = 0; i < a.length(); i++)
			rel.add("lk:" + a.getJSONArray(i).getInt(1) + ":" + a.getJSONArray(i).getInt(0));
		a = s.getJSONArray("faved_shops");
		for (int i = 0; i < a.length(); i++)
			rel.add("fs:" + a.getJSONArray(i).getInt(0) + ":" + a.getJSONArray(i).getString(1));
	}

	static long ago(int minutes) {
		return now() - minutes * 60L;
	}

	static List<JSONObject> list(JSONObject o, String key) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = o.getJSONArray(key);
		for (int i = 0; i < a.length(); i++)
			l.add(new JSONObject(a.getJSONObject(i).toString()));
		return l;
	}

	static JSONObject addPost(int tid, int uid, String message, String quote, long dateline) throws JSONException {
		JSONObject p = new JSONObject().put("pid", nextId++).put("tid", tid).put("uid", uid).put("message", message)
				.put("quote", quote).put("dateline", dateline);
		posts.add(p);
		return p;
	}

	static List<JSONObject> postsOf(int tid) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject p : posts)
			if (p.optInt("tid") == tid)
				l.add(p);
		return l;
	}

	static List<String> images(String html) {
		List<String> l = new ArrayList<>();
		for (Matcher m = IMG_SRC.matcher(html); m.find();)
			l.add(m.group(1));
		return l;
	}

	static JSONObject userByName(String name) {
		for (JSONObject u : users.values())
			if (u.optString("username").equals(name))
				return u;
		return null;
	}

	static String avatar(JSONObject u) {
		return u.optString("avatar", IMG + "avatar/" + u.optInt("uid") + "_80x80.png");
	}

	static boolean has(String kind, JSONObject me, Object id) {
		return me != null && rel.contains(kind + ":" + me.optInt("uid") + ":" + id);
	}

	static int count(String prefix) {
		int n = 0;
		for (String s : rel)
			n += s.startsWith(prefix) ? 1 : 0;
		return n;
	}

	/** 用户资料；self 为本人时带上邮箱、手机与统计 */
	static JSONObject user(JSONObject u, boolean self) throws JSONException {
		int uid = u.getInt("uid");
		int n = 0;
		long last = 0;
		for (JSONObject p : posts)
			if (p.optInt("uid") == uid) {
				n++;
				last = Math.max(last, p.optLong("dateline"));
			}
		JSONObject o = new JSONObject().put("uid", String.valueOf(uid)).put("username", u.get("username"))
				.put("avatar", avatar(u)).put("gender", u.get("gender")).put("groupid", u.get("groupid"))
				.put("power", u.get("power")).put("regdate", u.get("regdate")).put("bio", u.get("bio"))
				.put("area", u.get("area")).put("credits", u.get("credits")).put("points", u.get("points"))
				.put("posts", n).put("lastpost", String.valueOf(last)).put("ismobile", u.optString("mobile").isEmpty() ? 0 : 1);
		if (self)
			o.put("email", u.get("email")).put("mobile", u.get("mobile")).put("favthreads", count("ft:" + uid + ":"))
					.put("favforums", count("ff:" + uid + ":")).put("msgs", ForumApi.unread(u));
		return o;
	}

	static String tagName(JSONObject f, String typeid) {
		JSONArray tags = f.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); i++)
			if (tags.optJSONObject(i).optString("typeid").equals(typeid))
				return tags.optJSONObject(i).optString("typename");
		return "";
	}

	static JSONObject thread(JSONObject t, JSONObject me) throws JSONException {
		int tid = t.getInt("tid");
		List<JSONObject> ps = postsOf(tid);
		JSONObject f = forums.get(t.getInt("fid")), a = users.get(ps.get(0).getInt("uid"));
		List<String> imgs = images(ps.get(0).getString("message"));
		return new JSONObject().put("tid", String.valueOf(tid)).put("fid", t.getInt("fid")).put("fname", f.get("name"))
				.put("subject", t.get("subject")).put("tag", tagName(f, t.optString("typeid")))
				.put("author", a.get("username")).put("authorid", String.valueOf(a.get("uid")))
				.put("dateline", String.valueOf(t.get("dateline"))).put("views", String.valueOf(t.get("views")))
				.put("replies", String.valueOf(ps.size() - 1)).put("isfav", has("ft", me, tid) ? 1 : 0)
				.put("power", t.optInt("power")).put("attachment", imgs.isEmpty() ? "0" : imgs.get(0))
				.put("url", "http://bbs.forum.example/showthread.php?threadid=" + tid);
	}

	static long lastpost(JSONObject t) {
		long l = 0;
		for (JSONObject p : postsOf(t.optInt("tid")))
			l = Math.max(l, p.optLong("dateline"));
		return l;
	}

	static JSONObject forum(JSONObject f, JSONObject me) throws JSONException {
		int fid = f.getInt("fid"), th = 0, ps = 0, today = 0, child = 0;
		for (JSONObject t : threads.values())
			if (t.getInt("fid") == fid) {
				th++;
				for (JSONObject p : postsOf(t.getInt("tid"))) {
					ps++;
					today += p.getLong("dateline") > now() - 86400 ? 1 : 0;
				}
			}
		for (JSONObject c : forums.values())
			child += c.getInt("fup") == fid ? 1 : 0;
		JSONObject o = new JSONObject().put("fid", String.valueOf(fid)).put("name", f.get("name"))
				.put("threads", String.valueOf(th)).put("posts", String.valueOf(ps)).put("todayposts", String.valueOf(today))
				.put("haschild", child > 0 ? 1 : 0).put("isfav", has("ff", me, fid) ? 1 : 0);
		if (f.has("tags"))
			o.put("tags", f.get("tags"));
		return o;
	}

}
