// 替身：真实论坛服务器无法获得；本类在内存状态上实现 forum.* 与 user.* 接口（帖子、版块、账号、消息、收藏）。
package stub;

import static stub.Data.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * forum.* 与 user.* 方法
 */
final class ForumApi {

	static final String NONE = "null";
	static final int FLEA = 1488, WEDDING = 1353;

	static String call(String m, Req r) throws Exception {
		JSONObject me = r.me;
		switch (m) {
		case "user.clientLogin": {
			JSONObject u = userByName(r.s("username"));
			boolean ok = u != null && u.getString("password").equals(r.p.get("userpass"));
			return ok ? session(u).toString() : res(0, "用户名或密码错误", null);
		}
		case "user.clientLogout": // 注销 uid 的会话
			return sessions.values().removeIf(u -> u == r.i("uid", 0)) ? "1" : "0";
		case "user.clientRegister": {
			String name = r.s("username"), pass = r.s("userpass");
			if (name.isEmpty() || pass.isEmpty())
				return res(0, "用户名和密码不能为空", null);
			return userByName(name) != null ? res(-3, "用户名已被注册", null) : session(register(name, pass, r.s("email"))).toString();
		}
		case "user.getUserInfoById": {
			JSONObject u = users.get(r.i("uid", 0));
			return u == null ? res(0, "用户不存在", null) : user(u, u == me).put("result", 1).toString();
		}
		case "user.haveUnreadMsg":
			return String.valueOf(me == null ? 0 : unread(me));
		case "user.addFeedBack": {
			String msg = r.s("message");
			if (msg.isEmpty())
				return "0";
			Map<String, String> f = new HashMap<>();
			f.put("uid", me == null ? r.s("uid") : me.getString("uid"));
			f.put("username", me == null ? "" : me.getString("username"));
			f.put("message", msg);
			feedbacks.add(f);
			return "1";
		}
		case "user.updateUserInfo":
			if (me == null)
				return "0";
			me.put("bio", r.s("bio"));
			if (r.files.containsKey("avatar"))
				me.put("avatar", ForumServer.store(r.files.get("avatar"), r.fileNames.get("avatar")));
			return "1";
		case "user.getApiInfo":
			return new JSONObject().put("api", "bbs.php").put("version", seed.getJSONObject("version").getJSONObject("jiuzi").get("version"))
					.put("users", users.size()).put("threads", threads.size()).put("posts", posts.size()).put("sessions", sessions.size()).toString();
		case "forum.sendAndroidDeviceInfo": {
			Map<String, String> d = new HashMap<>(r.p);
			d.remove("method");
			devices.add(d);
			return "1";
		}
		case "forum.getLoadingImage": {
			JSONObject l = seed.getJSONObject("loading");
			return new JSONObject().put("img_url", l.get("img_url")).put("deadline", day(l.getInt("days"), "yyyyMMdd")).toString();
		}
		case "forum.getSlide": {
			JSONArray a = new JSONArray();
			for (JSONObject s : r.page(list(seed, "slides"), 10))
				a.put(s.has("tid") ? thread(threads.get(s.getInt("tid")), me).put("attachment", s.get("attachment"))
						: new JSONObject().put("subject", s.get("subject")).put("attachment", s.get("attachment"))
								.put("isad", "1").put("link", s.get("link")));
			return a.toString();
		}
		case "forum.IndexTopTitle":
			return thread(threads.get(seed.getInt("toptitle")), me).toString();
		case "forum.getThreadByType":
			return threads(r.page(byType(r.s("type")), 20), me);
		case "forum.getThread":
			return threads(r.page(find(r), 20), me);
		case "user.getThreadStatusById": {
			JSONObject t = threads.get(r.i("tid", 0));
			return t == null ? NONE : thread(t, me).toString();
		}
		case "forum.getPostListByTid":
			return posts(r, me);
		case "forum.get_post_total": {
			JSONObject t = threads.get(r.i("threadid", 0));
			return String.valueOf(t == null ? 0 : postsOf(t.getInt("tid")).size() - 1);
		}
		case "forum.getPicListByTid": {
			JSONArray a = new JSONArray();
			for (JSONObject p : postsOf(r.i("tid", 0)))
				for (String img : images(p.getString("message")))
					a.put(new JSONObject().put("attachment", "1".equals(r.s("thumb")) ? img + ".thumb.jpg" : img));
			return a.toString();
		}
		case "forum.getForum": {
			String k = r.s("k");
			int fup = r.i("fup", 0);
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject f : forums.values())
				if (k.isEmpty() ? f.getInt("fup") == fup : f.getInt("fup") != 0 && f.getString("name").contains(k))
					l.add(f);
			return forums(r.page(l, 20), me);
		}
		case "forum.getForumByType": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject f : forums.values())
				if (r.s("type").matches("hot|recom") && f.optInt(r.s("type")) == 1)
					l.add(f);
			return forums(r.page(l, 20), me);
		}
		case "forum.getonline": {
			String who = r.s("uid").isEmpty() ? r.s("deviceid") : r.s("uid");
			online.computeIfAbsent(r.s("fid"), k -> new java.util.HashSet<>()).add(who);
			return String.valueOf(online.get(r.s("fid")).size());
		}
		case "forum.getforumcanpost": {
			JSONObject f = forums.get(r.i("fid", 0));
			return f != null && f.optInt("canpost") == 1 && (me == null || canPost(me)) ? "1" : "0";
		}
		case "forum.addPost":
			return addPost(r, me);
		case "forum.UploadMoreImages":
			if (me == null)
				return res(0, "请先登录", null);
			return r.files.containsKey("pic[]") ? res(1, ForumServer.store(r.files.get("pic[]"), r.fileNames.get("pic[]")), null)
					: res(0, "没有收到图片", null);
		}
		return userCall(m, r);
	}

	/** 以下 user.* 需要登录；未登录时列表类返回错误对象，其余返回 "0" */
	private static String userCall(String m, Req r) throws Exception {
		JSONObject me = r.me;
		boolean list = m.matches("user\\.get(UserFavForum|UserFavThread|UserMsgList|SystemMsgInfo|UserListByMsg|MyMsgList|SysMsgList)");
		if (me == null && (list || m.matches("user\\.(updateUserFav(Forum|Thread)|sendUserMsg|delete(UserMsg|MsgById))")))
			return list ? res(-1, "请先登录", null) : "0";
		int uid = me == null ? 0 : me.getInt("uid");
		switch (m) {
		case "user.getUserFavForum": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject f : forums.values())
				if (has("ff", me, f.getInt("fid")))
					l.add(f);
			return forums(r.page(l, 20), me);
		}
		case "user.updateUserFavForum": {
			JSONObject f = forums.get(r.i("fid", 0));
			return f == null || f.getInt("fup") == 0 ? "0" : fav("ff:" + uid + ":" + f.getInt("fid"), r.s("action"));
		}
		case "user.updateUserFavThread":
			return threads.containsKey(r.i("tid", 0)) ? fav("ft:" + uid + ":" + r.i("tid", 0), r.s("action")) : "0";
		case "user.getUserFavThread": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject t : byLastpost(threads.values()))
				if (has("ft", me, t.getInt("tid")))
					l.add(t);
			return threads(r.page(l, 20), me);
		}
		case "user.getUserThread": {
			int who = r.i("uid", uid);
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject t : byLastpost(threads.values()))
				for (JSONObject p : postsOf(t.getInt("tid")))
					if (p.getInt("uid") == who) {
						l.add(t);
						break;
					}
			return threads(r.page(l, 20), me);
		}
		case "user.sendUserMsg": {
			JSONObject to = users.get(r.i("fuid", 0));
			String msg = r.s("message");
			if (to == null || to == me || msg.isEmpty())
				return "0";
			pms.add(new JSONObject().put("pmid", nextId++).put("from", uid).put("to", to.getInt("uid")).put("message", msg)
					.put("dateline", now()).put("read", false));
			return "1";
		}
		case "user.getMyMsgList":
		case "user.getUserListByMsg": {
			Map<Integer, List<JSONObject>> conv = new LinkedHashMap<>();
			for (JSONObject p : newest(pms))
				if (visible(p, uid))
					conv.computeIfAbsent(p.getInt("from") == uid ? p.getInt("to") : p.getInt("from"), k -> new ArrayList<>()).add(p);
			JSONArray a = new JSONArray();
			for (Map.Entry<Integer, List<JSONObject>> e : r.page(new ArrayList<>(conv.entrySet()), 20)) {
				JSONObject last = e.getValue().get(0);
				int read = 1;
				for (JSONObject p : e.getValue())
					read &= p.getInt("to") == uid && !p.getBoolean("read") ? 0 : 1;
				a.put(user(users.get(e.getKey()), false).put("pmid", String.valueOf(last.get("pmid")))
						.put("lastmessage", last.get("message")).put("lasttime", String.valueOf(last.get("dateline")))
						.put("msgs", String.valueOf(e.getValue().size())).put("messageread", read));
			}
			return a.toString();
		}
		case "user.getUserMsgList": {
			int f = r.i("fuid", 0);
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject p : newest(pms))
				if (visible(p, uid) && (p.getInt("from") == f || p.getInt("to") == f))
					l.add(p);
			List<JSONObject> page = new ArrayList<>(r.page(l, 20));
			java.util.Collections.reverse(page);
			JSONArray a = new JSONArray();
			for (JSONObject p : page) {
				a.put(message(users.get(p.getInt("from")), p, !p.getBoolean("read") && p.getInt("to") == uid));
				if (p.getInt("to") == uid)
					p.put("read", true);
			}
			return a.toString();
		}
		case "user.getSysMsgList": {
			JSONArray a = new JSONArray();
			for (JSONObject s : r.page(sysFor(me), 20))
				a.put(system().put("pmid", String.valueOf(s.get("pmid"))).put("lastmessage", s.get("message"))
						.put("lasttime", String.valueOf(s.get("dateline"))).put("msgs", "1")
						.put("messageread", rel.contains("sr:" + uid + ":" + s.get("pmid")) ? 1 : 0));
			return a.toString();
		}
		case "user.getSystemMsgInfo": {
			JSONArray a = new JSONArray();
			for (JSONObject s : sysFor(me))
				if (r.s("pmid").equals(s.getString("pmid")) && r.i("page", 0) == 0) {
					boolean isNew = rel.add("sr:" + uid + ":" + s.get("pmid")); // 读过即标为已读
					a.put(message(null, s, isNew));
				}
			return a.toString();
		}
		case "user.deleteUserMsg": {
			int f = r.i("fuid", 0), n = 0;
			for (JSONObject p : pms)
				if (visible(p, uid) && (p.getInt("from") == f || p.getInt("to") == f)) {
					p.put(p.getInt("from") == uid ? "delfrom" : "delto", true);
					n++;
				}
			return n > 0 ? "1" : "0";
		}
		case "user.deleteMsgById": {
			for (JSONObject p : pms)
				if (r.s("pmid").equals(p.getString("pmid")) && visible(p, uid)) {
					p.put(p.getInt("from") == uid ? "delfrom" : "delto", true);
					return "1";
				}
			for (JSONObject s : sysFor(me))
				if (r.s("pmid").equals(s.getString("pmid")))
					return rel.add("sd:" + uid + ":" + s.get("pmid")) ? "1" : "0";
			return "0";
		}
		}
		return null;
	}

	static JSONObject session(JSONObject u) throws JSONException {
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.put(key, u.getInt("uid"));
		return user(u, true).put("result", 1).put("session_key", key);
	}

	/** 新注册的用户：未绑定手机前 groupid 为 8（不能发言） */
	static JSONObject register(String name, String pass, String email) throws JSONException {
		int uid = 1;
		for (int k : users.keySet())
			uid = Math.max(uid, k + 1);
		JSONObject u = new JSONObject().put("uid", uid).put("username", name).put("password", pass).put("email", email)
				.put("groupid", 8).put("power", 10).put("gender", 0).put("mobile", "").put("bio", "").put("area", "")
				.put("credits", "0").put("points", "0").put("regdate", now());
		users.put(uid, u);
		return u;
	}

	static int unread(JSONObject u) throws JSONException {
		int uid = u.getInt("uid"), n = 0;
		for (JSONObject p : pms)
			n += p.getInt("to") == uid && !p.getBoolean("read") && !p.optBoolean("delto") ? 1 : 0;
		for (JSONObject s : sysFor(u))
			n += rel.contains("sr:" + uid + ":" + s.get("pmid")) ? 0 : 1;
		return n;
	}

	private static boolean canPost(JSONObject u) {
		return u.optInt("groupid") != 8 || !u.optString("mobile").isEmpty();
	}

	private static String addPost(Req r, JSONObject me) throws Exception {
		if (me == null)
			return res(0, "请先登录", null);
		if (!canPost(me))
			return res(0, "您的账户未激活或被禁止发言", null);
		StringBuilder msg = new StringBuilder(r.s("message"));
		for (String img : r.s("image").split(","))
			if (!img.isBlank())
				msg.append("<br/><img src=\"").append(img.trim()).append("\" />");
		if (msg.length() == 0)
			return res(0, "内容不能为空", null);
		int uid = me.getInt("uid");
		if (!r.s("tid").isEmpty()) {
			JSONObject t = threads.get(r.i("tid", 0));
			if (t == null)
				return res(0, "主题不存在", null);
			String quote = "";
			for (JSONObject p : posts)
				if (r.s("pid").equals(p.getString("pid")))
					quote = users.get(p.getInt("uid")).getString("username") + "：" + p.getString("message").replaceAll("<[^>]*>", "");
			JSONObject p = Data.addPost(t.getInt("tid"), uid, msg.toString(), quote, now());
			return res(1, "回复成功", new JSONObject().put("tid", String.valueOf(t.get("tid"))).put("pid", String.valueOf(p.get("pid"))));
		}
		JSONObject f = forums.get(r.i("fid", 0));
		if (f == null || f.optInt("canpost") != 1)
			return res(0, "该版块不允许发帖", null);
		if (r.s("subject").isEmpty())
			return res(0, "标题不能为空", null);
		int tid = nextId++;
		JSONObject t = new JSONObject().put("tid", tid).put("fid", f.getInt("fid")).put("subject", r.s("subject"))
				.put("views", 0).put("dateline", now());
		if (!tagName(f, r.s("typeid")).isEmpty())
			t.put("typeid", r.s("typeid"));
		Data.addPost(tid, uid, msg.toString(), "", now());
		threads.put(tid, t);
		return res(1, "发帖成功", thread(t, me));
	}

	/** 帖子楼层；读帖权限不足或主题不存在时楼层为空 */
	private static String posts(Req r, JSONObject me) throws JSONException {
		JSONObject t = threads.get(r.i("tid", 0)), o = new JSONObject().put("total", 0).put("isfav", 0);
		if (t == null || (me == null ? 0 : me.optInt("power")) < t.optInt("power"))
			return o.put("posts", new JSONArray()).toString();
		int tid = t.getInt("tid");
		List<JSONObject> all = postsOf(tid), l = new ArrayList<>();
		for (JSONObject p : all)
			if (r.s("startuid").isEmpty() || r.s("startuid").equals(p.getString("uid")))
				l.add(p);
		if (r.i("page", 0) == 0)
			t.put("views", t.getInt("views") + 1);
		JSONArray a = new JSONArray();
		for (JSONObject p : r.page(l, 20)) {
			JSONObject u = users.get(p.getInt("uid"));
			int pos = all.indexOf(p) + 1;
			a.put(new JSONObject().put("pid", String.valueOf(p.get("pid"))).put("tid", String.valueOf(tid))
					.put("subject", pos == 1 ? t.get("subject") : "").put("message", p.get("message"))
					.put("position", String.valueOf(pos)).put("dateline", p.get("dateline")).put("quote", p.get("quote"))
					.put("authorid", u.get("uid")).put("author", u.get("username")).put("avatar", avatar(u)));
		}
		return o.put("total", l.size()).put("isfav", has("ft", me, tid) ? 1 : 0)
				.put("forum", forum(forums.get(t.getInt("fid")), me)).put("posts", a).toString();
	}

	/** 按类型取主题：index/hot/cityhotspot/new 取普通版块（不含跳蚤市场与婚庆宝），其余按种子中的 type */
	private static List<JSONObject> byType(String type) {
		boolean all = type.matches("index|hot|cityhotspot|new");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject t : threads.values())
			if (all ? t.optInt("fid") != FLEA && t.optInt("fid") != WEDDING : type.equals(t.optString("type")))
				l.add(t);
		if (type.matches("hot|cityhotspot"))
			l.sort(Comparator.comparingInt((JSONObject t) -> t.optInt("views") + 10 * postsOf(t.optInt("tid")).size()).reversed());
		else
			l.sort(Comparator.comparingLong((JSONObject t) -> type.equals("index") ? lastpost(t) : t.optLong("dateline")).reversed());
		return l;
	}

	/** forum.getThread：按版块（type=top 只取置顶）、跳蚤市场分类 c_id、关键词 k/keyword 过滤 */
	private static List<JSONObject> find(Req r) throws JSONException {
		String fid = r.s("fid"), c = r.s("c_id"), q = r.s("k").isEmpty() ? r.s("keyword") : r.s("k");
		String all = seed.getJSONObject("flea_all").getString("c_id");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject t : byLastpost(threads.values()))
			if ((fid.isEmpty() || fid.equals(t.getString("fid"))) && (!"top".equals(r.s("type")) || t.optInt("top") == 1)
					&& (c.isEmpty() || c.equals(all) || c.equals(t.optString("typeid")))
					&& (q.isEmpty() || t.getString("subject").contains(q) || postsOf(t.getInt("tid")).get(0).getString("message").contains(q)))
				l.add(t);
		l.sort(Comparator.comparingInt((JSONObject t) -> -t.optInt("top")));
		return l;
	}

	private static List<JSONObject> byLastpost(java.util.Collection<JSONObject> c) {
		List<JSONObject> l = new ArrayList<>(c);
		l.sort(Comparator.comparingLong(Data::lastpost).reversed());
		return l;
	}

	private static List<JSONObject> newest(List<JSONObject> c) {
		List<JSONObject> l = new ArrayList<>(c);
		l.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("dateline")).thenComparingInt(p -> p.optInt("pmid")).reversed());
		return l;
	}

	private static String threads(List<JSONObject> l, JSONObject me) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject t : l)
			a.put(thread(t, me));
		return a.toString();
	}

	private static String forums(List<JSONObject> l, JSONObject me) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject f : l)
			a.put(forum(f, me));
		return a.toString();
	}

	private static String fav(String key, String action) {
		if ("add".equals(action) || "true".equals(action))
			rel.add(key);
		else
			rel.remove(key);
		return "1";
	}

	private static boolean visible(JSONObject p, int uid) {
		return p.optInt("from") == uid && !p.optBoolean("delfrom") || p.optInt("to") == uid && !p.optBoolean("delto");
	}

	/** 发给该用户（to=uid）或全体（to=0）且未删除的系统消息，新的在前 */
	private static List<JSONObject> sysFor(JSONObject u) {
		int uid = u.optInt("uid");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject s : newest(sys))
			if ((s.optInt("to") == 0 || s.optInt("to") == uid) && !rel.contains("sd:" + uid + ":" + s.optInt("pmid")))
				l.add(s);
		return l;
	}

	private static JSONObject system() throws JSONException {
		return new JSONObject().put("uid", "0").put("username", "系统消息").put("avatar", IMG + "avatar/0_80x80.png");
	}

	private static JSONObject message(JSONObject from, JSONObject p, boolean isNew) throws JSONException {
		JSONObject o = from == null ? system() : user(from, false);
		return o.put("message", p.get("message")).put("dateline", String.valueOf(p.get("dateline")))
				.put("pmid", String.valueOf(p.get("pmid"))).put("isnew", String.valueOf(isNew));
	}
}
