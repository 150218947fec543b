/*
 * Wraps a javassist CtClass and turns its declared methods, constructors and fields into string
 * maps, and walks its superclass and interface chains. In the method and constructor maps, each
 * key starts with the member's zero-padded three-digit index, so one member's entries share a
 * prefix such as 000_. When the fake flag is set, field listing and field-type lookup also read
 * fake method records for this class and Tool.version from Tool._db(). Superclass wrappers inherit
 * the flag; interface wrappers never do.
 */
package com.syrino.si.assist.test;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;

public class ClassOutLine {	
	private CtClass m_class = null;
	private boolean is_fake = false;
	
	public CtClass		getCtClass() { return this.m_class; }
	
	public ClassOutLine(CtClass ctc, boolean isfake) {
		m_class = ctc;
		is_fake = isfake;
	}
	
	public ClassOutLine getSuper() {
		// Object ends the upward recursion that getFields and getFieldType rely on; a superclass
		// that cannot be resolved is logged and also ends it.
		if ("java.lang.Object".equals(m_class.getName())) return null;
		try {
			CtClass t_class = m_class.getSuperclass();
			if (t_class == null) return null;
			return new ClassOutLine(t_class, is_fake);
		} catch (NotFoundException e) {
			Tool.logIfDebug(e, "@ClassOutLine#getSuper");
			return null;
		}
	}
	
	/**
	 * Direct interfaces come first, each followed depth-first by its superinterfaces; a lookup
	 * failure anywhere in the tree returns null rather than a partial list.
	 */
	public ArrayList<ClassOutLine> getInterfaces() {
		ArrayList<ClassOutLine> t_list = new ArrayList<ClassOutLine>();
		try {
			CtClass t_classes[] = m_class.getInterfaces();
			for (int i = 0; i < t_classes.length; i++) {
				ClassOutLine t_co = new ClassOutLine(t_classes[i], false);
				t_list.add(t_co);
				ArrayList<ClassOutLine> t_supers = t_co.getInterfaces();
				if (t_supers == null) return null;
				t_list.addAll(t_supers);
			}
			return t_list;
		} catch (NotFoundException e) {
			Tool.logIfDebug(e, "@ClassOutLine#getInterface");
			return null;
		}		
	}
	
	public String getClassName() {
		if (m_class == null) return null;
		return m_class.getName();
	}
	
	public boolean isInterface() {
		return m_class.isInterface();
	}
	
	/**
	 * Per method index (e.g. 007): _name holds the modifiers plus the name, _$_ the return type,
	 * _$1 to _$n the parameter types, and _updated the 'updated' annotation text when it is
	 * non-empty. A return or parameter type that cannot be found raises an alert and drops those
	 * keys, but _name is still written.
	 */
	public HashMap<String, String> getDeclaredMethods() {
		CtMethod t_m[] = m_class.getDeclaredMethods();
		HashMap<String, String> t_map = new HashMap<String, String>();
		Integer i = 0;
		for (; i < t_m.length; i++) {
			String num = String.format("%1$03d", i);
			String name_key = num + "_name";
			String mName = t_m[i].getName();
			String head = "";
			// Compiler-generated access$N accessors are not labelled static.
			if (Modifier.isStatic(t_m[i].getModifiers()) == true && !mName.matches("^access\\$[0-9]+$"))
				head = "static";
			if (Modifier.isFinal(t_m[i].getModifiers())) {
				if (head.length() > 0) head = "/" + head;
				head = "final" + head;
			}
			if (Modifier.isAbstract(t_m[i].getModifiers())) {
				if (head.length() > 0) head = "/" + head;
				head = "abstract" + head;
			}
			// Labels stack leftward, so a static final method foo becomes 'final/static foo'; with
			// no modifiers the result is ' foo', with a leading space.
			mName = head + " " + mName;
			String arg_key = num + "_$_";
			try {
				t_map.put(arg_key, t_m[i].getReturnType().getName());
			} catch (NotFoundException e) {
				Tool.alertMSG(null, e.getMessage() + " failed in getMethods.(NotFound)");
			}
			try {
				CtClass[] t_args = t_m[i].getParameterTypes();
				if (t_args.length > 0) {
					// Key j holds parameter j-1, so the keys are 1-based; the last parameter is
					// stored after the loop.
					for (Integer j = 1; j < t_args.length; j++) {
						arg_key = num + "_$" + j.toString();
						t_map.put(arg_key, t_args[(j-1)].getName());
					}
					// a varargs parameter is stored as its element type
					arg_key = num + "_$" + Integer.toString(t_args.length);
					CtClass t_last = t_args[t_args.length - 1];
					String cname = t_last.getName();
					// For a varargs method foo(int, String...), java.lang.String is stored under
					// _$2 and the zero-based varargs index is appended, giving ' foo 1'.
					if ((t_m[i].getModifiers() & AccessFlag.VARARGS) != 0) {
						if (t_last.isArray()) {
							cname = cname.replaceFirst("\\[\\]","");
							mName += " " + Integer.toString(t_args.length-1);
						} 
					}
					t_map.put(arg_key, cname);
					
				}
			} catch (NotFoundException e) {
				Tool.alertMSG(null, e.getMessage() + " failed in getMethods.(NotFound)");
			}
			String t_ant = Tool.readAnnotationFromMethod(t_m[i], "updated");
			if (t_ant.length() > 0) {
				t_map.put(num + "_updated", t_ant);
			}
			t_map.put(name_key, mName);
		}
		return t_map;
	}
	
	/**
	 * Uses the same key layout as getDeclaredMethods but has no return type; the names are
	 * constructor_000, constructor_001 and so on, and the varargs index goes to a separate
	 * _varArgPos key.
	 */
	public HashMap<String, String> getDeclaredConstructors() {
		CtConstructor t_m[] = m_class.getDeclaredConstructors();
		HashMap<String, String> t_map = new HashMap<String, String>();
		Integer i = 0;
		for (; i < t_m.length; i++) {
			String num = String.format("%1$03d", i);
			String t_key = num + "_name";
			t_map.put(t_key, "constructor_" + num);
			try {
				CtClass[] t_args = t_m[i].getParameterTypes();
				if (t_args.length > 0) {
					for (Integer j = 1; j < t_args.length; j++) {
						String arg_key = num + "_$" + j.toString();
						t_map.put(arg_key, t_args[(j-1)].getName());
					}
					// a varargs parameter is stored as its element type
					String arg_key = num + "_$" + Integer.toString(t_args.length);
					CtClass t_last = t_args[t_args.length - 1];
					String cname = t_last.getName();
					if (t_last.isArray() && ((t_m[i].getModifiers() & AccessFlag.VARARGS) != 0)) {
						cname = cname.replaceFirst("\\[\\]","");
						t_map.put(num + "_varArgPos", Integer.toString(t_args.length-1));
					}
					t_map.put(arg_key, cname);
				}
			} catch (NotFoundException e) {
				Tool.alertMSG(null, e.getMessage() + " failed in getMethods.(NotFound)");
			}
		}
		return t_map;
	}
	
	public HashMap<String, String> getFields(FakeMethodRecord frec) {
		// Superclass entries are added last, so a superclass field replaces a subclass entry with
		// the same name.
		if (getSuper() == null) return getDeclaredFields(frec);
		HashMap<String, String> t_m = getDeclaredFields(frec);
		t_m.putAll(getSuper().getFields(frec));
		return t_m;
	}
	
	/**
	 * Lists only instance fields that are not final, mapping name to type name. In fake mode,
	 * fields from this class's other fake records (frec is excluded via equals) are merged in, and
	 * each row list ends at its first null row. A name already present with a different type
	 * returns null, e.g. count as int here against [count, long] in a record.
	 */
	public HashMap<String, String> getDeclaredFields(FakeMethodRecord frec) {
		HashMap<String, String> t_map = new HashMap<String, String>();
		CtField t_m[] = m_class.getDeclaredFields();
		for (int i = 0; i < t_m.length; i++) {
			try {
				if (Modifier.isStatic(t_m[i].getModifiers())) continue;
				if (Modifier.isFinal(t_m[i].getModifiers())) continue;
				t_map.put(t_m[i].getName(), t_m[i].getType().getName());
			} catch (NotFoundException e) {
				Tool.alertMSG(null, "The type of " + t_m[i].getName() + " not found.");
			}
		}
		if (is_fake) {
			ArrayList<FakeMethodRecord> frecs = Tool._db().getFakeMethods(m_class.getName(), Tool.version);
			for (int k = 0; k < frecs.size(); k++) {
				if (frecs.get(k).equals(frec)) continue;
				String t_list[][] = frecs.get(k).fields;
				if (t_list==null) continue;
				for (int j = 0; j < t_list.length; j++) {
					if (t_list[j]==null) break;
					if (t_map.containsKey(t_list[j][0]) == false) {
						t_map.put(t_list[j][0], t_list[j][1]);
					} else if (t_map.get(t_list[j][0]).equals(t_list[j][1]) == false) {
						return null;
					}
				}
			}
		}
		return t_map;
	}
	
	/**
	 * If the class itself lacks the field, fake mode uses the first record that gives a non-empty
	 * type. Otherwise the search moves to the superclass and ends with null at Object. A type that
	 * cannot be loaded yields null.
	 */
	public Class<?> getFieldType(String fname) {
		try {
			CtField tfld = m_class.getField(fname);
			return Tool.forName(tfld.getType().getName());
		} catch (NotFoundException  e) {
			if (is_fake) {
				ArrayList<FakeMethodRecord> frecs = Tool._db().getFakeMethods(m_class.getName(), Tool.version);
				for (int k = 0; k < frecs.size(); k++) {
					String t_type = frecs.get(k).getFieldType(fname);
					if (t_type != null && t_type.length() > 0) {
						try {
							return Tool.forName(t_type);
						} catch (ClassNotFoundException e1) {
							return null;
						}
					}
				}
			}
			ClassOutLine t_s = getSuper();
			if (t_s == null || t_s.getClassName().equals("java.lang.Object")) {
				return null;
			} else {
				return t_s.getFieldType(fname);				
			}
		} catch (ClassNotFoundException e) {
			Tool.logIfDebug(e, "@ClassOutLine#getFieldType");
		}
		return null;
	}
}
