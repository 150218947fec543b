/*
 * Modal, always-on-top dialog opened when a faked method is reached at run time. It shows the
 * exception stack, the call's arguments and the subject's fields, and lets the user edit the
 * fake's body source. The method combo switches between the editable current body and read-only
 * bodies of other fakes for the same class, loaded from the database. Update runs isSyntaxOK and
 * stores the source into the FakeMethodRecord on success, or when the user confirms past the check
 * message. A static not_editList, shared by every instance until reset, holds className#methodName
 * keys; setVisible(true) for a listed key hides the dialog and sets beSkipped instead.
 */
package com.syrino.si.assist.run;

import com.syrino.si.assist.test.ClassOutLine;
import com.syrino.si.assist.test.CodeProcessor;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.CodingAssistMenu;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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

@SuppressWarnings("serial")
public class FakeEditorOnRun extends JDialog {
	private String m_source ;
	/**
	 * Message from the last failed check, shown in the confirm dialog; null after the return type
	 * check passes.
	 */
	private String m_checked ;
	/**
	 * Set once Update has accepted the source (even an empty one) and read through changed().
	 */
	private boolean changed ;
	private FakeMethodRecord m_fake ;
	private JTextArea textSource ;
	/**
	 * Maps combo labels of the form name(argTypesJson) to body sources.
	 */
	private HashMap<String,String> m_methods ;
	/**
	 * Index last selected in the combo; 0 means textSource holds the editable body, so only then
	 * is its text copied back to m_source.
	 */
	private	int prevCombo = 0 ;
	private Object[] m_objs ;
	private String m_cname ;
	/**
	 * Maps "$_" to the return type and "$1".."$n" to argument classes; used by the return type
	 * check.
	 */
	private HashMap<String,Class<?>> m_cmap = null ;
	private String m_rtype ;
	private JTextField superName;
	/**
	 * Static and so shared by all dialogs; created lazily in the constructor and cleared only by
	 * reset.
	 */
	private static ArrayList<String> not_editList = null;
	public static void reset() { not_editList = null ;}
	/**
	 * True when the dialog was hidden because its key is listed, or Cancel was pressed with the
	 * checkbox selected.
	 */
	public boolean beSkipped = false ;
	/**
	 * Set by the Exit button so callers can tell Exit from Cancel.
	 */
	public boolean isExiting = false ;

	/**
	 * Create the dialog.
	 */
	public FakeEditorOnRun(final FakeMethodRecord frec ,Class<?> vtype ,
			Object subj, Object[] objs ,Exception exp ,String ant) {
		setAlwaysOnTop(true);
		setModal(true);
		this.setResizable(false);
		// Only created when null, so entries survive across dialogs.
		if( not_editList==null ) not_editList = new ArrayList<String>() ;
		changed = false ;
		m_objs = objs ;
		m_cname = frec.className ;
		m_rtype = vtype.getName() ;
		m_cmap = new HashMap<String,Class<?> >() ;
		m_cmap.put("$_",vtype) ;
		if(objs!=null) {
			for( int i = 0 ; i < objs.length ; i++ ) {
				// getClass on each element requires every argument to be non-null.
				m_cmap.put("$"+Integer.toString(i+1) ,objs[i].getClass()) ;
			}
		}
		getContentPane().setLayout(null);
		setMinimumSize(new Dimension(860, 480));
		
		JLabel lblSource = new JLabel(Messages.getString("FakeEditorOnRun.3")); //$NON-NLS-1$
		lblSource.setBounds(382, 10, 162, 13);
		getContentPane().add(lblSource);
		
		JLabel lblArguments = new JLabel(Messages.getString("FakeEditorOnRun.4")); //$NON-NLS-1$
		lblArguments.setBounds(12, 57, 132, 13);
		getContentPane().add(lblArguments);
		
		m_fake = frec ;
		m_source = frec.source ;
		if( m_source==null ) m_source = "" ;
		// Drops the first and last characters, so "{ return 1; }" becomes " return 1; ".
		if( m_source.startsWith("{")) {
			m_source = m_source.substring(1,m_source.length()-1);			
		}
		final JCheckBox chckbxEditAgain = new JCheckBox(Messages.getString("FakeEditorOnRun.chckbxEditAgain.text")); //$NON-NLS-1$
		chckbxEditAgain.setBounds(581, 236, 103, 21);
		getContentPane().add(chckbxEditAgain);
		
		JLabel lblFieldAndMethod = new JLabel(Messages.getString("FakeEditorOnRun.1")); //$NON-NLS-1$
		lblFieldAndMethod.setBounds(12, 240, 90, 13);
		getContentPane().add(lblFieldAndMethod);
		
		JButton btnUpdate = new JButton(Messages.getString("FakeEditorOnRun.0")); //$NON-NLS-1$
		btnUpdate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// When another method is showing, m_source already holds the edits saved at the
				// combo switch.
				if( prevCombo==0 ) m_source = textSource.getText() ;
				if(isSyntaxOK()) {
					changed = true ;
					// An empty body is not written to the record, though changed is still set
					// above.
					if( m_source.length()>0 ) {
						m_fake.source = m_source ;
						m_fake.changed() ;
					}
					if( chckbxEditAgain.isSelected() ) {
						not_editList.add(m_fake.className+"#"+m_fake.methodName) ;
					}
					setVisible(false) ;
				}	else 
				if( m_source.length()==0 ) {
					Tool.alertMSG(null, Messages.getString("FakeEditorOnRun.9"));
				} else {
					int option = JOptionPane.showConfirmDialog(null, 
							m_checked+Messages.getString("FakeEditorOnRun.10"), Messages.getString("FakeEditorOnRun.11"),
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					// On OK the user keeps the source despite the check message. The
					// dialog closes either way.
					if ( option==JOptionPane.OK_OPTION ) {
						m_fake.source = m_source ;
						m_fake.changed() ;
						changed = true ;
					}
					// The key is listed whether or not the user accepted the failing source.
					if( chckbxEditAgain.isSelected() ) {
						not_editList.add(m_fake.className+"#"+m_fake.methodName) ;
					}
					setVisible(false) ;
				}
			}
		});
		
		btnUpdate.setBounds(262, 426, 91, 21);
		getContentPane().add(btnUpdate);
		
		JButton btnCancel = new JButton(Messages.getString("FakeEditorOnRun.12")); //$NON-NLS-1$
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if( chckbxEditAgain.isSelected() ) {
					not_editList.add(m_fake.className+"#"+m_fake.methodName) ;
					// Cancel without the checkbox leaves beSkipped false.
					beSkipped = true ;
				}
				setVisible(false) ;
			}
		});
		btnCancel.setBounds(406, 426, 91, 21);
		getContentPane().add(btnCancel);
		
		JLabel lblSuperclass = new JLabel(Messages.getString("FakeEditorOnRun.13")); //$NON-NLS-1$
		lblSuperclass.setBounds(12, 10, 91, 13);
		getContentPane().add(lblSuperclass);
		
		// Starts with the class name and is read back through getSuperClassName.
		superName = new JTextField(frec.className);
		superName.setBounds(12, 28, 351, 19);
		getContentPane().add(superName);
		superName.setColumns(10);
		
		JScrollPane scrollSource = new JScrollPane();
		scrollSource.setBounds(12, 263, 831, 153);
		getContentPane().add(scrollSource);
		
		textSource = new JTextArea();
		scrollSource.setViewportView(textSource);
		textSource.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if( SwingUtilities.isRightMouseButton(e) ) {
					showPopup(e) ;
				}
			}
		});
		textSource.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if( e.getKeyChar()=='.' ) {
					popupCandidate(e) ;
				}
			}
		});
		textSource.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				Font t_font = Tool.resizeFont(e, textSource.getFont()) ;
				// A null result from resizeFont leaves the font unchanged.
				if( t_font!=null ) textSource.setFont(t_font);
			}
		});
		textSource.setText(m_source) ;
		String ant_str = ant + "(Updated)" ;
		// With no annotation, the title shows a fallback message and the source area turns pink.
		if( ant==null || ant.length()==0 ) {
			ant_str = Messages.getString("FakeEditorOnRun.14"); //$NON-NLS-1$
			textSource.setBackground(Color.PINK);
		}
		this.setTitle(Messages.getString("FakeEditorOnRun.2") + ">>>" + ant_str) ; //$NON-NLS-1$
		// Preselected, so by default both Update and Cancel add the method to not_editList.
		chckbxEditAgain.setSelected(true);
		
		JScrollPane scrollStack = new JScrollPane();
		scrollStack.setBounds(382, 28, 461, 202);
		getContentPane().add(scrollStack);
		
		JTextArea stackText = new JTextArea();
		scrollStack.setViewportView(stackText);
		stackText.setEditable(false);
		stackText.setFont(new Font("Monospaced", Font.PLAIN, 13));
		stackText.setText(Tool.getStackMessage(exp, 1, 10)) ;
		
		JScrollPane scrollState = new JScrollPane();
		scrollState.setBounds(12, 80, 351, 150);
		getContentPane().add(scrollState);
		
		JTextArea textState = new JTextArea();
		scrollState.setViewportView(textState);
		
		final JComboBox<String> methodCombo = new JComboBox<String>();
		methodCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				int i = methodCombo.getSelectedIndex() ;
				// Index 0 is the fake's own method, added first by initMethodCombo; others are
				// shown read-only. An index of -1 does nothing.
				if( i==0 ) {
					textSource.setText(m_source) ;
					textSource.setEnabled(true) ;
					prevCombo = i ;
				} else 
				if( i>0 ) {
					// Saves the edits before the text is replaced, so switching back to 0 restores
					// them.
					if( prevCombo==0 ) m_source = textSource.getText() ;
					textSource.setText(m_methods.get((String)methodCombo.getSelectedItem())) ;
					textSource.setEnabled(false) ;
					prevCombo = i ;
				}
			}
		});
		methodCombo.setBounds(75, 237, 384, 19);
		getContentPane().add(methodCombo);
		// The state area is filled only when arguments were given.
		if( objs!=null ) {
			String t_area1 = "" ;
			t_area1 += "$_ :" + vtype.toString() + "\n" ;
			if( subj!=null ) {
				String t_str = "" ;
				// toString on the subject may throw; Error and Exception are caught separately so
				// each gets its own placeholder text.
				try { t_str = subj.toString() ; 
				} catch ( Error e) {
					t_str = Messages.getString("FakeEditorOnRun.18"); //$NON-NLS-1$
				} catch ( Exception e) {
					t_str = Messages.getString("FakeEditorOnRun.19"); //$NON-NLS-1$
				}
				t_area1 += "$0 :" + t_str + "\n" ;
			} else t_area1 += "$0 : null\n" ;
			for(int i = 0 ; i < objs.length ; i++ ){
				t_area1 += "$" + Integer.toString(i+1) + " :" + objs[i] + "\n" ;
			}
			if( subj!=null ) {
				// Path "$" yields the subject itself as a map; keys containing "_class" are
				// dropped from the listing.
				ArrayList<Object> t_ans = Fson.valueByJsonPath(subj,"$") ;
				if( t_ans!=null && t_ans.size()>0 ) {
					@SuppressWarnings("unchecked")
					HashMap<String,Object> v_map = (HashMap<String, Object>) t_ans.get(0) ;
					HashMap<String,Object> v2_map = new HashMap<String,Object>() ;
					for(Map.Entry<String, Object> entry : v_map.entrySet() ) {
						if( entry.getKey().indexOf("_class")<0 ) {
							v2_map.put(entry.getKey(), entry.getValue()) ;
						}
					}
					if( v2_map.size()>0 ) {
						// The replace puts each key on its own line: {"a":1,"b":2} becomes {"a":1,
						// then "b":2} on the next line.
						t_area1 += "fields=\n" + Tool.getJSONfromObject(v2_map,"^m_").replace(",\"",",\n\"") ;
					}
				}
			}
			textState.setText(t_area1) ;
		}
		// Runs after the listener is attached, so adding the first item selects it and fires the
		// listener with index 0, loading m_source into the text area.
		initMethodCombo(methodCombo) ;
		
		JButton btnExit = new JButton(Messages.getString("FakeEditorOnRun.btnExit.text")); //$NON-NLS-1$
		btnExit.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				isExiting = true ;
				setVisible(false) ;
			}
		});
		btnExit.setBounds(700, 426, 143, 21);
		getContentPane().add(btnExit);
	}
	/**
	 * The current fake goes first under its raw source; fakes of the same class from the database
	 * follow, skipping labels already present so the current record wins. Their sources have the
	 * outer braces stripped.
	 */
	private void initMethodCombo(JComboBox<String> combo) {
		m_methods = new HashMap<String,String>() ;
		String t_types = Tool.getJSONfromObject(m_fake.argTypes) ;
		m_methods.put(m_fake.methodName+"("+t_types+")", m_fake.source) ;
		combo.addItem(m_fake.methodName+"("+t_types+")") ;
		ArrayList<FakeMethodRecord> t_fakes = Tool._db().getFakeMethods(m_fake.className,Tool.version) ;
		for(int i = 0 ; i < t_fakes.size() ; i++ ) {
			String t_key = t_fakes.get(i).methodName +
					"(" + Tool.getJSONfromObject(t_fakes.get(i).argTypes) + ")" ;
			if( !m_methods.containsKey(t_key) ) {
				String t_src = t_fakes.get(i).source ;
				if( t_src.startsWith("{")) {
					t_src = t_src.substring(1,t_src.length()-1);			
				}
				m_methods.put(t_key, t_src) ;
				combo.addItem(t_key) ;
			}
		}
	}
	public String getSource() {
		return m_source ;
	}
	public boolean changed() {
		return changed ;
	}
	/**
	 * Preprocesses the source, registers each member variable with a non-null class as a field on
	 * the record, then requires the class outline to yield declared fields. It then runs the
	 * syntax check and the return type check against m_cmap. Each failure stores its message in
	 * m_checked and returns false; a SecurityException is logged and also gives false.
	 */
	private boolean isSyntaxOK() {
		String src = CodeProcessor.preProcessMain(null,null,m_source) ;
		if( src!=null && CodeProcessor._memVars!=null ) {
			for (Map.Entry<String, String> entry : CodeProcessor._memVars.entrySet() ) {
				if( entry.getValue() != null ) {
					m_fake.addField(entry.getValue(), entry.getKey());
				}
			}
		}
	    ClassOutLine t_clo = Tool.getClassOutLine(m_fake.className); 
	    // A null field list stops the check before any syntax checking.
	    if( t_clo.getDeclaredFields(m_fake) == null ) {
	    	m_checked = Messages.getString("FakeEditorOnRun.30"); //$NON-NLS-1$
	    	return false  ;
	    }
	    try {
	    	String t_str = CodeProcessor.checkSyntaxOfCode(m_source) ;
			if ( t_str!=null ) {
				m_checked = t_str ;
				return false ;
			}
			m_checked = CodeProcessor.checkReturnType(m_rtype,m_source,m_cmap) ;
			return (m_checked==null) ;
		} catch (SecurityException e) {
			Tool.logIfDebug(e, "@FakeEditorOnRun#IsSyntaxOK >>" + m_checked) ;  //$NON-NLS-1$
		}
		return false ;
	}
	/**
	 * Builds a map from variable names to classes: member declarations in the current text, "$0"
	 * for the faked class and "$1".."$n" for the arguments. It then opens the completion popup at
	 * the caret's screen position and inserts the chosen text.
	 */
	private void popupCandidate(KeyEvent e) {
		String src = CodeProcessor.preProcess4Import(textSource.getText()) ;		
		CodeProcessor.preProcess4MemInfos(src) ;
		HashMap<String,String> mems = CodeProcessor._memVars ;
		HashMap<String,Class<?>> _cmap = new HashMap<String,Class<?>> () ;
	    for (Map.Entry<String, String> entry : mems.entrySet() ) {
	    	String t_var = entry.getKey() ;
	    	String t_cname = entry.getValue() ;
	    	Class<?> t_c ;
			try {
				t_c = Tool.forName(t_cname) ;
		    	_cmap.put(t_var,t_c) ;
			} catch (ClassNotFoundException e1) {
				// A member whose class cannot be resolved is logged and left out of the map.
				Tool.logIfDebug(e1, Messages.getString("FakeEditorOnRun.32")); //$NON-NLS-1$
			}
	    }
	    Class<?> t_c = null ;
	    try {
	    	t_c = Tool.forName(m_cname) ;
	    	_cmap.put("$0",t_c) ;
		} catch (ClassNotFoundException e1) {
			Tool.logIfDebug(e1, Messages.getString("FakeEditorOnRun.34")); //$NON-NLS-1$
		}
	    for( int i = 0 ; m_objs!=null && i < m_objs.length ; i++ ) {
	    	t_c = m_objs[i].getClass() ;
	    	_cmap.put("$"+Integer.toString(i+1),t_c) ;	    	
	    }
		Caret tc = textSource.getCaret() ;
		Point op = textSource.getLocationOnScreen() ;
		Point pt = tc.getMagicCaretPosition() ;
		// A null magic caret position places the popup at the top-left of the text area.
		if( pt==null ) pt = new Point() ;
		Point pos = new Point(op.x+pt.x,op.y+pt.y) ;
	    final CodingAssistMenu _popup = new CodingAssistMenu(FakeEditorOnRun.this,
				m_fake,textSource.getText(),textSource.getCaretPosition(),_cmap,pos,null) ;
	    if( _popup.countCandidate()>0 ) {		// 候補がなければ何もしない。
		    // Runs off the event thread. One second after start it raises the popup, while
		    // setVisible below is in progress; the popup's list keeps the focus.
		    Thread t_thread = new Thread() {
		    	public void run() {
		       		try {
		       			sleep(1000) ;
		       			_popup.toFront() ;
		      		} catch (InterruptedException e) {
		      			Tool.logIfDebug(e, Messages.getString("FakeEditorOnRun.36")) ; //$NON-NLS-1$
		      		}
		    	}
		    } ;
			t_thread.start() ;

			_popup.setVisible(true) ;
		    // Insertion is queued on the event thread after the popup returns; insertAtCaret
		    // ignores a null m_answer.
		    EventQueue.invokeLater(new Runnable() {
		      public void run() {
		    	 insertAtCaret(_popup.m_answer,_popup.m_target,_popup.m_catches);
		        }
		      });
		   }
	}
	/**
	 * Splits the text at the caret and inserts str there, then moves the caret past it. For
	 * example, "a." with the caret at 2 and str "b()" gives "a.b()" with the caret at 5. A null
	 * str does nothing. With ctch set, a trailing tgt + "." before the caret becomes "try{\n" +
	 * tgt + ".", and ctch follows str.
	 */
	public void insertAtCaret(String str,String tgt,String ctch) {
		if( str != null ) {
			int pos = textSource.getCaretPosition() ;
			String str_h = textSource.getText() ;
			String str_tail = str_h.substring(pos) ;
			str_h = str_h.substring(0,pos) ;
			if( ctch != null ) {
				// The "$" anchor means only a tgt + "." directly before the caret is rewritten.
				str_h = str_h.replaceFirst(Pattern.quote(tgt+".")+"$" 
						, Matcher.quoteReplacement("try{\n"+tgt+".")) ;
				str_h += str + ctch + str_tail ;
			} else str_h += str + str_tail ;
			textSource.setText(str_h) ;
			textSource.setCaretPosition(pos+str.length()) ;
		}
	}
	public String getSuperClassName() {
		return superName.getText() ;
	}
	@Override
	public void setVisible(boolean b) {
		// Keys use className#methodName, the same format the buttons add, so overloads of one
		// method share one entry.
		if( b && not_editList.contains(m_fake.className+"#"+m_fake.methodName) ) {
			super.setVisible(false);
			beSkipped = true ;
		} else super.setVisible(b) ;
	}
	private void showPopup(MouseEvent e) {
		JPopupMenu t_pop = new JPopupMenu() ;
		t_pop.add(new JMenuItem(new FakeEditorAction("insert 'MOCK(...)'",this))) ;
		t_pop.add(new JMenuItem(new FakeEditorAction("insert 'VGET(...)'",this))) ;
		t_pop.show(e.getComponent(), e.getX(), e.getY());
	}
	/**
	 * The menu label doubles as the command that actionPerformed matches on.
	 */
	class FakeEditorAction extends AbstractAction {
		FakeEditorOnRun m_editor ;
		String m_cmd;
		FakeEditorAction(String menu_str,FakeEditorOnRun ed) {
			m_editor = ed ;
			m_cmd = menu_str ;
		}
		public void actionPerformed(ActionEvent e) {
			if( m_cmd.matches("^.*insert.*MOCK.*$") ) {
				// For a return type of java.lang.String this inserts MOCK("java.lang.String").
				m_editor.insertAtCaret("MOCK(\"" +m_rtype + "\")",null,null) ;
			} else if( m_cmd.matches("^.*insert.*VGET.*$") ) {
				// Keeps the simple name: "a.b.Foo" becomes "Foo", giving VGET("Foo#Foo"); a name
				// without a dot is kept whole.
				String cname = m_cname.replaceFirst("^.*\\.([^\\.]+)$", "$1") ;
				m_editor.insertAtCaret("VGET(\"" +cname + "#"+cname+"\")",null,null) ;
			}
		}
	}
}
