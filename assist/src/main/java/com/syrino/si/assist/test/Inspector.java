package com.syrino.si.assist.test;

import java.util.ArrayList;

/**
 * Base of the generated TestInspector_&lt;id&gt; classes: their inspect() holds the code of an
 * assert, which reads the stored instances with getInstance and hands each inspected value to
 * asserting (the ASSERTING macro).<br>
 * A value is kept as text when it is null ("$null"), primitive, a wrapper, a number or a string, since the
 * criteria compare text; other objects are kept as they are. The primitive overloads are needed
 * because javassist does not box.
 */
public class Inspector {
	public ArrayList<Object> results = new ArrayList<Object>();

	public Inspector() {
	}

	/**
	 * Replaced by the code of the assert.
	 */
	public void inspect() {
	}

	/**
	 * An instance kept by the commands run so far, e.g. "7$1", or null.
	 */
	public Object getInstance(String key) {
		return Tool.getInstance(key);
	}

	public void asserting(int index, Object value) {
		Object t_val = value;
		if (value == null) {
			t_val = "$null";
		} else if ((Tool.isPrimitive2(value.getClass()) && !value.getClass().isArray()) || value instanceof Number) {
			t_val = String.valueOf(value);
		}
		while (results.size() <= index) {
			results.add(null);
		}
		results.set(index, t_val);
	}

	public void asserting(int index, int value) {
		asserting(index, (Object) Integer.valueOf(value));
	}

	public void asserting(int index, long value) {
		asserting(index, (Object) Long.valueOf(value));
	}

	public void asserting(int index, double value) {
		asserting(index, (Object) Double.valueOf(value));
	}

	public void asserting(int index, float value) {
		asserting(index, (Object) Float.valueOf(value));
	}

	public void asserting(int index, boolean value) {
		asserting(index, (Object) Boolean.valueOf(value));
	}

	public void asserting(int index, char value) {
		asserting(index, (Object) Character.valueOf(value));
	}

	public void asserting(int index, byte value) {
		asserting(index, (Object) Byte.valueOf(value));
	}

	public void asserting(int index, short value) {
		asserting(index, (Object) Short.valueOf(value));
	}
}
