package com.syrino.si.assist.test.js;

import java.util.HashMap;

/**
 * Driver for JsTester. 
 * Interface for running Javascript
 */
public interface JSDriver {

	/**
	 * load js-support files for pre-load
	 * 
	 * @param map
	 *            includes=<array>, jsname=<string> ,htmlname=<string>
	 */
	public boolean load(HashMap<String, Object> map);

	/**
	 * exec javascript
	 * 
	 * @param js
	 *            script to execute
	 */
	public boolean execute(String js);

	/**
	 * reset javascript.
	 */
	public void reset();

	/**
	 * quit javascript/html driver
	 */
	public void quit();

}
