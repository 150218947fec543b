package com.syrino.si.assist.test.web;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

/**
 * Completion list for an XPath being typed in WebElementGetter, read from the open page. After
 * '@' it offers the attribute names of the elements matched so far; after '=' the values of the
 * attribute just typed (for class, also each class name, as "name\tcount:class"). setVisible(true)
 * blocks until a choice is made; m_answer is then the choice, or null when cancelled.
 */
public class PageAssistMenu extends JDialog {
	/** the chosen candidate, or null */
	String m_answer = null;
	private DefaultListModel<String> m_model = new DefaultListModel<String>();

	/** at most this many elements are read */
	private static final int MAX_NODES = 1000;
	/** names (attr == null) or values of attr of the elements matching the path */
	private static final String READ_ATTRS =
		"var r=document.evaluate(arguments[0],document,null,XPathResult.ORDERED_NODE_SNAPSHOT_TYPE,null);var out=[];"
		+ "for(var i=0;i<r.snapshotLength&&i<arguments[2];i++){var n=r.snapshotItem(i);if(!n.attributes)continue;"
		+ "for(var j=0;j<n.attributes.length;j++){var a=n.attributes[j];"
		+ "if(arguments[1]==null){out.push(a.name);}else if(a.name==arguments[1]){out.push(a.value);}}}return out;";

	public PageAssistMenu(WebElementGetter owner, WebDriver drv, char key, String src, Point screenPos) {
		super(owner, true);
		setUndecorated(true);
		readCandidates(drv, key, src == null ? "" : src);
		if (m_model.size() == 0) {
			return;
		}
		final JList<String> t_list = new JList<String>(m_model);
		t_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		t_list.setSelectedIndex(0);
		t_list.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					m_answer = t_list.getSelectedValue();
					dispose();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					dispose();
				}
			}
		});
		t_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					m_answer = t_list.getSelectedValue();
					dispose();
				}
			}
		});
		getContentPane().add(new JScrollPane(t_list));
		setBounds(screenPos.x, screenPos.y, 320, Math.min(200, 20 + 18 * m_model.size()));
	}

	public int countCandidate() {
		return m_model.size();
	}

	private void readCandidates(WebDriver drv, char key, String src) {
		if (drv == null) {
			return;
		}
		// The path typed so far without its open predicate: "//div[@class" reads "//div".
		String t_path = src.replaceFirst("\\[[^\\[\\]]*$", "");
		if (t_path.trim().length() == 0) {
			t_path = "//*";
		}
		String t_attr = null;
		if (key == '=') {
			if (!src.matches("^.*@[\\w:\\-]+$")) {
				return;
			}
			t_attr = src.replaceFirst("^.*@([\\w:\\-]+)$", "$1");
		}
		List<?> t_found;
		try {
			t_found = (List<?>)((JavascriptExecutor)drv).executeScript(READ_ATTRS, t_path, t_attr, MAX_NODES);
		} catch (WebDriverException | ClassCastException e) {
			// not a path the page can evaluate
			return;
		}
		LinkedHashMap<String, Integer> t_tokens = new LinkedHashMap<String, Integer>();
		for (Object t_obj : t_found) {
			String t_val = String.valueOf(t_obj);
			if (t_val.length() == 0 || t_val.contains("'")) {
				continue;
			}
			if (!m_model.contains(t_val)) {
				m_model.addElement(t_val);
			}
			if ("class".equals(t_attr)) {
				for (String t_token : t_val.trim().split("\\s+")) {
					t_tokens.put(t_token, t_tokens.containsKey(t_token) ? t_tokens.get(t_token) + 1 : 1);
				}
			}
		}
		// WebElementGetter turns "name\tinfo:attr" into a contains() test of one class name.
		for (Map.Entry<String, Integer> entry : t_tokens.entrySet()) {
			m_model.addElement(entry.getKey() + "\t" + entry.getValue() + ":" + t_attr);
		}
	}
}
