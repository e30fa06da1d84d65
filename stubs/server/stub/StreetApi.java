// 替身：真实论坛服务器无法获得；本类在内存状态上实现街拍（streetmate.*）、广场服务（new.*、便民电话）、手机绑定与第三方账号接口。
package stub;

import static stub.Data.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * streetmate.*、new.*、便民电话、手机绑定、第三方账号
 */
final class StreetApi {

	private static final Random RANDOM = new Random();
	private static final Set<String> MINE = Set.of("streetmate.UploadsImages", "streetmate.SpecialComment", "streetmate.SpecialPraise",
			"streetmate.DeleteSpecialPraise", "streetmate.DeleteMyPic", "streetmate.BoundMobile", "streetmate.CheckMobileYzm",
			"streetmate.ChangeBoundMobile", "streetmate_test.UnBoundMobile");
	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	static String call(String m, Req r) throws Exception {
		JSONObject me = r.me;
		switch (m) {
		case "streetmate.getTags":
			return new JSONArray(list(seed, "tags")).toString();
		case "streetmate.getSpecialTitleTagList": {
			JSONArray a = new JSONArray();
			for (JSONObject s : list(seed, "specials"))
				if (s.getInt("end") >= 0)
					a.put(new JSONObject().put("activeid", s.get("activeid")).put("titletag", s.get("titletag")));
			return a.toString();
		}
		case "streetmate.getAllSpecialList": {
			JSONArray a = new JSONArray();
			for (JSONObject s : r.page(list(seed, "specials"), 20))
				a.put(special(s));
			return a.toString();
		}
		case "streetmate.getSpecialInfo": {
			JSONObject s = findSpecial(r.s("activeid"));
			return s == null ? ForumApi.NONE : special(s).toString();
		}
		case "streetmate.getMySpecialList":
			return me == null ? res(-1, "请先登录", null) : atlas(r, "uid", me.getString("uid"));
		case "streetmate.getSpecialAllPicList":
			return atlas(r, "activeid", r.s("activeid"));
		case "streetmate.getAllPicsList":
			return atlas(r, "tags", r.s("tagid").equals("0") ? "" : r.s("tagid"));
		case "streetmate.getPicInfo": {
			JSONObject p = pic(r), u = p == null ? null : users.get(p.getInt("uid")), s = p == null ? null : findSpecial(p.optString("activeid"));
			if (p == null)
				return ForumApi.NONE;
			int cid = p.getInt("contentid"), n = 0;
			for (JSONObject c : comments)
				n += c.getInt("contentid") == cid ? 1 : 0;
			return new JSONObject().put("content_id", String.valueOf(cid)).put("content", p.get("message"))
					.put("tagname", tagNames(p)).put("activeid", p.optString("activeid"))
					.put("activename", s == null ? "" : s.get("title")).put("titletag", s == null ? "" : s.get("titletag"))
					.put("userid", String.valueOf(u.get("uid"))).put("username", u.get("username")).put("images", avatar(u))
					.put("dateline", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(p.getLong("dateline") * 1000)))
					.put("commentnum", String.valueOf(n)).put("agree", String.valueOf(likes(cid)))
					.put("isagree", has("lk", me, cid) ? "1" : "0").put("b_image", p.get("image")).toString();
		}
		case "streetmate.GetSpecialComment": {
			List<JSONObject> l = new ArrayList<>();
			for (int i = comments.size() - 1; i >= 0; i--)
				if (r.s("contentid").equals(comments.get(i).getString("contentid")))
					l.add(comments.get(i));
			JSONArray a = new JSONArray();
			for (JSONObject c : r.page(l, 20)) {
				JSONObject u = users.get(c.getInt("uid"));
				a.put(new JSONObject().put("id", String.valueOf(c.get("id"))).put("userid", String.valueOf(u.get("uid")))
						.put("username", u.get("username")).put("avatar", avatar(u)).put("content", c.get("content"))
						.put("dateline", String.valueOf(c.get("dateline"))));
			}
			return a.toString();
		}
		case "forum.getServicePhoneCategories":
			return new JSONArray(list(seed, "phonecats")).toString();
		case "forum.getServicePhoneList":
			return new JSONArray(filter(r, "phones", "name")).toString();
		case "new.getFleaMarketCategories": {
			List<JSONObject> l = new ArrayList<>(List.of(seed.getJSONObject("flea_all")));
			JSONArray tags = forums.get(ForumApi.FLEA).getJSONArray("tags");
			for (int i = 0; i < tags.length(); i++)
				l.add(new JSONObject().put("c_id", tags.getJSONObject(i).get("typeid")).put("c_name", tags.getJSONObject(i).get("typename")));
			return new JSONArray(r.page(l, 20)).toString();
		}
		case "new.getPreferentialCategories":
			return new JSONArray(r.page(list(seed, "pcats"), 20)).toString();
		case "new.getPreferentialList": {
			JSONArray a = new JSONArray();
			for (JSONObject s : filter(r, "shops", "shopname"))
				a.put(shop(s, me));
			return a.toString();
		}
		case "new.getPreferentialDetail":
			for (JSONObject s : list(seed, "shops"))
				if (s.getString("s_id").equals(r.s("id")))
					return shop(s, me).toString();
			return ForumApi.NONE;
		case "new.favPreferential": {
			if (me == null)
				return res(0, "请先登录", null);
			String key = "fs:" + me.get("uid") + ":" + r.s("s_id");
			boolean exists = false;
			for (JSONObject s : list(seed, "shops"))
				exists |= s.getString("s_id").equals(r.s("s_id"));
			if (!exists)
				return res(0, "商户不存在", null);
			if ("1".equals(r.s("op_type")))
				return rel.add(key) ? res(1, "收藏成功", null) : res(0, "您已收藏过该商户", null);
			return rel.remove(key) ? res(1, "已取消收藏", null) : res(0, "您未收藏该商户", null);
		}
		case "user.getMyPreferentialList": {
			if (me == null)
				return res(-1, "请先登录", null);
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject s : list(seed, "shops"))
				if (has("fs", me, s.getString("s_id")))
					l.add(s);
			JSONArray a = new JSONArray();
			for (JSONObject s : r.page(l, 20))
				a.put(shop(s, me));
			return a.toString();
		}
		case "new.getWeatherInfo": {
			JSONObject w = seed.getJSONObject("weather").optJSONObject(r.s("city_id"));
			if (w == null)
				return ForumApi.NONE;
			w = new JSONObject(w.toString()).put("d1_date_info", day(0, "yyyy年M月d日"));
			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
			for (int d = 1; d <= 5; d++)
				w.put("d" + d + "_week", WEEK[(today + d - 1) % 7]);
			return w.toString();
		}
		case "user.thirdPlatformBound":
		case "user.thirdPlatformBindCF":
			return third(m, r);
		}
		if (!MINE.contains(m))
			return null;
		return me == null ? res(0, "请先登录", null) : mine(m, r, me);
	}

	/** 需要登录的操作 */
	private static String mine(String m, Req r, JSONObject me) throws Exception {
		String mobile = me.getString("mobile");
		switch (m) {
		case "streetmate.UploadsImages": {
			JSONObject s = findSpecial(r.s("activeid"));
			if (!r.files.containsKey("pic[]"))
				return res(0, "请选择图片", null);
			if (s != null && s.getInt("end") < 0)
				return res(0, "活动已结束", null);
			if (s != null && "1".equals(s.getString("isneedmobile")) && mobile.isEmpty())
				return res(0, "参加该活动需要先绑定手机", null);
			JSONArray tags = new JSONArray();
			for (String t : r.s("tagsid").split(","))
				if (!tagName(t.trim()).isEmpty() && !t.trim().equals("0"))
					tags.put(t.trim());
			int id = nextId++;
			pics.add(new JSONObject().put("contentid", id).put("uid", me.get("uid")).put("message", r.s("message")).put("tags", tags)
					.put("activeid", s == null ? "" : s.get("activeid")).put("dateline", now())
					.put("image", ForumServer.store(r.files.get("pic[]"), r.fileNames.get("pic[]"))));
			return res(1, "上传成功", String.valueOf(id));
		}
		case "streetmate.SpecialComment": {
			JSONObject p = pic(r);
			if (p == null || r.s("content").isEmpty())
				return res(0, p == null ? "照片不存在" : "评论内容不能为空", null);
			comments.add(new JSONObject().put("id", nextId++).put("contentid", p.get("contentid")).put("uid", me.get("uid"))
					.put("content", r.s("content")).put("dateline", now()));
			return res(1, "评论成功", null);
		}
		case "streetmate.SpecialPraise":
			if (pic(r) == null)
				return res(0, "照片不存在", null);
			return rel.add("lk:" + me.get("uid") + ":" + r.s("contentid")) ? res(1, "赞成功", null) : res(0, "您已经赞过了", null);
		case "streetmate.DeleteSpecialPraise":
			return rel.remove("lk:" + me.get("uid") + ":" + r.s("contentid")) ? res(1, "已取消赞", null) : res(0, "您还没有赞过", null);
		case "streetmate.DeleteMyPic": {
			JSONObject p = pic(r);
			if (p == null || p.getInt("uid") != me.getInt("uid"))
				return res(0, "只能删除自己的照片", null);
			pics.remove(p);
			return res(1, "删除成功", null);
		}
		case "streetmate.BoundMobile": {
			String to = r.s("mobile");
			if (!to.matches("1\\d{10}"))
				return res(0, "手机号码格式不正确", null);
			if ("1".equals(r.s("ischange")) && (mobile.isEmpty() || !r.s("oldmobile").equals(mobile)))
				return res(0, "原绑定手机号不正确", null);
			for (JSONObject u : users.values())
				if (to.equals(u.getString("mobile")))
					return res(0, u == me ? "该手机号已绑定到您的账号" : "该手机号已被其他账号绑定", null);
			sms.put(to, String.format("%06d", RANDOM.nextInt(1000000)));
			return res(1, "验证码已发送至" + to, null);
		}
		case "streetmate.CheckMobileYzm":
			return bind(me, r.s("mobile"), r.s("mobile_yzm"), "绑定成功");
		case "streetmate.ChangeBoundMobile":
			if (mobile.isEmpty() || !r.s("oldmobile").equals(mobile))
				return res(0, "原绑定手机号不正确", null);
			return bind(me, r.s("newmobile"), r.s("mobile_yzm"), "更换绑定成功");
		default: // streetmate_test.UnBoundMobile
			if (mobile.isEmpty() || !mobile.equals(r.s("mobile")))
				return res(0, "该手机号未绑定到您的账号", null);
			me.put("mobile", "");
			return res(1, "解绑成功", null);
		}
	}

	/** 校验短信验证码后把手机号绑定到当前用户，data 为手机号 */
	private static String bind(JSONObject me, String mobile, String code, String ok) throws JSONException {
		if (code.isEmpty() || !code.equals(sms.get(mobile)))
			return res(0, "验证码错误", null);
		for (JSONObject u : users.values())
			if (u != me && mobile.equals(u.getString("mobile")))
				return res(0, "该手机号已被其他账号绑定", null);
		sms.remove(mobile);
		me.put("mobile", mobile);
		return res(1, ok, mobile);
	}

	/** 第三方账号：是否已绑定、绑定已有账号（bind_type=0）或新建账号（bind_type=1）；成功时 data 为登录后的用户 */
	private static String third(String m, Req r) throws Exception {
		String key = r.s("t_type") + ":" + r.s("t_id");
		if (r.s("t_type").isEmpty() || r.s("t_id").isEmpty())
			return res(0, "缺少第三方账号", null);
		if (m.equals("user.thirdPlatformBound"))
			return binds.containsKey(key) ? res(1, "已绑定", ForumApi.session(users.get(binds.get(key)))) : res(0, "未绑定", null);
		JSONObject u = userByName(r.s("username"));
		if ("0".equals(r.s("bind_type"))) {
			if (u == null || !u.getString("password").equals(r.s("password")))
				return res(0, "用户名或密码错误", null);
		} else if (u != null || r.s("username").isEmpty())
			return res(0, u != null ? "用户名已被注册" : "用户名不能为空", null);
		else {
			u = ForumApi.register(r.s("username"), r.s("password").isEmpty() ? Long.toHexString(RANDOM.nextLong()) : r.s("password"), "");
			if (!r.s("avatar").isEmpty())
				u.put("avatar", r.s("avatar"));
		}
		binds.put(key, u.getInt("uid"));
		return res(1, "绑定成功", ForumApi.session(u));
	}

	private static JSONObject findSpecial(String activeid) throws JSONException {
		for (JSONObject s : list(seed, "specials"))
			if (s.getString("activeid").equals(activeid))
				return s;
		return null;
	}

	private static JSONObject special(JSONObject s) throws JSONException {
		int n = 0;
		for (JSONObject p : pics)
			n += s.getString("activeid").equals(p.optString("activeid")) ? 1 : 0;
		return new JSONObject().put("activeid", s.get("activeid")).put("title", s.get("title")).put("titletag", s.get("titletag"))
				.put("content", s.get("content")).put("b_image", s.get("image")).put("starttime", day(s.getInt("start"), "yyyy-MM-dd"))
				.put("endtime", day(s.getInt("end"), "yyyy-MM-dd")).put("isend", s.getInt("end") < 0 ? "1" : "0")
				.put("isneedmobile", s.get("isneedmobile")).put("count", String.valueOf(n));
	}

	private static JSONObject pic(Req r) {
		for (JSONObject p : pics)
			if (p.optString("contentid").equals(r.s("contentid")))
				return p;
		return null;
	}

	/** 照片列表（新的在前，同一秒上传的按 id）：按上传者 uid、活动 activeid 或标签 tags 过滤，值为空不过滤 */
	private static String atlas(Req r, String key, String value) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject p : pics)
			if (value.isEmpty() || (key.equals("tags") ? p.getJSONArray("tags").toString().contains("\"" + value + "\"") : value.equals(p.optString(key))))
				l.add(p);
		l.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("dateline")).thenComparingLong(p -> p.optLong("contentid")).reversed());
		JSONArray a = new JSONArray();
		for (JSONObject p : r.page(l, 30)) {
			String tag = p.getJSONArray("tags").optString(0);
			a.put(new JSONObject().put("contentid", p.getString("contentid")).put("s_image", p.get("image"))
					.put("tagid", tag).put("tagname", tagName(tag)).put("activeid", p.optString("activeid")));
		}
		return a.toString();
	}

	private static String tagName(String tagid) throws JSONException {
		for (JSONObject t : list(seed, "tags"))
			if (t.getString("tagid").equals(tagid))
				return t.getString("tagname");
		return "";
	}

	private static String tagNames(JSONObject p) throws JSONException {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < p.getJSONArray("tags").length(); i++)
			b.append(i > 0 ? " " : "").append(tagName(p.getJSONArray("tags").getString(i)));
		return b.toString();
	}

	private static int likes(int contentid) {
		int n = 0;
		for (String s : rel)
			n += s.startsWith("lk:") && s.endsWith(":" + contentid) ? 1 : 0;
		return n;
	}

	/** 便民电话或优惠商户：按分类 c_id（空或 "0" 为全部）与名称关键词过滤并分页 */
	private static List<JSONObject> filter(Req r, String key, String name) throws JSONException {
		String c = r.s("c_id");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : list(seed, key))
			if ((c.isEmpty() || c.equals("0") || c.equals(o.getString("c_id"))) && o.getString(name).contains(r.s("keyword")))
				l.add(o);
		return r.page(l, 20);
	}

	private static JSONObject shop(JSONObject s, JSONObject me) throws JSONException {
		s.remove("c_id");
		return s.put("pic", IMG + "shop/" + s.get("s_id") + "_200x150.png").put("endtime", day((Integer) s.remove("days"), "yyyy-MM-dd"))
				.put("faved", has("fs", me, s.get("s_id")) ? 1 : 0);
	}
}
