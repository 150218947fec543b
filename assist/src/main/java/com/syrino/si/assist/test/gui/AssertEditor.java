/*
 * Modal dialog that edits one AssertRecord belonging to a TestCommandRecord. The constructor
 * builds an absolute-layout form, fills it from the record and wires the listeners. The record is
 * written, by updating, only when OK passes isSyntaxOK or the user agrees to save it marked with
 * "!". initTarget maps the placeholders "$_", "$0", "$1"… to the classes of the command's return
 * type, declaring class and arguments; popupCandidate passes that map to CodingAssistMenu when '.'
 * is typed in Inspect mode. Right-click offers snippets for the current type, and insertAtCaret
 * splices any chosen text into the target pane.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;

public class AssertEditor extends JDialog {

	private JTextField idText;

	private JComboBox<String> typeCombo;
private JTextArea regText;
	private JTextPane targetText;
	
	/**
	 * Set true only by updating, so it stays false after Cancel or closing the window; this lets
	 * the code holding the dialog tell whether the record was saved.
	 */
	boolean is_OK = false;
	AssertRecord m_assert;
	TestCommandRecord	m_cmd;
	
	// map candidates
	private HashMap<String, Class<?>> m_cmap 		= null;
	/**
	 * Create the dialog.
	 */
	public AssertEditor(JDialog owner, final AssertRecord rec, final TestCommandRecord cmd) {
		// Modal, so the owner's input is blocked while the assert is edited; owner must be
		// non-null because its position is read below.
		super(owner, true);
		m_assert = rec;
		m_cmd = cmd;
		setResizable(false);
		setTitle(Messages.getString("AssertEditor.0")); //$NON-NLS-1$
		getContentPane().setLayout(null);
		setBounds(owner.getX() + 100, owner.getY() + 100, 600, 500);
		
		JLabel lblId = new JLabel(Messages.getString("AssertEditor.1")); //$NON-NLS-1$
		lblId.setBounds(12, 10, 50, 13);
		getContentPane().add(lblId);
		
		idText = new JTextField();
		idText.setEnabled(false);
		idText.setEditable(false);
		idText.setBounds(74, 7, 200, 19);
		idText.setText(Integer.valueOf(rec.id).toString());
		getContentPane().add(idText);
		idText.setColumns(10);
		
		JLabel lblType = new JLabel(Messages.getString("AssertEditor.2")); //$NON-NLS-1$
		lblType.setBounds(324, 10, 50, 13);
		getContentPane().add(lblType);
		
		typeCombo = new JComboBox<String>();
		typeCombo.setBounds(382, 7, 200, 19);
		typeCombo.addItem("Exception"); //$NON-NLS-1$
		typeCombo.addItem("Inspect"); //$NON-NLS-1$
		// If criteriaType is neither item, the combo keeps its first item, Exception. The item
		// listener is added later, so this selection does not clear the loaded target text.
		typeCombo.setSelectedItem(rec.criteriaType);
		getContentPane().add(typeCombo);
		
		JLabel lblCriteria = new JLabel(Messages.getString("AssertEditor.8")); //$NON-NLS-1$
		lblCriteria.setBounds(12, 33, 50, 13);
		getContentPane().add(lblCriteria);
		
		JLabel lblRegularex = new JLabel(Messages.getString("AssertEditor.11")); //$NON-NLS-1$
		lblRegularex.setBounds(12, 311, 72, 13);
		getContentPane().add(lblRegularex);
		
		final JButton btnOk = new JButton(Messages.getString("AssertEditor.13")); //$NON-NLS-1$
		btnOk.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The disabled state comes from TestCaseEditor.unableMode; this check keeps a
				// disabled OK from saving.
				if(!btnOk.isEnabled()) return;
				if( isSyntaxOK()) {
					updating();
				} else {
					// Reached both after the incomplete-record alert and after a failed Exception
					// check; confirming saves the target with a leading "!".
					int option = JOptionPane.showConfirmDialog(null, Messages.getString("AssertEditor.19"), Messages.getString("AssertEditor.20"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
					if(option == JOptionPane.OK_OPTION) {
						targetText.setText("!"+targetText.getText()); //$NON-NLS-1$
						updating();
					}
				}
			}
		});
		btnOk.setBounds(168, 440, 91, 21);
		btnOk.setEnabled(!TestCaseEditor.unableMode);
		getContentPane().add(btnOk);
		
		JButton btnCancel = new JButton(Messages.getString("AssertEditor.14")); //$NON-NLS-1$
		btnCancel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only hides the dialog; the record is untouched and is_OK stays false.
				setVisible(false);
			}
		});
		btnCancel.setBounds(291, 440, 91, 21);
		getContentPane().add(btnCancel);
		
		JScrollPane scrollRegex = new JScrollPane();
		scrollRegex.setBounds(22, 334, 560, 96);
		getContentPane().add(scrollRegex);
		
		regText = new JTextArea(m_assert.criteriaRex);
		regText.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// A null result from Tool.resizeFont means no change, so only a non-null font is
				// applied.
				Font t_font = Tool.resizeFont(e, regText.getFont());
				if(t_font!=null) {
					regText.setFont(t_font);
				}
			}
		});
		regText.setFont(new Font("MS UI Gothic", Font.PLAIN, 14)); //$NON-NLS-1$
		regText.setEditable(!TestCaseEditor.unableMode);
		scrollRegex.setViewportView(regText);
		
		JScrollPane scrollTarget = new JScrollPane();
		scrollTarget.setBounds(25, 56, 557, 245);
		getContentPane().add(scrollTarget);
		
		targetText = new JTextPane();
		targetText.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				Font t_font = Tool.resizeFont(e, targetText.getFont());
				if(t_font!=null) {
					targetText.setFont(t_font);
				}
			}
		});
		targetText.setFont(new Font("MS UI Gothic", Font.PLAIN, 14)); //$NON-NLS-1$
		scrollTarget.setViewportView(targetText);
		targetText.setToolTipText(""); //$NON-NLS-1$
		targetText.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(SwingUtilities.isRightMouseButton(e)) {
					popupTargetField(e);
				}
			}
		});
		targetText.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if(e.getKeyChar()=='.') {
					popupCandidate(e);
				}
			}
		});
		targetText.setEditable(!TestCaseEditor.unableMode);

		// A leading "!" is the mark added when a failing assert was saved anyway; one is stripped
		// for display, and OK puts it back only if the check fails again.
		if(m_assert.targetObj!=null && m_assert.targetObj.startsWith("!")) //$NON-NLS-1$
			targetText.setText(m_assert.targetObj.substring(1));
		else
			targetText.setText(m_assert.targetObj);

		typeCombo.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				// Runs for both the deselect and the select event of a change; both read the new
				// selection, so the reset is just repeated. Changing type clears the target, and
				// Exception also disables the target and empties the regex, while Inspect seeds it
				// with "[]".
				if(!typeCombo.isEnabled()) return;
				String t_str = (String)typeCombo.getSelectedItem();
				if(t_str!=null && t_str.length()>0) {
					targetText.setText(""); //$NON-NLS-1$
					if(t_str.equals("Exception")) { //$NON-NLS-1$
						targetText.setEnabled(false);
						regText.setText(""); //$NON-NLS-1$
					} else
					if(t_str.equals("Inspect")) { //$NON-NLS-1$
						targetText.setEnabled(true);
						regText.setText("[]"); //$NON-NLS-1$
					} 
					}
			}
		});
		typeCombo.setEnabled(!TestCaseEditor.unableMode);
		initTarget();
	}
	
	/**
	 * Built once per dialog. A return type of lower-case letters only, such as "int" or "void",
	 * gets no "$_" entry. Arguments are keyed by 1-based position and arrays are skipped: args
	 * ["java.util.List", "byte[]", "java.lang.String"] give "$1" and "$3" but no "$2". A class
	 * that cannot be loaded stops the filling, keeps the earlier entries and alerts the user.
	 */
	private void initTarget() {
		if(m_cmap==null) {
			try {
				m_cmap = new HashMap<String, Class<?>>();
				if(!m_cmd.returnType.matches("^[a-z]+$")) { //$NON-NLS-1$
					m_cmap.put("$_", Tool.forName(m_cmd.returnType)); //$NON-NLS-1$
				}
				m_cmap.put("$0", Tool.forName(m_cmd.className)); //$NON-NLS-1$
				for(int i=0;i<m_cmd.numArgs();i++) {
					String arg_cname = m_cmd.getArgClass(i);
					if(arg_cname.endsWith("[]")) continue; //$NON-NLS-1$
					m_cmap.put("$"+Integer.toString(i+1), Tool.forName(arg_cname)); //$NON-NLS-1$
				}
			} catch (ClassNotFoundException e) {
				Tool.alertMSG(null, Messages.getString("AssertEditor.31") + e.getMessage()+"."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	/**
	 * Copies the combo selection (if any), target text and regex into the record, then calls
	 * changed() before hiding.
	 */
	private void updating() {
		is_OK = true;
		DefaultComboBoxModel<String> t_model = (DefaultComboBoxModel<String>)typeCombo.getModel();
		String i_name = (String)t_model.getSelectedItem();		
		if(i_name!=null) {
			m_assert.criteriaType = i_name;
		}
		// textview->rec
		m_assert.targetObj = targetText.getText();
		m_assert.criteriaRex = regText.getText();
		m_assert.changed();
		setVisible(false);
	}
	  private void popupTargetField(MouseEvent e)  {
		    // right-click, pop-up menu of candidates for the current type
		  ArrayList<String> t_list = new ArrayList<String>();
		  // Looks the command's method up by name and argument classes; getDeclaredMethod finds
		  // only methods declared in that class itself, not inherited ones. The menu lists the
		  // exception types in its throws clause. On failure the user is alerted and an empty menu
		  // is still shown.
		  if("Exception".equals(typeCombo.getSelectedItem())) { //$NON-NLS-1$
			  Class[] arg_classes = Tool.getArgClasses(m_cmd);
			  try {
				  Method t_verb = Tool.forName(m_cmd.className).getDeclaredMethod(m_cmd.methodName, arg_classes);
				  Class[] exs = t_verb.getExceptionTypes();
				  for(int k=0;k<exs.length;k++)
					  t_list.add(exs[k].getName());
			  } catch (ClassNotFoundException | SecurityException | NoSuchMethodException e1) {
				  Tool.alertMSG(null, e1.getMessage());
			  } 
			} else if("Inspect".equals(typeCombo.getSelectedItem())) { //$NON-NLS-1$
				// find next free ASSERT ID
				Pattern t_pat = Pattern.compile("ASSERTING\\(\\s*([0-9]+)\\s*,");  //$NON-NLS-1$
				// The offered id is one above the highest "ASSERTING(n," already in the text: with
				// ids 0 and 3 present it offers 4, with none it offers 0.
				Matcher t_m = t_pat.matcher(targetText.getText());
				int n = 0;
				while(t_m.find()) {
					String num = t_m.group(1);
					Integer t_i = Integer.valueOf(num);
					if(t_i>=n) {
						n = t_i+1;
					}
				}
				t_list.add("ASSERTING("+Integer.toString(n)+", );\n");   //$NON-NLS-1$ //$NON-NLS-2$
				t_list.add("XROOT();\n"); //$NON-NLS-1$
				t_list.add("XELM(\"//*[@id='']\")"); //$NON-NLS-1$
			}
		    // Each entry becomes an item labelled with its own snippet text, which InsertAction
		    // inserts at the caret.
		    JPopupMenu t_pop = new JPopupMenu();
		    for(int i=0;i<t_list.size();i++) {
		    	t_pop.add(new JMenuItem(new InsertAction( t_list.get(i), this )));
		    }
	        t_pop.show(e.getComponent(), e.getX(), e.getY());
	  }
	  private void popupCandidate(KeyEvent e) {
		    // The combo holds the type being edited; the record gets it only on OK.
		    if(!"Inspect".equals(typeCombo.getSelectedItem())) return; //$NON-NLS-1$
		    Caret tc = targetText.getCaret();
		    Point op = targetText.getLocationOnScreen();
		    // The magic caret position can be null; the popup is then placed at the pane's
		    // top-left corner on screen.
		    Point pt = tc.getMagicCaretPosition();
		    if(pt==null) pt = new Point();
		    Point pos = new Point(op.x+pt.x, op.y+pt.y);
		    final CodingAssistMenu _popup = new CodingAssistMenu(this, null, targetText.getText(), targetText.getCaretPosition(), m_cmap, pos, null);
		    // Nothing is shown when CodingAssistMenu finds no candidates for the text before the
		    // caret.
		    if(_popup.countCandidate()>0) {
			    // After a short delay, brings the popup window forward; the list keeps the focus. The
			    // thread is started before the popup is shown.
			    Thread t_thread = new Thread() {
			    	@Override
					public void run() {
		        		try {
		        			sleep(1000);
			        		_popup.toFront();
						} catch (InterruptedException e) {
							Tool.logIfDebug(e,"@AssertEditor#popupCandidate");//$NON-NLS-1$
						}
			    	}
			    };
			    t_thread.start();
			    _popup.setVisible(true);
			    // Deferred to a later event, this reads the popup's m_answer, m_target and
			    // m_catches; a null m_answer leaves the text unchanged.
			    EventQueue.invokeLater(new Runnable() {
			    	  @Override
						public void run() {
			    		  insertAtCaret(_popup.m_answer, _popup.m_target, _popup.m_catches);
			    	  }
			      });
		    }		    
	  }
	  /**
	   * Menu action for one fixed snippet; it passes no target or catch text, so nothing is
	   * wrapped in try.
	   */
	  class InsertAction extends AbstractAction {
			String m_string = null;
			AssertEditor m_master = null;
			InsertAction(String str, AssertEditor master) {
				putValue(NAME, str);
				m_string = str;
				m_master = master;
			}
			@Override
			public void actionPerformed(ActionEvent e) {				
				m_master.insertAtCaret(m_string, null, null);
			}
	  }
	  
	/**
	 * A null str inserts nothing. With catch text, the "tgt." just before the caret becomes
	 * "try{\ntgt." and ctch is appended after str. The quoting makes dots and '$' in the
	 * names literal.
	 */
	public void insertAtCaret(String str, String tgt, String ctch) {
		if(str==null) return;
		// Splits the text at the caret. For example text "x.|rest", tgt "x", str "foo()" and catch
		// text "}catch(E e){}" give "try{\nx.foo()}catch(E e){}rest". The "$" anchors the match to
		// the end of the head, so only the "tgt." right before the caret is rewritten.
		int pos = targetText.getCaretPosition();
		String str_h = targetText.getText();
		String str_tail = str_h.substring(pos);
		str_h = str_h.substring(0, pos);
		if(ctch!=null) {
			str_h = str_h.replaceFirst(Pattern.quote(tgt+".")+"$", Matcher.quoteReplacement("try{\n"+tgt+".")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			str_h += str + ctch + str_tail;
		} else {
			str_h += str+str_tail;
		}
		targetText.setText(str_h);
		// Without catch text this leaves the caret right after the inserted str.
		targetText.setCaretPosition(pos+str.length());
	}
	
	private boolean isSyntaxOK() {
		// Checks a copy, so a failing check leaves the record unchanged. An incomplete record is
		// the only case with its own alert.
		AssertRecord t_ast = m_assert._dup(false);
		t_ast.criteriaType = (String)typeCombo.getSelectedItem();
		t_ast.targetObj = targetText.getText();
		t_ast.criteriaRex = regText.getText();
		if(t_ast.isCompleted()==false) {
			Tool.alertMSG(null, Messages.getString("AssertEditor.27")); //$NON-NLS-1$
			return false;
		}
		// Exception mode
		if("Exception".equals(typeCombo.getSelectedItem())) { //$NON-NLS-1$
			// In Exception mode "$null" is accepted as is. Otherwise the whole text must end with
			// a character from the set E x c e p t i o n R O r, not with a word, so names ending
			// in "Exception" or "Error" pass. Because "." stops at line breaks, regex text spread
			// over several lines fails. Inspect mode passes once the record is complete.
			if("$null".equals(regText.getText())) return true; //$NON-NLS-1$
			if(regText.getText().matches(".*[ExceptionROr]+$")==false) return false; //$NON-NLS-1$
		}
		return true;
	}
}
