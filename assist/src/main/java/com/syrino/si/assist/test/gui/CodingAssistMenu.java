/*
 * Builds a borderless modal popup that lists completion candidates (methods, fields, or an array's
 * length) for the expression just before the caret in a source string. The constructor wires the
 * list's listeners and, when a source is given, calls initMenu, which extracts the expression,
 * resolves its class through CodeProcessor and Tool, and fills the list model. Typing letters
 * narrows the list and pushes the previous contents onto a stack that the left arrow pops. Closing
 * the popup leaves the chosen name in m_answer and, for a mouse pick of a throwing method, catch
 * clauses in m_catches.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.test.ClassOutLine;
import com.syrino.si.assist.test.CodeProcessor;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.Tool;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javassist.Modifier;
import javassist.NotFoundException;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class CodingAssistMenu extends JDialog {
	private JList<String> _list;
	/**
	 * Snapshots of the full list taken before each typed letter; the last one is restored by the
	 * left arrow.
	 */
	private ArrayList<ArrayList<String>> m_stack;
	/**
	 * Letters typed so far, matched against the lowercased start of each entry.
	 */
	private String m_head="";
	private DefaultListModel<String> m_model;
	private FakeMethodRecord m_fake;
	/**
	 * Maps an entry's exact list text, such as "read(byte[]) :int", to the exception types that
	 * method declares.
	 */
	private HashMap<String,Class<?>[]> m_excmap;
	/**
	 * When non-null, only methods returning the class with this exact name are listed, and
	 * parameter types are shown by full name.
	 */
	private String m_filter;
	
	public String m_catches=null;
	public String m_target;
	
	/**
	 * Name part of the picked entry, or the typed prefix when no entry matches it.
	 */
	public String m_answer=null;
	public int countCandidate(){
		return m_model.getSize();
	}
	/**
	 * Sorts the given list in place, then appends it after whatever entries the model already
	 * holds.
	 */
	public void addCandidates(ArrayList<String> list){
		Collections.sort(list);
		for(int i=0;i<list.size();i++){
			m_model.addElement(list.get(i));
		}
	}
	public CodingAssistMenu(JDialog owner,final FakeMethodRecord frec,final String src,
			int caretpos,HashMap<String,Class<?>> class_list,
			Point pt,String filter){
		// Being modal, showing the dialog blocks the caller until a listener hides it; m_answer
		// and m_catches can then be read.
		super(owner,true);
		m_fake = frec;
		m_filter = filter;
		m_stack = new ArrayList<ArrayList<String>>();
		m_excmap = new HashMap<String,Class<?>[]>();
		setBounds(pt.x, pt.y, 300,200);
		setUndecorated(true);
		
		JScrollPane scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		m_model = new DefaultListModel<String>();
		_list = new JList<String>(m_model);
		// Hides the popup at once when nothing was found to list.
		_list.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				if(m_model.getSize()==0){
					setVisible(false);
				}
			}
		});
		_list.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				setVisible(false);
			}
		});
		_list.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				int i=_list.getSelectedIndex();
				if(i>=0 && m_model.getElementAt(i)!=null){
					setVisible(false);
					// Entries look like "substring(int,int) :java.lang.String" or "size : int", so
					// the text before " :" is the name to insert.
					String[] temp = m_model.getElementAt(i).toString().split(" :");
					m_answer=temp[0];
					// Fields have no m_excmap entry, so the lookup gives null and m_catches stays
					// unchanged.
					makeCatches(m_excmap.get(m_model.getElementAt(i).toString()));
				}
			}
			public void mouseExited(MouseEvent e) {
				setVisible(false);
			}
			
		});
		_list.addKeyListener(new KeyAdapter(){

			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode()==KeyEvent.VK_ENTER){
					int i=_list.getSelectedIndex();
					if(i>=0 && m_model.getElementAt(i)!=null){
						String[] temp = m_model.getElementAt(i).toString().split(" :");
						m_answer=temp[0];
					}
					setVisible(false);
				}else if(e.getKeyCode()==KeyEvent.VK_ESCAPE
						||e.getKeyCode()==KeyEvent.VK_BACK_SPACE){
					setVisible(false);
				}
				else if(e.getKeyCode()==KeyEvent.VK_LEFT){
					// Undoes the last typed letter; with no letters typed the popup closes
					// instead.
					if(m_stack.size()!=0){
						ArrayList<String> t_list = m_stack.get(m_stack.size()-1);
						m_head = m_head.substring(0, m_head.length()-1);
						m_model.removeAllElements();
						for(int i=0; i<t_list.size();i++){
							m_model.addElement(t_list.get(i));
						}
						m_stack.remove(t_list);
					}else{
						setVisible(false);
					}
				}else{
					String t_char = Character.toString(e.getKeyChar());
					if(t_char.matches("[a-zA-Z_]")){
						
						// The entries are copied, sorted, before removal so the left arrow can
						// bring them back.
						ArrayList<String> t_list=new ArrayList<String>();
						m_head += t_char;
						for(int i=m_model.getSize()-1;i>=0;i--){
							String t_elm=m_model.get(i);
							t_list.add(t_elm);
							if(!t_elm.toLowerCase().startsWith(m_head)){
								m_model.remove(i);
							}
						}
						Collections.sort(t_list);
						m_stack.add(t_list);
						// When the typed prefix matches nothing, the prefix itself becomes the
						// answer.
						if(m_model.getSize()==0){
							m_answer=m_head;
							setVisible(false);
						}
					}
				}
			}
		});
		scrollPane.setViewportView(_list);
		
		if(src!=null){
			initMenu(src,caretpos,class_list);
		}
	}
	
	// Extracts the expression just before the caret whose members are to be listed.
	private String findVarName(String src) {
		// For a call expression, scans back from the end while counting parentheses; otherwise
		// takes the trailing identifier run.
		String t_src=src;
		if(src.matches("^[\\s\\S]*\\)$")){
			// Strips spaces around parentheses, commas and arithmetic signs so a space inside the
			// arguments is not read as a delimiter.
			t_src=t_src.replaceAll("\\s*(["+"\\"+")"+"\\"+"("+"\\+"+ "\\-,"+ "\\*/])\\s*", "$1");
			int _level=0;
			int len=t_src.length();
			// Example: "x = foo.bar(a, b)" becomes "x = foo.bar(a,b)"; the scan passes the
			// arguments at depth 1, reaches depth 0 at "(", and stops at the space, returning
			// "foo.bar(a,b)".
			for(int i=1; i<len+1;i++){
				if(i==len && _level==0){
					return t_src;
				}
				String c_str=t_src.substring(len-i, len-i+1);
				if(_level==0 && c_str.matches("["+"=\\s\\-\\+\\*/,;"
							+ "\\{\\(]")){
					return t_src.substring(len-i+1);
				}
				if(c_str.equals(")")){
					_level++;
				}else if(c_str.equals("(")){
					_level--;
				}
			}
		}else{
			ArrayList<String> t_list = CodeProcessor.escDQStrings(src,"@");
			if(t_list.get(0).contains("\"")){
				return "";
			}
			// Example: "int n = list" gives "list"; with no delimiter present the whole string is
			// returned.
			return t_src.replaceFirst("^[\\s\\S]*["+",\\{;\\s\\+\\*\\(\\-/=]"+"([\\w\\.\\$#]+)$","$1");
		}
		return "";
		
	}
	
	
	private void initMenu(String src,int caretpos, HashMap<String, Class<?>> class_list) {
		String t_str=src.substring(0,caretpos);
		t_str = findVarName(t_str);
		if(t_str.length()==0){
			return;
		}
		m_target = t_str;
		try {
			src = CodeProcessor.preProcess4Import(src);
			HashMap<String,Class<?>> t_map;

			t_map = CodeProcessor.analyzeVarToClass(new StringBuilder(src),class_list);
			// A name in the import list is swapped for its mapped value before lookup.
			if(CodeProcessor._importList.containsKey(t_str)){
				t_str = CodeProcessor._importList.get(t_str);
			}
			Class<?> t_c=null;
			// For "arr[i]" the bracket part is removed, "arr" is looked up, and its element type
			// is used.
			if(t_str.endsWith("]")){
				String cname=t_str.replaceFirst("\\[.*\\]","");
				Class<?> t_c0 = t_map.get(cname);
				if(t_c0==null){return;}
				t_c = t_c0.getComponentType();
			}else{
				t_c = t_map.get(t_str);
			}
			// A name that is not a known variable is loaded as a class name, so only its static
			// methods are offered.
			if(t_c==null){
				if(t_str.contains("\"")){
					return;
				}
				t_c = Tool.forName(t_str);
				Method[] ms = t_c.getMethods();
				Arrays.sort(ms,new Comparator<Method>() {
					@Override
					public int compare(Method m1, Method m2) {
						return m1.getName().compareTo(m2.getName());
					}
				});
				for(int i=0;i<ms.length;i++){
					if(!m_model.contains(ms[i].getName()+"()") 
							&& Modifier.isStatic(ms[i].getModifiers())){
						m_model.addElement(ms[i].getName()+getMethodDetail(ms[i]));
						
						makeExcps(ms[i]);
					}
				}
			}else{
				if(!t_c.isArray()){
					Method[] ms = t_c.getMethods();
					Arrays.sort(ms,new Comparator<Method>() {
						@Override
						public int compare(Method m1, Method m2) {
							return m1.getName().compareTo(m2.getName());
						}
					});
					for(int i=0;i<ms.length;i++){
						// Each entry's key in m_excmap is the same string shown in the list, so a
						// mouse pick can find its exceptions.
						if(m_filter==null || m_filter.equals(ms[i].getReturnType().getName())){
							if(!m_model.contains(ms[i].getName()+getMethodDetail(ms[i]))){
								m_model.addElement(ms[i].getName()+getMethodDetail(ms[i]));
								makeExcps(ms[i]);
							}
						}
					}
					// Fields come from the class outline after the methods and are sorted among
					// themselves.
					ClassOutLine c_line = Tool.getClassOutLine(t_c.getName());
					if(null != c_line){
						HashMap<String, String> t_fs = c_line.getFields(m_fake);
						ArrayList<String> t_list = new ArrayList<String>();
						for(Map.Entry<String,String> entry:t_fs.entrySet()){
							t_list.add(entry.getKey()+" : "+entry.getValue());
						}
						Collections.sort(t_list);
						for(int i=0 ; i<t_list.size();i++){
							m_model.addElement(t_list.get(i));
						}
					}
				}else{
					// Arrays offer only their length.
					m_model.addElement("length : int");
				}
			}
		} catch (NoSuchFieldException | NoSuchMethodException
				| NotFoundException | SecurityException | ClassNotFoundException
				| InstantiationException | IllegalArgumentException
				| IllegalAccessException | InvocationTargetException
				| ParseException | Fson.NotSupportedClassException e) {
			Tool.logIfDebug(e, "@CodingAssistMennu#initMenu");
		}
	}
	
	/**
	 * Records the method's declared exceptions only when it has at least one.
	 */
	private void makeExcps(Method ms){
		Class<?>[] t_exps = ms.getExceptionTypes();
		if(t_exps!=null && t_exps.length>0){
			m_excmap.put(ms.getName()+getMethodDetail(ms),t_exps);
		}
		return;
	}
	/**
	 * Example: for IOException this yields ";\n} catch (java.io.IOException e) {
	 * e.printStackTrace();\n}", which ends the statement and closes a try block.
	 */
	private void makeCatches(Class<?>[] exlist) {
		if(exlist!=null){
			 String t_catch=";"+"\n";
			 for(int i=0; i<exlist.length;i++){
				 t_catch += "} catch (" + exlist[i].getName()+" e) { e.printStackTrace();"+"\n";
			 }
			 t_catch+="}";
			 m_catches = t_catch;
		}
	}
	/**
	 * Example: String.substring(int,int) gives "(int,int) :java.lang.String"; the return type
	 * always uses its full name.
	 */
	private String getMethodDetail(Method m){
		String t_str="(";
		String str_args="";
		Class<?>[] t_args = m.getParameterTypes();
		for(int i=0;i<t_args.length;i++){
			if(m_filter!=null){
				str_args += t_args[i].getName();
			}else{
				str_args += t_args[i].getSimpleName();
			}
			if(i<t_args.length-1){
				str_args+=",";
			}
		}
		Class<?> t_c = m.getReturnType();
		t_str += str_args+") :"+t_c.getName();
		return t_str;
	}
}
