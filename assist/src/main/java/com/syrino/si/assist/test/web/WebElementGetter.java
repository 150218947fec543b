/*
 * A non-modal Swing dialog that starts a Selenium browser, finds the page elements or windows that
 * match a path taken from the target text, and steps through them while showing the focused one in
 * the live page. initParams loads a PageAction and its editor row, and the launch button creates
 * m_driver through getDriver. initTags asks the action to fill m_elms and m_xpaths, and moveFocus
 * then sends each step to moveWindowFocus when there are no elements or to moveElementFocus
 * otherwise. moveElementFocus saves an element's inline style in m_elms_style before painting it
 * red, so a later step can restore it. Set and Preview turn the target text into JSON through
 * makeActionsJson, and closing quits the driver.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.run.VCentral;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.JSONRecord;
import com.syrino.si.assist.test.Tool;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.Caret;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;

public class WebElementGetter extends JDialog
{
	/**
	 * Holds either "key":"value" pairs, a call-like form containing xpath="...", or a bare path;
	 * makeActionsJson, getKeyWordForPath and setCurrentStringtoTarget all parse this text.
	 */
	private JTextArea 	m_target;
	protected JComboBox<String> m_params;
	private JLabel m_lblParams;
	
	/**
	 * May be null, in which case the dialog stands alone at a default position and Set and Preview
	 * are disabled.
	 */
	private PageActionEditor m_owner;
	
	/**
	 * Stays null until the launch button succeeds, and moveFocus treats a null driver as a request
	 * to clear focus.
	 */
	private WebDriver m_driver=null;
	private String m_driverName=null;
	private PageAction m_curAction=null;
	/**
	 * m_elms and m_xpaths come from the same initTags call and share indexes; when m_elms is
	 * empty, m_xpaths holds window handles instead of element paths.
	 */
	private ArrayList<WebElement> m_elms;
	private ArrayList<String> 	m_xpaths;
	/**
	 * Index-aligned with m_elms; each slot is "border\tbackground" once that element has been
	 * focused, and null before that.
	 */
	private String 				m_elms_style[];
	/**
	 * -1 means nothing is focused; after stepping past the end it can equal the list size.
	 */
	private int m_focusedPos=-1;
	protected Integer m_selectedRow=-1;
	private JTextField elmPosText;
	private JButton prevBtn;
	private JButton nextBtn;
	
	/**
	 * Prepended to every script because each executeScript call runs on its own, so the helper
	 * must be defined again each time; it returns the first node matching the path, or null.
	 */
	private static String s_elmByXpath = 
			"function _elementAtXpath(path){return document.evaluate(path,document,null,XPathResult.FIRST_ORDERED_NODE_TYPE,null).singleNodeValue;}";
	/**
	 * Set in keyPressed so that the keyReleased and keyTyped of the same keystroke are consumed
	 * and cannot alter the replaced text.
	 */
	private boolean paramReplaced;
	
//---------------------------------
	WebElementGetter(PageActionEditor owner)
	{
		super(owner, false);
		this.setBackground(Color.GRAY);
		this.setResizable(false);
		m_owner=owner;
		int x=100, y=100;
		int h=205;
		// With an owner, the dialog sits flush to the owner's right edge at the same top, is 180
		// high and has no title bar; standalone it opens at 100,100 with height 205.
		if(owner != null){
			x=owner.getX() + owner.getWidth();
			y=owner.getY();
			h=180;
		}
		setBounds(x, y, 590, h);
		if(owner != null){
			setUndecorated(true);
		}
		setTitle(Messages.getString("WebElementGetter.0") +"  (Copyright:Sample Maker, 2017-)");
		// A null layout means every component is placed by its setBounds call, so moving one
		// requires adjusting the coordinates of the others by hand.
		getContentPane().setLayout(null);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closing();
			}
		});
		
		//----- Driver selection
		final JComboBox<String> comboBrowsers = new JComboBox<>();
		// These labels must match the strings getDriver compares; a renamed item would make
		// getDriver return null.
		comboBrowsers.addItem("Chrome");
		comboBrowsers.addItem("IE");
		comboBrowsers.addItem("Firefox");
		comboBrowsers.addItem("Edge");
		comboBrowsers.setBounds(12, 10, 114, 19);
		getContentPane().add(comboBrowsers);
		
		//----- Launch driver 
		final JButton openBrowser = new JButton(Messages.getString("WebElementGetter.5"));
		openBrowser.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				// Only the first successful launch does anything, because the button is disabled
				// afterwards. If a row is loaded and its action has no "url" argument, the new
				// page is scanned at once. The window handle current right after launch goes into
				// the static PageAction.s_win_id.
				if(m_driver == null){
					int n=comboBrowsers.getSelectedIndex();
					if(n>=0){
						m_driverName=comboBrowsers.getItemAt(n).toString();
						m_driver=getDriver(m_driverName);
						if(m_driver == null) return;
            comboBrowsers.setEditable(false);
						openBrowser.setEnabled(false);
	          if (m_selectedRow >= 0 && m_curAction.arg_map.get("url") == null) {
              initTags();          
	          }
						PageAction.s_win_id = m_driver.getWindowHandle();
					}
				}
			}
		});
		openBrowser.setBounds(131, 9, 91, 21);
		getContentPane().add(openBrowser);
		
		//----- Parameter
		m_lblParams = new JLabel(Messages.getString("WebElementGetter.6"));
		m_lblParams.setBounds(12, 123, 67, 13);
		getContentPane().add(m_lblParams);
	
		JLabel lblElement = new JLabel(Messages.getString("WebElementGetter.7"));
		lblElement.setBounds(12, 36, 67, 13);
		getContentPane().add(lblElement);
		
		//----- Parameter selection box
		m_params = new JComboBox<String>();
		m_params.addMouseWheelListener(new MouseWheelListener(){
			@Override
			public void mouseWheelMoved(MouseWheelEvent e){
				Font t_font=Tool.resizeFont(e, m_params.getFont());
				if(t_font != null){
					m_params.setFont(t_font);
				}
			}
		});
		m_params.addActionListener(new ActionListener(){
			@Override	
			public void actionPerformed(java.awt.event.ActionEvent e){
				// "comboBoxEdited" fires when edited text is committed; removing and then
				// re-adding it keeps a single copy at the end of the list. For example, "abc"
				// already at index 0 moves to the last index, and empty text is ignored.
				if ("comboBoxEdited".equals(e.getActionCommand())){
					Object t_str=m_params.getSelectedItem();
					if(t_str != null && t_str.toString().length() > 0){
						m_params.removeItem(t_str);
						m_params.addItem(t_str.toString());
					}
				}
			}
		});
	
		m_params.getEditor().getEditorComponent().addKeyListener(new KeyAdapter(){
			// Acts only when the text starts with the message-defined prefix; the action may
			// rewrite the text in sb, and in that case the combo takes the new text and the key is
			// consumed.
			public void keyPressed(KeyEvent e){
				Object t_str=m_params.getSelectedItem();
				paramReplaced=false;
				if(t_str == null || (!t_str.toString().startsWith(Messages.getString("WebElementGetter.4")))){
					return;
				}
				StringBuilder sb=new StringBuilder(t_str.toString());
				if(m_curAction.modifyByKeyInput(e, sb)){
					m_params.setSelectedItem(sb);
					paramReplaced=true;
					e.consume();
				}
			}

			@Override
			public void keyReleased(KeyEvent e){
				if(paramReplaced){
					e.consume();
				}
			}
			@Override
			public void keyTyped(KeyEvent e){
				if(paramReplaced){
					e.consume();
				}
			}
		});
		m_params.setBounds(91, 120, 487, 19);
		getContentPane().add(m_params);
		
		//----- SET to Button bar-----
		JButton btnSet = new JButton(Messages.getString("WebElementGetter.8"));
		btnSet.addMouseListener(new MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// Writing back needs a loaded row and a non-empty target. The parameter is the
				// editable combo's selection, or a fixed message string when the combo is not
				// editable.
				if(m_selectedRow < 0)
					return;
				if(m_target.getText().length() > 0){
					String str=makeActionsJson();
					if(str.length() == 0){
						Tool.alertMSG(null, Messages.getString("WebElementGetter.2"));
					} else {
						String t_reg=Messages.getString("WebElementGetter.16");
						if(m_params.isEditable()){
							t_reg=m_params.getSelectedItem().toString();
						}
						if(m_owner != null){
							m_owner.setArgumentAt(m_selectedRow, str, t_reg);
						}
					}
				} else {
					Tool.alertMSG(null, Messages.getString("WebElementGetter.1"));
				}
			}
		});
		
		
		btnSet.setBounds(253, 149, 91, 21);
		getContentPane().add(btnSet);
		if(m_owner==null) 
			btnSet.setEnabled(false);
	
		//----- MOVE FOCUS ( m_elms and elmPosText )
		JLabel lblMove = new JLabel(Messages.getString("WebElementGetter.9"));
		lblMove.setBounds(253, 13, 91, 13);
		getContentPane().add(lblMove);
		
		elmPosText = new JTextField();
		prevBtn = new JButton(Messages.getString("WebElementGetter.10"));
		nextBtn = new JButton(Messages.getString("WebElementGetter.11"));
		
		elmPosText.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e){
				int t_key=e.getKeyCode();
				// The typed number is a zero-based index, while the field shows one-based
				// positions: entering 2 focuses m_elms index 2, which then shows as "3 / n". Input
				// with no digits puts the last index back in the field.
				if(t_key == KeyEvent.VK_ENTER){
				  if (!m_curAction.hasPath()) {
			      return;
			    }
					String t_str=VCentral.pickNumber(elmPosText.getText());
					if(t_str != null && t_str.length()>0){
						Integer n=Integer.valueOf(t_str);
						if(n < m_elms.size()){
							moveFocus(m_focusedPos, n);
						}
					} else {
						elmPosText.setText(Integer.toString(m_elms.size()-1));
					}
				}
			}
		});
		
		elmPosText.setHorizontalAlignment(SwingConstants.CENTER);
		elmPosText.setText(Integer.toString(m_focusedPos));
		elmPosText.setBounds(425, 10, 74, 19);
		getContentPane().add(elmPosText);
		elmPosText.setColumns(10);
		
		prevBtn.setBounds(340, 9, 83, 21);
		getContentPane().add(prevBtn);
		prevBtn.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(m_selectedRow < 0)
					return;
        if (!m_curAction.hasPath()){
					return;
        }
				// The position is decremented first and the old value passed as prev; from 0 this
				// yields -1, so moveElementFocus restores element 0's saved style and nothing
				// stays highlighted.
				if(m_focusedPos >= 0){
					m_focusedPos--;
					moveFocus(m_focusedPos + 1, m_focusedPos);
				} 
				
			}
		});
		
    nextBtn.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e){
        if (!m_curAction.hasPath()){
          return;
        }
        // The position may advance to the list size itself; with 3 elements, going from 2 to 3
        // makes moveElementFocus clamp m_focusedPos to 3, disable Next and restore element 2.
        if(m_xpaths.size() > m_focusedPos){
          m_focusedPos++;
          moveFocus(m_focusedPos - 1, m_focusedPos);
        }
      }
    });
    
		nextBtn.setBounds(504, 9, 74, 21);
		getContentPane().add(nextBtn);

		JButton btnReadagain = new JButton(Messages.getString("WebElementGetter.22"));
		btnReadagain.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e){
        // Clearing focus first restores the highlighted element's style while the old lists are
        // still in place, before initTags replaces them.
        moveFocus(m_focusedPos,-1);
        initTags();
        Object t_arg=m_params.getSelectedItem();
        if((m_xpaths == null || m_xpaths.size()==0) && t_arg != null && t_arg.toString().length() > 0){
          Tool.alertMSG(null, Messages.getString("WebElementGetter.12") + m_params.getSelectedItem().toString() +".");
        }
      }
    });
		
		btnReadagain.setBounds(131, 149, 111, 21);
		getContentPane().add(btnReadagain);
		
		//----- Preview the action in the browser
		JButton btnPreview = new JButton(Messages.getString("WebElementGetter.23"));
		btnPreview.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) 
			{
        m_target.setToolTipText("");        
        // Rebuilds the action for the current row from the owner's JSON with the current target,
        // sets one argument from message strings, and runs it against the live browser; for
        // assertable actions the first result becomes the target's tooltip.
        PageAction t_act=(PageAction)Tool.getObjectfromJSON(null,
				    m_owner.makeJsonAt(m_selectedRow, makeActionsJson()) );
        t_act.arg_map.put(Messages.getString("WebElementGetter.17"), Messages.getString("WebElementGetter.18"));
        try {
          ArrayList<String> res=t_act.doAction(m_driver);
          if(t_act.assertable() && res != null && res.size() > 0){
            m_target.setToolTipText("RESULT = "+res.get(0));
          }
        } catch(Exception e1){
          String t_msg=Messages.getString("WebElementGetter.13") + t_act.getClass().getSimpleName()+"\n";
          if(e1.getCause() != null){
            t_msg+=e1.getCause().getClass().getName() + " = "+e1.getCause().getMessage();
          } else {
            t_msg+=e1.getClass().getName() + " = "+e1.getMessage();
          }
          // quoteReplacement is needed because a bare "$x" in a replacement string would be read
          // as a group reference.
          t_msg=t_msg.replaceAll("_cssByXPath", Matcher.quoteReplacement("$x"));
          Tool.alertMSG(null, t_msg);
        } 
      }
		});
		btnPreview.setBounds(356, 149, 91, 21);
		getContentPane().add(btnPreview);
		if(m_owner == null){
			btnPreview.setEnabled(false);			
		}
		
		//---------------------
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(90, 36, 488, 74);
		getContentPane().add(scrollPane);
		
		m_target = new JTextArea();
		m_target.addMouseWheelListener(new MouseWheelListener(){
			@Override
			public void mouseWheelMoved(MouseWheelEvent e){
				Font t_font=Tool.resizeFont(e, m_target.getFont());
				if(t_font != null){
					m_target.setFont(t_font);
				}
			}
		});
		m_params.setEditable(true);
		m_target.setEditable(true);   
    m_target.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e)
      {
        if (SwingUtilities.isRightMouseButton(e)) {
          goPopup(e);
        }
      }
    });
		m_target.addKeyListener(new KeyAdapter() {
		  public void keyTyped(KeyEvent e){
			  // Candidates are offered only after a browser is running, which is when the launch
			  // button is disabled.
			  if(!openBrowser.isEnabled()){
				  if(e.getKeyChar() == '=' || e.getKeyChar() == '@') // popup candidates for XPath
				  {
				    popupCandidate(e);
				  }
			  }
		  }
	  });
		scrollPane.setViewportView(m_target);
		m_target.setColumns(10);
		
		// Registers the target's current font as a look-and-feel default under a key read from
		// Messages.
		UIManager.getLookAndFeelDefaults().put(Messages.getString("WebElementGetter.24"), new FontUIResource(m_target.getFont()));
	}
		
	private void moveFocus(int prev, int next)
	{
		// An equal prev and next, for example moveFocus(-1,-1) from initParams, or a missing
		// driver clears focus and blanks the position field. Otherwise both buttons are enabled
		// only when there is more than one element, and the move goes to windows when m_elms is
		// empty.
		if(prev==next || m_driver==null){
			moveElementFocus(prev,-1);
			elmPosText.setText("");
			nextBtn.setEnabled(false);
			prevBtn.setEnabled(false);
		} else {
			if(m_elms.size() == 1){
				nextBtn.setEnabled(false);
				prevBtn.setEnabled(false);
			} else {
				nextBtn.setEnabled(true);
				prevBtn.setEnabled(true);
			}
			if(m_elms.size() == 0){
				moveWindowFocus(next);
			} else {
				moveElementFocus(prev,next);
			}
		}
	}
	
	private void moveWindowFocus(int next)
	{
		// Here m_xpaths holds window handles. next < 0 resets the focus to -1, and next >= size
		// clamps it to the size without switching windows.
		if(m_xpaths == null){
			return;
		}
		if(next == 0){
			prevBtn.setEnabled(false);	
		} else if(next < 0){
			m_focusedPos = -1;
			prevBtn.setEnabled(false);
			return;
		}
		if(m_xpaths.size() == next+1){
		 	nextBtn.setEnabled(false);  		
		} else if(next >= m_xpaths.size()){
			m_focusedPos=m_xpaths.size();
			nextBtn.setEnabled(false);
			return;
		}
		// For a valid index the driver switches to that window and the target becomes
		// "title":"<escaped title>"; with 3 handles and next=2, the field shows "3 / 3" and Next
		// stays disabled.
		m_focusedPos=next;
		m_driver.switchTo().window(m_xpaths.get(m_focusedPos));
		elmPosText.setText(Integer.toString(m_focusedPos+1) + " / " + Integer.toString(m_xpaths.size()));
		m_target.setText('"'+"title"+'"'+":"+'"'+Fson.escape(m_driver.getTitle())+'"');
		
		// Only for non-assertable actions does the window handle become the selected parameter.
		if (!m_curAction.assertable()) {
      m_params.setSelectedItem(m_xpaths.get(m_focusedPos));
		}
		if(m_focusedPos < m_xpaths.size()-1){
			nextBtn.setEnabled(true);
		}
		if(m_focusedPos > 0){
			prevBtn.setEnabled(true);
		}
	}

  private void moveElementFocus(int prev, int next) {
		JavascriptExecutor jsexe=(JavascriptExecutor) m_driver;
    // The bounds checks mirror moveWindowFocus, but leaving an element also restores its saved
    // style so no red highlight remains in the page.
    if (next == 0) {
      prevBtn.setEnabled(false);
    } else if (next < 0)  {
      m_focusedPos = -1;
      if (prev >= 0 && prev < m_elms_style.length) {
        setElementStyle(jsexe, prev, m_elms_style[prev]);
			}
      prevBtn.setEnabled(false);
			return;
		}
    if (m_elms.size() == next + 1) {
		 	nextBtn.setEnabled(false);  		
		} else if (next >= m_elms.size()) {
		    m_focusedPos = m_elms.size();
	    	nextBtn.setEnabled(false);
    	if(prev < m_elms.size()){
    		setElementStyle(jsexe,prev,m_elms_style[prev]);
    	}
			return;
		}
    m_focusedPos=next;
    elmPosText.setText(Integer.toString(next+1) + " / " + Integer.toString(m_elms.size()));
		setCurrentStringtoTarget(m_elms.get(next));
		// The path is spliced into a double-quoted JavaScript string literal; if the helper finds
		// no node, the script returns early and yields null.
		String t_src0="var _elm=_elementAtXpath(\"" + m_xpaths.get(next) + "\");if(_elm==null)return;";
		String t_src1="return _elm.style.border;";
		String t_src2="return _elm.style.backgroundColor;";
		String t_src3= "_elementAtXpath(\""+m_xpaths.get(next)+"\").scrollIntoView(false);";
		try{
			String t_style1=(String)jsexe.executeScript(s_elmByXpath+t_src0 + t_src1);
      String t_style2 = (String)jsexe.executeScript(s_elmByXpath + t_src0 + t_src2);
			// Empty inline styles are saved as explicit "none" and "transparent" so that restoring
			// writes a real value that clears the red.
			if(t_style1==null  || t_style1.length()<= 0) t_style1="none";
			if(t_style2==null  || t_style2.length()<= 0) t_style2="transparent";
			// The style is saved before anything is painted, so the restore always gets the
			// element's own style and not the highlight.
			m_elms_style[next]=t_style1+'\t'+t_style2;
			if(prev >= 0 && prev < m_elms_style.length){
				setElementStyle(jsexe, prev, m_elms_style[prev]);				
			}	
			setElementStyle(jsexe, next, "thick solid red\tred");
			jsexe.executeScript(s_elmByXpath + t_src3);
		} catch (Exception e){
			String t_msg;
			if(e.getCause() != null){
				t_msg=e.getCause().getClass().getName()+" = "+e.getCause().getMessage();
			} else {
				t_msg=e.getClass().getName()+" = "+e.getMessage();              
			}
			// An error whose message starts with the helper's name is shown as a fixed message
			// from Messages instead of the raw driver text.
			if(e.getMessage() != null && e.getMessage().startsWith("_elementAtXpath")){
				t_msg=Messages.getString("WebElementGetter.15");
			}
			Tool.alertMSG(null, "Exception>> "+t_msg);
		}
	}
	
	private void setElementStyle(JavascriptExecutor jsexe,int n, String style){
		// A null style means the element was never focused, so there is nothing to restore.
		if(style==null){
			return;
		}
		// The style is split into border and background, and each is written by its own script;
		// every call also removes the element's readonly attribute.
		String t_style[]=style.split("\t");
		String t_src0="var _elm=_elementAtXpath(\"" + m_xpaths.get(n) + "\");if(_elm==null)return;_elm.removeAttribute('readonly');";
		String t_src1="_elm.style.border=\"";
		jsexe.executeScript(s_elmByXpath+t_src0 + t_src1+t_style[0]+"\";");
		String t_src2="_elm.style.backgroundColor=\"";
		jsexe.executeScript(s_elmByXpath+t_src0+t_src2+t_style[1]+"\";");
	}
	
	private void setCurrentStringtoTarget(final WebElement elm){
		// Only path-based actions are updated. The first xpath="..." preceded by a comma, a
		// parenthesis or whitespace is replaced, then a "xpath":"..." pair; if neither is found,
		// the target is rebuilt from the action's arguments. For example, click(xpath="//a[1]")
		// with next path //a[2] becomes click(xpath="//a[2]"); quoteReplacement keeps any $ or \
		// in the path literal.
		if (m_curAction.hasPath()) {
		  String t_target = m_target.getText();
		  final String next_str = m_xpaths.get(m_focusedPos);
		  String tstr1;
		
      Pattern t_pat1 = Pattern.compile("([,\\(\\s]xpath=\")([^\"]*)\"");
      Matcher t_m = t_pat1.matcher(t_target);
      if (t_m.find()) {
        tstr1 = t_m.group(1);
        t_target = t_m.replaceFirst(Matcher.quoteReplacement(tstr1 + next_str + "\""));
        m_target.setText(t_target);
      } else {
        Pattern t_pat2 = Pattern.compile("\"xpath\":\"([^\"]*)\"");
        t_m = t_pat2.matcher(t_target);
        if (t_m.find()) {
          t_target = t_m.replaceFirst(Matcher.quoteReplacement("\"xpath\":\"" + next_str + "\""));
          m_target.setText(t_target);
        } else {
          m_target.setText(getFocussingPath(elm));
        }
      }
		}
	}
	
	
	private WebDriver getDriver(String bname) 
	{
		Object driver=null;
			try {
				// An unrecognised name leaves driver null, so the method returns null without an
				// alert.
				if(bname.equals("Firefox")){
					driver=new FirefoxDriver();
				} else if(bname.equals("IE")){
	        InternetExplorerOptions ieCap=new InternetExplorerOptions();
	        ieCap.setCapability("ignoreProtectedModeSettings", true);
	        driver =new InternetExplorerDriver(ieCap);
				} else if(bname.equals("Chrome")){
					// Off Windows, detected by a path separator other than a backslash, Chrome
					// gets --no-sandbox.
					driver =new ChromeDriver(java.io.File.separatorChar == '\\' ? new ChromeOptions() : new ChromeOptions().addArguments("--no-sandbox"));
				} else if(bname.equals("Edge")){
					driver =new EdgeDriver();
				}
				return (WebDriver)driver;
			} catch (Throwable e) {
				Tool.alertMSG(null, e.getMessage());
				if(driver != null){
					((WebDriver)driver).quit();				
				}
				return null;
			}
	}
	
	protected void initParams(int n, PageAction act, String assertStr )
	{
		// Clearing focus first restores any highlighted element before the row and action change.
		moveFocus(m_focusedPos,-1);
    m_target.setToolTipText("");
		m_selectedRow=n;
		m_curAction=act;
		m_params.removeAllItems();
		// The first candidate is the parameter label and the rest are combo items; removing each
		// item before adding it prevents duplicates.
		ArrayList<String> t_candidates=act.getLabelAndParams();
		if(t_candidates != null && t_candidates.size() > 0){
			m_params.setEditable(true);
			m_lblParams.setText(t_candidates.get(0));
			for(int i=1; i<t_candidates.size();i++){
				m_params.removeItem(t_candidates.get(i)); // avoid duplication
				m_params.addItem(t_candidates.get(i));
			}
		} else {
			m_lblParams.setText("");
			m_params.setEditable(false);
		}
		// A non-empty assertStr makes the value stored under the message-defined key in arg_map
		// the selected parameter.
		if(assertStr != null && assertStr.length() > 0){
			String t_val=(String)act.arg_map.get(Messages.getString("WebElementGetter.25"));
			m_params.removeItem(t_val);
			m_params.addItem(t_val);
			m_params.setSelectedItem(t_val);
		}
		m_target.setText(act.getTarget());
    m_focusedPos=-1;
	}
	
	private String makeActionsJson(){
		String t_param=Messages.getString("WebElementGetter.26");
		if(m_params.isEditable()){
			t_param=m_params.getSelectedItem().toString();
		}
		String t_result="";
		String t_json=m_target.getText();
		// Collects every key":"value pair: for "a":"1","b":"2" the scan finds a/1 and then b/2,
		// and rebuilds them as "a":"1","b":"2" with each value escaped again by Fson.escape. A
		// pair with an empty value does not match and is dropped.
		Pattern t_pat=Pattern.compile("([^\"]+)\":\"([^\"]+)");
		Matcher t_m=t_pat.matcher(t_json);
		while(t_m.find()){
			if(t_result.length()>0){
				t_result+=",";
			}
			t_result+='"'+t_m.group(1)+'"'+":"+'"'+Fson.escape(t_m.group(2))+'"';
		}
		return m_curAction.getJsonElement(t_result, t_param);
	}
  
  private String getFocussingPath(WebElement elm)
  {
  	String t_json="";
    // Writes the focused path into the action's own arg_map, then serialises every entry as
    // "key":"value" in the map's iteration order, without escaping.
    m_curAction.arg_map.put("xpath",m_xpaths.get(m_focusedPos));
    for (Map.Entry<String, Object> entry : m_curAction.arg_map.entrySet()) {
      if (t_json.length() > 0) {
      	t_json += ",";
      }
      t_json += '"' + entry.getKey() + '"' + ":" + '"' + entry.getValue() + '"';
    }
    return t_json;
  }

  private String getKeyWordForPath() {
    String t_str = m_target.getText();
    if (t_str.length() > 0) {
      // Three forms are tried in order: xpath="..." inside parentheses followed by "->", so
      // click(xpath="//div") -> x gives //div; text starting with "(" or "/", taken whole; and
      // text starting with "xpath":"...". Anything else gives null.
      Pattern t_pat = Pattern.compile("\\(.*xpath=\"([^\"]+)\".*\\)\\s*\\->");
      Matcher t_m = t_pat.matcher(t_str);
      if (t_m.find()) {
        return t_m.group(1);
      }
      Pattern t_pat2 = Pattern.compile("^\\s*(\\(|/).*$"); // whole text is an xpath
      t_m = t_pat2.matcher(t_str);
      if (t_m.find()) {
        return t_str;
      }
      Pattern t_pat3 = Pattern.compile("^\\s*\"xpath\":\"([^\"]+)\".*$");
      t_m = t_pat3.matcher(t_str);
      if (t_m.find()) {
        return t_m.group(1);
      }
    }
    return null;
  }
	
	private String currentPointedWord(){
		String xstr=m_target.getText();
		int pos=m_target.getCaretPosition();
		String part1_str=xstr.substring(0, pos);
		// Returns the text after the last double quote before the caret: "xpath":"//a[@ gives
		// //a[@. The pattern needs at least one character before that quote, so a quote at
		// position 0 is not matched and the whole prefix is returned.
		Pattern t_pat1=Pattern.compile("^[\\s\\S]+\"([^\"]*)$");
		Matcher t_m=t_pat1.matcher(part1_str);
		if(t_m.find()){
			return t_m.group(1);
		}
		return part1_str;
	}
	
	protected boolean initTags(){
		ArrayList <WebElement> el_list = new ArrayList<>();
		ArrayList <String> xp_list = new ArrayList<>();
		String xpath;
		
		nextBtn.setEnabled(false);
		prevBtn.setEnabled(false);
    
		xpath = getKeyWordForPath();
		boolean t_result = false;
		try {
			// Without a loaded row, as in standalone use, a default PageAction and row 0 are set
			// up so that Set and the navigation handlers have an action to work with.
			if (m_curAction == null) {
			  m_curAction = new PageAction();
			  m_selectedRow = 0;
			}
			t_result = m_curAction.getFocussingElements(m_driver, el_list, xp_list, xpath);
		} catch (Throwable e) {
			Tool.alertMSG(null, e.getMessage());
		}
		// A failed or throwing lookup returns false and leaves the previous lists in place.
		if(!t_result){
			return false;
		}
		if(xp_list.size() > 0){
			m_elms=el_list;
			m_xpaths=xp_list;
			m_elms_style=new String[el_list.size()];
		} else {
			m_elms=null;
			m_xpaths=null;
			m_elms_style=null;
		}
		// Path-based actions focus the last element found. Other actions only show the count and
		// reset the target to the action's own target.
		if (m_curAction.hasPath()) {
		  if (m_xpaths != null) {
		    moveFocus(m_focusedPos, m_xpaths.size() - 1);
		  } else { 
		    moveFocus(m_focusedPos, -1);
		  }
		} else {
		  if (m_xpaths != null) {
		    elmPosText.setText(Integer.toString(m_xpaths.size()));
		  } else {
        elmPosText.setText("");          
		  }
      m_target.setText(m_curAction.getTarget());
		}
		return true;
	}
	
	protected void closing(){ 
    // m_driver is set back to null so that moveFocus treats the browser as absent afterwards.
    if(m_driver != null){
      m_driver.quit();
      m_driver = null;
    }
	}

  private void popupCandidate(KeyEvent e) 
  {
    //----- Show Candidate Choice
    Caret tc=m_target.getCaret();
    // The popup is placed at the target's screen origin plus the caret's offset inside it.
    Point op = m_target.getLocationOnScreen();
    Point pt = tc.getMagicCaretPosition();
    op.x+=pt.x;
    op.y+=pt.y;
    String t_src=currentPointedWord();
    final PageAssistMenu _popup =new PageAssistMenu(this, m_driver, e.getKeyChar(), t_src, op);
    if(_popup.countCandidate() > 0){
      _popup.setVisible(true);
      // insertAtCaret is queued with invokeLater so it runs after the current key event, when the
      // typed '=' or '@' is already in the text.
      EventQueue.invokeLater(new Runnable() {
        public void run(){
          insertAtCaret(_popup.m_answer);
        }
      });
    }
  }
  
	public void insertAtCaret(String str_answer)
	{
		if(str_answer != null){
			int pos=m_target.getCaretPosition();
			String t_result=m_target.getText();
			String part1_str=t_result.substring(0, pos);
			String part2_str=t_result.substring(pos);
			int len=part1_str.length();
			// A tab marks an attribute answer: the value is the text before the last tab, and the
			// attribute name is the text after the last colon. Values without a colon get spaces
			// on both sides so that only a whole space-separated token matches.
			if(str_answer.matches("^.*\t.+")){ // attribute
				String t_attr=str_answer.replaceFirst("^.+\t.+:(.+)$","$1");
				str_answer=str_answer.replaceFirst("^(.+)\t.+$","$1");
				if(!str_answer.contains(":")){
					str_answer=" "+str_answer+" "; // to match independent part
				}
				String match_str=Matcher.quoteReplacement(
				    "contains(concat(' ',normalize-space(@"+t_attr+"),' '), '"+str_answer+"')]");
				// Replaces a trailing @attr= before the caret with a contains predicate that
				// closes the bracket. For example, //a[@class= with value btn becomes
				// //a[contains(concat(' ',normalize-space(@class),' '), ' btn ')], and the caret
				// ends after the "]".
				part1_str=part1_str.replaceFirst("^([\\s\\S]+)@"+t_attr+"=$", "$1"+match_str);
				len=part1_str.length();
				len-=str_answer.length();
				t_result=part1_str+part2_str;			
			} else {
				// After '=', a plain answer is quoted and closes the bracket, which adds three
				// characters, so the caret lands after the "]"; in any other position the answer
				// is inserted as it is.
				if(part1_str.endsWith("=")){
					t_result=part1_str+"'"+str_answer+"']"+part2_str;
					len+=3;
				} else {
					t_result=part1_str+str_answer+part2_str;
				}
			}
			m_target.setText(t_result);
			m_target.setCaretPosition(len+str_answer.length());
		}
	}
	
	private void goPopup(MouseEvent e){
    // The action builds the menu from the current target text; a null menu means nothing is shown.
    JPopupMenu t_pop=m_curAction.getPopup(this, m_target.getText());
    if(t_pop != null){
      t_pop.show(e.getComponent(),e.getX(),e.getY());
    }  
	}

	/**
	* @wbp.parser.entryPoint
	*/
	public void setTargetFromPopup(String str){
    if(str != null){  
      m_target.setText(str);
    }
	}
	
	public void registerTargetFromPopup(String cname, String templateString)
	{
		String str=JOptionPane.showInputDialog(this, Messages.getString("WebElementGetter.3"),"js_");
		if(str != null){
			// Names containing a parenthesis are rejected before any lookup or write.
			if(str.matches("^[\\s\\S]*[\\(\\)][\\s\\S]*$")){
				Tool.alertMSG(null, Messages.getString("WebElementGetter.14"));
				return;
			}
			
			// An existing record with this class and name gets the new template and is marked
			// changed; otherwise a new record is filled in.
			JSONRecord t_j=JSONRecord.getJSONRec(cname,str);
			if (t_j == null) {
			  t_j = new JSONRecord(2);
			  t_j.name = str;
			  t_j.className = cname;
			  t_j.content = templateString;
        t_j.fields = "";
			  t_j.version = Tool.version;
			} else {
			  t_j.content = templateString;
			  t_j.fields = Messages.getString("WebElementGetter.27");
			  t_j.changed();
			}
		    if(t_j != null){
				// The record is written through its update SQL only after confirmation, then
				// passed to JSONRecord.updatingJSONRec; SQL failures are reported in an alert.
				int t_res=JOptionPane.showConfirmDialog(this, Messages.getString("WebElementGetter.19") + str +Messages.getString("WebElementGetter.20"));
				if(t_res==javax.swing.JOptionPane.OK_OPTION){
					try{
						Tool._db().updateRecordBySQL(t_j.getUpdateSQL(), true);
						JSONRecord.updatingJSONRec(t_j);
						JOptionPane.showMessageDialog(null, Messages.getString("WebElementGetter.21"));
					}catch(SQLException e){
						Tool.alertMSG(null, Messages.getString("JSONEditor.9") + e.getMessage());
					}
				}
			}
		}
	}
}
