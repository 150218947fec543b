/*
 * Collects XPath expressions from a live browser page that Selenium WebDriver controls, inside a
 * Swing window. Once a browser is started, each scan reads the screen pointer position. It then
 * runs a script in the page that finds the element under the pointer, climbs its ancestors to one
 * matching the chosen tag and attribute, and leaves a JSON result in the document title, which is
 * read back; when the hit lands on a frame, the scan enters that frame and repeats. Scanned paths
 * are kept in a list, can be refined through an XpathEditor4Element dialog that sets a
 * representative path and per-step attributes, and are merged into one text by getResult. Closing
 * through OK, Cancel or the window's close box quits the browser, writes that text to a result
 * file only after OK with at least one entry, and ends the JVM.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Tool;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class XpathGetter extends JFrame {
	/**
	 * Stays null until the browser button starts a driver; once set, that button does nothing
	 * more.
	 */
	private WebDriver m_driver=null;
	private String m_driverName=null;
	
	/**
	 * Entries shown in the path list; each entry is also a key of m_path_map.
	 */
	private DefaultListModel<String> m_xpath_model;
	private JTextField m_textCurrentPath;
	/**
	 * Switches the representative path placeholder in getResult between $GID and $ID; Add, Ctrl+Q
	 * and Remove enable it only while the list holds two or more entries.
	 */
	private JCheckBox m_chckbxGID;
	/**
	 * Map from the latest successful scan, holding "#count" when the scanned path matched more
	 * than one element; it is what Add stores for a new entry.
	 */
	private HashMap<String, Object> m_cur_map;
	/**
	 * Representative path from the editor dialog; empty until an edit returns a result, and Add
	 * refuses a path equal to it.
	 */
	private String m_repXPath="";
	/**
	 * Path to its scan map; OK adds "attributeName", and each edit adds "<path>#attrMap" with the
	 * dialog result.
	 */
	private HashMap<String, Object> m_path_map;
	
	/**
	 * Set on every scan to the part of the attribute box before any "=".
	 */
	private String m_target_attr; //maybe id or class or other
	
	/**
	 * Set only by OK when the list is not empty; doClose writes the result file only when this is
	 * true.
	 */
	private boolean m_gonext=false;
	/**
	 * Path to the dialog result for that path; created on the first edit that returns anything.
	 */
	private HashMap<String, Object> m_result=null;
	/**
	 * Entries of the last dialog result whose keys start with "//", i.e. per-step attributes of
	 * the representative path.
	 */
	private HashMap<String, String> m_repAttrs=null;
	
	@SuppressWarnings("unused")
	public XpathGetter() {
		// doClose ends the JVM, so closing the frame by its close box never writes a result file,
		// because m_gonext is still false.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doClose();
			}
		});
		setResizable(false);
		
		m_path_map=new HashMap<String, Object>();
		
		setTitle("Xpath Getter");
		// Null layout: every component below is placed by absolute bounds.
		getContentPane().setLayout(null);

		JLabel lblBrowserSelect = new JLabel(Messages.getString("XpathGetter.2")); //$NON-NLS-1$
		lblBrowserSelect.setForeground(Color.RED);
		lblBrowserSelect.setBounds(12, 10, 77, 13);
		getContentPane().add(lblBrowserSelect);
		
		JComboBox<String> browsersComboBox = new JComboBox();
		browsersComboBox.addItem("Chrome"); //$NON-NLS-1$
		browsersComboBox.addItem("IE"); //$NON-NLS-1$
		browsersComboBox.addItem("Firefox"); //$NON-NLS-1$
		browsersComboBox.addItem("Edge"); //$NON-NLS-1$
		browsersComboBox.setBounds(92, 7, 171, 19);
		getContentPane().add(browsersComboBox);
		
		JButton browserButton = new JButton(Messages.getString("XpathGetter.3")); //$NON-NLS-1$
		browserButton.setBounds(294, 6, 91, 21);
		getContentPane().add(browserButton);
		
		JLabel tagSelectLabel = new JLabel(Messages.getString("XpathGetter.4")); //$NON-NLS-1$
		tagSelectLabel.setBounds(12, 43, 50, 13);
		getContentPane().add(tagSelectLabel);
		
		JComboBox<String> tagComboBox = new JComboBox<String>();
		tagComboBox.addItem("div"); //$NON-NLS-1$
		tagComboBox.addItem("input"); //$NON-NLS-1$
		tagComboBox.addItem("li"); //$NON-NLS-1$
		// No tag selected means an empty tag, which scanBrowser turns into "*" (any tag); the box
		// is editable so any tag name can be typed.
		tagComboBox.setSelectedIndex(-1);
		tagComboBox.setEditable(true);
		tagComboBox.setBounds(92, 40, 103, 19);
		getContentPane().add(tagComboBox);
		
		JLabel selectAttrsLabel = new JLabel(Messages.getString("XpathGetter.5")); //$NON-NLS-1$
		selectAttrsLabel.setForeground(Color.RED);
		selectAttrsLabel.setBounds(218, 43, 77, 13);
		getContentPane().add(selectAttrsLabel);
		
		// Editable, so an entry such as "id=main" (exact value) or "class=~ btn.*" (regular
		// expression) can be typed; getScannedXpath splits it.
		JComboBox<String> attrsComboBox = new JComboBox<String>();

		attrsComboBox.addItem("id"); //$NON-NLS-1$
		attrsComboBox.addItem("name"); //$NON-NLS-1$
		attrsComboBox.addItem("class"); //$NON-NLS-1$
		attrsComboBox.addItem("aria-describedby"); //$NON-NLS-1$
		attrsComboBox.setSelectedIndex(0);
		attrsComboBox.setEditable(true);
		attrsComboBox.setBounds(294, 40, 155, 19);
		getContentPane().add(attrsComboBox);
		
		JLabel timerLabel = new JLabel(Messages.getString("XpathGetter.6")); //$NON-NLS-1$
		timerLabel.setForeground(Color.RED);
		timerLabel.setBounds(461, 43, 68, 13);
		getContentPane().add(timerLabel);

		final JButton btnScan = new JButton(Messages.getString("XpathGetter.7")); //$NON-NLS-1$

		// Starts a browser only once; if getDriver fails, the browser box stays enabled so another
		// browser can be tried.
		browserButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (m_driver == null) {
					int n = browsersComboBox.getSelectedIndex();
					if (n >= 0) {
						m_driverName = browsersComboBox.getItemAt(n).toString();
						m_driver = getDriver(m_driverName);
						if (m_driver == null) return;
						browsersComboBox.setEditable(false);
						browsersComboBox.setEnabled(false);
						btnScan.setEnabled(true);
					}
				}
			}
		});

		// Delay in seconds, 0 to 20, default 5, before a Scan reads the pointer position.
		SpinnerNumberModel model = new SpinnerNumberModel(5,  0, 20, 1);
		final JSpinner spinner = new JSpinner(model);
		spinner.setBounds(541, 40, 44, 20);
		getContentPane().add(spinner);

		final JButton btnAdd = new JButton(Messages.getString("XpathGetter.8")); //$NON-NLS-1$

		btnScan.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Object o_tag = tagComboBox.getSelectedItem();
				Object t_attr = attrsComboBox.getSelectedItem();
				Integer t_sec = (Integer)spinner.getValue();
				if (t_attr!=null && t_attr.toString().length()>0){
					String t_tag="";
					if (o_tag!=null) {t_tag = o_tag.toString();}
					
					// The pointer is read only after this wait, which gives the user time to move
					// it onto the target in the browser; e.g. 5 becomes 5000 ms.
					Integer mil_sec = t_sec * 1000;
					try { Thread.sleep(mil_sec);
					} catch (InterruptedException e1) {
						e1.printStackTrace(); 
					}
					String t_path=getScannedXpath(t_tag, t_attr.toString());
					if (t_path!=null) {
						btnAdd.setEnabled(true);
					} else {
						Tool.alertMSG(null, Messages.getString("XpathGetter.20")); //$NON-NLS-1$
					}
				} else {
					Tool.alertMSG(null, Messages.getString("XpathGetter.21")); //$NON-NLS-1$
				}
			}
		});
		btnScan.setBounds(612, 39, 80, 21);
		getContentPane().add(btnScan);
		btnScan.setEnabled(false);
		
		JLabel pathLabel = new JLabel(Messages.getString("XpathGetter.22")); //$NON-NLS-1$
		pathLabel.setBounds(12, 81, 77, 13);
		getContentPane().add(pathLabel);
		
		m_textCurrentPath = new JTextField();
		m_textCurrentPath.setEditable(false);
		m_textCurrentPath.setBounds(92, 78, 600, 19);
		getContentPane().add(m_textCurrentPath);
		m_textCurrentPath.setColumns(10);
		
		final JButton btnRemove = new JButton(Messages.getString("XpathGetter.23")); //$NON-NLS-1$
		final JButton btnEdit = new JButton(Messages.getString("XpathGetter.24")); //$NON-NLS-1$
		
		// Add takes the path currently shown, not necessarily the last scan: clicking a list entry
		// also changes the text field.
		btnAdd.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				String t_path = m_textCurrentPath.getText();
				// Skips an empty path, a path already in the list and the representative path.
				if (t_path.length()>0 && !m_path_map.containsKey(t_path) && !m_repXPath.equals(t_path)) {
					m_xpath_model.addElement(t_path);
					m_path_map.put(t_path, m_cur_map);
					
					btnRemove.setEnabled(true);
					btnEdit.setEnabled(true);
					// Once an entry exists the attribute cannot change, so every entry is scanned
					// with the same attribute; Remove unlocks it when the list is empty.
					attrsComboBox.setEnabled(false);
					tagComboBox.setEditable(false);
					
					if (m_xpath_model.size()>1) {
						m_chckbxGID.setEnabled(true);
					}
					// Clears the field, or shows the representative path after an edit, so the
					// same text cannot be added twice in a row.
					m_textCurrentPath.setText(m_repXPath);
				}
				
			}
		});
		btnAdd.setBounds(12, 124, 77, 21);
		getContentPane().add(btnAdd);
		btnAdd.setEnabled(false);

		JScrollPane detailScrollPane = new JScrollPane();
		detailScrollPane.setBounds(92, 256, 600, 61);
		getContentPane().add(detailScrollPane);

		final JTextPane textDetail = new JTextPane();
		detailScrollPane.setViewportView(textDetail);

		m_xpath_model = new DefaultListModel<String>();
		final JList<String> xpathList = new JList<String>(m_xpath_model);
		xpathList.addFocusListener(new FocusAdapter() {
		    public void focusGained(FocusEvent e) {
		    	xpathList.setBackground(new Color(Integer.parseInt("f5f5f5",16))); //$NON-NLS-1$
		    }
		    public void focusLost(FocusEvent e) {
		    	xpathList.setBackground(Color.white);
		    }
		});
		// Ctrl+Q scans at once at the current pointer, with no delay, and puts the result straight
		// into the list without the text field or Add's checks.
		xpathList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.isControlDown() && KeyEvent.getKeyText(e.getKeyCode()).toLowerCase().equals("q")){ //$NON-NLS-1$
					Object o_tag = tagComboBox.getSelectedItem();
					Object t_attr = attrsComboBox.getSelectedItem();
					if (t_attr!=null && t_attr.toString().length()>0) {
						String t_tag="";
						if (o_tag!=null) {t_tag = o_tag.toString();}
						String t_path=getScannedXpath(t_tag, t_attr.toString());
						if (t_path!=null) {
							m_xpath_model.addElement(t_path);
							m_path_map.put(t_path, m_cur_map);
							
							
							btnRemove.setEnabled(true);
							btnEdit.setEnabled(true);
							attrsComboBox.setEnabled(false);
							tagComboBox.setEditable(false);
							
							if (m_xpath_model.size()>1) {
								m_chckbxGID.setEnabled(true);
							}
						} else {
							Tool.alertMSG(null, Messages.getString("XpathGetter.20")); //$NON-NLS-1$
						}
					} else {
						Tool.alertMSG(null, Messages.getString("XpathGetter.21")); //$NON-NLS-1$
					}
				}
			}
		});
		// Selecting an entry shows its path and the detail that getChildElementResult builds for
		// it.
		xpathList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int i=xpathList.getSelectedIndex();
				if (i>=0){
					m_textCurrentPath.setText(xpathList.getSelectedValue());
					textDetail.setText(getChildElementResult(i));
				}
			}
		});
		
		// Removes the entry from the list and m_path_map; any dialog result kept for it in
		// m_result stays.
		btnRemove.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int i=xpathList.getSelectedIndex();
				if (i>=0){
					String t_str = m_xpath_model.elementAt(i);
					m_xpath_model.remove(i);
					m_path_map.remove(t_str);
					// With no entries left, the tag and attribute can be chosen again.
					if (m_xpath_model.size()==0) {
						btnRemove.setEnabled(false);
						btnEdit.setEnabled(false);
						attrsComboBox.setEnabled(true);
						tagComboBox.setEditable(true);
					}
					
					if (m_xpath_model.size()<2) {
						m_chckbxGID.setEnabled(false);
					}
				}
			}
		});
		btnRemove.setBounds(12, 165, 77, 21);
		getContentPane().add(btnRemove);
		btnRemove.setEnabled(false);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(92, 124, 600, 126);
		getContentPane().add(scrollPane);
		scrollPane.setViewportView(xpathList);

		JButton btnOK = new JButton(Messages.getString("XpathGetter.25")); //$NON-NLS-1$
		btnOK.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				m_gonext=false;
				// An empty list leaves m_gonext false, so doClose writes nothing.
				if (m_xpath_model.getSize() >0) {
					m_gonext=true;
					m_path_map.put("attributeName", m_target_attr);
				}
				
				doClose();
				setVisible(false);
			}
		});
		btnOK.setBounds(237, 330, 91, 21);
		getContentPane().add(btnOK);

		// Cancel never sets m_gonext, so no result file is written.
		JButton btnCancel = new JButton(Messages.getString("XpathGetter.27")); //$NON-NLS-1$
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setVisible(false);
				doClose();
			}
		});
		btnCancel.setBounds(384, 330, 91, 21);
		getContentPane().add(btnCancel);

		// After the dialog, the field shows the possibly new representative path and the detail is
		// rebuilt with the new attributes.
		btnEdit.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int i=xpathList.getSelectedIndex();
				if (i>=0){
					editByDialog(xpathList.getSelectedValue());
					m_textCurrentPath.setText(m_repXPath);
					textDetail.setText(getChildElementResult(i));
				}
			}
		});
		btnEdit.setBounds(12, 210, 77, 21);
		btnEdit.setEnabled(false);
		getContentPane().add(btnEdit);
		
		m_chckbxGID = new JCheckBox(Messages.getString("XpathGetter.28")); //$NON-NLS-1$
		m_chckbxGID.setBounds(12, 330, 103, 21);
		getContentPane().add(m_chckbxGID);

	}
	
	/**
	 * Scans the element under the pointer and returns its raw path (tag steps from the matching
	 * ancestor down to the element under the pointer), or null when nothing usable was found. It
	 * also updates m_cur_map and the text field as a side effect.
	 */
	private String getScannedXpath(String xtag, String xattr) {
		String t_attr=xattr;
		String t_reg = null;
		String[] attrs=xattr.split("\\s*="); //$NON-NLS-1$
		if (attrs.length>1) {
			t_attr=attrs[0];
			if (attrs[1].matches("^~\\s.*$")) { //$NON-NLS-1$
				t_reg="/"+attrs[1].replaceFirst("~\\s*", "")+"/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				t_reg="/^"+attrs[1]+"$/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		m_target_attr=t_attr;

		// Screen coordinates; the page script converts them into the browser viewport.
		Point p = MouseInfo.getPointerInfo().getLocation();
		HashMap<String, Object> t_map = scanBrowser(p, xtag, t_attr, t_reg, "false", null); //$NON-NLS-1$
		if (t_map != null) {

			String t_path = t_map.get("xpath").toString(); //$NON-NLS-1$
			m_textCurrentPath.setText(t_path);

			String id=""; //$NON-NLS-1$
			// The script stores the matched attribute value under the key "id", so this lookup
			// finds a value when the target attribute is id.
			Object xval = t_map.get(m_target_attr);
			if (xval != null) {
				id = "[@"+m_target_attr+"='"+xval.toString()+"']"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			// Puts the predicate after the first step, e.g. "div/span" with id "main" becomes
			// "div[@id='main']/span"; a single-step path has no slash and stays as it is.
			t_path = t_path.replaceFirst("^([^/]+)/(.*)$", "$1"+Matcher.quoteReplacement(id)+"/$2");  //$NON-NLS-1$//$NON-NLS-2$ 

			// Counts matches in the current browsing context, which is the frame scanBrowser
			// switched into, if any.
			List<WebElement> t_elms = m_driver.findElements(By.xpath("//" + t_path)); //$NON-NLS-1$
		
			if (t_elms.size() > 1) {
				t_map.put("#count", t_elms.size()); //$NON-NLS-1$
			}
			m_cur_map=t_map;
			
		}
		// Returns to the top document so the next scan starts outside any frame.
		m_driver.switchTo().defaultContent();
		if (t_map != null && t_map.containsKey("xpath")) { //$NON-NLS-1$
			return t_map.get("xpath").toString(); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Starts the driver for the browser name. It returns null for an unknown name, or after
	 * showing the error message when the driver cannot start.
	 */
	private WebDriver getDriver(String bname) {
		Object o = null;
		try {
			if (bname.equals("Firefox")) { //$NON-NLS-1$
				o = new FirefoxDriver();
			} else if (bname.equals("IE")) { //$NON-NLS-1$
				InternetExplorerOptions ieCap = new InternetExplorerOptions();
				ieCap.setCapability("ignoreProtectedModeSettings", true); //$NON-NLS-1$
				o = new InternetExplorerDriver(ieCap);
			} else if (bname.equals("Chrome")) { //$NON-NLS-1$
				// When the path separator is not a backslash (non-Windows), Chrome is started with
				// --no-sandbox.
				o = new ChromeDriver(File.separatorChar == '\\' ? new ChromeOptions() : new ChromeOptions().addArguments("--no-sandbox"));
			} else if (bname.equals("Edge")) { //$NON-NLS-1$
				o = new EdgeDriver();
			}
			return (WebDriver)o;
		} catch (Throwable e) {
			Tool.alertMSG(null, e.getMessage());
		}
		if (o != null) {
			((WebDriver)o).quit();
		}
		return null;
	}

	/**
	 * Shared end of every close path: quits the browser, then writes the result file when OK was
	 * used.
	 */
	private void doClose() {
		if (m_driver!=null) {
			m_driver.quit();
		}

		if (doNext()) {
			// FileWriter replaces any earlier content; nothing is written when getResult is null
			// or empty.
			File t_resfile = Tool._libfile("$LIBDIR\\_controlpaths.res"); //$NON-NLS-1$
			String t_result = getResult();
			if (t_result != null && t_result.length() > 0) {
				try {
					if (!t_resfile.exists()) {
						t_resfile.createNewFile();
					}
				} catch (IOException e1) {
					Tool.alertMSG(null, e1.getMessage());
				}
				try {
					FileWriter t_w = new FileWriter(t_resfile);

					t_w.write(t_result);
					t_w.close();

				} catch (IOException e1) {
					Tool.alertMSG(null, e1.getMessage());
				}
			}
		}
		// System.exit(0) ends the JVM, so no code after a doClose call runs.
		Tool.destroy();
		System.exit(0);
	}

	/**
	 * Page script. Its arguments are pointer x, pointer y, tag ("*" for any), attribute name and a
	 * debug flag ("true" shows alerts). XREG is replaced with a regex literal or null. Screen
	 * coordinates become viewport coordinates by treating half the width difference as the side
	 * border: screenX 100, outerWidth 1016 and innerWidth 1000 give a border of 8, so pointer x
	 * 508 becomes 400. It then climbs from the hit element, prepending each tag to the path. At
	 * the first element with the tag and the attribute (matching the regex, if given) it records
	 * the path, the value as "id" and its attributes. At body it records only the path. Its only
	 * output is the JSON written to document.title.
	 */
	private String m_script = "function _Attrs(x){ var _res = null; var attrs = x.attributes; for(var i = attrs.length-1; i>=0; i--){  if (_res === null) {_res = {};}  var tz=x.getAttribute(attrs[i].nodeName);  if (tz !== null && tz !== undefined && attrs[i].nodeName!='title') {   _res[attrs[i].nodeName] = x.getAttribute(attrs[i].nodeName);}}  if (_res === null) {return null} return JSON.stringify(_res);}" //$NON-NLS-1$
				+ "var bWidth = (window.outerWidth - window.innerWidth) / 2;" //$NON-NLS-1$
				+ "var iScreenX = window.screenX + bWidth;" //$NON-NLS-1$
				+ "var iScreenY = (window.outerHeight - window.innerHeight - bWidth) + window.screenY;" //$NON-NLS-1$
				+ "var _x = arguments[0] - iScreenX;" //$NON-NLS-1$
				+ "var _y = arguments[1] - iScreenY;" //$NON-NLS-1$
				+ "var _elm = document.elementFromPoint(_x,_y);" //$NON-NLS-1$
				+ "if (_elm === null || _elm === undefined){return 'Error:elm = null(' + _x + ',' + _y + ')';}" //$NON-NLS-1$ //$NON-NLS-2$ 
				+ "var _idTag = arguments[2].toLowerCase();" //$NON-NLS-1$
				+ "var _idAttr = arguments[3];" //$NON-NLS-1$
				+ "document.title='Starting to analyze!';" 
				+ "var _reg = XREG;" //$NON-NLS-1$
				+ "var _result = {};" //$NON-NLS-1$
				+ "var _xpath = \"\";" 
				+ "document.title='Started to analyze!';" //$NON-NLS-1$
				+ "while (_elm !== null && _elm !== undefined) { if (arguments[4]=='true') {alert('4');}" //$NON-NLS-1$
				+ " var _tag = _elm.tagName.toLowerCase(); var _xattr =''; if (_elm.getAttribute !== undefined) {_xattr =_elm.getAttribute(_idAttr);} if (arguments[4]=='true') {alert('5');} if (_xpath !== \"\") {_xpath = \"/\" + _xpath;} _xpath = _tag + _xpath; var b_attr = (_xattr !== null && _xattr !== undefined); if (b_attr && _reg !== null) {b_attr=_reg.test(_xattr);} if (arguments[4]=='true') {alert('6');} if ((_idTag==\"*\" ||_tag==_idTag) && b_attr) { " //$NON-NLS-1$
				+ " if (arguments[4]=='true') {alert('6a.1 ');}  document.title=_tag + '@idTag';  _result[\"xpath\"]= _xpath;  _result[\"id\"]= _xattr;  _result[_xpath] = _Attrs(_elm); if (arguments[4]=='true') {alert('6a.3 ' + JSON.stringify(_result));}  break;" //$NON-NLS-1$
				+ " } else if (_tag==\"body\") {  document.title=_tag + '@body';  _result[\"xpath\"]= _xpath;  break;"
				+ " } else if (_tag != undefined) { if (arguments[4]=='true') {alert('7');}  document.title=_tag + '@else';  _result[_xpath] = String(_Attrs(_elm));  _elm = _elm.parentNode; if (arguments[4]=='true') {alert('8');} }}" //$NON-NLS-1$
				+ "if (arguments[4]=='true') {alert('0');}document.title=JSON.stringify(_result);" //$NON-NLS-1$
				;
	
	/**
	 * Runs the page script and parses the title JSON into a map. If the path ends in a frame, it
	 * switches into that frame and scans again inside it, so nested frames are entered one after
	 * another. It returns null on a missing or non-JSON title or any exception; the exception is
	 * shown first.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> scanBrowser(Point p, String tag, String attr, String reg, String bflag, WebElement xframe) {
		final JavascriptExecutor jsexe = (JavascriptExecutor) m_driver;
		Integer x = p.x;
		Integer y = p.y;
		try {
			String tagx=tag;
			String xscript = m_script;
			// An empty tag means any tag.
			if (tagx==null || tagx.length()==0) {
				tagx="*"; //$NON-NLS-1$
			}
			if (reg == null) {
				xscript=xscript.replace("XREG", "null"); //$NON-NLS-1$ //$NON-NLS-2$ 
			} else {
				xscript=xscript.replace("XREG", reg); //$NON-NLS-1$
			}
			
			// The script reports its result through the document title
			jsexe.executeScript(xscript, x, y, tagx, attr, bflag);
			
			String t_obj = null;
			// Inside a frame the script sets the frame document's title, so it is read from that
			// document's title element rather than through getTitle.
			if (xframe == null) {
				t_obj = m_driver.getTitle();
				
			} else {
				t_obj =m_driver.findElement(By.xpath("//title[1]")).getAttribute("innerHTML");
			}
			
			if (t_obj == null) {
				return null;
			}
			// A title that does not start with "{" means the script did not finish, e.g. no
			// element at the point, so the page's own title is still there.
			if (!t_obj.startsWith("{")) { //$NON-NLS-1$
				return null;
			}
			
			HashMap<String, Object> t_map = (HashMap<String, Object>)Tool.getObjectfromJSON(HashMap.class, t_obj);
			if (t_map != null) {
				String t_path = t_map.get("xpath").toString(); //$NON-NLS-1$
				if (t_path.endsWith("frame")) { //$NON-NLS-1$
					// Takes the last step, "frame" or "iframe"; the script stores the attributes
					// of the element under the pointer under that bare tag, since the first path
					// step is its tag alone.
					String frame_path=t_path.replaceFirst("^.*?/?(i*frame)$", "$1"); //$NON-NLS-1$
					Object attr_jobj=t_map.get(frame_path);
					if (attr_jobj != null) {
						HashMap<String, Object> t_attrmap = (HashMap<String, Object>)Tool.getObjectfromJSON(HashMap.class, attr_jobj.toString());
						if (t_attrmap != null) {
							
							if (!t_path.startsWith("//")) { //$NON-NLS-1$
								t_path="//"+t_path; //$NON-NLS-1$
							}
							String frame_path2=t_path;
							// Picks the frame by id, else by name, e.g.
							// "//div/iframe[@id='f1'][1]"; with neither, only the path is used.
							if (t_attrmap.containsKey("id")) { //$NON-NLS-1$
								frame_path2=frame_path2+"[@id='"+t_attrmap.get("id")+"'][1]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
								
							} else if (t_attrmap.containsKey("name")) { //$NON-NLS-1$
								frame_path2=frame_path2+"[@name='"+t_attrmap.get("name")+"'][1]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
							}
							WebElement e_frame=m_driver.findElement(By.xpath(frame_path2));
							// Waits up to 10 seconds for the frame, switches into it, then rescans
							// with the same screen point.
							new WebDriverWait(m_driver, 10L).until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(e_frame));
							return scanBrowser(p, tag, attr, reg,"false", e_frame); //$NON-NLS-1$
						}
					}
					// The frame's attributes could not be read, so the map is returned with a path
					// that ends at the frame.
					Tool.alertMSG(null, "The target element may be hidden in a frame/ifarme."); //$NON-NLS-1$
					return t_map;
				}
			}
			
			return t_map;
		} catch (Exception e) {
			Tool.alertMSG(null, e.getClass().getName()+":"+e.getMessage()); //$NON-NLS-1$
			return null;
		}
	}
	
	public boolean doNext() {
		return m_gonext;
	}

	/**
	 * Builds the text for list entry n. With one entry it rebuilds the whole path, adding
	 * attributes from the editor per step and a $ID placeholder after the first step. With several
	 * edited entries it builds the entry's sub-path from the dialog's "subxpath". Otherwise it
	 * strips the representative path from the front.
	 */
	public String getChildElementResult(int n){
		String t_result=null;
		ArrayList<String> t_list=null;
		String t_key=m_xpath_model.elementAt(n);
		HashMap<String, String> attr_dic = null;
		
		// attr_dic stays null until the editor has returned a result for this path.
		if (m_result != null) {
			attr_dic = (HashMap<String, String>) m_result.get(t_key);
		}
		
		String var_msg=Messages.getString("XpathGetter.0");
		boolean b_var=false;

		// Uses m_cur_map, the latest scan, for both the "#count" check and the placeholder.
		if (n==0 && m_xpath_model.getSize()==1) { //try to output all
			if (m_cur_map.containsKey("#count")) {
				b_var=true;
			}
			
			String id=""; //$NON-NLS-1$
			if (m_cur_map.containsKey(m_target_attr)) {
				id="[@"+m_target_attr+"='$ID']"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			
			String[] tags = m_xpath_model.elementAt(0).split("/"); //$NON-NLS-1$
			t_result = ""; //$NON-NLS-1$
			t_list=new ArrayList<String>(Arrays.asList(tags));
			
			for (int i = 0; i<t_list.size();i++) {
				if (i>0) {
					t_result = t_result+"/"; //$NON-NLS-1$
				}
				t_result = t_result+tags[i]+getChildAttrs(t_list, i, attr_dic);
			}
			// E.g. "div/span" with the target attribute present becomes "div[@id='$ID']/span" when
			// the attribute is id; a single step is left as it is.
			t_result=t_result.replaceFirst("^([^/\\[]+)([/\\[].*)$", "$1"+Matcher.quoteReplacement(id)+"$2"); //$NON-NLS-1$ //$NON-NLS-2$ 
			if (b_var) {
				t_result+=var_msg;
			}
			return t_result;
		} else {
			if (attr_dic != null && m_xpath_model.getSize()>1) {
				t_list=new ArrayList<String>();
				HashMap<String, Object> t_map = (HashMap<String, Object>)m_path_map.get(t_key);
				b_var=false;
				if (t_map.containsKey("#count")) { //$NON-NLS-1$
					b_var = true;
				}
				String sub_path = attr_dic.get("subxpath"); //$NON-NLS-1$
				if (sub_path != null) {
					// Sub-path steps are numbered after the representative path's steps, so step i
					// is looked up at n_rep + i.
					int n_rep=0;
					if (m_repXPath.length()>0) {
						n_rep=m_repXPath.split("/").length; //$NON-NLS-1$
					}
					String[] sub_elms = sub_path.split("/"); //$NON-NLS-1$
					t_list.addAll(new ArrayList<String>(Arrays.asList(sub_elms)));

					t_result=""; //$NON-NLS-1$
					for (int i = 0;i < t_list.size(); i++) {
						if (i > 0) {
							t_result=t_result+"/"; //$NON-NLS-1$
						}
						t_result=t_result+t_list.get(i) + getChildAttrs(t_list, n_rep + i, attr_dic);
					}
				}
				if (b_var) {
					t_result+=var_msg;
				}
			} else {
				// E.g. with representative "table/tbody", the key "table/tbody/tr/td" gives
				// "tr/td"; with no representative path the key is returned unchanged.
				t_result=t_key.replaceFirst("^"+Pattern.quote(m_repXPath+"/"),""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		
		return t_result;
	}
		
	/**
	 * Returns the attribute predicates for step n, or "" when none are found. Inside the
	 * representative path the key is "//" plus its first n+1 steps, e.g. "//table/tbody" for n 1,
	 * and the value comes from m_repAttrs. Past it, the key is elms from n to the end joined by
	 * "/". getResult passes null elms, which is only read for steps past the representative path.
	 */
	private String getChildAttrs(ArrayList<String> elms, int n, HashMap<String, String> attr_map) {
		if (attr_map != null) {
			String t_key="";  //$NON-NLS-1$
			
			if (m_repXPath.length()>0) {
				String[] r_elms = m_repXPath.split("/"); //$NON-NLS-1$
				if (n < r_elms.length) {
					t_key="//";  //$NON-NLS-1$
					for (int i = 0 ;i <= n; i++) {
						if (i > 0) {
							t_key = t_key+"/"; //$NON-NLS-1$
						}
						t_key = t_key + r_elms[i];

					}
				}
			}
			if (t_key.length()==0) {
				for (int i = n;i < elms.size(); i++) {
					if (i > n) {
						t_key = t_key + "/"; //$NON-NLS-1$
					}
					t_key = t_key + elms.get(i);
				}
			}

			String t_attr = ""; //$NON-NLS-1$
			if (t_key.startsWith("//") && m_repAttrs != null) { //$NON-NLS-1$
				t_attr = m_repAttrs.get(t_key);
			} else {
				t_attr = attr_map.get(t_key);
			}
			
			// Drops the first line holding the target attribute's predicate, because that
			// predicate becomes a placeholder elsewhere. It also drops lines starting with "//"
			// and joins the rest: "[@id='x']\n[@class='c']\n//note" with target id gives
			// "[@class='c']".
			if (t_attr!=null) {
				t_attr = t_attr.replaceFirst("^[^\n]*?\\[@"+m_target_attr+"[^\n]*\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
				t_attr = t_attr.replaceAll("^//[^\n]*?\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
				t_attr = t_attr.replaceAll("\n//[^\n]*?\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				t_attr = t_attr.replaceAll("\n//[^\n]*?$",""); //$NON-NLS-1$ //$NON-NLS-2$
				t_attr = t_attr.replaceAll("^//[^\n]*?$",""); //$NON-NLS-1$ //$NON-NLS-2$

				t_attr = t_attr.replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
				return t_attr;
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Builds the text doClose writes. With one entry it is that entry's detail. With several
	 * entries and an edit result, it is the representative path followed by each entry's detail on
	 * its own line. With several entries and no edit result it returns null, so no file is
	 * written.
	 */
	public String getResult() {
		String var_msg=Messages.getString("XpathGetter.113");
		boolean b_var=false;
		String t_result=null;
		if (m_xpath_model.getSize()==1) { 
			if (m_cur_map.containsKey("#count")) {
				b_var=true;
			}
			t_result=getChildElementResult(0);
			if (b_var) {
				t_result+=var_msg;
			}
		} else if (m_result !=null && m_result.size()>0) {
			
			t_result="";
			boolean b_table=false;
			String rep_result = "";
			if (m_repXPath.length()>0) { //table mode
				// Table mode when some step of the representative path is "table" followed by "/"
				// or "[".
				if (m_repXPath.toLowerCase().matches("^.*table[/\\[].*$")) {
					b_table=true;
				}
				HashMap<String, String> attr_dic = m_repAttrs;
				String[] r_elms = m_repXPath.split("/"); //$NON-NLS-1$
				
				for (int i = 0; i < r_elms.length; i++) {
					if (i>0) {
						rep_result = rep_result + "/"; //$NON-NLS-1$
					}
					rep_result = rep_result + r_elms[i] + getChildAttrs(null, i, attr_dic);
				}
				String id="";  //$NON-NLS-1$
				if (m_cur_map.containsKey(m_target_attr)) {
					if (m_chckbxGID.isSelected()) {
						id="[@"+m_target_attr+"='$GID']"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					} else {
						id="[@"+m_target_attr+"='$ID']";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				// E.g. "table/tbody/tr" with GID unchecked gives
				// "//table[@id='$ID']/tbody/tr//$ELM" and a newline, taking id as the attribute; a
				// single-step representative path gets only the leading "//".
				rep_result = "//"+rep_result.replaceFirst("^([^/\\[]+)([/\\[].*)$", "$1"+Matcher.quoteReplacement(id)+"$2"+Matcher.quoteReplacement("//$ELM")+"\n"); //$NON-NLS-1$ //$NON-NLS-2$ 

			}
			
			for (int i=0; i < m_xpath_model.size(); i++) {
				String t_elmstr = getChildElementResult(i);
				if (t_elmstr != null) {
					if (t_result.length() > 0) {
						t_result = t_result + "\n";
					}
					
					if (b_table) {							
						// In table mode the first entry, when it has tr then td, is cut up to its
						// first td: "tr/td" becomes "td[1][.contains('$VAR')]". Other entries get
						// their first tr marked: "tr/td/a" becomes "tr[./$KEY]/td/a".
						if (i == 0 && t_elmstr.toLowerCase().matches("^.*?tr[/\\[].*?td[/\\[].*$")) {
							t_elmstr = t_elmstr.replaceFirst("^(?i).*?td",  Matcher.quoteReplacement("td[1][.contains('$VAR')]"));
						} else {
							t_elmstr = t_elmstr.replaceFirst("(?i)tr",   Matcher.quoteReplacement("tr[./$KEY]"));
						}
						t_result=t_result+t_elmstr;
					} else {
						t_result=t_result+t_elmstr;
					}
				}
			}
			t_result = rep_result + t_result;

			return t_result;
		}
		
		return t_result;
	}

	/**
	 * Opens the editor for one path, passing a null representative path while only one entry
	 * exists. The result is read as soon as setVisible returns. A null or empty result leaves
	 * every field unchanged.
	 */
	private void editByDialog(String curPath) {
		
		XpathEditor4Element t_dial;
		if (m_xpath_model.getSize() == 1) {
			t_dial=new XpathEditor4Element(this, null, curPath, m_path_map, m_repAttrs);
		} else {
			t_dial=new XpathEditor4Element(this, m_repXPath, curPath, m_path_map, m_repAttrs);
		}
		
		t_dial.setVisible(true);
		
		
		HashMap<String, String> t_result=t_dial.getResult();
		if (t_result != null && t_result.size()>0) {
			if (m_result == null) {
				m_result = new HashMap<String, Object>(); //Make new attributes map.
			}
			// The "representative" entry replaces m_repXPath and is removed before the map is
			// stored.
			m_repXPath = t_result.get("representative");
			t_result.remove("representative");
			// Rebuilt on each edit, so only the latest dialog's "//" entries are kept.
			m_repAttrs = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : t_result.entrySet()) {
				if (entry.getKey().startsWith("//")){
					m_repAttrs.put(entry.getKey(), entry.getValue());
				}
			}
			// Kept both in m_result and in m_path_map under "<path>#attrMap"; the stored map still
			// holds the "//" entries.
			m_result.put(curPath, t_result);
			m_path_map.put(curPath + "#attrMap", t_result);
		} else {
			return;
		}
	}
}
