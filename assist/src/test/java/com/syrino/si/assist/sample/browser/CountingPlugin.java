package com.syrino.si.assist.sample.browser;

import com.syrino.si.assist.test.gui.plugins.DefaultPlugin;

import java.util.HashMap;

/**
 * A plugin of the environment's list: each edit of its properties counts up "edits".
 */
public class CountingPlugin extends DefaultPlugin {
	/** The properties the last initProperties was given. */
	public static HashMap<String, String> s_props;

	@Override
	public void editProperties(HashMap<String, String> t_props) {
		t_props.put("edits", Integer.toString(Integer.parseInt(t_props.getOrDefault("edits", "0")) + 1));
	}

	@Override
	public void initProperties(HashMap<String, String> t_props) {
		s_props = t_props;
	}
}
