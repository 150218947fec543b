/*
 * Converts Java objects to and from a JSON-like text in which type hints such as
 * "(java.lang.Byte)5" or "(p.Color)1" carry classes that plain JSON cannot express. It also reads
 * or changes values inside live objects through dotted paths with bracket conditions, and exports
 * objects to XML one way only. toJson walks an object reflectively and keeps a static stack of
 * objects being written, so that a reference back to an ancestor prints as null. fromJson chooses
 * the target type from a cast prefix, the requested class or the shape of the text, and builds
 * instances through newFromJson, which takes constructor arguments from the static _c_list/_o_list
 * arrays or from the table that initDefaultParams loads. Nested text is split by escapeBraket and
 * rebuilt by restoreBraket, and the update methods change existing objects in place. All state is
 * held in static fields shared by every call.
 */
package com.syrino.si.assist.test;

import com.syrino.si.assist.run.DBMediator;
import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.run.VCentral;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.NotFoundException;

/**
 * Every member is static, and instances carry no state; callers use the class only as a namespace.
 */
public class Fson{

	//-------------------------
	// JSON要素の判定用パターン
	//-------------------------
	final static Pattern p_map = Pattern.compile("\\A\\{(.*)\\}\\s*\\z",Pattern.DOTALL);
	/**
	 * The whole text must sit inside one pair of square brackets, with only whitespace around it.
	 * Group 1 is the inner text, for example "1,[2,3]" for "[1,[2,3]]".
	 */
	final static Pattern p_array = Pattern.compile("\\A\\s*\\[(.*)\\]\\s*\\z",Pattern.DOTALL);

	/**
	 * A decimal point is required and exponents are not accepted. "1.5" and "-0.25" match, while
	 * "3", "01.5" and "1.0E10" do not.
	 */
	final static Pattern p_float = Pattern.compile("\\A\\s*\\-?([1-9][0-9]*|0)\\.[0-9]+\\s*\\z");
	/**
	 * Only an optional minus and digits with no leading zero match. "0" and "-42" match and "007"
	 * does not, so such text falls through to other branches in fromJson.
	 */
	final static Pattern p_int = Pattern.compile("\\A\\s*\\-?([1-9][0-9]*|0)\\s*\\z");
	final static Pattern p_bool = Pattern.compile("\\A\\s*(true|false)\\s*\\z");
	/**
	 * The lazy group is still anchored to the end, so for "\"a\" \"b\"" group 1 spans from the
	 * first quote to the last one and holds a" "b.
	 */
	final static Pattern p_string = Pattern.compile("\\A\\s*\"(.*?)\"\\s*\\z",Pattern.DOTALL);
	final static Pattern p_object = Pattern.compile("\\A\\s*\\{(.*)\\}\\s*\\z",Pattern.DOTALL);
	/**
	 * This matches a cast prefix followed by a value. For "(java.lang.Byte)5", group 1 is
	 * java.lang.Byte and group 2 is 5. The name may contain word characters, dots, $ and brackets,
	 * so "(java.lang.String[])[...]" also matches.
	 */
	final static Pattern p_withCast = Pattern.compile("\\A\\s*\\(([\\w\\.\\$\\[\\]]+)\\)(.*)\\s*\\Z",Pattern.DOTALL);
	/**
	 * This matches "(Class(sub))rest". The nested parenthesis keeps such text from matching
	 * p_withCast, whose name characters exclude "(", so fromJson reaches this pattern only after
	 * the cast test fails. Group 3 is the trailing object or array applied as path updates.
	 */
	final static Pattern p_byJsontemplate = Pattern.compile("\\A\\s*\\(([\\w\\.\\[\\]<>,]+)\\([\\w\\-@]+\\)\\)([\\{\\]]?.*[\\}\\]]?)\\s*\\Z",Pattern.DOTALL);
	
	// ---------------------------------------------
	// s_defaultParams は、
	// "CLASSNAME"==>{"arg1(String)":"value1","arg2(int)":"value2"}の対応表です
	// ---------------------------------------------
	public static HashMap<String, String> s_defaultParams = null;
	/**
	 * This replaces the constructor table with a new, non-null map before reading, so toJson and
	 * newFromJson can call containsKey or get on it even when no connection exists. Without a
	 * connection the map stays empty. It must run before either of those methods, because they
	 * dereference s_defaultParams without a null check.
	 */
	public static void initDefaultParams(){
		s_defaultParams = new HashMap<String, String>();
		if (s_defaultParams != null){
			// The connection from DBService is preferred, and the one from DBMediator is used only
			// when DBService has none.
			Connection t_con = DBService.s_connect;
			if (t_con == null){ t_con = DBMediator.s_connect; } 
			if (t_con != null){
				String t_sql = "select * from \"tbl_JSONRecord\" where \"Name\"='CONSTRUCTOR'";
				try {
					Statement t_state = t_con.createStatement();
					ResultSet t_res = t_state.executeQuery(t_sql);
					while(t_res.next()){
						String cname = t_res.getString("ClassName");
						String json = t_res.getString("Content");
						// When several rows share a ClassName, only the first row the query
						// returns is kept; later rows are ignored.
						if ((s_defaultParams != null) && (!s_defaultParams.containsKey(cname))){
							s_defaultParams.put(cname, json);
						}
					}
					t_res.close();
					t_state.close();
				} catch (SQLException e) {
					e.printStackTrace();
					// a database without the tables: the failed read must not hold the transaction
					try { t_con.rollback(); } catch (SQLException e1) { e1.printStackTrace(); }
				}
			}
		}
		
		
	}
	// ----------------------------------------
	// 出力中のオブジェクトを保持し、
	// 循環参照を検出するためのスタック
	// ----------------------------------------
	private static ArrayList<Object> o_stack = new ArrayList<Object>();
	/**
	 * Null is never pushed, so popped must also ignore null to keep the pairs balanced.
	 */
	private static void pushed(Object o){
		if (o != null){ o_stack.add(o); }
	}
	private static void popped(Object o){
		// An entry is removed only when o equals the top entry, so push and pop calls must nest
		// strictly, as the try/finally blocks in toJson and toXML arrange.
		if ((o != null) && (o.equals(o_stack.get(o_stack.size() - 1)))){
			o_stack.remove(o_stack.size() - 1 );
		}
	}
	@SuppressWarnings("unlikely-arg-type")
	private static boolean isLooped(Object obj){
		if ((obj != null) && o_stack.contains(obj)){ return true; }
		return false;
	}
  //================================================
  //
  // JAVAのオブジェクトをJSON形式に展開します。
  //
  //================================================
	public static class NotSupportedClassException extends Exception{
		/**
		 * toJson and fromJson throw this for Collection types that are neither List nor Map.
		 */
		public NotSupportedClassException(String msg){ super(msg); }
	}
	public static String toJson(Object obj, Class<?> c)
		throws
			ClassNotFoundException,
			SecurityException,
			NoSuchMethodException,
			IllegalAccessException,
			NoSuchFieldException,
			NotSupportedClassException{
		// Passing a null filter writes every non-static-final field of general objects.
		return toJson(obj, c, null);
	}
	/**
	 * The output form is chosen by the simple name of c, not by the runtime class, so c decides
	 * how obj is cast. When regs is given, it is compiled once per field and tested with find()
	 * against each field name of a general object, and fields whose value is null or prints as
	 * empty are dropped. Nested values get a "(class)" prefix wherever fromJson would otherwise
	 * rebuild a different type.
	 */
	public static String toJson(Object obj, Class<?> c, String regs)
		throws 
			ClassNotFoundException, 
			SecurityException, 
			NoSuchMethodException, 
			IllegalAccessException, 
			NoSuchFieldException,
			NotSupportedClassException{
		//
		// 自分自身を再帰的に含んでいるオブジェクトは
		// "null"に展開される
		//
		if ((isLooped(obj)) || (obj == null)){ return "null"; }
		//
		String result = "";
		// Nothing is pushed here because the recursive call with the runtime class does the push
		// and pop itself.
		if (c == null){
			result = toJson(obj, obj.getClass(), regs);
		} else {
			// The object is pushed before any child is written and popped in the finally block, so
			// an exception thrown by a child does not leave a stale entry that would turn later
			// outputs into "null".
			pushed(obj);
			try {
				String cname = c.getSimpleName();
				if (cname.equals("int") || cname.equals("Integer")){
					result = Integer.toString(((Integer)obj).intValue());
				} else if(cname.equals("long") || cname.equals("Long")){
					result = Long.toString(((Long)obj).longValue());
				} else if(cname.equals("boolean") || cname.equals("Boolean")){
					result = Boolean.toString(((Boolean)obj).booleanValue());
				} else if(cname.equals("char") || cname.equals("Character")){
					// Char, byte, double, the atomic numbers and the big numbers get a cast prefix
					// because untyped parsing in fromJson would read them as other types. A bare
					// "1.5" becomes a Float and a bare "5" becomes an Integer. For example, 'a' is
					// written as "(java.lang.Character)a".
					result = ("(java.lang.Character)" + Character.toString(((Character)obj).charValue()));
				} else if(cname.equals("float") || cname.equals("Float")){
					result = Float.toString(((Float)obj).floatValue());
				} else if(cname.equals("byte") || cname.equals("Byte")){
					result = ("(java.lang.Byte)" + Byte.toString(((Byte)obj).byteValue()));
				} else if(cname.equals("double") || cname.equals("Double")){
					result = ("(java.lang.Double)" + Double.toString(((Double)obj).doubleValue()));
				} else if(cname.equals("AtomicInteger")){
					result = ("(java.util.concurrent.atomic.AtomicInteger)" + obj.toString());	

				} else if(cname.equals("AtomicLong")){
					result = ("(java.util.concurrent.atomic.AtomicLong)" + obj.toString());	
				//
				} else if(cname.equals("BigDecimal")){
					result = ("(java.math.BigDecimal)" + obj.toString());	
				
				} else if(cname.equals("BigInteger")){
					result = ("(java.math.BigInteger)" + obj.toString());	
				
				
				} else if (cname.equals("Class")) {
					//(return Class)引数
					return (((Class<?>)obj).getName() + ".class");
				} else if(cname.equals("String")){
					Matcher t_m = p_string.matcher(obj.toString());
					// A string that already begins and ends with a quote is escaped but not
					// wrapped again. Any other string gets outer quotes, so abc is written as
					// "abc".
					if (t_m.find()){
						result = escape(obj.toString());
					} else {
						result = "\"" + escape(obj.toString()) + "\"";
					}
				} else if (c.isArray()){
					Class<?> c_obj = obj.getClass();
					// The declared type is an array, so the runtime value must be one too;
					// otherwise the method throws instead of writing a mismatched value.
					if (!c_obj.isArray()){
						throw new IllegalAccessException(c_obj.getName() + Messages.getString("Fson.0") + c.getName() + ".");
					}
					Class<?> t_c = c.getComponentType();
					String json = "[";
					// Each element is written with the declared component type, and Array works
					// for primitive arrays too. An int[] holding {1,2} becomes "[1,2]".
					for (int i = 0; i < Array.getLength(obj); i++){
						json += toJson(Array.get(obj, i), t_c, regs) ;
						if (i < Array.getLength(obj) - 1 ){ json += "," ;}
					}
					result = json + "]";
				} else if (c.isEnum()){
					// Enums are written as their position among the constants, with the enum's
					// class as prefix. The second constant of p.Color becomes "(p.Color)1", and
					// getEnumByInt reverses this.
					Object[] en_list = c.getEnumConstants();
					String t_json = null;
					for (int i = 0; i < en_list.length; i++){
						if (obj.equals(en_list[i])){ t_json = "(" + c.getName() +")" + Integer.toString(i); }
					}
					if (t_json == null){ throw new IllegalAccessException(c.getName()+"has not " + obj.toString() +"."); }
					result = t_json;
				} else if((obj instanceof Map)){
					String json = "{";
					@SuppressWarnings("rawtypes")
					Map t_map = (Map)obj;
					@SuppressWarnings("unchecked")
					Set<Map.Entry<Object, Object>> entry_set = t_map.entrySet();
					for(Map.Entry<Object, Object> entry : entry_set){
						if (json.length() > 1) {json += ",";}
						String t_key = toJson(entry.getKey(), null);
						// A key that writes as "null", because it is null or loops back to an
						// ancestor, is skipped entirely.
						if ((t_key == null) || t_key.equals("null")){ continue; }
						json += 
								toJson(entry.getKey(), null, regs)
								 + ":" 
								 + toJson(entry.getValue(), null, regs) 
								 ;
					}
					result = json + "}";
				} else if (List.class.isAssignableFrom(c)){
					String json = "[";
					Object[] t_array = ((List<?>)obj).toArray();
					for(int i = 0; i < t_array.length; i++){
						Object x_obj = t_array[i];
						String s_json = "null";
						String t_cast = "";
						if (x_obj != null){ 
							s_json = toJson(x_obj, null, regs);
							// Objects and arrays get a "(class)" prefix so that fromJson restores
							// the element's real class instead of a HashMap or ArrayList. A
							// String[] element becomes "(java.lang.String[])[...]". Scalars keep
							// whatever prefix the recursive call already added.
							if (s_json.startsWith("{")||s_json.startsWith("[")){
								String xcname = x_obj.getClass().getName();
								if (x_obj.getClass().isArray()){
									xcname = x_obj.getClass().getComponentType().getName() + "[]";
								}
								t_cast = "("+xcname+")";
							}
						}
						json += t_cast + s_json ;
						//
						if ( i < (t_array.length - 1)){ json += ","; }
					}
					result = json + "]";
				} else if (Collection.class.isAssignableFrom(c)){
					throw new NotSupportedClassException(c.getName() + ">>Fson cuurently not support.");
				} else if (Tool.isFake(cname)){
					//
					// FAKEの場合、Top Level のHASHMAPに展開して返す
					//
					ArrayList<Object> t_fakes = Fson.valueByJsonPath(obj, "$");
					if (t_fakes.size() > 0){
						result = toJson(t_fakes.get(0), HashMap.class, regs);
					}
				} else if (cname.indexOf("$") >= 0){
					// 名前に$を含むクラスは展開しない
				} else {
					// 一般のオブジェクト
					String t_cast = "";
					// When the declared type differs from the runtime class, obj must be an
					// instance of the declared type. The runtime class is then written as a prefix
					// so that fromJson builds the subclass.
					if ((obj != null)&&(c != null)&&(c != obj.getClass())){
						if (!c.isInstance(obj)){
							throw new IllegalAccessException(obj.getClass().getName() + Messages.getString("Fson.1") + c.getName() + ".");
						}
						t_cast = "(" + obj.getClass().getName() + ")" ;
					}
					boolean bskip = false;
					// An object whose class has no no-argument constructor and no registered
					// constructor entry is skipped with a warning and produces "". newFromJson
					// would have neither path available to rebuild it.
					if (!Tool.hasDefaultConstructor(obj.getClass().getName(), true) && 
							!s_defaultParams.containsKey(obj.getClass().getName())) {
						// クラスに引数なしのコンストラクタもないのに、
						// 登録されてもいない
						bskip = true;
						Tool.logForTesting(null,"FSON_WARNING: " + obj.getClass().getName() + " " + Messages.getString("Fson.2"));
					}
					if (!bskip){
						String json = "{";
						//
						HashMap<String, String> f_map = getFields(c);
						Iterator<Entry<String, String>> entries;
						for (entries = f_map.entrySet().iterator(); entries.hasNext(); ) {
							Map.Entry<String, String> entry = entries.next();
							String key = entry.getKey();
							Object t_obj = null;
							if (regs != null){
								Pattern t_pat = Pattern.compile(regs);
								Matcher t_m = t_pat.matcher(key);
								// The filter uses find(), so it matches anywhere in the name: regs
								// "name" also selects a field called userName.
								if (!t_m.find()){ continue; }
							}
							t_obj = Tool.getFieldValue(obj,key);
							Class<?> t_c = Tool.forName(entry.getValue());
							 if (regs != null) { 
								 // 絞り込み時は空の値を出力しない
								 if ((t_obj == null) || (t_obj.toString().length() == 0)){ continue; }
							 }
							 //
							 if (t_obj == null){
								 // A null field is written as the literal null, which fromJson
								 // turns back into null.
								 json += "\"" + key + "\":null,";
							 } else if (t_c == t_obj.getClass()){
								//
								// 宣言型と実際の型が同じならキャストを付けない
								//
								 json += "\"" + key + "\":" + toJson(t_obj, t_obj.getClass(), regs) + ",";
							 } else if (t_c.isArray()){
								// For array fields whose declared type differs from the runtime
								// class, the prefix names the runtime component type, such as
								// "(java.lang.Integer[])[1,2]".
								json += "\"" + key + "\":("+t_obj.getClass().getComponentType().getName()+"[])" + toJson(t_obj, t_obj.getClass(), regs) + ",";
							 } else {
								String s_json = toJson(t_obj, t_obj.getClass(), regs);
								Matcher t_m = p_object.matcher(s_json);
								// A prefix is added only when the nested output is an object.
								// Scalars such as a Double already carry their own prefix from the
								// recursive call.
								if (t_m.find() && (!t_c.equals(t_obj.getClass()))){
									json += "\"" + key + "\":(" + t_obj.getClass().getName() + ")" + s_json + ",";
								} else {
									json += "\"" + key + "\":" + s_json + ",";
								}
							 }
						
						}
						// Every field appends a trailing comma, so the last comma is removed
						// before the brace closes; {"a":1,"b":2, becomes {"a":1,"b":2}. The
						// subclass prefix goes in front of the brace.
						result = t_cast + json.replaceFirst(",\\z","")
							+ "}" ;
					}
				}
			}finally{
				popped(obj);
			}
		}
		//
		return result;
	}

	//==============================================================
	//
	//  引数のjsonから、クラスclのインスタンスを生成します。
	//
	//  "initialize" キーがある場合は newFromJson でインスタンスを構築します。
    //==============================================================
	
	public static Object fromJson(String json, Class<?> cl)
	throws 
		ClassNotFoundException, 
		InstantiationException, 
        SecurityException,
		NoSuchMethodException, 
		IllegalArgumentException, 
		IllegalAccessException, 
		InvocationTargetException, 
		ParseException,
		NotSupportedClassException
		{
		// Null, the text "null" and empty text all produce null.
		if ((json == null) || ("null".equals(json)) || ((json.length() == 0) &&!String.class.equals(cl))){
			return null;
		}
		
		//
		// instance_table のキー形式の場合はそのインスタンスを返す。
		// クラスが一致しない場合は、JSON文字列のまま戻す
		//
		if (json.matches("^[0-9]+\\$[_0-9]+$")){
			Object t_obj = Tool.instance_table.get(json);
			// With no requested class, any stored object is accepted, including null when the key
			// is absent from the table.
			if ((cl != null) && !(cl.isInstance(t_obj))){ return json; }
			return t_obj;
		}
		// Comments are removed and the text trimmed before any shape test, so the patterns below
		// see clean text.
		json = removeComments(json);

		Matcher t_m = p_withCast.matcher(json);
		// A cast prefix takes priority, except when the target is String. A String field whose
		// value begins with "(x)" is therefore kept as text.
		if (t_m.find() && ((cl == null) || !String.class.equals(cl))){
			String xcname = t_m.group(1);
			String xjson  = t_m.group(2);	
			// The value after the prefix is parsed as the named class. Without a requested class
			// that result is returned directly; otherwise it must fit the requested type.
			Object t_obj = fromJson(xjson, Tool.forName(xcname));
			if (cl == null) { return t_obj; }
			if ((t_obj != null) && cl.isArray()){
				// For array targets, compatibility is checked only on the first element's class.
				if (Array.getLength(t_obj) > 0){
					Object x_obj = Array.get(t_obj, 0);
					Class<?> x_cl = cl.getComponentType();
					if (x_cl.isInstance(x_obj)){ return t_obj; }
				}
			} else if (cl.isInstance(t_obj)){ return t_obj; }
			throw new IllegalAccessException( t_m.group(1) + Messages.getString("Fson.3") + cl.getName() + ".");
		} else if ((cl != null) && (!(cl.getName().equals("java.lang.Object")) || (json.indexOf("\"initialize\"") >= 0))){
			String cname = cl.getSimpleName();
			// Text that is not an object produces an empty map here, so scalar targets are not
			// affected.
			HashMap<String,String> t_map = getFieldMapOfJson(json);
			Object t_obj = null;
			if (t_map.containsKey("initialize")){
				try {
					// With an "initialize" key the instance is built first. Later branches for
					// arrays, lists, maps and user classes return or fill in this object instead
					// of building a new one.
					t_obj = newFromJson(cl,t_map);
				} catch (CannotCompileException 
					   | NotFoundException e) {
					throw new IllegalArgumentException(Messages.getString("Fson.18") + json + "." + e.getMessage());
				}
			}
			//
			if (!cname.equals("String")){
				t_m = p_string.matcher(json);				
				// Outer quotes are removed for every target except String, so "\"5\"" read as an
				// int gives 5.
				if(t_m.find()){
					json = t_m.group(1);
				}				
			} 
			if(cl.isArray()){
				t_m=p_array.matcher(json);
				if(t_m.find()){
	    			String src=t_m.group(1);
	    			//
	    			//  要素内の[]や{}を退避しておき、
	    			//  要素を隔てる「,」のみで分割する
	    			//
					ArrayList<String> t_list = escapeBraket(src,null);
					String[] sub_srcs;
					String temp = t_list.get(0);
					if(temp != null && temp.length()!=0){
						// The -1 limit keeps empty trailing items, so "[1,]" gives two elements.
						sub_srcs=t_list.get(0).split(",", -1);
					}
					else{ sub_srcs=new String[0]; }
					//
					// 空配列の場合は要素数0とする
					//
					int t_len = sub_srcs.length;
					// "[]" gives zero elements.
					if (src.length() == 0){
						t_len = 0;
					}
					Class<?> t_cl = cl.getComponentType();
					if ("java.lang.Class".equals(t_cl.getName())){ t_cl = null; }
					Object t_array = t_obj;
					if (t_obj == null){
						t_array = Array.newInstance(t_cl, t_len);
						for(int i = 0; i < t_len; i++){
							// Each element is rebuilt with the array's component type, so an int[]
							// target parses every item as an int.
							Array.set(t_array, i, fromJson(restoreBraket(sub_srcs[i], t_list), t_cl));
						}		
						return t_array;
					} else {
						return t_array;
					}
				}
				if (t_obj != null) { return t_obj; }
				throw new IllegalArgumentException(Messages.getString("Fson.5") + json + ".");
			}
			else if (cl.isInterface()){ throw new InstantiationException(Messages.getString("Fson.4")); }
			
			else if(List.class.isAssignableFrom(cl)){
				t_m=p_array.matcher(json);
				if(t_m.find()){
	    			String src=t_m.group(1);
	    			//
	    			//  要素内の[]や{}を退避しておき、
	    			//  要素を隔てる「,」のみで分割する
	    			//
					ArrayList<String> t_list = escapeBraket(src,null);
					String[] sub_srcs;
					String temp = t_list.get(0);
					if(temp != null && temp.length()!=0){
						sub_srcs=t_list.get(0).split(",", -1);
					}
					else{sub_srcs=new String[0];}
					List<?> x_list = (List<?>) t_obj;
					if (x_list == null){
						// The list is made with its no-argument constructor. Elements are parsed
						// with no target type, so they rely on the prefixes toJson writes for
						// object elements; "[]" gives an empty list.
						x_list = (List<?>) Tool.newObject(cl, new Class[] {}, new Object[] {});
						for(int i = 0; i < sub_srcs.length; i++){
							String s_json = restoreBraket(sub_srcs[i], t_list);
							Object l_obj = fromJson(s_json, null);
							@SuppressWarnings("unchecked")
							List<Object> u_list = (List<Object>)x_list;
							u_list.add(l_obj);
						}
						return x_list;
					} else {
						return x_list;
					}
				}
				if (t_obj != null) { return t_obj; }
				throw new IllegalArgumentException(Messages.getString("Fson.6") + json + ".");
				
			}
			else if (Collection.class.isAssignableFrom(cl)){
				throw new NotSupportedClassException(cl.getName() + ">>Fson cuurently not support.");
			
			}
			else if(cname.equals("int") || cname.equals("Integer")){
				t_m=p_int.matcher(json);
				if(t_m.find()){
					// Digits outside the int range pass the pattern, but Integer.valueOf then
					// throws NumberFormatException.
					return Integer.valueOf(json);
				}
				throw new IllegalArgumentException(Messages.getString("Fson.7") + json + ".");
				
			}
			else if(cname.equals("long") || cname.equals("Long")){
				t_m=p_int.matcher(json);
				if(t_m.find()){
					return Long.valueOf(json);
				}
				throw new IllegalArgumentException(Messages.getString("Fson.8") + json + ".");
				
			}
			else if(cname.equals("byte") || cname.equals("Byte")){
				// There is no pattern check here, so bad text surfaces as NumberFormatException.
				// toJson output "(java.lang.Byte)5" arrives here as "5" once the cast branch has
				// removed the prefix.
				return  Byte.valueOf(json);
				
			}

			else if(cname.equals("boolean") || cname.equals("Boolean")){
				t_m=p_bool.matcher(json);
				if(t_m.find()){
					return Boolean.valueOf(json);
				}
				throw new IllegalArgumentException(Messages.getString("Fson.9") + json + ".");
					
			}
			else if(cname.equals("char") || cname.equals("Character")){
				// Exactly one character is required after the quotes are removed.
				// "(java.lang.Character)a" from toJson reaches this branch as "a".
				if (json.length() == 1){
					return json.charAt(0);
				}
				throw new IllegalArgumentException(Messages.getString("Fson.10") + json + ".");

			}
			else if(cname.equals("float") || cname.equals("Float")){
				// A decimal point is required, so "3" is rejected for a float field while "3.0" is
				// accepted.
				t_m=p_float.matcher(json);
				if(t_m.find()){
					return Float.valueOf(json);
				}
				throw new IllegalArgumentException(Messages.getString("Fson.11") + json + ".");
			}
			else if(cname.equals("double") || cname.equals("Double")){
				t_m=p_float.matcher(json);
				if(t_m.find()){
					return Double.valueOf(json);
				}
				throw new IllegalArgumentException(Messages.getString("Fson.12") + json + ".");

			}
			else if (cname.equals("BigDecimal")){
				// BigDecimal also needs a decimal point ("5.0", not "5"), while BigInteger below
				// takes only whole numbers.
				t_m=p_float.matcher(json);
				if(t_m.find()){
					return new BigDecimal(json);
				}
				throw new IllegalArgumentException(Messages.getString("Fson.13") + json + ".");
			} 
			else if (cname.equals("BigInteger")){
				t_m=p_int.matcher(json);
				if(t_m.find()){
					return new BigInteger(json);
				}
				throw new IllegalArgumentException(Messages.getString("Fson.14") + json + ".");
			}
			else if (cname.equals("AtomicInteger")){
				t_m=p_int.matcher(json);
				if(t_m.find()){
					return new AtomicInteger(Integer.valueOf(json).intValue());
				}
				throw new IllegalArgumentException(Messages.getString("Fson.15") + json + ".");
			}
			else if (cname.equals("AtomicLong")){
				t_m=p_int.matcher(json);
				if(t_m.find()){
					return new AtomicLong(Long.valueOf(json));
				}
				throw new IllegalArgumentException(Messages.getString("Fson.16") + json + ".");
			}
			else if(cname.equals("String")){
				if (json.length() == 0){ return null; }
				t_m=p_string.matcher(json);
				if(t_m.find()){
					json=t_m.group(1);
				}
				// The outer quotes are removed, escape sequences are turned back into characters,
				// and any embedded "($...)" calls are expanded.
				return execCodeInString(restore(json));
				
			}
			else if(cl.isEnum()){
				// A leading "(class)" is removed if present, and the rest is used as the
				// constant's position: "(p.Color)1" gives the second constant.
				String t_i = json.replaceFirst("^\\s*\\([^\\)]*?\\)\\s*", "");					
					return getEnumByInt(cl,t_i);
			}
			else if(Map.class.isAssignableFrom(cl)){
				// getFieldMapOfJson strips quotes from keys but not from values, and both are then
				// parsed untyped. {"1":"a"} therefore yields the Integer key 1 mapped to the
				// String "a".
				HashMap<String,String> temp_map=getFieldMapOfJson(json);
				HashMap<Object, Object> t_result = (HashMap<Object, Object>)t_obj;
				if (t_result == null){
					t_result = new HashMap<Object, Object>();
				}
				if(t_result != null){
					Iterator<Entry<String, String>> entries;
					for (entries = temp_map.entrySet().iterator(); entries.hasNext(); ) {
						Entry<String, String> entry = entries.next();
						
						Object t_key = fromJson(entry.getKey(), null);
						Object t_value = fromJson(entry.getValue(), null);
						t_result.put(t_key, t_value);
					}
				}
				return t_result;
			}
			else {
				//ユーザー定義
				try {
					// Fake classes are built from a String array that holds the class name
					// followed by "name=(type)value" entries. A value without its own prefix is
					// marked as String, so the pair n and 5 becomes "n=(java.lang.String)5".
					if (Tool.isFake(cl.getName())){
						// FAKEは"名前=(型)値"の並びからインスタンスを生成する
						ArrayList<String> vals = new ArrayList<String>();
						vals.add(cl.getName()); 
						Pattern fake_mem = Pattern.compile("\\(([^\\)]+?)\\)(.*)");
						for (Map.Entry<String, String> entry : t_map.entrySet()){
							t_m = fake_mem.matcher(entry.getValue());
							if (t_m.find()){
								vals.add(entry.getKey() + "=" + entry.getValue());	
							} else {
								vals.add(entry.getKey() + "=(java.lang.String)" + entry.getValue());
							}
						}
						t_obj = Tool.getFakeInstance(vals.toArray(new String[vals.size()]));
						return t_obj;
					}					
					//
					if (t_obj == null){ t_obj = newFromJson(cl, t_map); }
					setAttrFromMap(t_obj,t_map);
					return t_obj; 
				} catch (Exception e) {
					// Any failure, including exceptions from constructors, is rethrown as
					// IllegalArgumentException that carries only the text, not the cause.
					throw new IllegalArgumentException(Messages.getString("Fson.18") + json + ".");
				}
			}
		}
		else if(json.endsWith(".class")){
			//---------------------
			// (Return Class)引数
			//---------------------
			return Tool.forName(json.substring(0,json.length() - 6));
			
		}
		else{
			// Untyped text is tried in this order: array, integer, decimal, boolean, quoted
			// string, object, template. Anything left over is returned as a string.
			t_m=p_array.matcher(json);
			if(t_m.find()){
				return fromJson(json, ArrayList.class);
			}
			t_m=p_int.matcher(json);
			if(t_m.find()){
				try {
					return Integer.valueOf(json);
				} catch (NumberFormatException e) {
					// A whole number too large for int, such as 3000000000, makes Integer.valueOf
					// throw and is returned as a Long.
					return Long.valueOf(json);
				}
			}
			t_m=p_float.matcher(json); 
			if(t_m.find()){ 
				try {
					// A bare decimal such as "1.5" comes back as a Float, which is why toJson
					// prefixes Double values.
					return Float.valueOf(json);
				} catch (NumberFormatException e) {
					return Double.valueOf(json);
				}
			}
			t_m=p_bool.matcher(json);
			if(t_m.find()){ return Boolean.valueOf(json); }
			t_m=p_string.matcher(json); 
			if(t_m.find()){ 
				json=t_m.group(1); 
				return execCodeInString(restore(json));
			}
			t_m=p_object.matcher(json);
			if(t_m.find()){ 
				return fromJson(json, HashMap.class); 
			}
			t_m=p_byJsontemplate.matcher(json);
			if(t_m.find()){ 
				String t_cname  = t_m.group(1);
				String t_subname = t_m.group(2);
				String t_json = t_m.group(3);
				// The template content is parsed as the named class. Each key of the trailing
				// object is then a path applied with updateByJsonPath. If no record is found, the
				// text falls through and is returned as a string.
				JSONRecord j_rec = JSONRecord.getJSONRec(t_cname, t_subname);
				if (j_rec != null){
					Object t_obj = fromJson(j_rec.content, Tool.forName(t_cname));
					// テンプレートから生成したインスタンスをパス指定で更新する
					HashMap<String,String> t_map = Fson.getFieldMapOfJson(t_json);
					for(Map.Entry<String,String> entry : t_map.entrySet()){
						Fson.updateByJsonPath(t_obj,entry.getKey(),entry.getValue());
					}
					return t_obj;
				}
			}
			return  execCodeInString(restore(json)); 
		}
	}

	/**
	 * Existing \'' sequences are doubled first, and then each double quote becomes \''. _restore
	 * applies the two replacements in the other direction.
	 */
	public static String _escape(String str) {
		str = str.replaceAll(Pattern.quote("\\''"), Matcher.quoteReplacement("\\''''"));
		str = str.replaceAll(Pattern.quote("\""), Matcher.quoteReplacement("\\''"));
		return str;
	}
	public static String _restore(String str) {
			str = str.replaceAll(Pattern.quote("\\''"), Matcher.quoteReplacement("\""));
			str = str.replaceAll(Pattern.quote("\"''"), Matcher.quoteReplacement("\\''"));
			return str;
		}
	/**
	 * A marker stands in for the backslash while the replacements run, so the backslashes added
	 * for control characters are not doubled by the backslash step. A tab followed by a backslash
	 * becomes the four characters \t\\.
	 */
	public static String escape(String str) {
		String _bs = "%_@_BS_@_%";
		str = str.replaceAll("\t", _bs + "t");	//U+0009
		str = str.replaceAll("\b", _bs + "b");	//U+0008
		str = str.replaceAll("\f", _bs + "f");	//U+000C
		str = str.replaceAll("\n", _bs + "n");	//U+000A
		str = str.replaceAll("\r", _bs + "r");	//U+000D
		str = str.replaceAll(Pattern.quote("\\"), Matcher.quoteReplacement(_bs+_bs));
		//------------------------------------
		// "/"-->"\/"に変換する
		//------------------------------------
		str = str.replaceAll("/", Matcher.quoteReplacement(_bs+"/"));
		str = str.replaceAll("\"", Matcher.quoteReplacement(_bs+"\""));
		str = str.replaceAll(_bs, Matcher.quoteReplacement("\\"));
		return str;
	}
	
	/**
	 * Escaped backslashes are swapped for the marker first. Text \\n therefore ends as a backslash
	 * followed by n, not as a newline.
	 */
	public static String restore(String str) {
		String _bs = "%_@_BS_@_%";
		str=Tool.replaceB(str, "\\\\", _bs);
		str = str.replaceAll(Pattern.quote("\\t"),"\t");
		str = str.replaceAll(Pattern.quote("\\b"),"\b");
		str = str.replaceAll(Pattern.quote("\\f"),"\f");
		str = str.replaceAll(Pattern.quote("\\n"),"\n");
		str = str.replaceAll(Pattern.quote("\\r"),"\r");
		//-------------------
		//　"\/"-->"/"
		//-------------------
		str = str.replaceAll(Pattern.quote("\\/"),Matcher.quoteReplacement("/"));
	
		str = str.replaceAll(Pattern.quote("\\\""),"\"");
		str = Tool.replaceB(str, _bs , "\\");
		return str;
	}

	// ----------------------
	// 文字列外の"// "から行末までをコメントとみなして除去する
	// ----------------------
	private static String removeComments(String json) throws ParseException { 
		ArrayList<String> t_esqList = escapeBraket(json, "\"");
		String t_src = t_esqList.get(0);
		
		String t_str = t_src; 
		Pattern t_pat = Pattern.compile("//(\\s|\\?)[^\n]*");
		Matcher t_m = t_pat.matcher(t_src);
		if (t_m.find()) { t_str =  t_m.replaceAll(""); }
		t_str = t_str.replaceAll("^\\s*([\\s\\S]*?)\\s*$", "$1");
		return restoreBraket(t_str.toString(),t_esqList);
	}

	
	
	/**
	 * ユーザー定義クラスのコンストラクタ引数のキー
	 * ("arg1(String)","arg2(int)","arg3(char[])")
	 */
	final static Pattern p_consArg = Pattern.compile("\"?arg([0-9]+)\\(([\\w\\.\\[\\]]+)\\)\"?");
 	/**
 	 * Scratch arrays holding constructor parameter types and values. setParameters fills them and
 	 * newFromJson reads them straight afterwards.
 	 */
 	public static Class<?>[] _c_list;
	public static Object[] _o_list;
	
	/**
	 * マップの"argN(型)"キーから、コンストラクタ引数の型と値を
	 * _c_list, _o_list に番号順に設定します。
	 * 
	 * @param map
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws ParseException
	 * @throws NotSupportedClassException
	 */
	public static void setParameters(
			HashMap<String,String> map) 
			throws 
			ClassNotFoundException, 
			SecurityException, 
			IllegalArgumentException, 
			InstantiationException,
			NoSuchMethodException, 
			IllegalAccessException, InvocationTargetException, 
			ParseException, 
			NotSupportedClassException {
		// The argN keys are counted first so the arrays can be sized. Numbers must run from 1 to
		// n: with arg1 and arg3 present, n is 2 and arg3 maps to index 2, which throws, while arg0
		// maps to index -1.
		int n=0;
		for(Map.Entry<String,String> entry : map.entrySet()){
			Matcher t_m = p_consArg.matcher(entry.getKey());
			if(t_m.find()){
				n++;
			}
		}
		_c_list = new Class<?>[n];
		_o_list = new Object[n];
		for(Map.Entry<String,String> entry : map.entrySet()){
			Matcher t_m = p_consArg.matcher(entry.getKey());
			if(t_m.find()){
				Integer num = Integer.valueOf(t_m.group(1))-1;
				String cname = t_m.group(2);
				if (num >= n){
					throw new IllegalArgumentException("arg"+t_m.group(1)+Messages.getString("Fson.19"));
				}
				// The parameter type keeps the name as written, which may be a primitive. The
				// value is parsed with the class that Tool.primitiveToFQN returns for that name.
				_c_list[num] = Tool.forName(cname);
				_o_list[num] = 
					Fson.fromJson(entry.getValue(), 
							Tool.forName(
									Tool.primitiveToFQN(cname))
									);
				// Non-null text that parses to null is an error; the text "null" for an argument
				// throws here.
				if ((entry.getValue() != null) && (_o_list[num] == null)){
					throw new IllegalArgumentException("arg"+t_m.group(1)+ "("+cname+ Messages.getString("Fson.20"));
				}
			}
		}
	}
	

	/**
	 * インスタンスを構築します
	 * 
	 * @param c
	 * @param map
	 * @return
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws ClassNotFoundException
	 * @throws ParseException
	 * @throws NotSupportedClassException
	 * @throws CannotCompileException
	 * @throws NotFoundException
	 */
	public static Object newFromJson(
					Class<?> c,
					HashMap<String,String> map
					) 
			throws 
			SecurityException, 
			IllegalArgumentException, 
			NoSuchMethodException, 
			InstantiationException,
			IllegalAccessException, 
			InvocationTargetException, 
			ClassNotFoundException, 
			ParseException, 
			NotSupportedClassException,
			CannotCompileException, 
			NotFoundException
			{
		// The "initialize" value is read as a String, which removes quotes, restores escapes and
		// expands code. It is then handed with the class name to Tool.constructObject.
		if (map.containsKey("initialize")){
			//------------------------------------------------
			// "initialize"の内容でインスタンスを構築します
			//------------------------------------------------
			return Tool.constructObject(c.getName(), Fson.fromJson(map.get("initialize").toString(), String.class).toString());
		}
		//
		// まずデフォルトコンストラクタで構築できないか試す
		//
		_c_list = new Class[0];
		_o_list = new Object[0];
		// Tool.tryDefaultConstructor gives null when it cannot build the instance; any other
		// result is returned without reading argument keys.
		Object t_obj = Tool.tryDefaultConstructor(c);
		if (t_obj != null){
			return t_obj;
		}
		//
		// set global values(_o_list,_c_list)
		//
		setParameters(map);
		//
		if( _c_list==null|| _c_list.length==0){
			// 登録済みのコンストラクタ引数を使う
			String sname = c.getName();
			// When the JSON has no argN keys, the table from initDefaultParams is used. Its entry
			// may itself hold an "initialize" key or argN keys.
			String paramsStr   = s_defaultParams.get(sname);
			if (paramsStr == null){
				throw new NoSuchMethodException("FSON_FAIL: " + sname + Messages.getString("Fson.21"));
			} else {
				//
				HashMap<String,String> temp_map = getFieldMapOfJson(paramsStr);
				if (temp_map.containsKey("initialize")){
					return Tool.constructObject(c.getName(), Fson.fromJson(temp_map.get("initialize").toString(), String.class).toString());
				}
				setParameters(temp_map);
			}
		}
		//---------
		// INNER CLASS の場合は外側のインスタンスを先頭引数にする
		//---------
		if (s_outer != null){
			ArrayList<Class<?>> tc_list = new ArrayList<Class<?>>();
			ArrayList<Object> to_list = new ArrayList<Object>();
			tc_list.add(s_outer.getClass());
			to_list.add(s_outer);
			for(int i=0; i < _c_list.length; i++){
				tc_list.add(_c_list[i]);
				to_list.add(_o_list[i]);
			}
			_c_list = tc_list.toArray(new Class<?>[tc_list.size()]);
			_o_list = to_list.toArray(new Object[to_list.size()]);
		}
		return 	Tool.newObject(c,_c_list,_o_list);
	}	
	
	final static Pattern p_dqt = Pattern.compile("\"([^\"]*)\"");
	/**
	 * The contents exclude the same kind of bracket, so each match is an innermost pair. Repeated
	 * scans therefore work from the inside out.
	 */
	final static Pattern p_brace = Pattern.compile("\\{([^\\{\\}]*?)\\}");
	final static Pattern p_square = Pattern.compile("\\[([^\\[\\]]*?)\\]");
	final static Pattern p_paren = Pattern.compile("\\(([^\\(\\)]*?)\\)");
	final static Pattern p_sqt = Pattern.compile("'([^']*?)'");	

	/**
	 * 
	 * src内のエスケープする文字列の組を抜き出す処理
	 * 
	 * @param src 処理対象のソース文字列
	 * @param filter ("(", "[", "{", "\"", "'" )の組み合わせ
	 * @return 退避したタグ文字列の配列リスト([0]は、処理後の文字列)
	 * @throws ParseException 括弧の構造が不正な場合
	 */
	public static ArrayList<String> escapeBraket(String src,String filter) throws ParseException{
		String str_q="__%%__";
		Pattern t_pat = Pattern.compile(Pattern.quote(str_q) + "[0-9]+__");
		Matcher __m = t_pat.matcher(src);
		// Text that already contains placeholder-like tokens is only warned about, because
		// restoreBraket would treat those tokens as its own.
		if (__m.find()){
			Tool.logForTesting( null,"WARNING:"+Messages.getString("Fson.22") + src );
		}
		ArrayList<String> t_list=new ArrayList<>();
		Integer i=1;
		String _ddbs = "%_@_BSBS_@_%";
		String _ddq = "%_@_DQ_@_%";
		String t_src = src;
		// \\ と \" を退避
		t_src = t_src.replaceAll(Pattern.quote("\\\\"), _ddbs);
		t_src = t_src.replaceAll(Pattern.quote("\\\""),_ddq);
		//-------------------
		// 各タグ文字列を復旧のために退避する
		//-------------------		
		Matcher t_m = null;
		if(filter == null || filter.contains("\"")){
			t_m=p_dqt.matcher(t_src);
			while(t_m.find()){
				String t_str = t_m.group();
				// The text is rescanned from the start after each replacement because it has
				// changed. replaceFirst hits the matched piece, since the scan always restarts
				// from the start.
				t_src=t_src.replaceFirst(Pattern.quote(t_str), Matcher.quoteReplacement(str_q+i.toString()+"__"));
				t_list.add(t_str);
				t_m = p_dqt.matcher(t_src);
				i++;
			}
		}
		if(filter == null || filter.contains("'")){
			t_m=p_sqt.matcher(t_src);
			while(t_m.find()){
				String t_str = t_m.group();
				t_list.add(t_str);
				t_src=t_src.replaceFirst(Pattern.quote(t_str), Matcher.quoteReplacement(str_q+i.toString()+"__"));
				t_m=p_sqt.matcher(t_src);
				i++;
			}
		}		
		if(filter == null || filter.contains("{")){
			t_m=p_brace.matcher(t_src);
			
			while(t_m.find()){
				String t_str = t_m.group();

				if (t_str.matches("^"+Pattern.quote(str_q)+Integer.toString(i-1)+"__"+"$")){
					//----------------------
					// 直前に退避したタグそのものが再び一致した場合は
					// ネストの構造的な不整合とみなす
					//----------------------
					throw new ParseException(Messages.getString("Fson.23"), i - 1);
				}
			
				t_list.add(t_str);
				t_src = t_src.replaceFirst(Pattern.quote(t_str), Matcher.quoteReplacement(str_q+i.toString()+"__"));
				t_m = p_brace.matcher(t_src);
				i++;
			}
		}
		if(filter == null || filter.contains("[")){	
			t_m=p_square.matcher(t_src);
			while(t_m.find()){
				String t_str = t_m.group();
				t_list.add(t_str);
				t_src = t_src.replaceFirst(Pattern.quote(t_str), Matcher.quoteReplacement(str_q+i.toString()+"__"));
				t_m = p_square.matcher(t_src);
				i++;
			}
		}
		if(filter == null || filter.contains("(")){
			t_m=p_paren.matcher(t_src);
			while(t_m.find()){
				String t_str = t_m.group();
				t_list.add(t_str);
				t_src = t_src.replaceFirst(Pattern.quote(t_str), Matcher.quoteReplacement(str_q+i.toString()+"__"));
				t_m = p_paren.matcher(t_src);
				i++;
			}
		}
		// 配列の0番目は処理後の文字列とする
		//-------------------------------------------		
		t_list.add(0,t_src);
		return t_list;
	}
	
	/**
	 * 抽出した文字列を復旧します
	 * @param str 復旧する文字列
	 * @param list escapeBraket(String src,String filter)の戻り値
	 * @return 復旧した文字列
	 */
	public static String restoreBraket(String str,ArrayList<String> list){
		if(str==null){return null;}
		String str_q="__%%__";
		//------------------------
		// 置換文字列中の"$"や"\"をそのまま扱うため
		// quoteReplacementを使う
		//------------------------
		String t_src = str;
		// Placeholders are restored from the highest number down. Outer pieces were stored later
		// and contain lower-numbered placeholders, which appear and are replaced in later
		// iterations. The trailing "__" keeps "__%%__1__" from matching inside "__%%__10__".
		// Numbers missing from a split fragment are skipped without effect.
		for(Integer i = list.size()-1; i > 0; i--){
			String d_str = list.get(i);
			t_src = t_src.replaceFirst(
					Pattern.quote(str_q+i.toString()+"__"), 
					Matcher.quoteReplacement(d_str)
					);
		}
		
		//
		// \\ と \" を復旧する
		//
		String _ddbs = "%_@_BSBS_@_%";
		String _ddq = "%_@_DQ_@_%";
		// The markers are restored after the placeholders, so markers held inside stored pieces
		// are converted as well.
		t_src = t_src.replaceAll(_ddbs,Matcher.quoteReplacement("\\\\"));
		t_src = t_src.replaceAll(_ddq ,Matcher.quoteReplacement("\\\""));
		return t_src;
	}
	
	/**
	 * JSONの文字列からフィールド名、値をペアにしたマップを構築します
	 * 
	 * @param src フィールド名、値をペアにしたJSON文字列
	 * @return Map<String,String> フィールド名↔値
	 * @throws ParseException
	 */
	
	public static HashMap<String,String> getFieldMapOfJson(String src) throws ParseException{
		HashMap<String,String> t_map = new HashMap<String,String>();
		Matcher t_m = p_object.matcher(src);
		if(t_m.find()){
			ArrayList<String> t_list = escapeBraket(t_m.group(1),null);
			String[] t_elms;
			String temp = t_list.get(0);
			if(temp != null && temp.length()!=0){
				// Whitespace around commas is removed, and empty items are skipped below, so a
				// trailing comma is accepted.
				t_elms=t_list.get(0).split("\\s*,\\s*",-1);
			}
			else{t_elms=new String[0];}
			Pattern t_pat = Pattern.compile("^([^:]+?)\\s*:\\s*(.*?)$",Pattern.DOTALL);
			for(int i=0;i<t_elms.length;i++){
				if(t_elms[i].trim().length()>0){
					t_m=t_pat.matcher(t_elms[i]);
					// An entry without a colon makes the whole result null, not a partial map, and
					// callers such as setAttrFromMap then do nothing.
					if (!t_m.find()){return null;}
					String key = restoreBraket(t_m.group(1), t_list);
					key = key.replaceFirst("^\\s*([\\s\\S]+?)\\s*$", "$1");
					key = key.replaceFirst("^\"(.*)\"$", "$1");
					String val = restoreBraket(t_m.group(2), t_list);
					val = val.replaceFirst("^\\s*([\\s\\S]+?)\\s*$", "$1");
					t_map.put(key, val);
				}
			}
			return t_map;
		}
		else{return t_map;}
	}
	
	
	//--------------------------------------------------
	// 型cとそのスーパークラスで定義された
	// [フィールド名:フィールドの型名]をMapの形で返します。
	// static final のフィールドは含めません。
	//--------------------------------------------------	
	private static HashMap<String,String> getFields(Class<?> c){ 
		if (c == null) { return null; }
		if (c.getName().equals("java.lang.Object")){ return new HashMap<String,String>(); }
		// Superclass fields are collected first, so a subclass field with the same name replaces
		// the superclass entry.
		HashMap<String,String> t_map = getFields(c.getSuperclass());
		///
		Field[] f_list=c.getDeclaredFields();
		for(int i=0;i<f_list.length;i++){
			Class<?> t_c = f_list[i].getType();
			if (Modifier.isFinal(f_list[i].getModifiers()) 
					&& Modifier.isStatic(f_list[i].getModifiers()))
			{
				//定数は対象外
			}
			else{
				if(t_c.isArray()){
					t_c = t_c.getComponentType();
					// Arrays are recorded as "component[]", as in "java.lang.String[]", rather
					// than in the JVM descriptor form.
					t_map.put(f_list[i].getName(), t_c.getName()+"[]");
				}
				else{t_map.put(f_list[i].getName(),t_c.getName());}
			}
		}
		///
		return t_map;

	}
	
	//-----------------------------------------------
	// INNER CLASSの生成時に使う外側のインスタンス
	//-----------------------------------------------
	private static Object s_outer = null;
 
	//-----------------------------------------------------------
	// mapの値(JSON文字列)を、objのフィールド
	// またはMapの要素に反映します。
	//-----------------------------------------------------------
	private static void setAttrFromMap(
			Object obj,HashMap<String, String> map){
		if (obj == null || map == null) {
			return; 
		}
		try {
			if ((obj instanceof java.util.Map)){
				//--------------------
				// Map型のデータを展開
				//--------------------
				@SuppressWarnings("unchecked")
				Map<Object, Object> res_map = (Map<Object,Object>)obj;
				Iterator<Entry<String, String>> entries = null;
				for (entries = map.entrySet().iterator(); entries.hasNext(); ){
					Object t_obj;
					Entry<String, String> entry = entries.next();
					// Keys are parsed untyped, so "1" finds an Integer key 1.
					Object t_key = fromJson(entry.getKey(),null);
					t_obj = res_map.get(t_key);
					
					String t_restored = entry.getValue();
					if(t_obj == null){
						//-----------------------
						// 新規にインスタンス化
						//-----------------------
						t_obj = fromJson(t_restored,null);
					}
					//---------------------------------------------
					// 既存の値がプリミティブやEnumの場合は値を置き換え、
					// それ以外は既存インスタンスを更新する
					//---------------------------------------------
					else if (Tool.isPrimitive2(t_obj.getClass()) || t_obj.getClass().isEnum()){
						t_obj = fromJson(t_restored,t_obj.getClass());
					} else {
						updateFromJson(t_obj, t_restored);
					}
					// A null result is stored only under a new key, so a failed parse never blanks
					// out an existing entry.
					if (!((t_obj == null) && res_map.containsKey(t_key))){
							// 既存キーの値をnullで上書きしない
							res_map.put(t_key, t_obj);
						}
				}
			}else{
				HashMap<String,String> f_map = getFields(obj.getClass());
				Iterator<Entry<String, String>> entries = null;
				for (entries = f_map.entrySet().iterator(); entries.hasNext(); ){
					Entry<String, String> entry = entries.next();
					String key = entry.getKey();
					Field t_f = Tool.getField(obj.getClass(), key);
					if (t_f != null){
					    Class<?> f_c = t_f.getType();
					    String t_val = map.get(key);
						// s_outer is in effect only while this one field is parsed, since it is
						// cleared right after. That lets newFromJson pass obj as the outer
						// instance of a member class.
						if (f_c.isMemberClass()){ s_outer = obj;  }
					    Object f_obj = t_f.get(obj);
					    // A final field keeps its current object, and only its contents are
					    // updated; primitive final fields are left alone.
					    if (Modifier.isFinal(t_f.getModifiers())){
					    		if (!Tool.isPrimitive2(f_c)){
							    	updateFromJson(f_obj,t_val);
							    }
					    }
					    else if ((f_obj != null) && !Tool.isPrimitive2(f_c) && !f_c.isEnum()){
					    	updateFromJson(f_obj,t_val);
					    }
					    else {
					    	f_obj = fromJson(t_val,f_c);
					    }
					    s_outer = null;
					    //
					    if (f_obj != null){ 
						    t_f.setAccessible(true);
						    t_f.set(obj, f_obj );
					    }
					}
				}
			}
		} catch (Exception e){
			// The first exception ends the whole pass, so the remaining fields are left untouched,
			// and it is only logged.
			Tool.logIfDebug(e, "@setAttrFromMap.\n");
		}
	}
	
	/**
	 * The JSON is read as a String[] so each element stays as raw text to be interpreted per slot.
	 * A "null" element leaves its slot unchanged. For a list ["a","b"], the text [null,"c"] gives
	 * ["a","c"].
	 */
	private static void setArrayElementFromJson(Object obj,String json){
		if (obj == null || json == null) {
			return; 
		}
		try {
			//
			Class<?> t_c = obj.getClass();
			
			String[] a_jsons = (String[])fromJson(json, String[].class);
			for (int i = 0; i < a_jsons.length; i++){
				if (a_jsons[i] == null){ continue; }
				//
				// set a_jsons[i] to (i)th element of the Array/List
				//
				String json2 = a_jsons[i];
				Object obj2 = null;
				//
				if (t_c.isArray()){
					Class<?> t_cl = t_c.getComponentType();
					obj2 = Array.get(obj,i);

					// Component types that can hold a String, such as String and Object, receive
					// the raw element text as it is.
					if (t_cl.isAssignableFrom(String.class)) {
						obj2 = json2;
					} else if (obj2 == null){
						obj2 = Fson.fromJson(json2, null);
					} else if (Tool.isPrimitive2(obj2.getClass()) || obj2.getClass().isEnum()) {
						obj2 = Fson.fromJson(json2, obj2.getClass());
					} else {
						Fson.updateFromJson(obj2,json2);
					}
					Array.set(obj,i,obj2);
				}
				// objが配列でない場合(List)
				else {
					@SuppressWarnings("unchecked")
					List<Object> t_list = (List<Object>)obj;
					// JSONの値として解釈できる文字列か
					Pattern t_pat = Pattern.compile("^(\\{.*\\}|\\[.*\\]|[0-9\\.\\+\\-]+|true|false|\\([^\\)]+\\).+)$",Pattern.DOTALL);
					Matcher t_m = t_pat.matcher(json2);
					if (t_list.size() > i){
						//----------------
						// 既存の要素の入れ替え
						//----------------
						obj2 = t_list.get(i);
						if ((t_m.find())){
							if (obj2 == null){
								obj2 = Fson.fromJson(json2, null);
							} else if (Tool.isPrimitive2(obj2.getClass()) || obj2.getClass().isEnum()) {
								obj2 = Fson.fromJson(json2, obj2.getClass());
							} else {
								updateFromJson(obj2,json2);
							}
						} else {
							obj2 = json2;
						}
						
						t_list.set(i,obj2);
					}
					else if (t_list.size() >= i){
						//--------------------------------------------
						// 末尾に追加
						//--------------------------------------------
						if ((t_m.find())){
							obj2 = Fson.fromJson(json2, null);
						} else {
							obj2 = json2;
						}
						t_list.add(obj2);
					} else {
						Tool.logIfDebug( null,
								Messages.getString("Fson.24") 
									+ obj.toString() 
									+ Messages.getString("Fson.25"));
					}
				} //else
			} //for
		} catch (Exception e){
			Tool.logIfDebug(e, "@setArrayElementFromJson.\n");
		}
	}
		
	//----------------------------------
	// JSONによるインスタンスのアップデート
	//----------------------------------
	public static void updateFromJson(Object obj, String str_json){
		if (obj == null || str_json == null){ return; }
		try {
			String json = removeComments(str_json);//コメントの除去
			Class<?> t_c = obj.getClass();
			if (t_c.isArray() || List.class.isAssignableFrom(t_c) ){
				//------------------------------------------------------
				// 配列・リストは要素ごとに更新する
				//------------------------------------------------------
				setArrayElementFromJson(obj,json);
			} else if (Tool.isPrimitive2(t_c)){
				//***********************
				// プリミティブは更新できない
				//***********************
				Tool.logIfDebug(null, "@updateFromJson.\n");
			} else {
				HashMap<String,String> _map = getFieldMapOfJson(json);
				setAttrFromMap(obj,_map);
			} 
		} catch (Exception e){
			Tool.logIfDebug(e, "@updateFromJson.\n");
		}
	}
	
	//============================================
	//
	// jsonのパスを利用して、
	// 　obj内の指定位置をJSONで更新します。
	//============================================
	public static Boolean updateByJsonPath(Object obj, String jpath, String json){
		if (obj == null) { return false; }
		Class<?> t_c = obj.getClass();
		//------------------------
		// プリミティブの更新はできない
		//------------------------
		if (!t_c.isArray() && Tool.isPrimitive2(t_c)){
			return false;
		}
		//先頭がダブルクオート：末尾がダブルクオート⇒はずす
		if (jpath.startsWith("\"") && jpath.endsWith("\"")){
			jpath = jpath.substring(1,jpath.length()-1);
		}
		// Dots inside parenthesised conditions are hidden first, so "a[?(@.b>1)]" is not split at
		// its inner dot.
		String t_path = esqDot(jpath);
		if (Tool.isFake(t_c.getName())){
			if (t_path.equals("$")){
				t_path = "";
			} else if (!t_path.startsWith(".")){
				t_path = "."+t_path;
			}
			// Paths into fake objects are redirected into their _impl._table field: "x" becomes
			// "$._impl._table.x".
			t_path = "$._impl._table"+t_path;
		}
		// "$.a.b[0]" gives the steps "$", "a" and "b[0]".
		String[] t_route = t_path.split("\\.");
		ArrayList<Object> t_list = hitFieldByJsonPaths(0,t_route,obj,json);
		if (t_list != null){
			return true;
		} else {
			Tool.logForTesting( null,
			"Failed to update Object <<" 
				+ obj.toString() 
				+ ">> since not found xpath=" 
				+ jpath
				+ "\n");
		}
		return false;
	}
	//----------------------------------
	// jsonのパスで値を取り出します
	//----------------------------------
	public static  ArrayList<Object> valueByJsonPath(Object obj, String jpath){
		String t_path = esqDot(jpath);
		Class<?> t_c = obj.getClass();
		// Class-name prefixes redirect "test.fake." objects into _impl._table and "test.impl."
		// objects into _table. "$.x" becomes "$._impl._table.x" for the first kind.
		if (t_c.getName().startsWith("test.fake.")){
			if (t_path.equals("$")){
				t_path = "";
			} else if (t_path.startsWith("$.")){
				t_path = t_path.substring(1);
			} else if (!t_path.startsWith(".")){
				t_path = "."+t_path;
			}
			t_path = "$._impl._table"+t_path;
		} else if (t_c.getName().startsWith("test.impl.")){
			if (t_path.equals("$")){
				t_path = "";
			} else if (t_path.startsWith("$.")){
				t_path = t_path.substring(1);
			} else if (!t_path.startsWith(".")){
				t_path = "."+t_path;
			}
			t_path = "$._table"+t_path;
		}
		// An empty path returns the object itself without walking.
		if (t_path.length() == 0){
			ArrayList<Object> t_result = new ArrayList<Object>();
			t_result.add(obj);
			return t_result;
		}
		String[] t_rooute = t_path.split("\\.");
		return hitFieldByJsonPaths(0,t_rooute,obj,null);
	}
	
	//---------------------------------
	// route[n]以降のパスをたどり、該当する値を返します。
	// jsonがnullでなければ、該当する値をjsonで更新します。
	//---------------------------------
	private static ArrayList<Object> hitFieldByJsonPaths(
			int n,String[] route,Object obj,String json){
		// Running past the last step means nothing matched.
		if(n > route.length - 1){ return null; }
		String a_name = route[n];
		//---------------------------
		// アトリビュート名が Nullの場合
		//---------------------------
		if (a_name == null ) {
			a_name = "";
		} else if (("$".equals(a_name)) && (n < route.length - 1)){
			return hitFieldByJsonPaths( n + 1, route, obj, json ) ;
		}
		
		ArrayList<Object> t_result = new ArrayList<Object>();
		//-------------------------------------
		// パスが1要素だけの場合
		//-------------------------------------
		if ( (n == 0) && (route.length == 1) ){
			Integer ii = null;
			//---------------------------
			// 前後1文字で囲まれた数字の場合は添字とする
			//---------------------------
			if ((a_name.length() > 2) && (a_name.substring(1,a_name.length()-1).matches("^\\d+$"))){
				// Any single character on each side of the digits is accepted, so "[12]" gives 12.
				ii = Integer.parseInt(a_name.substring(1,a_name.length()-1));
			}
			if (a_name.equals("-") || "$".equals(a_name) ){
				if (json != null){ updateFromJson(obj,json); } 
				t_result.add(obj);
			} else if ((ii != null) && obj.getClass().isArray()){
				try {
					if (json != null) { 
						Array.set(obj, ii, fromJson(json, null));
					}
					t_result.add(Array.get(obj, ii));
				} catch (ArrayIndexOutOfBoundsException 
					   | IllegalArgumentException 
					   | ClassNotFoundException 
					   | InstantiationException 
					   | SecurityException 
					   | NoSuchMethodException 
					   | IllegalAccessException 
					   | InvocationTargetException 
					   | ParseException 
					   | NotSupportedClassException e) {
					return null;
				}
			} else if ((ii != null) && (obj instanceof List)){
				try {
					if (json != null) { 
						((List)obj).add(ii,fromJson(json, null));
						((List)obj).remove(ii + 1 );
					}
					t_result.add(((List)obj).get(ii));
				} catch (ClassNotFoundException 
					   | InstantiationException 
					   | SecurityException 
					   | NoSuchMethodException 
					   | IllegalArgumentException 
					   | IllegalAccessException 
					   | InvocationTargetException 
					   | ParseException 
					   | NotSupportedClassException e) {
					return null;
				}
			} else if(obj instanceof Map){
				try {
					if (json != null) { 
						((Map)obj).put(a_name, fromJson(json, null)) ;
					}
					t_result.add(((Map)obj).get(a_name));
				} catch (ClassNotFoundException 
					   | InstantiationException 
					   | SecurityException 
					   | NoSuchMethodException 
					   | IllegalArgumentException 
					   | IllegalAccessException 
					   | InvocationTargetException 
					   | ParseException 
					   | NotSupportedClassException e) {
					return null;
				} 
			} else {
				return hitFieldByJsonPaths( 0, new String[]{"$",a_name}, obj, json ) ;
			}
			return t_result;
		} 
		//
		//　名前が空の場合は、すべての子要素をたどる
		//
		else if (a_name.length() == 0){
			if (obj instanceof Map){
				@SuppressWarnings("unchecked")
				Map<String, Object> t_map = (Map<String, Object>) obj;
				Iterator<Entry<String, Object>> entries = null;
				for (entries = t_map.entrySet().iterator(); entries.hasNext(); ){
					Entry<String, Object> entry = entries.next();
					t_result = hitFieldByJsonPaths(n,route,entry.getValue(),json);
				}
			} else {
				//-------------------
				// 対象のオブジェクトのすべてのフィールドをたどる
				//------------------- 
				ArrayList<Field> t_list = new ArrayList<Field>();
				Tool.getAllFields(obj.getClass(),t_list);
				for (int i = 0; i < t_list.size(); i++){
					try {
						Object n_obj = Tool.getFieldValue(obj, t_list.get(i).getName());
						if (n_obj != null){
							t_result = hitFieldByJsonPaths( n, route, n_obj, json );
						}
					} catch (NoSuchFieldException e) {
					}
				}
			}
		
		//------------------------------
		// 条件指定([...])で値を取り出す場合
		//------------------------------
		}  else {
			// "items[0][1]" gives the name "items" and the condition text "0][1", which is later
			// split into "0" and "1".
			String f_name = a_name.replaceFirst("^([\\w\\$]*)\\[.*\\]$", "$1") ;
			String f_cond = a_name.replaceFirst("^[\\w\\$]*\\[(.*)\\]$","$1");
			if (a_name.endsWith("]")) {	
				Object f_obj = null;
				if (obj instanceof Map){
					@SuppressWarnings("unchecked")
					Map<Object, Object> t_map = (Map<Object, Object>)obj;
					f_obj = t_map.get(Tool.getObjectfromJSON(null,f_name));
				} else if((f_name.length() == 0) || (f_name.equals("$"))) {
					f_obj = obj;
				} else {
					try {
						f_obj = Tool.getFieldValue(obj,f_name);
						//------------------------------------
						// フィールドがnullの場合、[0]または[*]なら
						// 要素1つの配列・リストを生成する
						//------------------------------------
						if (f_obj == null){
							Field t_fld = Tool.getField(obj.getClass(), f_name);
							if (f_cond.matches("^(0|\\*)$")){
								Class<?> f_class = t_fld.getType();
								Class<?> g_class = null;
								if (f_class.isArray()){
									g_class = f_class.getComponentType();
								} else if (t_fld.getGenericType() instanceof ParameterizedType){
									g_class = Tool.forName(((ParameterizedType)t_fld.getGenericType()).getActualTypeArguments()[0].getTypeName().replaceFirst("<.*$", ""));
								} else {
									g_class = (Class<?>)t_fld.getGenericType();
								}
								//
								String t_json = "";
								if (g_class.isArray() || List.class.isAssignableFrom(g_class)){
									t_json = "[]";
								} else if (Tool.isPrimitive2(g_class)){
									t_json = json;
								} else {
									t_json = "{}";
								}
								f_obj = Fson.fromJson("[" + t_json + "]", t_fld.getType());
								if (json != null){ t_fld.set(obj, f_obj); }
							}
						}
					} catch (NoSuchFieldException
							| ClassNotFoundException
							| InstantiationException 
							| SecurityException 
							| NoSuchMethodException 
							| IllegalArgumentException 
							| IllegalAccessException 
							| InvocationTargetException 
							| ParseException 
							| NotSupportedClassException e1) {
						return null;
					}
				}// else
				//------------------
				// 対象が得られなかった場合は何もしない
				//------------------
				if (f_obj != null){
					String[] f_conds = restDot(f_cond).split("\\]\\[");
					// Not the last step: every value the conditions select is collected first, and
					// the rest of the path is applied to each, with the results merged.
					if (n != route.length - 1){
						ArrayList<Object> next_objs = new ArrayList<Object>();
						f_obj = resolveNext( f_obj, 0, f_conds, next_objs, null );
						for (int i = 0; i < next_objs.size(); i++){
							ArrayList<Object> t_list = hitFieldByJsonPaths(n + 1,route,next_objs.get(i),json);
							if(t_list != null){
								t_result.addAll(t_list);
							}
						}
					} else if ((json != null) && (f_cond.matches("^[0-9,:\\[\\]]+$"))){
						//
						// 添字指定の各要素にJSONをセットする
						//
						f_obj = resolveNext( f_obj, 0, f_conds, t_result, json );
					} else if ((json == null)){
						f_obj = resolveNext( f_obj, 0, f_conds, t_result, null );
					}
				}
			}
			else if (Matcher.quoteReplacement("*").equals(a_name)){
				if ( (obj instanceof List<?>) || (obj.getClass().isArray()) ){
					// 配列・リストに対する*は何もしない
				}
				else if(obj instanceof Map){
					@SuppressWarnings("unchecked")
					Map<String, Object> t_map = (Map<String, Object>)obj;
					Iterator<Entry<String, Object>> entries = null;

					for (entries = t_map.entrySet().iterator(); entries.hasNext(); ){
						Entry<String, Object> entry = entries.next();
						if (n == route.length - 1){
							Object t_val = entry.getValue();
							//--------------------------------
							// "initialize"を含むJSONは更新ではなく置き換える
							//--------------------------------
							if (json != null) { 
								// A value is updated in place unless it is primitive, an enum, or
								// the json holds an "initialize" key after its first character; in
								// those cases a new value is parsed.
								if ( (t_val != null) &&(!Tool.isPrimitive2(t_val.getClass()))  
									&& (!t_val.getClass().isEnum()) && (json.indexOf("\"initialize\"") <= 0)){
										updateFromJson(t_val, json);
								} else {
									t_val = Tool.getObjectfromJSON(entry.getValue().getClass(), json);
								}
								t_map.put(entry.getKey(), t_val);
							} else {
								t_result.add(t_map.get(entry.getKey()));
							}
						} else if (entry.getValue() != null){
							t_result = hitFieldByJsonPaths(n+1,route,entry.getValue(),json);
						}
					}
				}else {
					//---------------------------------------
					// すべてのフィールドが対象
					//---------------------------------------
					ArrayList<Field> f_list = new ArrayList<Field>();
					Tool.getAllFields(obj.getClass(), f_list);
					for (int i = 0; i < f_list.size(); i++){
						if (n == route.length - 1){
							f_list.get(i).setAccessible(true);
							try {
								Object n_obj = Tool.getFieldValue(obj, f_list.get(i).getName());
								if (json != null){ 
									if ( (n_obj != null)&&(!Tool.isPrimitive2(n_obj.getClass())) && (!n_obj.getClass().isEnum()) && (json.indexOf("\"initialize\"") <= 0)){
										updateFromJson(n_obj, json);
									} else {
										n_obj = Tool.getObjectfromJSON(f_list.get(i).getType(), json);
									}		
									f_list.get(i).set(obj, n_obj);
								} else {
									t_result.add(f_list.get(i).get(obj));
								}
							} catch (IllegalArgumentException 
									| IllegalAccessException 
									| NoSuchFieldException e) {
								continue;
							}
						} else {
							try {
								Object n_obj = Tool.getFieldValue(obj, f_list.get(i).getName());
								if (n_obj != null){
									t_result = hitFieldByJsonPaths(n+1,route,n_obj,json);
								}
							} catch (NoSuchFieldException e) {
								continue;
							}
						}
					}
				}
			//-------------
			// 最後から2番目の属性名で、更新する場合
			//-------------		
			} else if ((n == route.length - 2)&&(json != null)){
				String f_name2 = route[n + 1].replaceFirst("^([\\w\\$]*)\\[.*\\]$", "$1") ;
				Object target = null;
				if (obj instanceof Map){
					@SuppressWarnings("unchecked")
					Map<Object, Object> t_map = (Map<Object, Object>)obj;
					target = t_map.get(f_name);
				} else {
					try {
						target = Tool.getFieldValue(obj, f_name);
					} catch (NoSuchFieldException e) {
					}
				}
				if (target != null) {
					if (target instanceof Map){
						@SuppressWarnings("unchecked")
						Map<Object, Object> t_map = (Map<Object, Object>)target;
						Object prev_obj = t_map.get(f_name2);
						Class<?> t_c = null;
						if (prev_obj != null) { t_c = prev_obj.getClass(); }
						if ((prev_obj != null) && ((json == null)
								|| ((!Tool.isPrimitive2(prev_obj.getClass())) && (!prev_obj.getClass().isEnum()) && (json.indexOf("\"initialize\"") <= 0)))){
							updateFromJson(prev_obj, json);
						} else {
							// A replaced map value is parsed with the previous value's class, or
							// untyped when there was none.
							t_map.put(Tool.getObjectfromJSON(null,f_name2),Tool.getObjectfromJSON(t_c, json));
						}
						t_result.add(prev_obj);
					} else {
						if (Tool.isFake(target.getClass().getName())){
							t_result = hitFieldByJsonPaths(n+1,route,target,json);
						} else {
							//
							// 指定のフィールドに値をセットする
							//
							Field t_f = Tool.getField(target.getClass(),f_name2);
							try {
								if (json != null){
									Object n_obj = Tool.getFieldValue(target, t_f.getName());
									if ( (n_obj != null)&&(!Tool.isPrimitive2(n_obj.getClass())) && (!n_obj.getClass().isEnum()) && (json.indexOf("\"initialize\"") <= 0)){
										updateFromJson(n_obj, json);
									} else {
										n_obj = Tool.getObjectfromJSON(t_f.getType(), json);
									}
									t_f.set(target, n_obj);
								}
								t_result.add(t_f.get(target));
							} catch (IllegalArgumentException 
									| IllegalAccessException 
									| NoSuchFieldException e) {
								return null;
							}
						}
					}
				}
			}
			//-------------------
			// 最終属性名の場合
			//-------------------
			else if(n == route.length-1){
				Object target = null;
				if ( ! (obj instanceof Map) ){
					try {
						target = Tool.getFieldValue(obj,f_name);
						if (json != null) {
							Field t_fld = Tool.getField(obj.getClass(),f_name);
							Class<?> f_class = t_fld.getType();
							if ((target == null) || (json.matches("^\\([\\.\\w]+\\).+$"))
									|| (Tool.isPrimitive2(f_class))) {
								try {
									target = fromJson(json,f_class);
									t_fld.set(obj, target);
								} catch (ClassNotFoundException 
										| InstantiationException 
										| SecurityException 
										| NoSuchMethodException 
										| IllegalArgumentException 
										| IllegalAccessException 
										| InvocationTargetException 
										| ParseException 
										| NotSupportedClassException e) {
									return null;
								}
							} else {
								updateFromJson(target,json);
							}
						}
					} catch (NoSuchFieldException e) {
						// 指定の属性名が無い場合は何もしない
					}
				} else {
					@SuppressWarnings("unchecked")
					Map<Object, Object> t_map = (Map<Object,Object>)obj;
					target = t_map.get(f_name);
					Class<?> t_c = null;
					if (target != null) { t_c = target.getClass(); }
					if ((target != null) && ((json == null)
								|| ((!Tool.isPrimitive2(target.getClass())) 
										&& (!target.getClass().isEnum()) 
										&& (json.indexOf("\"initialize\"") <= 0)))){
						updateFromJson(target, json);
					} else {
						// The map key here is the plain name string, and the new value follows the
						// old value's class.
						t_map.put(f_name, Tool.getObjectfromJSON(t_c, json));
					}
				}// else if
				t_result.add(target);
			}
			else if (obj instanceof Map){ 
				@SuppressWarnings("unchecked")
				Map<Object, Object> t_map = (Map<Object, Object>)obj;
				Object f_obj = t_map.get(Tool.getObjectfromJSON(null,f_name));
				t_result = hitFieldByJsonPaths(n+1,route,f_obj,json);
			} else {
				try {
					Object f_obj = Tool.getFieldValue(obj,f_name);
					// A null field in the middle of a path is given a new instance so the walk can
					// go on. A field of class p.Inner gets fromJson("{}", p.Inner.class), which is
					// stored before descending.
					if (f_obj == null){
						//---------------------------------------------
						// 途中のフィールドがnullの場合は、
						// インスタンスを新規に作成してセットする
						//---------------------------------------------
						Field t_fld = Tool.getField(obj.getClass(),f_name);
						Class<?> f_class = t_fld.getType();
						String f_json = "@"; 
						Class<?> g_class = null;
						if (f_class.isArray()){
							g_class = f_class.getComponentType();
						} else if (List.class.isAssignableFrom(f_class) && (t_fld.getGenericType() instanceof ParameterizedType)){
							g_class = Tool.forName(((ParameterizedType)t_fld.getGenericType()).getActualTypeArguments()[0].getTypeName().replaceFirst("<.*$", ""));
						} else if (List.class.isAssignableFrom(f_class)){
							g_class = (Class<?>)t_fld.getGenericType();
						} else if (Tool.isPrimitive2(f_class)){
							f_json = json;
						}
						//
						String t_json = "{}";
						if ((g_class != null)){
							if (g_class.isArray() || List.class.isAssignableFrom(g_class)){
								t_json = "[]";
							} else if (Tool.isPrimitive2(g_class)){
								t_json = json;
							}
						}
						f_json = f_json.replaceFirst("@",Matcher.quoteReplacement(t_json));
						f_obj = Fson.fromJson(f_json, t_fld.getType());
						//
						t_fld.set(obj, f_obj);
					}
					
					t_result = hitFieldByJsonPaths(n+1,route,f_obj,json);
				} catch (NoSuchFieldException 
						| ClassNotFoundException 
						| InstantiationException 
						| SecurityException 
						| NoSuchMethodException 
						| IllegalArgumentException 
						| IllegalAccessException 
						| InvocationTargetException 
						| ParseException 
						| NotSupportedClassException e) {
					return null;
				}
			}
		}
		//
		if ((t_result == null) || (t_result.size() == 0)){ return null; }
		return t_result;
	}
/**
 * 各々の[]条件を解釈・更新します
 *
 * @param obj
 * @param i
 * @param conditions
 * @param list
 * @param json
 * @return
 */	
	private static Object resolveNext(
			Object obj,						// 対象のオブジェクト
			int i, 							// 何番目の[]条件か
			String[] conditions, 			// [1][2][3]の各々の条件
			ArrayList<Object> list, 		// 結果のリスト
			String json						// nullでなければ、該当する値を更新する
			){
		// Handles "*" (every index), "a:b" (an inclusive range, so [1:3] visits 1, 2 and 3), "n,m"
		// (listed indexes), "(expr)" (a computed index), "?(@.f)" (field existence), "?(expr)" (a
		// comparison) and, otherwise, a map key.
		String cond = conditions[i];
		if(Matcher.quoteReplacement("*").equals(cond)){
			// Types other than arrays and lists keep n at -1, so "*" visits nothing.
			int n = -1;
			if (obj.getClass().isArray()){n = Array.getLength(obj);}
          else if (obj instanceof List){ n = ((List<?>)obj).size(); }
			for(int j = 0; j < n; j++){
				obj = recursiveResolve(obj, j, i + 1 , conditions, list, json);
			}//end of for
		}
		else if (cond.matches("^[0-9]+:[0-9]+$")){
			// 範囲指定 [from:to]
			Pattern range1 = Pattern.compile("^([\\-0-9]*):([0-9]+)$");
			Matcher t_m = range1.matcher(cond);
			if(t_m.find()){
				String str_from = t_m.group(1);
				String str_to = t_m.group(2);
				Integer ifrom = 0; Integer ito = 0;
				if (str_from.length() > 0){
					ifrom = Integer.valueOf(str_from);
					if (str_to.length() > 0){ ito = Integer.valueOf(str_to); }
				}
				if (ifrom < 0){
					ifrom = Array.getLength(obj) - 1;
					ito = ifrom;
				}
				for (int j = ifrom; j <= ito; j++){
					obj = recursiveResolve(obj, j, i+1, conditions, list, json);
				}
			}
		}//if
		else if(cond.matches("^[\\-0-9,]+$")){
			// 添字のリスト [n,m,...]
			String[] str_nums = cond.split(",");
			for(int j = 0; j < str_nums.length; j++){
				Integer t_n = (Integer.valueOf(str_nums[j])).intValue() ;
				obj = recursiveResolve(obj , t_n, i+1, conditions, list, json); 
			}//for
		} else if (cond.matches("^\\(.*\\)$")){
			// 式による添字 [(...)]
			String exps = cond.replaceFirst("^\\((.+)\\)$", "$1");
			// "@.length-1" on an array of length 4 becomes "4-1", which numberByExpression turns
			// into 3.
			String num_exps = evalFieldsOfNumber(obj,exps);
			Integer il  = numberByExpression(num_exps);
			if (il != null){
				obj = recursiveResolve(obj , il, i+1, conditions, list, json); 
			}
		}
		else if(cond.matches("^\\?\\(@\\.\\w+\\)$")){
			// フィールドの存在によるフィルタ [?(@.name)]
			String f_name = cond.replaceFirst("^\\?\\(@\\.(\\w+)\\)$", "$1");
			try {
				// The existence test applies to obj, the value this condition receives.
				// getFieldValue throwing NoSuchFieldException is what drops it.
				Tool.getFieldValue(obj,f_name);
				if (i + 1 == conditions.length){ list.add(obj); }
				else { obj = resolveNext( obj, i+1, conditions, list, null ); }
			} catch (NoSuchFieldException e) { }//if
		}
		//---------------
		// 比較式によるフィルタ [?(...)]
		//---------------
		else if(cond.matches("^\\?\\(.+\\)$")){
			String exps = cond.replaceFirst("^\\?\\((.+)\\)$", "$1");
			// "@.count>2" with count equal to 5 becomes "5>2", which is true, so obj is kept or
			// passed on to the next condition.
			String num_exps = evalFieldsOfNumber(obj,exps);
			if (evalIfBoolean(num_exps)){
				if (i + 1 == conditions.length){ list.add(obj); }
				else { obj = resolveNext(obj,i+1,conditions, list, null); }
			}
		}
		//----------------
		// [NAME]の場合
		//----------------			
		else if (obj instanceof Map){
			@SuppressWarnings("unchecked")
			Map<Object, Object> t_obj = (Map<Object, Object>)obj;
			// The key text is parsed untyped, so "[1]" on a map was already taken as an index by
			// the checks above, and only non-numeric text reaches this key lookup.
			Object key = Tool.getObjectfromJSON(null,cond);
			Object n_obj = t_obj.get(key);
			if (i == conditions.length - 1){
				if (json == null){
					list.add(t_obj.get(key));
				} else {
					if ( (n_obj != null)&&(!Tool.isPrimitive2(n_obj.getClass())) && (!n_obj.getClass().isEnum())) {
						updateFromJson(n_obj, json);
					} else {
						n_obj = Tool.getObjectfromJSON(null, json);
					}
					t_obj.put(key, n_obj);
				}
			} else {
				n_obj = resolveNext(n_obj,i + 1,conditions, list, json);
				t_obj.put(key, n_obj);
			}
		}
		return obj;
	}
	

	/**
	 * objのpos番目の要素に対して、i番目以降の条件を適用します
	 * 
	 * @param obj
	 * @param pos
	 * @param i
	 * @param conditions
	 * @param list
	 * @param json
	 * @return
	 */
	private static Object recursiveResolve(
			Object obj,
			Integer pos,
			int i,
			String[] conditions,
			ArrayList<Object> list, 
			String json
			) {
		if (obj.getClass().isArray()){
			Class<?> a_c = obj.getClass().getComponentType();
			
			Object n_obj = null;
			if(Array.getLength(obj) > pos){
				n_obj = Array.get(obj , pos);
				if (i == conditions.length){		// 条件の最後
					if (json == null){
						list.add(n_obj);
					}
					else{
						if ((n_obj != null)&&(!Tool.isPrimitive2(a_c)) && (!a_c.isEnum())){
							updateFromJson(n_obj, json);
						} else {
							n_obj =  Tool.getObjectfromJSON(a_c, json);
						}
					}
				}
				else {
					n_obj = resolveNext( n_obj, i, conditions, list, json );
				}
				Array.set(obj,pos, n_obj );
			}
		} //if >>
		else if (obj instanceof Map){
			@SuppressWarnings("unchecked")
			Map<Object, Object> t_obj = (Map<Object, Object>)obj;
			if (i == conditions.length){
				if (json == null){		
					list.add(t_obj.get(pos));
				}
				else{
					Object n_obj = t_obj.get(pos);
					if ( (n_obj != null)&&(!Tool.isPrimitive2(n_obj.getClass())) && (!n_obj.getClass().isEnum())) {
						updateFromJson(n_obj, json);
					} else {
						n_obj = Tool.getObjectfromJSON(null, json);
					}
					t_obj.put(pos,n_obj);
				}
			} else {
				Tool.logIfDebug( null, 
						"json=" + json + "\n" + 
						"can not be applied to "+ obj.toString() + 
						" with conditions " + conditions[i] + "."
						);
				//-----------------------------------------
				// Mapに対して、さらに条件をたどることはできない
				//-----------------------------------------
				obj = null;
			}
		} else if (obj instanceof List){
			@SuppressWarnings("unchecked")
			List<Object> t_obj = (List<Object>)obj;
			if (i == conditions.length){
				if (json == null){		
					if (pos < t_obj.size()){ list.add(t_obj.get(pos)); }
				}
				else{
					Object n_obj = (pos < t_obj.size()) ? t_obj.get(pos) : null;
					if ( (n_obj != null)&&(!Tool.isPrimitive2(n_obj.getClass())) && (!n_obj.getClass().isEnum())) {
						updateFromJson(n_obj, json);
					} else {
						n_obj = Tool.getObjectfromJSON(null, json);
					}
			        if (pos < t_obj.size()){
						t_obj.set(pos, n_obj);
					} 
					else if (pos == t_obj.size()){
						//-----------------------------------
						// 末尾の次の添字なら追加する
						//-----------------------------------
						t_obj.add(n_obj);
					}
				}
			} else {
				resolveNext( t_obj.get(pos), i, conditions, list, json ) ;
			}
		}//if
		return obj;
	}

	//----------------------------------
	// "()"囲み内の'.'文字を一時的に'__ESCAPED_DOT__'
	//	に退避する
	//----------------------------------
	private static String esqDot(String str){
		String t_str = str;
		ArrayList<String> t_list = new ArrayList<String>();
		Integer i = 0;
		Pattern t_pat = Pattern.compile("\\([^\\(\\)]+\\)");
		Matcher t_m = t_pat.matcher(t_str);
		while(t_m.find()){
			String w_str = t_m.group();
			if(w_str.contains(".")){
				t_str=t_str.replaceFirst(Pattern.quote(w_str), "__ESCAPED_STRING__"+i.toString());
				w_str=w_str.replaceAll(Pattern.quote("."), "__ESCAPED_DOT__");
				t_list.add(w_str);
				i++;
				t_m=t_pat.matcher(t_str);
			}
		}
		for(Integer j = 0; j < t_list.size();j++){
			t_str = t_str.replaceFirst("__ESCAPED_STRING__"+j.toString(), Matcher.quoteReplacement(t_list.get(j)));
		}
		return t_str;
	}
	private static String restDot(String str){
		str = str.replaceAll("__ESCAPED_DOT__", Matcher.quoteReplacement("."));
		return str;
	}
	
	//---------------------
	// "式 比較演算子 式" を評価する
	//---------------------
	private static boolean evalIfBoolean(String exps){
		// The greedy first group backtracks until an operator fits, so "5>=2" splits into 5, >=
		// and 2. Only >=, >, <=, < and == are recognised; any other text, or an operand that is
		// not a number, gives false.
		Pattern t_pat = Pattern.compile("^(.+)([<>]=*|==)(.+)$");
		Matcher t_m = t_pat.matcher(exps);
		if (t_m.find()){
			String ex1 = t_m.group(1);
			String op  = t_m.group(2);
			String ex2 = t_m.group(3);
			Integer x1 = numberByExpression(ex1);
			Integer x2 = numberByExpression(ex2);
			if ((x1 != null)&&(x2 != null)){
				if(Matcher.quoteReplacement(">=").equals(op)){
					if (x1 >= x2){ return true; }
					return false; 
				} else if (Matcher.quoteReplacement(">").equals(op)){
					if (x1 > x2){ return true; }
					return false; 
				} else if (Matcher.quoteReplacement("<=").equals(op)){
					if (x1 <= x2){ return true; }
					return false; 
				} else if (Matcher.quoteReplacement("<").equals(op)){
					if (x1 < x2){ return true; }
					return false; 
				} else if (Matcher.quoteReplacement("==").equals(op)){
					return x1.equals(x2);
				}
			}
		}
		return false;
	}

	//------------------------------------
	// 整数の加減算式を評価する。評価できなければnull
	//------------------------------------	
	public static Integer numberByExpression(String exps){
		exps = exps.replaceAll("\\s", "");//空白の除去
		Pattern t_pat = Pattern.compile("^(\\d+)(\\+|\\-)(.+)$");
		Matcher t_m = t_pat.matcher(exps);
		if(t_m.find()){
			String num = t_m.group(1);
			String op  = t_m.group(2);
			String nextexp = t_m.group(3);
			if(Matcher.quoteReplacement("+").equals(op)){
				return Integer.valueOf(num) + numberByExpression(nextexp);
			} else if(Matcher.quoteReplacement("-").equals(op)){
				return Integer.valueOf(num) - numberByExpression(nextexp);
			}
		}	else if (exps.matches("^[0-9]+$")) {
			return Integer.valueOf(exps);
		}
		return null;
	}
	
	//---------------------------------
	// 式中の"@.name"を、objのフィールドの数値に置き換える
	//---------------------------------
	private static String evalFieldsOfNumber(Object obj, String exps){
		Pattern t_pat = Pattern.compile("@\\.(\\w+)");
		Matcher t_m = t_pat.matcher(exps);
		String t_result = exps;
		while(t_m.find()){
			String t_target = t_m.group();
			String f_name = t_m.group(1);
			if (obj.getClass().isArray() && "length".equals(f_name)){
				t_result = t_result.replaceFirst(Pattern.quote(t_target), Integer.toString(Array.getLength(obj)));
			}
			else if ((obj instanceof List<?>) && "length".equals(f_name)){
				t_result = t_result.replaceFirst(Pattern.quote(t_target), Integer.toString(((List<?>)obj).size()));
			}else {
				try {
					Object f_obj = Tool.getFieldValue(obj, f_name);
					if (f_obj != null){
						if (f_obj.toString().matches("^[0-9]+$")){
							t_result = t_result.replaceFirst(Pattern.quote(t_target), Matcher.quoteReplacement(f_obj.toString()));
						}
					}
				} catch (NoSuchFieldException e) {
					Tool.logIfDebug(e,"FSON_FAIL: evalFieldsOfNumber>>" + f_name + " not found in " + obj.getClass().getName());
				} 
			}	
		}
		return t_result;
	}							
							
	//----------------------------------------------
	// クラスcのJSONテンプレートを返す
	//----------------------------------------------
	public static String toDefaultJson(Class<?> c){
		String t_result = null;
		String cname = c.getSimpleName();
		if ("String".equals(cname)){
			t_result = "\"\"";
		} else if ((Modifier.isAbstract (c.getModifiers() )) || (Modifier.isInterface (c.getModifiers() ))) {
			t_result = "(Class Name){}";
		} else if ((Tool.isPrimitive2(c) )) {
			t_result = "";
		} else if (c.isEnum()){
			t_result = "(" + c.getName() + ")" + "Number";
		} else  if ((c.isArray() || List.class.isAssignableFrom(c))){
			t_result = "[]";
		} else  if (Map.class.isAssignableFrom(c) ){
			t_result = "{}";
		} else {
			t_result = "{\n";
			Field[] f_list = c.getDeclaredFields();
			for (int i = 0; i < f_list.length; i++){
				if(t_result.length() > 0){ t_result += ",\n"; }
				t_result += "\"" + f_list[i].getName() + "\":" ;
				Class<?> t_c = f_list[i].getType();
				t_result += toDefaultJson(t_c);	
			}
			t_result += "\n}";
		}
		return t_result;
	}

	//====================================================================
	// 文字列中の"($クラス名.メソッド名(引数,...))"を、そのstaticメソッドを
	// String[]引数で呼び出した戻り値に置き換えます。
	// また、"($.キー)"を VCentral の値に置き換えます。
	// テストケースの実行中(Tool.curCase != null)のみ処理します。
	//====================================================================
	
	private static String execCodeInString(String str){
		String t_src = str;
		if (Tool.curCase != null){
			Pattern t_pat1 = Pattern.compile("\\(\\$(\\w[\\w\\.]+)\\.([\\w]+)\\(([^\\(\\)]*)\\)\\)");
			Matcher t_m = t_pat1.matcher(t_src);
			while (t_m.find()){
				String cname = t_m.group(1);
				String mname = t_m.group(2);
				String t_argtext = t_m.group(3);
				String[] targs = new String[]{};
				if (Tool.existClass(cname)){
					//
					// 引数はコンマで区切る。""で囲まれた中のコンマでは区切らない
					//
					if ((t_argtext != null) && (t_argtext.length() > 0)) {
						try {
						  ArrayList<String> t_escs = escapeBraket(t_argtext, "\"");
						  // Only commas outside double quotes separate arguments, since quoted
						  // parts are hidden before the split.
						  targs = t_escs.get(0).split(",");						
						  for (int i = 0; i < targs.length; i++){
							  targs[i] = restoreBraket(targs[i], t_escs).trim();
							  //---------------------
							  // 前後のダブルクオートは除く
							  //---------------------
							  targs[i] = targs[i].replaceFirst("^\"?(.*?)\"?$", "$1");
						  }
						} catch (ParseException e) {
							t_src = t_m.replaceFirst("(ERROR:msg=" + e.getMessage() + ")");
							Tool.logIfDebug(e,"FSON_FAIL: execCodeInString>>" + str);
						}
					}
					try {
						Class<?> x_c = Tool.forName(cname);
						Method x_m = x_c.getMethod( mname, new String[]{}.getClass() );
						Object t_ret = x_m.invoke( null, new Object[] {targs} );
						if (t_ret != null){
							t_src = t_m.replaceFirst(Matcher.quoteReplacement(t_ret.toString()));
						} else {
							t_src = t_m.replaceFirst("null");
						}
					} catch (NoSuchMethodException 
							| SecurityException 
							| ClassNotFoundException 
							| IllegalAccessException 
							| IllegalArgumentException 
							| InvocationTargetException e) {
						t_src = t_m.replaceFirst("(ERROR:msg=" + e.getMessage() + ")");
						Tool.logIfDebug(e,"FSON_FAIL: execCodeInString>>" + str);
					}
					//
					t_m = t_pat1.matcher(t_src);
				}
			}
			//--------------------------------------------------------
			//   "($.キー)" --> VCentral.getValue(キー) に置き換えます
			//--------------------------------------------------------
			Pattern t_pat2 = Pattern.compile("\\(\\$\\.([\\w\\.]+)\\)");
			t_m = t_pat2.matcher(t_src);
			while (t_m.find()){
				String key = t_m.group(1);
				Object t_obj = VCentral.getValue(key);
				if (t_obj != null){
					t_src = t_m.replaceFirst(Matcher.quoteReplacement(t_obj.toString()));
				} else {
					t_src = t_m.replaceFirst("null");
				}
				t_m =  t_pat2.matcher(t_src);
			}
		}
		return t_src;
	}
	
	private static Object getEnumByInt(Class<?> c, String i){
		Object[] t_objs = c.getEnumConstants();
		// The text is the constant's position; non-numeric text throws NumberFormatException, and
		// a position out of range throws ArrayIndexOutOfBoundsException.
		return t_objs[(Integer.valueOf(i)).intValue()];
	}



	//============================================
	//
	//  オブジェクトをXML形式に展開します。
	//  XMLから元のオブジェクトへの復旧はできません。
	//
	//==============================================
	public static String toXML(Object obj, Class<?> c,Integer depth) 
			throws 
			ClassNotFoundException, 
			SecurityException, 
			NoSuchMethodException, 
			IllegalAccessException, 
			NoSuchFieldException,
			NotSupportedClassException {
		// Loops and null produce no text. Unlike toJson, the output is for reading only, and no
		// cast prefixes are written.
		if ((obj == null) || (isLooped(obj))){ return ""; }

		String result = "";
		String head_str = "";
		// Only the outermost call, with nothing on the stack, adds the XML header and the root
		// element. Inner calls return bare fragments.
		if (o_stack.size() == 0){
			head_str = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><root>";
		} else if ((depth!= null)&&(o_stack.size() > depth.intValue())){
			//----------------
			// 階層で抑制をかける
			//----------------
			return "";
		}
		//
		if ((c == null)&&(obj != null)){
			result = toXML(obj, obj.getClass(), depth);
		} else if (c != null) {
			pushed(obj);
			try {
				String cname = c.getSimpleName();
				if (cname.equals("int") || cname.equals("Integer")){
					if (obj != null) result = (Integer.toString(((Integer)obj).intValue()));
				} else if(cname.equals("long") || cname.equals("Long")){
					if (obj != null) result = (Long.toString(((Long)obj).longValue()));
				} else if(cname.equals("boolean") || cname.equals("Boolean")){
					if (obj != null) result = (Boolean.toString(((Boolean)obj).booleanValue()));
				} else if(cname.equals("char") || cname.equals("Character")){
					if (obj != null) {
						Character ch = (Character)obj;
						int ic = Character.getNumericValue(ch.charValue());
						if(ic > 0){ 
							result = Character.toString(((Character)obj).charValue());
						} else {
							result = "";
						}
					}
				} else if(cname.equals("float") || cname.equals("Float")){
					if (obj != null) result = (Float.toString(((Float)obj).floatValue()));
				} else if(cname.equals("byte") || cname.equals("Byte")){
					if (obj != null){ result = (Byte.toString(((Byte)obj).byteValue()));}
				} else if(cname.equals("double") || cname.equals("Double")){
					if (obj != null) result = (Double.toString(((Double)obj).doubleValue()));
				} else if(cname.equals("AtomicInteger")){
					if (obj != null) result = obj.toString();
				} else if(cname.equals("AtomicLong")){
					if (obj != null) result = obj.toString();
				} else if(cname.equals("BigDecimal")){
					if (obj != null) result = obj.toString();
				} else if(cname.equals("BigInteger")){
					if (obj != null) result = obj.toString();
				} else if(cname.equals("String")){
					if (obj != null) result = (obj.toString());
				} else if (c.isArray()){
					Class<?> t_c = c.getComponentType();
					String xml = "";
					if(obj != null){
						for(int i = 0; i < Array.getLength(obj) ; i++){
							// Each element becomes <_i name="component class">, with i as the
							// position, because an XML tag cannot start with a digit.
							xml +="<_" + Integer.toString(i) + " name=\"" + t_c.getName() + "\">" 
									+ toXML(Array.get(obj,i),t_c, depth) 
									+ "</_" + Integer.toString(i) 
									+ ">" ;
						}
					}
					result = xml;
				} else if (c.isEnum()){
					if(obj != null){
						Object[] en_list = c.getEnumConstants();
						String t_xml = null;
						for (int i = 0; i < en_list.length; i++){
							if (obj.equals(en_list[i])){  t_xml = Integer.toString(i);  }
						}
						if (t_xml == null){ 
							throw new IllegalAccessException(c.getName()+"has not " + obj.toString() + ".");
						}
						result = t_xml;
					}
				} else if(Map.class.isAssignableFrom(c)){
					String xml = "";
					if (obj != null) {
						@SuppressWarnings("rawtypes")
						Map t_map = (Map)obj;
						for(Object el:t_map.entrySet()){ 
							@SuppressWarnings("rawtypes")
							Entry ent = (Entry)el;
							String t_key = ent.getKey().toString();
							// Keys ending in "_class" are not written. They give the type name for
							// a null value, so a null "price" with "price_class" set to
							// java.math.BigDecimal is written with that name.
							if ((t_key == null) || t_key.equals("null") || (t_key.endsWith("_class"))){ continue; }
							String tc_name = "unknown";
							//-------------------
							// 値がnullの場合は、"KEY_class"が記録されていれば
							// それを型名として利用し、無い場合は"unknown"とする
							//-------------------
							if (ent.getValue() != null){
								tc_name = ent.getValue().getClass().getName() ;
							}	 else if (t_map.containsKey(ent.getKey()+"_class")){
								tc_name = t_map.get(ent.getKey()+"_class").toString() ;
							}
							if (xml.length() > 1){xml += ",";}
							xml += 
									"<" + t_key + " name=\"" + tc_name + "\">" 
											+ toXML(ent.getValue(),null, depth) 
									+ "</" + t_key+ ">";
						}
					}
					result = xml;
				} else if (List.class.isAssignableFrom(c)){
					String xml = "";
					if(obj != null){
						Object[] t_array = ((List<?>)obj).toArray();
						for(int i = 0; i < t_array.length; i++){
							Object x_obj = t_array[i];
							// Null list elements are written as the text "null" with no wrapping
							// tag.
							String s_xml = "null";
							if(x_obj != null){
								s_xml =  "<_" + Integer.toString(i) + " name=\"" + x_obj.getClass().getName() + "\">" 
											+ toXML(x_obj,null, depth) 
											+ "</_" + Integer.toString(i) + ">" ; 
							}
							xml += s_xml ;
						}
					}
					result = xml;
				} else if (Collection.class.isAssignableFrom(c)){
					throw new NotSupportedClassException(c.getName() + ">>Fson cuurently not support.");
				} else if (Tool.isFake(cname)){
					//-------------------
					// FAKEの場合、Top Level のHASHMAPに展開する
					//-------------------
					ArrayList<Object> t_fakes = Fson.valueByJsonPath( 
							obj, "$");
					if (t_fakes.size() > 0){
						result = toXML(t_fakes.get(0),HashMap.class, depth) ;
					}
				} else {
					String xml = "";
					HashMap<String, String> f_map = getFields(c);
					Iterator<Entry<String, String>> entries;
					for (entries = f_map.entrySet().iterator(); entries.hasNext(); ){ 
						Entry<String, String> ent = entries.next() ;
						String key = ent.getKey();
						Object t_obj = null;
						// Field types come from the declared class c, so a field declared in a
						// subclass of c is not written.
						Field t_f = Tool.getField(c,key);
						t_obj = Tool.getFieldValue(obj, key);
						Class<?> t_c = t_f.getType();
						if(t_c.isArray()){
							Class<?> comp_class = t_c.getComponentType();
							xml += "<" + ent.getKey() + " name=\"" + comp_class.getName()+ "[]"+"\">";
							if(t_obj != null && Array.getLength(t_obj) > 0 && Array.get(t_obj, 0) != null){
								//---------
								// 配列は先頭の要素のみ出力する
								//---------
								xml += toXML(Array.get(t_obj, 0),comp_class, depth);
							}
							xml += "</" + ent.getKey() + ">";
							continue;
						}
						xml += "<" + ent.getKey() + " name=\"" + t_c.getName() + "\">";
						if(t_obj != null){
								xml += toXML(t_obj, t_c, depth);
						}
						xml += "</" + ent.getKey() + ">";
					}
					result = xml;
				}
			} finally {
				popped(obj);
			}
		}
		//タグを付ける（このレベルが一番上だったら）
		if (head_str.length() > 0){
			result = head_str + result + "</root>";
		}
		return result;
	}

}
