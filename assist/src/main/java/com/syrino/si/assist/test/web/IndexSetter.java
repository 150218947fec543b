package com.syrino.si.assist.test.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Tag &lt;$KEY .../&gt;: hands its "$" arguments ($KEY, $POSITION, $VAR...) to the other actions
 * of the same macro, e.g. $KEY="td[1][.='A001']" for a path //tr[./$KEY]/td[3]. A "value"
 * argument stands for $KEY.
 */
public class IndexSetter extends PageAction {

	@Override
	protected WebElement waitUntil(WebDriver drv) {
		// no element
		return null;
	}

	@Override
	protected void doCore(WebDriver drv, WebElement elm) {
		HashMap<String, Object> t_args = new HashMap<String, Object>(arg_map);
		if (!t_args.containsKey("$KEY") && t_args.containsKey("value")) {
			t_args.put("$KEY", t_args.get("value"));
		}
		for (Map.Entry<String, Object> entry : t_args.entrySet()) {
			// <$KEY="..."/> gives the attribute name "<$KEY".
			String t_key = entry.getKey().replaceFirst("^<", "");
			if (t_key.startsWith("$")) {
				setArg(t_key, toText(t_key, entry.getValue()));
			}
		}
	}

	/**
	 * The other actions read these values as String, while the markup parser may turn "[2]" into
	 * a list and "3" into a number. A position is given as "[n]".
	 */
	private static String toText(String key, Object value) {
		String t_str;
		if (value instanceof List) {
			List<?> t_list = (List<?>)value;
			t_str = "";
			for (Object t_obj : t_list) {
				t_str += (t_str.length() > 0 ? "," : "") + String.valueOf(t_obj);
			}
			t_str = "[" + t_str + "]";
		} else {
			t_str = String.valueOf(value);
		}
		if (key.equals("$POSITION") && !t_str.startsWith("[")) {
			t_str = "[" + t_str + "]";
		}
		return t_str;
	}

	@Override
	protected boolean hasPath() {
		return false;
	}
}
