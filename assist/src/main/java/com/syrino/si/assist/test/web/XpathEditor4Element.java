/*
 * Shows a modal dialog that splits a slash-separated path into layers, lets the user choose with a
 * spinner how many leading layers form the representative path and how many form the child path,
 * and lets the user edit attribute predicates for each layer. The layer list, spinner and buttons
 * share m_paths, m_attrMap, m_prevpos and m_spinpos, and they build their map keys through
 * getCurKey from the representative text field's current content. After setVisible returns, the
 * caller reads getResult: the attribute map plus "representative" and "subxpath" after OK, or null
 * after Cancel.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Tool;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p> an editor for getting xpath elements in html document.</p>
 *
 */
public class XpathEditor4Element extends JDialog{

	/** reposentative text field */
	private JTextField repTextField;
	/** child text field */
	private JTextField childTextField;
	/** attribute map */
	private HashMap<String, String> m_attrMap;
	/** previous position */
	private int m_prevpos = -1;
	/** path string array */
	private String[] m_paths;
	/** spin value */
	private int m_spinpos = 0;
	/** path map */
	private HashMap<String, Object> m_pathmap;
	/** result map */
	private HashMap<String, String> m_result;
	/** replaceable dictionary list */
	private HashMap<String, String> m_repdic = null;
	
	/**
	 * editor constructor.
	 * @param owner parent JFrame
	 * @param xrepXPath represented string
	 * @param curPath current path
	 * @param pathMap path map
	 * @param repMap entries added to the attribute map
	 */
	public XpathEditor4Element(JFrame owner, String xrepXPath, String curPath, HashMap<String, Object> pathMap, HashMap<String, String> repMap) {
		super(owner,true);

		// A null representative path marks single mode, in which the spinner is disabled further
		// down.
		boolean b_single = false;
		String repXPath = "";
		if(xrepXPath == null){
			b_single = true;
		}else{
			repXPath = xrepXPath;
		}
		// The per-path attribute data is looked up by the full current path; when the lookup fails
		// only an alert is shown and construction goes on.
		m_pathmap = (HashMap<String, Object>) pathMap.get(curPath);
		if(m_pathmap == null){
			Tool.alertMSG(this, Messages.getString("XpathEditor4Element.1") + curPath + Messages.getString("XpathEditor4Element.2") + Tool.getJSONfromObject(pathMap)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		setTitle("XpathEditor4Element");
		getContentPane().setLayout(null);
		this.setSize(new Dimension(640, 370));
		setResizable(false);
		repTextField = new JTextField();
		repTextField.setBounds(12, 33, 258, 19);
		getContentPane().add(repTextField);
		repTextField.setColumns(10);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(12, 86, 141, 206);
		getContentPane().add(scrollPane);
		
		DefaultListModel<String> layer_model = new DefaultListModel<String>();
		// For example, "html/body/div" gives the list entries " html", "> body" and ">> div", so
		// the indent shows the depth.
		m_paths = curPath.split("/");
		for(int i = 0 ; i < m_paths.length ; i ++){
			String i_dent = "";
			for(int j = 0 ; j < i ; j++)i_dent += ">";
			layer_model.addElement(i_dent + " " + m_paths[i]);
		}
		
		final SpinnerNumberModel snm = new SpinnerNumberModel(0,0,m_paths.length-1,1);
		final JSpinner spinner = new JSpinner(snm);
		// max value of spinner is 0~(m_path.length-1)
		String[] reps = repXPath.split("/");
		String temp_rep = ""; 
		if(repXPath.length() > 0){
			for(int i = 0 ; i < reps.length; i++){
				if(reps[i].equals(m_paths[i])){ 
					if(temp_rep.length() > 0){
						temp_rep += "/";
					}
					temp_rep += reps[i];
				}else if(i == 0){
					spinner.setEnabled(false);
					break;
				}else{
					repXPath = temp_rep;
					break;
				}
			}
		}
		
		// repTextField is still empty here, so getCurKey(0, true) falls back to all of m_paths
		// joined. The stored map is copied, so edits in the dialog do not change the map inside
		// pathMap.
		if(pathMap.containsKey(getCurKey(0, true) + "#attrMap")){
			m_attrMap = new HashMap<String, String>((HashMap<String, String>) pathMap.get(getCurKey(0, true) + "#attrMap"));
		}else{
			m_attrMap = new HashMap<String, String>();
		}
		
		// add the given entries to the attribute map.
		if(repMap != null && repMap.size() > 0){
			Iterator<Entry<String, String>> it = repMap.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, String> entry = it.next();
				m_attrMap.put(entry.getKey(), entry.getValue());
			}
		}

		final JList<String> tagLayerList = new JList<String>(layer_model);
		scrollPane.setViewportView(tagLayerList);
		
		childTextField = new JTextField();
		childTextField.setBounds(282, 33, 329, 19);
		getContentPane().add(childTextField);
		childTextField.setColumns(10);
		
		repTextField.setText(repXPath);

		// Pattern.quote makes the representative path match literally. For example, curPath
		// "html/body/div" with rep "html/body" leaves the child "div".
		childTextField.setText(curPath.replaceFirst("^" + Pattern.quote(repXPath) + "/",""));
		
		JLabel lblRepresentativePath = new JLabel(Messages.getString("XpathEditor4Element.13")); //$NON-NLS-1$
		lblRepresentativePath.setBounds(12, 10, 258, 13);
		getContentPane().add(lblRepresentativePath);
		
		JLabel lblChildPath = new JLabel(Messages.getString("XpathEditor4Element.14")); //$NON-NLS-1$
		lblChildPath.setBounds(283, 10, 258, 13);
		getContentPane().add(lblChildPath);
		
		JScrollPane attrScrollPane = new JScrollPane();
		attrScrollPane.setBounds(165, 86, 447, 206);
		getContentPane().add(attrScrollPane);
		
		final JTextArea attrTextArea = new JTextArea();
		attrScrollPane.setViewportView(attrTextArea);
		
		// The text area is first saved under the previously selected layer's key, then filled for
		// the new layer. The text comes from the cached m_attrMap entry, or else it is built from
		// the JSON in m_pathmap. Because m_prevpos starts at -1, the first click saves nothing.
		tagLayerList.addMouseListener(new MouseAdapter(){

			@Override
			public void mouseClicked(MouseEvent e) {
				int n = tagLayerList.getSelectedIndex();
				if(m_prevpos != n && m_prevpos >= 0){
					String p_path = getCurKey(m_prevpos,true);
					String t_data = attrTextArea.getText();
					if(p_path.length() > 0){
						m_attrMap.put(p_path, t_data);
					}
				}
				if(n >= 0){
					String s_path = getCurKey(n, true);
					if(m_attrMap.containsKey(s_path)){
						attrTextArea.setText(m_attrMap.get(s_path));
					}else if(s_path.length() > 0){
						// when this key does not exists
						HashMap<String,String> t_map = null; 
						if(! m_pathmap.containsKey(s_path)){
							// fall back to the child path key.
							t_map = (HashMap<String,String>)Tool.getObjectfromJSON(HashMap.class, m_pathmap.get(getCurKey(n,false)).toString());
						}else{
							t_map = (HashMap<String,String>)Tool.getObjectfromJSON(HashMap.class, m_pathmap.get(s_path).toString());
						}

						if(t_map != null && t_map.size()>0){
							String t_str = "";
							Iterator<Entry<String,String>> it = t_map.entrySet().iterator();
							while(it.hasNext()){
								if(t_str.length() > 0){t_str += "\n";};
								Entry<String, String> entry = it.next();
								// Each attribute becomes one line. For example, id=main gives
								// //[@id='main'].
								t_str += "//" + "[@" + entry.getKey() + "='" + entry.getValue() + "']"; 
							}
							if(t_str.length() > 0){
								attrTextArea.setText(t_str);
								m_attrMap.put(s_path, t_str);
							}
						}
					}
					m_prevpos = n;
				}
			}
		});
		
		JLabel lblLayers = new JLabel(Messages.getString("XpathEditor4Element.20")); //$NON-NLS-1$
		lblLayers.setBounds(12, 66, 98, 13);
		getContentPane().add(lblLayers);
		
		JLabel lblAttributes = new JLabel(Messages.getString("XpathEditor4Element.21")); //$NON-NLS-1$
		lblAttributes.setBounds(165, 63, 151, 13);
		getContentPane().add(lblAttributes);
		
		JButton btnOK = new JButton(Messages.getString("XpathEditor4Element.22")); //$NON-NLS-1$
		btnOK.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The text area is saved first so that edits to the selected layer are not lost.
				// m_result then becomes the same map object, with the two path strings added to
				// it.
				if(m_prevpos >= 0){
					String p_path = getCurKey(m_prevpos,true);
					String t_data = attrTextArea.getText();
					if(p_path.length() > 0){
						m_attrMap.put(p_path, t_data);
					}
				}
				m_result = m_attrMap;
				
				// apply represent and child xpath.
				m_result.put("representative", repTextField.getText());
				m_result.put("subxpath", childTextField.getText());
				setVisible(false);
			}
		});
		btnOK.setBounds(202, 300, 91, 21);
		getContentPane().add(btnOK);
		
		JButton btnCancel = new JButton(Messages.getString("XpathEditor4Element.25")); //$NON-NLS-1$
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A null result tells the caller that the dialog was cancelled.
				m_result = null;
				setVisible(false);
			}
		});
		btnCancel.setBounds(331, 300, 91, 21);
		getContentPane().add(btnCancel);

		JButton btnReset = new JButton(Messages.getString("XpathEditor4Element.26")); //$NON-NLS-1$
		btnReset.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Rebuilds the child-style key for layers n to the end (for n=1 on "html/body/div"
				// this is "body/div"), drops that key's cached text and regenerates the text from
				// m_pathmap.
				attrTextArea.setText("");
				int n = tagLayerList.getSelectedIndex();
				if(n < 0) return;
				String s_path = "";
				for(int i = n ; i < m_paths.length ; i++){
					if(s_path.length() > 0){s_path += "/";}
					s_path += m_paths[i];
				}
				if(m_attrMap.containsKey(s_path)){
					m_attrMap.remove(s_path);
				}
				HashMap<String,String> t_map = (HashMap<String,String>)Tool.getObjectfromJSON(HashMap.class, m_pathmap.get(s_path).toString());
				if(t_map != null && t_map.size() > 0){
					String t_str = "";
					Iterator<Entry<String,String>> it = t_map.entrySet().iterator();
					while(it.hasNext()){
						if(t_str.length() > 0){t_str += "\n";};
						Entry<String, String> entry = it.next();
						t_str += "//" + "[@" + entry.getKey() + "='" + entry.getValue() + "']"; 
					}
					if(t_str.length() > 0){
						attrTextArea.setText(t_str);
						m_attrMap.put(s_path, t_str);
					}
				}
			}
		});
		
		btnReset.setBounds(520, 62, 91, 21);
		getContentPane().add(btnReset);
		spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// A spinner value k puts the first k layers into the representative path and the
				// rest into the child path. For example, k=2 on "html/body/div" gives "html/body"
				// and "div".
				Integer i = (Integer)spinner.getValue();
				if(m_spinpos != i.intValue()){
					String old_key = null;
					// The old key is taken before the text fields change, and only when the value
					// grows from a position above 0. Going from 1 to 2, old_key is "body/div",
					// because the old rep has just one layer. Its text is then copied to new_key
					// "//html/body".
					if(m_spinpos < i.intValue() && m_spinpos > 0){
						old_key = getCurKey(m_spinpos,true);
					}

					m_spinpos = i;
					String t_rep = "";
					String t_child = "";
					for(int j = 0 ; j < m_paths.length ; j++){
						if(j < m_spinpos){
							if(t_rep.length() > 0){
								t_rep += "/";
							}
							t_rep += m_paths[j];
						}else{
							if(t_child.length() > 0){
								t_child += "/";
							}
							t_child += m_paths[j];
						}
					}

					repTextField.setText(t_rep);
					childTextField.setText(t_child);
					if(old_key != null && m_spinpos > 0){
						String new_key = getCurKey(m_spinpos-1,true);
						String n_val = m_attrMap.get(old_key);
						m_attrMap.put(new_key, n_val);
					}
				}
			}
		});
		if(b_single){
			spinner.setEnabled(false);
		}
		// setValue fires the change listener, which fills both text fields from m_paths. The
		// spinner starts at the number of representative layers.
		if(repXPath.length() > 0){
			int n = repXPath.split("/").length;;
			spinner.setValue(n);
			m_spinpos = n;
		}
		spinner.setBounds(545, 7, 66, 20);
		getContentPane().add(spinner);
	}
	
	/**
	 * get current key
	 * @param n layer index
	 * @param b_rep determine return value :representative or child.
	 * @return current key string.
	 */
	private String getCurKey(int n, boolean b_rep){
		// The key depends on the representative text at the time of the call, so the same n gives
		// different keys once the spinner has changed that text.
		String t_rep = repTextField.getText(); 
		String s_path = "";

		// When n is within the representative layers, the key is "//" plus layers 0..n. With rep
		// "html/body", n=0 gives "//html".
		if(b_rep && t_rep.length() > 0){
			String[] temp = t_rep.split("/");
			if(n < temp.length){
				for(int i = 0 ; i < n+1 ; i++){
					if(s_path.length() > 0){s_path += "/";}
					s_path += temp[i];
				}
				s_path = "//" + s_path;
			}
		}
		// for representative xpath is empty.
		if(s_path.length() == 0 && m_paths != null){
			for(int i = n ; i < m_paths.length ; i++){
				if(s_path.length() > 0){s_path += "/";}
				s_path += m_paths[i];
			}
		}
		return s_path;
	}

	/**
	 * get HashMap object as a editor result.
	 * @return HashMap object
	 */
	protected HashMap<String,String> getResult(){
		// The result is null until OK is clicked and null again after Cancel. It is the same
		// object as the dialog's attribute map.
		return m_result;
	}
	
	/**
	 * get replace dictionary.
	 * @return HashMap dictionary.
	 */
	protected HashMap<String,String> getRepDictionary(){
		return m_repdic;
	}
}
