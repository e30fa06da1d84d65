// 替身：真实论坛服务器无法获得；本类是替身服务器收到的一次请求（GBK 参数、上传的文件、会话用户）。
package stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 一次请求的参数
 */
final class Req {

	final Map<String, String> p = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, String> fileNames = new HashMap<>();
	/** session_key 对应的登录用户，未登录为 null */
	JSONObject me;

	String s(String k) {
		String v = p.get(k);
		return v == null ? "" : v.trim();
	}

	int i(String k, int def) {
		try {
			return Integer.parseInt(s(k));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** 按 perpage/page（从 0 开始）取一页 */
	<T> List<T> page(List<T> all, int defPer) {
		int per = Math.max(1, i("perpage", defPer)), from = Math.max(0, i("page", 0)) * per;
		return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + per));
	}
}
