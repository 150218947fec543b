/*
 * Types text or key chords into a located web element through Selenium. doCore reads the "keys"
 * argument and takes one of two paths: a "chord:" JSON list is turned into a Keys.chord string by
 * chord() using key_maps, while plain text is pasted through the clipboard, usually after
 * selecting everything with CONTROL+a. A clipboard value that starts with "engrave>" is saved in
 * the static s_engraved and written back by restoreEngraved after the paste overwrites it. The
 * first send to the element goes through waitUntil1stSendKeys, which retries until the send stops
 * throwing or the timeout ends. On the editor side, modifyByKeyInput builds "chord:" entries from
 * captured key events.
 */
package com.syrino.si.assist.test.web;

import static org.openqa.selenium.Keys.*;

import com.syrino.si.assist.test.Tool;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class SendKeys extends PageAction {

	/**
	 * Holds the clipboard text after the "engrave>" prefix. It is static, so it is shared by all
	 * instances and kept between actions; restoreEngraved writes it back only when it is
	 * non-empty.
	 */
	private static String s_engraved = "";

	@Override
	protected void doCore(WebDriver drv, WebElement elm) {
		if ( elm != null ) {
			//オブジェクト・文字列か はっきりさせる
			Object t_obj = arg_map.get("keys");
			// The "keys" argument is required: a missing entry makes t_obj null and this line
			// throws NullPointerException.
			String t_keys = t_obj.toString();
			if ( t_keys.endsWith("\\n") ) {
				// The greedy group keeps everything before the final backslash-n pair, so the
				// literal text abc\n becomes "abc" followed by a real newline.
				t_keys = t_keys.replaceFirst("^([\\s\\S]*)\\\\n$", "$1") + "\n"; //文字列の最後が"\\n"の場合、本当のenterにする
			}
			Toolkit kit = Toolkit.getDefaultToolkit();
			Clipboard clip = kit.getSystemClipboard();

			String clip_str = "";
			clip_str =  getClipBoardText();
			// The clipboard is read before typing because the paste below replaces its contents;
			// substring(8) drops the eight-character "engrave>" prefix.
			if ( clip_str.startsWith("engrave>") ) {
				s_engraved = clip_str.substring(8);	//今あるエングレイブを取っておく
			}

			if ( t_keys.startsWith("chord:") ) {
				//1キーずつでは実行不可能な入力
				t_keys = chord(t_keys);
				// The test runs on the original JSON text, not on the converted chord, and
				// matches, for example, chord:["CONTROL","v"]. The saved engrave text, without its
				// prefix, is then put on the clipboard so the paste inserts it, and the prefixed
				// form is restored afterwards.
				if ( t_obj.toString().matches("^.*\\[\\s*\"?CONTROL\"?\\s*,\\s*\"?v\"?\\s*\\].*$") ) {	//json文字列で書かれたChordにCONTROL+Vがふくまれていたら、クリップボードの準備をする
					if ( clip_str.startsWith("engrave>") ) {
						StringSelection ss = new StringSelection(s_engraved);
						clip.setContents(ss, ss);
					}
					waitUntil1stSendKeys(drv, elm, t_keys);	//キーを入力する
					restoreEngraved();
				} else {
					// Other chords are sent once, with no retry and no wait.
					elm.sendKeys(t_keys);
				}
			} else {
				boolean after_waited = false;
				String t_ret = null;
				// For "+[...]" and "+:[...]", only the bracket content is kept and no select-all
				// happens. For example, "+:[Home]" leaves "Home", which is then pasted at the
				// cursor.
				if ( t_keys.matches("^\\+:?\\[.*\\]$") ) {
					t_keys = t_keys.replaceFirst("^\\+:?\\[(.*)\\]$" ,"$1");	// +:[Home]の場合、文字列じゃなかった、ことにして、キーのみ入力する
				} else {
					//通常、すべて選択してから入力する
					waitUntil1stSendKeys(drv, elm, Keys.CONTROL + "a");
					after_waited = true;
				}

				// Only a newline that is the last character and the first newline in the string is
				// split off. "abc\n" pastes "abc" and then sends RETURN, while "a\nb\n" is pasted
				// whole. "\n" alone pastes nothing and sends only RETURN.
				if ( t_keys.length() > 0 && (t_keys.indexOf("\n")==t_keys.length()-1) ) {
					t_ret = "\n";
					t_keys = t_keys.substring(0, t_keys.length()-1);	//エンターが末尾にある場合は、取っておく
				}
				if ( t_keys.length() > 0 ) {
					// The text is entered by a clipboard paste rather than key by key.
					setClipboard(drv, clip, elm, t_keys);	//文字列入力
					if ( after_waited ) {
						elm.sendKeys(Keys.CONTROL + "v");
					} else {
						waitUntil1stSendKeys(drv, elm, Keys.CONTROL + "v");
						after_waited = true;
					}
				}
				// The paste replaced the clipboard, so the saved engrave text is put back before
				// any RETURN is sent.
				restoreEngraved();
				if ( t_ret != null ){
					if ( after_waited ) {
						elm.sendKeys(Keys.RETURN);
					} else {
						waitUntil1stSendKeys(drv, elm, Keys.RETURN);
					}
				}
			}
		} else {
			// No element was found: the exception names the xpath and, when present, the itemID.
			String target = getXpath();
			if ( arg_map.containsKey("itemID") ) {
				target += " itemID=" + arg_map.get("itemID").toString();
			}
			throw new NotFoundException(this.getClass().getSimpleName() + " Not found " + target);
		}
	}

	//remote だった場合の、クリップボード処理の変更　（軽くしておくための static変数）
	private static String s_clip_js = null;

	/**
	 * When remote, the copy happens inside the browser page. A temporary fixed textarea receives
	 * str as arguments[0], is selected, copied with execCommand('copy') and then removed. The
	 * script is built once and cached in s_clip_js.
	 */
	private void setClipboard(WebDriver drv, Clipboard clip, WebElement elm, String str) {
		if ( PagePlayer.isRemote() ) {
			if ( s_clip_js == null ) { 
				s_clip_js = "var t_x_t=document.createElement(\"textarea\");t_x_t.style.position='fixed';";
				s_clip_js += "t_x_t.style.top=0;t_x_t.style.left=0;t_x_t.style.width='2em';t_x_t.style.height='2em';";	//目立たないようにしたいが、ブラウザバーに影がかかるように・・・
				s_clip_js += "t_x_t.style.padding=0;t_x_t.style.border='none';t_x_t.style.outline='none';";
				s_clip_js += "t_x_t.style.boxShadow='none';t_x_t.style.background='transparent';t_x_t.value=arguments[0];";
				s_clip_js += "document.body.appendChild(t_x_t);t_x_t.select();document.execCommand('copy');";
				s_clip_js += "document.body.removeChild(t_x_t);";
			}
			JavascriptExecutor jsexe  = (JavascriptExecutor)drv;
			jsexe.executeScript(s_clip_js, str);
		} else {
			StringSelection ss = new StringSelection(str);
			clip.setContents(ss, ss);
		}
	}

	//指定されたエレメントに1stKeysされるか、タイムアウトするまで待つ
	private void waitUntil1stSendKeys(WebDriver drv, final WebElement elm, final CharSequence... keys) {

		// getTimeout gives the number of seconds passed to WebDriverWait.
		int t_sec = getTimeout();

		WebDriverWait wait = new WebDriverWait(drv, t_sec);
		ExpectedCondition<Boolean> t_ec = new ExpectedCondition<Boolean>() {

			@Override
			public Boolean apply(WebDriver drv) {
				try {
					// Any Throwable from sendKeys counts as "not ready yet", and the wait polls
					// again.
					elm.sendKeys(keys);
				} catch ( Throwable e ) {
					return false;
				}
				return true;
			};
		};
		// WebDriverWait.until throws TimeoutException when the element never accepts the keys,
		// which ends the action.
		wait.until(t_ec); //タイムアウトだったら落ちるように。
	}

	/**
	 * Returns "" when the clipboard holds no string or cannot be read, so callers can call
	 * startsWith without a null check.
	 */
	private String getClipBoardText() {
		Toolkit kit = Toolkit.getDefaultToolkit();
		Clipboard clip = kit.getSystemClipboard();
		try {
			return (String) clip.getData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException | IOException e) {
			return "";
		}
	}

	/**
	 * Writes the saved text back with its "engrave>" prefix, so a later doCore or chord() call
	 * finds it again.
	 */
	private void restoreEngraved() {
		if ( s_engraved.length() > 0 ) {
			Toolkit kit = Toolkit.getDefaultToolkit();
			Clipboard clip = kit.getSystemClipboard();
			StringSelection ss = new StringSelection("engrave>" + s_engraved);
			clip.setContents(ss, ss);
		}
	}

	/**
	 * The list holds "-", "Keys" and the current keys value, and offers "chord:" as an alternative
	 * unless the value is already a chord.
	 */
	@Override
	protected ArrayList<String> getLabelAndParams() {

		ArrayList<String> t_list2 = new ArrayList<String>();
		t_list2.add("-");
		t_list2.add("Keys");

		Object t_keys = arg_map.get("keys");
		if ( t_keys != null ) {
			t_list2.add( t_keys.toString() );
			if ( !t_keys.toString().startsWith("chord:") ) {
				t_list2.add( "chord:"); 
			}
		} else {
			t_list2.add( "chord:"); 
		}
		return t_list2;
	}

	@Override
	protected String[] getFocussingXPaths(String xpath) {
		// With no xpath, the candidate targets are text inputs, password inputs and textareas.
		if ( xpath == null || xpath.length() <= 0 ) {
			return new String[] { "//input[@type='text']", "//input[@type='password']", "//textarea" };
		} else {
			return super.getFocussingXPaths(xpath);
		}
	}

	@Override
	protected String getJsonElement(String target, String arg) {
		if ( target != null && arg != null ) {
			// target holds JSON members without braces, so "\"id\":\"q\"" becomes {"id":"q"}.
			// arg_map is replaced as a whole, which drops earlier entries, before keys is added.
			arg_map = (HashMap) Tool.getObjectfromJSON(HashMap.class, "{" + target + "}" );
			arg_map.put("keys", arg);
		}	
		return super.getJsonElement(null, null);
	}

	@Override
	protected JPopupMenu getPopup(WebElementGetter wg, String target) {
		JPopupMenu t_pop = new JPopupMenu();
		t_pop.add(new JMenuItem( new InsertAction("\"id\":\"\"", "AddID", wg, target) ));
		t_pop.add(new JMenuItem( new InsertAction("\"xpath\":\"//*[@id='']\"", "AddXpath", wg, target) ));
		JMenu t_menu = new JMenu("Matches");
		t_menu.add(new JMenuItem(new InsertAction("Has Tag", "HasTag", wg, target)));
		t_pop.add(t_menu);
		return t_pop;
	}

	@Override
	protected boolean modifyByKeyInput(java.awt.event.KeyEvent e, StringBuilder strb) {
		// This acts only while the buffer starts with "chord:". It replaces the whole buffer with
		// "chord:" plus a JSON list of the modifiers, in the order ALT, CONTROL, SHIFT, META,
		// followed by the key. Ctrl+Home, for example, gives ["CONTROL","HOME"].
		if ( strb.toString().startsWith("chord:") )  {
			int code = e.getKeyCode();
			ArrayList<String> t_list = new ArrayList<String>();
			if ( e.isAltDown() ) {
				t_list.add("ALT");
			}
			if ( e.isControlDown() ) {
				t_list.add("CONTROL");
			}
			if ( e.isShiftDown() ) {
				t_list.add("SHIFT");
			}
			if ( e.isMetaDown() ) {
				t_list.add("META");
			}
			// Named keys use the same names as key_maps, and setting code to 0 marks the key as
			// handled.
			switch( code ) {
			case java.awt.event.KeyEvent.VK_CANCEL:
				t_list.add("CANCEL");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_BACK_SPACE:
				t_list.add("BACK_SPACE");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_ENTER:
				t_list.add("ENTER");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_CLEAR:
				t_list.add("CLEAR");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_PAUSE:
				t_list.add("PAUSE");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_ESCAPE:		
				t_list.add("ESCAPE");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_PAGE_UP:		
				t_list.add("PAGE_UP");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_PAGE_DOWN:	
				t_list.add("PAGE_DOWN");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_END:	
				t_list.add("END");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_HOME:	
				t_list.add("HOME");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_LEFT:	
				t_list.add("ARROW_LEFT");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_UP:	
				t_list.add("ARROW_UP");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_RIGHT:	
				t_list.add("ARROW_RIGHT");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_DOWN:	
				t_list.add("ARROW_DOWN");
				code = 0;
				break;

			// Keypad arrows map to UP, DOWN, LEFT and RIGHT, which are separate from the ARROW_
			// entries.
			case java.awt.event.KeyEvent.VK_KP_UP:	
				t_list.add("UP");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_KP_DOWN:
				t_list.add("DOWN");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_KP_LEFT:
				t_list.add("LEFT");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_KP_RIGHT:
				t_list.add("RIGHT");
				code = 0;
				break;

			case java.awt.event.KeyEvent.VK_DELETE:	
				t_list.add("DELETE");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_INSERT:	
				t_list.add("INSERT");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_HELP:	
				t_list.add("HELP");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F1:	
				t_list.add("F1");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F2:	
				t_list.add("F2");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F3:	
				t_list.add("F3");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F4:	
				t_list.add("F4");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F5:	
				t_list.add("F5");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F6:	
				t_list.add("F6");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F7:	
				t_list.add("F7");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F8:	
				t_list.add("F8");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F9:	
				t_list.add("F9");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F10:	
				t_list.add("F10");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F11:	
				t_list.add("F11");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_F12:	
				t_list.add("F12");
				code = 0;
				break;
			case java.awt.event.KeyEvent.VK_HALF_WIDTH: // ZENKAKU_HANKAKU
				t_list.add("ZENKAKU_HANKAKU");
				code = 0;
				break;
			}
			// Other keys use the AWT key text in lower case: V gives "v", which chord() later
			// reduces to its first character.
			if ( code != 0 ) {
				String t_s = java.awt.event.KeyEvent.getKeyText(e.getKeyCode());
	
				if ( t_s.length() > 0 ) {
					t_list.add(t_s.toLowerCase());
				}
			}
			// When nothing was collected, the buffer stays unchanged and false is returned.
			if ( t_list.size() > 0 ) {
				strb.replace(0, strb.length(), ("chord:" + Tool.getJSONfromObject(t_list)));
				return true;
			}
		}
		return false;
	}

	/**
	 * Filled lazily by initKeyMaps on the first chord() call.
	 */
	private static HashMap <String, Enum<Keys>> key_maps= null;
	static private void initKeyMaps() {
		key_maps = new HashMap<String, Enum<Keys>>();
		key_maps.put("ALT",ALT);
		key_maps.put("ARROW_DOWN",ARROW_DOWN);
		key_maps.put("ARROW_LEFT",ARROW_LEFT);
		key_maps.put("ARROW_RIGHT",ARROW_RIGHT);
		key_maps.put("ARROW_UP",ARROW_UP);
		key_maps.put("BACK_SPACE",BACK_SPACE);
		key_maps.put("CANCEL",CANCEL);
		key_maps.put("CLEAR",CLEAR);
		key_maps.put("COMMAND",COMMAND);
		key_maps.put("CONTROL",CONTROL);
		key_maps.put("DELETE",DELETE);
		key_maps.put("DOWN",DOWN);
		key_maps.put("END",END);
		key_maps.put("ENTER",ENTER);
		key_maps.put("ESCAPE",ESCAPE);
		key_maps.put("F1",F1);
		key_maps.put("F10",F10);
		key_maps.put("F11",F11);
		key_maps.put("F12",F12);
		key_maps.put("F2",F2);
		key_maps.put("F3",F3);
		key_maps.put("F4",F4);
		key_maps.put("F5",F5);
		key_maps.put("F6",F6);
		key_maps.put("F7",F7);
		key_maps.put("F8",F8);
		key_maps.put("F9",F9);
		key_maps.put("HELP",HELP);
		key_maps.put("HOME",HOME);
		key_maps.put("INSERT",INSERT);
		key_maps.put("LEFT",LEFT);
		key_maps.put("LEFT_ALT",LEFT_ALT);
		key_maps.put("LEFT_CONTROL",LEFT_CONTROL);
		key_maps.put("LEFT_SHIFT",LEFT_SHIFT);
		key_maps.put("META",META);
		key_maps.put("PAGE_DOWN",PAGE_DOWN);
		key_maps.put("PAGE_UP",PAGE_UP);
		key_maps.put("PAUSE",PAUSE);
		key_maps.put("RIGHT",RIGHT);
		key_maps.put("SHIFT",SHIFT);
		key_maps.put("UP",UP);
		key_maps.put("ZENKAKU_HANKAKU",ZENKAKU_HANKAKU);
	}

	// chordじゃなかったら、そのまま返す、chordだったら、Keys.chordの結果を返す
	private String chord(String keys) {
		String t_result = keys;
		if ( keys.startsWith("chord:") ) {
			if ( key_maps == null ) {
				initKeyMaps();
			}
			keys = keys.replaceFirst("^chord:", "");
			// When the chord has both CONTROL and "c", any engrave text on the clipboard is saved
			// first.
			ArrayList<String> t_keys = (ArrayList<String>) Tool.getObjectfromJSON(ArrayList.class, keys );
			if ( t_keys.contains("CONTROL") && t_keys.contains("c") ){
				String clip_str = "";
				clip_str =  getClipBoardText();
				if ( clip_str.startsWith("engrave>") ) {
					s_engraved = clip_str.substring(8);	//今あるエングレイブを取っておく
				}
			}
			t_result = "";
			// Names found in key_maps become their Keys value, and any other entry adds only its
			// first character, so "abc" adds "a". An empty entry makes substring throw.
			for ( int i=0; i<t_keys.size(); i++ ) {
				if ( key_maps.containsKey(t_keys.get(i)) ) {
					t_result += key_maps.get(t_keys.get(i));
				} else {
					t_result += t_keys.get(i).substring(0,1);
				}
			}
			// Keys.chord appends the NULL key, which releases the held modifiers after the chord.
			t_result = Keys.chord(t_result);
			return t_result;
		}
		return t_result;
	}
}
