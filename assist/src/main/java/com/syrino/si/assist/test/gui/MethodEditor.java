/*
 * Provides a modal Swing dialog for editing the source body that replaces one method of a class,
 * identified by a class name, a method name and its argument types. Stored source is loaded from
 * Tool._db(), either in the constructor through init or when a method is picked in
 * ClassReadDialog. It is then run through CodeProcessor, and the syntax messages, preprocessed
 * code and member variables are shown in the result and fields areas. Several methods share the
 * argument text area, whose lines have the form "$_=type", "$0=class" and "$1=type", and also
 * share the static CodeProcessor._memVars that each preprocessing call refills. The caller shows
 * the dialog, then reads is_OK and builds the result with getFakeMethodRecord.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.ClassOutLine;
import com.syrino.si.assist.test.CodeProcessor;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;

public class MethodEditor extends JDialog {
	/**
	 * A static value shared by every instance: while it is null, new dialogs start with Remove
	 * disabled, and picking a method whose name equals its class name is refused.
	 */
	public static JDialog s_owner = null;

	private JTextField className;
	private JTextField methodName;
	private JTextArea argTypes;
	private JTextArea textSource;
	private JTextArea fields;
	private JTextArea resultText;
	/**
	 * Set by the Enter key on the method field, by the "$_=" entry from ClassReadDialog, or by
	 * init. It feeds the return-type check in isSyntaxOK and the MOCK insertion.
	 */
	private String returntype;
	/**
	 * Becomes true only through Update, either because the checks passed or because the user
	 * confirmed despite the message in m_checked.
	 */
	public boolean is_OK = false;

	/**
	 * Built on the first isSyntaxOK call and reused on later calls. It maps "$1", "$2", … and the
	 * class's field names to their classes.
	 */
	private HashMap<String, Class<?>> m_cmap = null;
	private String m_checked;
	
	/**
	 * Set by Remove when the user answers yes; getFakeMethodRecord then marks the returned record
	 * as removed.
	 */
	private boolean m_removing=false;
	/**
	 * True when the class picked in ClassReadDialog carried the test.fake. or test.impl. prefix.
	 * The next pick then presets the dialog with the test.impl. prefix.
	 */
	private boolean is_fake = false;

	/**
	 * Create the dialog.
	 * 
	 * @param cname
	 * @param mname
	 * @param atypes
	 * @param src
	 */
	public MethodEditor(JDialog owner, String cname, String mname,
			String[] atypes, String src) {
		super(owner, true);
		setTitle(Messages.getString("MethodEditorInBrowser.0"));
		getContentPane().setLayout(null);
		// The dialog opens 100 pixels right of and below its owner, or at a fixed position when
		// there is no owner.
		if (owner!=null){
		   setBounds(owner.getX()+100, owner.getY()+100, 1000+0, 485);
		}else{
		   setBounds(100, 100, 1000+0, 485);
		}
		
		JLabel lblMethodName = new JLabel(Messages.getString("MethodEditorInBrowser.1")); //$NON-NLS-1$
		lblMethodName.setBounds(12, 104, 162, 13);
		getContentPane().add(lblMethodName);

		JLabel lblArgTypes = new JLabel(Messages.getString("MethodEditorInBrowser.2")); //$NON-NLS-1$
		lblArgTypes.setBounds(12, 165, 132, 13);
		getContentPane().add(lblArgTypes);

		final JButton btnUpdate = new JButton(Messages.getString("MethodEditorInBrowser.3")); //$NON-NLS-1$
		btnUpdate.setBounds(406, 415, 91, 21);
		btnUpdate.setEnabled(!TestCaseEditor.unableMode);
		getContentPane().add(btnUpdate);

		JButton btnCancel = new JButton(Messages.getString("MethodEditorInBrowser.4")); //$NON-NLS-1$
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clearing the class name makes getFakeMethodRecord return null, which is how a
				// cancelled edit shows up to the caller.
				className.setText("");
				setVisible(false);
			}
		});
		btnCancel.setBounds(556, 415, 91, 21);
		getContentPane().add(btnCancel);

		className = new JTextField();
		className.setBounds(12, 75, 267, 19);
		getContentPane().add(className);
		className.setColumns(10);
		if (cname != null) {
			className.setText(cname);
		}

		JButton btnFindClassmethod = new JButton(Messages.getString("MethodEditorInBrowser.5")); //$NON-NLS-1$
		btnFindClassmethod.setBounds(12, 10, 138, 21);
		getContentPane().add(btnFindClassmethod);

		JLabel lblClassname = new JLabel(Messages.getString("MethodEditorInBrowser.6")); //$NON-NLS-1$
		lblClassname.setBounds(12, 52, 98, 13);
		getContentPane().add(lblClassname);

		methodName = new JTextField();
		methodName.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent e) {
				// Enter looks the method up with null argument types and rewrites the argument
				// area from its signature. For a method taking (int, String) on Foo this gives
				// "$0=Foo\n$1=int\n$2=java.lang.String". The return type goes into returntype and
				// not into the text.
				if (e.getKeyCode()==KeyEvent.VK_ENTER){
				  if (textSource.getText().length() > 0) {
					  int option = JOptionPane
								.showConfirmDialog(null,
										Messages.getString("MethodEditor.0"), //$NON-NLS-1$
										Messages.getString("MethodEditor.22"), //$NON-NLS-1$
										JOptionPane.OK_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE);
				  	// Only an explicit Cancel stops here; closing the confirmation proceeds with
				  	// the lookup.
				  	if (option==JOptionPane.CANCEL_OPTION)return;
				  }
				  try {
					  CtMethod t_m=Tool.getCtMethod(null,className.getText(),methodName.getText(),null);
	                  // An unknown method leaves the form unchanged, with no message.
	                  if (t_m==null)return;
					  CtClass atypes[]=t_m.getParameterTypes();
					  returntype = t_m.getReturnType().getName();
					  String t_str="$0="+className.getText();
					  for (int i=0;i<atypes.length;i++){
						  t_str+="\n$"+Integer.toString(i+1)+"="+atypes[i].getName();								  
					  }
					  argTypes.setText(t_str);
				  } catch (NotFoundException e1) {
					Tool.alertMSG(null,e1.getMessage());
				  }
				}
			}
		});

		methodName.setBounds(12, 127, 273, 19);
		getContentPane().add(methodName);
		methodName.setColumns(10);

		JLabel lblDeclaredFields = new JLabel(Messages.getString("MethodEditorInBrowser.7")); //$NON-NLS-1$
		lblDeclaredFields.setBounds(12, 315, 113, 13);
		getContentPane().add(lblDeclaredFields);

		JScrollPane scrollFields = new JScrollPane();
		scrollFields.setBounds(12, 333, 273, 91);
		getContentPane().add(scrollFields);

		fields = new JTextArea();
		scrollFields.setViewportView(fields);

		JLabel lblSource = new JLabel(Messages.getString("MethodEditorInBrowser.8")); //$NON-NLS-1$
		lblSource.setBounds(297, 14, 50, 13);
		getContentPane().add(lblSource);

		JScrollPane scrollSource = new JScrollPane();
		scrollSource.setBounds(297, 37, 675, 185);
		getContentPane().add(scrollSource);

		textSource = new JTextArea();
		textSource.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					showPopup(e);
				}
			}
		});
		textSource.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
			public void mouseWheelMoved(final java.awt.event.MouseWheelEvent e) {
				Font t_font = Tool.resizeFont(e,textSource.getFont());
                // A null font from Tool.resizeFont keeps the current font.
                if (t_font!=null){
                	textSource.setFont(t_font);
                }
			}
		});
		Font font = new Font("MS UI Gothic", Font.PLAIN, 14);
		textSource.setFont(font);
		textSource.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyTyped(java.awt.event.KeyEvent e) {
				// Typing a period opens the completion popup for the expression before the caret.
				if (e.getKeyChar() == KeyEvent.VK_PERIOD) {
					popupCandidate(e);
				}
			}
		});
		textSource.setEditable(!TestCaseEditor.unableMode);
		scrollSource.setViewportView(textSource);

		JButton btnCompile = new JButton(Messages.getString("MethodEditorInBrowser.10")); //$NON-NLS-1$
		btnCompile.setBounds(822, 10, 132, 21);
		getContentPane().add(btnCompile);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(297, 250, 675, 155);
		getContentPane().add(scrollPane);

		resultText = new JTextArea();
		scrollPane.setViewportView(resultText);

		JLabel lblResult = new JLabel(Messages.getString("MethodEditorInBrowser.11")); //$NON-NLS-1$
		lblResult.setBounds(297, 232, 132, 13);
		getContentPane().add(lblResult);

		JScrollPane scrollArgTypes = new JScrollPane();
		scrollArgTypes.setBounds(12, 188, 273, 117);
		getContentPane().add(scrollArgTypes);

		argTypes = new JTextArea();
		scrollArgTypes.setViewportView(argTypes);
		
		final JButton btnRemove = new JButton(Messages.getString("MethodEditor.btnRemove.text"));
		btnRemove.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The action hangs on a mouse listener rather than an action listener, so this
				// guard keeps a disabled button from acting on clicks.
				if (!btnRemove.isEnabled())return;
				int opt=JOptionPane.showConfirmDialog(null, Messages.getString("MethodEditor.1"), Messages.getString("MethodEditor.3"),JOptionPane.YES_NO_OPTION);
			    if (opt==JOptionPane.YES_OPTION){
			    	m_removing=true;
			    }
				// The dialog closes for both answers, and is_OK stays false. Only a yes sets the
				// removal flag.
				setVisible(false);
			}
		});
		btnRemove.setBounds(881, 415, 91, 21);
		btnRemove.setEnabled(!TestCaseEditor.unableMode);
		getContentPane().add(btnRemove);
		
		if (s_owner==null){
			btnRemove.setEnabled(false);
		}

		btnCompile.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				check();
			}
		});

        btnFindClassmethod
				.addMouseListener(new java.awt.event.MouseAdapter() {
					public void mouseClicked(java.awt.event.MouseEvent e) {

						if (textSource.getText().length() > 0) {
							int option = JOptionPane
									.showConfirmDialog(
											null,
											Messages.getString("MethodEditor.2"), //$NON-NLS-1$
											Messages.getString("MethodEditor.22"), //$NON-NLS-1$
											JOptionPane.OK_CANCEL_OPTION,
											JOptionPane.QUESTION_MESSAGE);
							if (option == JOptionPane.CANCEL_OPTION)
								return;
						}
						// The class picker is parented to the dialog that holds the clicked button
						// and searches Tool.target_dirs.
						ClassReadDialog t_dial = new ClassReadDialog(
								(JDialog) Tool.getParent(
										(Component) (e.getSource()), "JDialog"),
								Tool.target_dirs, null);
                        if (is_fake){
							t_dial.setClassName("test.impl."+className.getText());
						}else{
						  t_dial.setClassName(className.getText());
						}
						t_dial.setVisible(true);
						
						// Methods whose description from the picker contains final or abstract are
						// refused.
						if (t_dial.methodName != null
							&& t_dial.methodName
								.matches("^.*(final|abstract).*$")) {
							Tool.alertMSG(null, Messages
									.getString("MethodEditor.5"));

						} else if (t_dial.className != null
								&& t_dial.methodName != null) {
							String cname = t_dial.className;
							// Both prefixes are ten characters long, so "test.impl.com.x.Foo"
							// becomes "com.x.Foo".
							if (cname.matches("^test\\.fake\\..*"+"|^test\\.impl\\..*")) {
								className.setText(cname.substring(10));
								is_fake = true;
							} else {
								className.setText(cname);
								is_fake = false;
							}
							String mname = t_dial.methodName;
							if (mname.matches("^test\\.fake\\..*"+"|^test\\.impl\\..*")) {
								methodName.setText(mname.substring(10));
							} else {
								methodName.setText(mname);
							}
							// The comparison uses the names as the picker returned them, before
							// any prefix is stripped.
							if (cname.equals(mname)&&MethodEditor.s_owner==null){
								Tool.alertMSG(null, Messages
										.getString("MethodEditor.4"));
								return;
							}
							// The first "$_=…," entry gives the return type, and that line is
							// dropped before display with its commas removed. The copy is then
							// stripped of the $_ and $0 entries, the "$n=" prefixes and all
							// whitespace. This leaves text such as "int,java.lang.String", which
							// is wrapped in brackets and parsed through Tool.getObjectfromJSON
							// into the argument-type array used for the lookup.
							String atype = t_dial.getArgTypes();
	                        Pattern t_pat=Pattern.compile("\\$_=(.*?),");
	                        Matcher t_m=t_pat.matcher(atype);
	                        if (t_m.find()){
	                           returntype=t_m.group(1);
	                        }
	                        atype=atype.replaceFirst("\\$_=.*?,\n", "");
	                        argTypes.setText(atype.replaceAll(",", ""));
							atype = atype.replaceAll("\\$_=[\\w\\.\\[\\]]*,?",
									"");
							atype = atype.replaceAll("\\$0=[\\w\\.\\[\\]]+,?",
									"");
							atype = atype.replaceAll("\\$[0-9]+=", "");
							atype = atype.replaceAll("\\s", "");
							String[] alist = (String[]) Tool.getObjectfromJSON(
									String[].class, "[" + atype + "]");
							TestCommandRecord t_cmd = new TestCommandRecord(
									0);
							// The method name goes through TestCommandRecord.getMethodName before
							// the database lookup, as in init and getFakeMethodRecord.
							t_cmd.methodName = methodName.getText();
							FakeMethodRecord t_f = new FakeMethodRecord(
									0);
							t_f = Tool._db().getMethodSource(
									className.getText(), t_cmd
											.getMethodName(), alist,
									Tool.version);
							// Stored source is shown and checked at once; with none, both the
							// source and result areas are cleared.
							if (t_f != null) {
								textSource.setText(t_f.source);
								check();
							}else{
								textSource.setText("");
								resultText.setText("");	
							}
						}
					}
				});

		btnUpdate.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (!btnUpdate.isEnabled())return;
				if (isSyntaxOK()) {
					is_OK = true;
					setVisible(false);
				} else {
					int option = JOptionPane
							.showConfirmDialog(
									null,
									m_checked
											+ Messages
													.getString("MethodEditor.21"), //$NON-NLS-1$
									Messages.getString("MethodEditor.22"), //$NON-NLS-1$
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);
					if (option == JOptionPane.OK_OPTION) {
						is_OK = true;
						setVisible(false);
					}
				}
			}
		});

		init(cname, mname, atypes, src);
	}

	/**
	 * Checks the syntax and return type of the source.
	 * 
	 * @return true if the source passed the checks
	 */
	private boolean isSyntaxOK() {
		// Empty source fails at once without updating m_checked.
		if (textSource.getText().length() == 0)
			return false;
		if (m_cmap == null) {
			m_cmap = new HashMap<String, Class<?>>();
			try {
				String t_args=argTypes.getText();
				// Keys are numbered in match order, not by the digit in the line. The pattern
				// stops at the line end and does not accept brackets, so a line like "$2=int[]" is
				// not matched.
				Pattern t_pat=Pattern.compile("\\$[1-9][0-9]*=([\\w\\.]+?)$", Pattern.MULTILINE);
				Matcher t_m=t_pat.matcher(t_args);
				int i=1;
				while(t_m.find()){
					String cname = t_m.group(1);
					m_cmap.put("$"+Integer.toString(i),Tool.forName(Tool.primitiveToFQN(cname)));		
					i++;
				}
				TestCommandRecord t_rec = new TestCommandRecord(0);
				t_rec.methodName = methodName.getText();
				Field[] f_list = Tool.forName(className.getText())
						.getDeclaredFields();
				for (int j = 0; j < f_list.length; j++) {
					f_list[j].setAccessible(true);
					// When the record reports a static method, only the static fields of the class
					// go into the map.
					if (t_rec.isStatic()) {
						if (Modifier.isStatic(f_list[j].getModifiers()))
							m_cmap.put(f_list[j].getName(), f_list[j].getType());
					} else {
						m_cmap.put(f_list[j].getName(), f_list[j].getType());
					}
				}
			} catch (Exception e) {
				// Any failure while resolving classes fails the check, and m_cmap keeps whatever
				// entries were added before the failure.
				Tool.logIfDebug(e, "@MethodEditor#isSyntaxOK");
				return false;
			}
		}
		ClassOutLine t_clo=Tool.getClassOutLine(className.getText());
		// A null field list from the class outline for the current record fails the check with its
		// own message.
		if (t_clo.getDeclaredFields(getFakeMethodRecord())==null){
			m_checked = Messages.getString("MethodEditor.26");
			return false;
		}
		try {
			String t_src = CodeProcessor.preProcessMain(null, null, textSource
					.getText());

			// checkReturnType returns null on success, or else a message that is kept in m_checked
			// for the Update confirmation.
			m_checked = CodeProcessor.checkReturnType(returntype, t_src,
					m_cmap);
			if (m_checked == null)
				return true;
		} catch (SecurityException e) {
			Tool.logIfDebug(e,"@MethodEditor#isSyntaxOK >>"+m_checked);    
			return false;
		}
		return false;
	}
	
	/**
	 * Fills the editor with the given method and its source.
	 * 
	 * @param cname
	 * @param mname
	 * @param atypes
	 * @param src
	 */
	@SuppressWarnings("unchecked")
	private void init(String cname, String mname, String[] atypes, String src) {
		// Without given source, the stored source is looked up only when both names are present.
		// Otherwise the form keeps just the class name the constructor set.
		if (src == null) {
			if (cname!=null&&mname!=null){
			FakeMethodRecord t_f = null;
			TestCommandRecord t_rec = new TestCommandRecord(0);
			t_rec.methodName = mname;
			{
				t_f = Tool._db().getMethodSource(cname,
						t_rec.getMethodName(), atypes, Tool.version);

				if (t_f != null) {
					src = t_f.source;
				}
			}
			}else{
				return;
			}
		}
		if (src != null) {
			// Source wrapped in braces loses its first and last character, so "{return 1;}"
			// becomes "return 1;".
			if (src.startsWith("{"))
				src = src.substring(1, src.length() - 1);
			textSource.setText(src);
			methodName.setText(mname);
			className.setText(cname);
			String t_str="";
			try {
				// If the method cannot be resolved, the failure is logged and the "$_=" line is
				// left out.
				CtMethod t_m = Tool.getCtMethod(null,cname,mname,atypes);
				if (t_m == null) throw new NotFoundException(mname);
				returntype=t_m.getReturnType().getName();
                t_str="$_="+returntype+"\n";
			} catch (NotFoundException e) {
				Tool.logIfDebug(e,"@MethodEditor#init");
			}
			t_str+="$0="+cname+"\n";
			// atypes must not be null once source is present. For Foo returning int with
			// {"int","java.lang.String"}, the text is
			// "$_=int\n$0=Foo\n$1=int\n$2=java.lang.String".
			for (int i = 0; i < atypes.length; i++) {
				if (i>0)t_str += "\n";
				t_str += "$" + Integer.toString(i+1) + "=" + atypes[i];
			}
			argTypes.setText(t_str);
			check();
		}
	}

	/**
	 * getFakeMethodRecord
	 * 
	 * @return
	 */
	public FakeMethodRecord getFakeMethodRecord() {
       // An empty class name, as after Cancel, yields null.
       if (className.getText().length() > 0) {
			String a_type = "";
			// Only "$1" onward is collected, so "$_" and "$0" are skipped.
			// "$1=int\n$2=java.lang.String" gives "int,java.lang.String".
			Pattern t_pat=Pattern.compile("\\$[1-9][0-9]*=([\\w\\.\\[\\]]+?)$", Pattern.MULTILINE);
			Matcher t_m=t_pat.matcher(argTypes.getText());
			String t_sep="";
			while(t_m.find()){
				String cname = t_m.group(1);
				a_type+=t_sep+cname;
				if (t_sep.length()==0)t_sep=",";		
			}
			
			TestCommandRecord t_cmd = new TestCommandRecord(0);
			t_cmd.methodName = methodName.getText();
			// No parameters give an empty list, the key Tool.pushedFake and CodeFairy look up.
			String[] t_atypes = a_type.length() == 0 ? new String[0] : a_type.split(",");
			FakeMethodRecord t_f = Tool._db().getMethodSource(
					className.getText(), t_cmd.getMethodName(),
					t_atypes, Tool.version);
			// With no stored record, a new one is filled with the class, method and argument
			// types. Either way, its source is replaced by the editor text and changed() is
			// called.
			if (t_f == null) {
				t_f = new FakeMethodRecord(2);
				t_f.className = className.getText();
				t_f.methodName = t_cmd.getMethodName();
				t_f.argTypes = t_atypes;
			}
			t_f.source = textSource.getText();
			t_f.changed();
			if (m_removing){
				t_f.removed=true;
			}
			// Preprocessing refills CodeProcessor._memVars, and each member variable with a
			// non-null type is added to the record as a field, passing the type and then the name.
			CodeProcessor.preProcessMain(null, null, t_f.source);
			if (CodeProcessor._memVars != null) {
				for (Map.Entry<String, String> entry : CodeProcessor._memVars
						.entrySet()) {
					if (entry.getValue() != null) {
						t_f.addField(entry.getValue(), entry.getKey());
					}
				}
				return t_f;
			}
			return t_f;
		}
		return null;
	}

	/**
	 * check.
	 */
	protected void check() {
		String src = textSource.getText();
		// The result area shows any syntax message, found on the raw text, followed by the
		// preprocessed source. The fields area lists each member as "type name;".
		src = CodeProcessor.preProcessMain(null, null, src);
		resultText.setText("");
		String t_str = CodeProcessor.checkSyntaxOfCode(textSource
				.getText());
		if (t_str!=null){
		  resultText.setText(t_str);
		}
		t_str = "";
		for (Map.Entry<String, String> entry : CodeProcessor._memVars
				.entrySet()) {
			t_str += entry.getValue() + " " + entry.getKey() + ";\n";
		}
		fields.setText(t_str);
		resultText.setText(resultText.getText() + src);
	}

	private void popupCandidate(KeyEvent e) {
		// Builds the map of names to classes that the completion popup resolves against. Member
		// variables declared in the source are added first, then the argument entries keyed "$_",
		// "$0", "$1" and so on, which replace a member of the same name.
		String src = CodeProcessor.preProcess4Import(textSource.getText());
		CodeProcessor.preProcess4MemInfos(src);
		HashMap<String, String> mems = CodeProcessor._memVars;
		HashMap<String, Class<?>> _cmap = new HashMap<String, Class<?>>();
		for (Map.Entry<String, String> t_e : mems.entrySet()) {
			String t_var = t_e.getKey();
			String t_cname = t_e.getValue();
			try {
				if (t_cname != null) {
					Class<?> t_c = Tool.forName(Tool.primitiveToFQN(t_cname));
					_cmap.put(t_var, t_c);
				}
			} catch (ClassNotFoundException e1) {
				// An unresolvable member type is reported to the user, while an unresolvable
				// argument type is only logged.
				Tool.alertMSG(null, t_cname
						+ Messages.getString("MethodEditor.45"));
			}
		}
		String[] t_args=argTypes.getText().split("\n");
		for(int i=0;i<t_args.length;i++){
			String t_line=t_args[i];
			String t_name=t_line.replaceAll("=.*", "");
			// The whole line is replaced by its captured type name, so "$1=int" yields "int". A
			// line that does not match stays as it is, fails to resolve and is logged.
			String c_name=t_line.replaceAll("\\$[_0-9]+=\\s*([\\w\\.\\$\\[\\]]+)[,]?","$1");
			try {
				Class<?> t_c=Tool.forName(Tool.primitiveToFQN(c_name));			
				_cmap.put(t_name, t_c);
			} catch (ClassNotFoundException e1) {
				Tool.logIfDebug(e1,"@MethodEditor#popupCandidate");  
			}
		}
		Caret tc = textSource.getCaret();
		Point op = textSource.getLocationOnScreen();
		Point pt = tc.getMagicCaretPosition();
		if (pt == null) pt = new Point(); // no caret move yet: the text area's corner
		// The popup opens at the text area's screen location plus the caret's position inside it.
		Point pos = new Point(op.x + pt.x, op.y + pt.y);
		final CodingAssistMenu _popup = new CodingAssistMenu(this,
				getFakeMethodRecord(), textSource.getText(), textSource
						.getCaretPosition(), _cmap, pos, null);
		if (_popup.countCandidate() > 0) {
			// The thread is started before the popup is shown, so that a second later it can raise
			// the popup while it is open; the popup's list keeps the focus.
			Thread t_thread = new Thread() {
				public void run() {
					try {
						sleep(1000);
						_popup.toFront();
					} catch (InterruptedException e) {
						Tool.logIfDebug(e,"@MethodEditor#popupCandidate>run");
					}
				};
			};
			t_thread.start();
			_popup.setVisible(true);
			// The insertion is queued on the event thread after setVisible returns. It uses the
			// answer, target and catch text that the popup left in its fields, and a null answer
			// inserts nothing.
			EventQueue.invokeLater(new Runnable() {

				public void run() {
					insertAtCaret(_popup.m_answer, _popup.m_target,
							_popup.m_catches);
				}

			});
		}
	}

	public void insertAtCaret(String str, String tgt, String ctch) {
		// A null text leaves the source and the caret untouched.
		if (str != null) {
			int pos = textSource.getCaretPosition();
			String str_h = textSource.getText();
			String str_tail = str_h.substring(pos);
			str_h = str_h.substring(0, pos);
			// With a catch text, the "tgt." just before the caret gets "try{\n" in front of it,
			// and ctch follows str. For example, head "x = a." with tgt "a" becomes
			// "x = try{\na." followed by str and ctch.
			if (ctch != null) {
				str_h = str_h.replaceFirst(Pattern.quote(tgt + ".") + "$",
						Matcher.quoteReplacement("try{\n" + tgt + "."));
				str_h += str + ctch + str_tail;
			} else {
				str_h += str + str_tail;
			}
			textSource.setText(str_h);
			// The caret moves forward by the length of str from its old position.
			textSource.setCaretPosition(pos + str.length());
		}
	}
	
	private void showPopup(java.awt.event.MouseEvent e) {
		JPopupMenu t_pop = new JPopupMenu();
		// The menu items share one action class, which picks its behaviour by matching the item
		// label.
		t_pop.add(new JMenuItem(new MethodEditorAction("insert 'MOCK(...)'",
				this)));
		t_pop.add(new JMenuItem(new MethodEditorAction("insert 'VGET(...)'",
				this)));
		t_pop.show(e.getComponent(), e.getX(), e.getY());
	}

	@SuppressWarnings("serial")
	class MethodEditorAction extends AbstractAction {

		MethodEditor m_editor;
		String m_cmd;

		MethodEditorAction(String menu_str, MethodEditor ed) {
			m_editor = ed;
			m_cmd = menu_str;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (m_cmd.matches("^.*insert.*MOCK.*$")) {
				// The current return type is quoted, so an int method gets MOCK("int"), and an
				// unset type gives MOCK("null").
				m_editor.insertAtCaret("MOCK(\"" + returntype + "\")", null,
						null);
			} else if (m_cmd.matches("^.*insert.*VGET.*$")) {
				// Only the simple class name is kept, so "com.x.Foo" gives VGET("Foo#Foo"). A name
				// without dots stays unchanged.
				String cname = className.getText().replaceFirst("^.*\\.([^\\.]+)$",
								"$1");
				m_editor.insertAtCaret("VGET(\"" + cname + "#"
						+ cname + "\")", null, null);
			}
		}
	}

}
