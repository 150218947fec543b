package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.TestLogger;
import com.syrino.si.assist.test.Tool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * <p> Take snapshot as jpeg file. </p>
 * 	<br/>
 * <p> The snapshot file is written to the snap folder. </p>
 * 		<br/>
 * <dt>mandatory parameter </dt> 
 * <dd>: no</dd>
 * 		<br/>
 * <dt>optional parameter </dt>
 * <dd>:file_header= ; value(message) written into the exif area of the snapshot.</dd>
 *  	<br/>
 * <dt>optional parameter(xpath location) </dt>
 * <dd>: xpath = <xpath locator> location of target web element; the snapshot is cropped to it.</dd>
 *  	<br/>
 */
public class Snap extends PageAction {
	
	/** current action */
	private PageAction cur_action = null;

	/**
	 * construct Snap with no parameters. 
	 */
	public Snap() {
		super();
	}
	
	/**
	 * constructor(for snapshot after action)
	 * @param caction current action
	 */
	public Snap(PageAction caction) {
		super();
		cur_action = caction;
	}
	
	
	@Override
	protected WebElement waitUntil(WebDriver drv) {
		// No element is waited for; an xpath crop target is looked up in createJPEGFile instead.
		return null;
	}
	
	@Override
	protected boolean getFocussingElements(WebDriver drv, ArrayList<WebElement> el_list, ArrayList<String> xp_list, String xpaths) {
		return false;
	}
	
	@Override
	protected void doCore(WebDriver drv, WebElement elm) {
		// Only drivers that can take screenshots are supported; any other driver raises
		// SnapshotException.
		if(drv instanceof TakesScreenshot){
			String fname = "";
			fname = makeFileName(drv);
			File t_f = createJPEGFile(drv, fname);
			
			String t_msg = "";
			// construct message.
			if(cur_action != null){
				t_msg += cur_action.getClass().getSimpleName() + "(" + cur_action.getTarget() + ")";
			}
			String t_msg2 = "";
			if(arg_map.containsKey("value")){
				t_msg2 = arg_map.get("value").toString();
			}
			// "value" wins; "message" is used only when "value" is absent or empty.
			if(t_msg2 == null || t_msg2.length() == 0){
				// when argument value is empty.
				if(arg_map.containsKey("message")){
					t_msg2 = arg_map.get("message").toString();
				}
			}
			addMessage(t_f,Tool.curCase + "(" + Integer.toString(Tool.curID) + "): " + t_msg + t_msg2);
		}else{
			throw new SnapshotException("\t\tsnap " + Messages.getString("Snap.10")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * create a jpeg file with file_name and WebDriver.
	 * @param drv WebDriver
	 * @param fname file name
	 * @return created jpeg file
	 * @throws SnapshotException write error.
	 */
	private File createJPEGFile(WebDriver drv, String fname){
		File t_out = new File(fname);
		File temp_png = null;
		try {
			temp_png = ((TakesScreenshot) drv).getScreenshotAs(OutputType.FILE);
			BufferedImage t_image = ImageIO.read(temp_png);
			BufferedImage t_rgb = null;
			// get xpath argument.
			Object path = arg_map.get("xpath");
			if(path != null && path.toString().length() > 0){
				WebElement  elm = drv.findElement(this.getLocator());
				if(elm != null){
    				//Get width and height of the element
					int iWidth = elm.getSize().getWidth();
					int iHeight = elm.getSize().getHeight();
					
					//Get the location of element on the page
					Point point = elm.getLocation();

    				//Crop the image 
					int xcord = point.getX();
					int ycord = point.getY();

					// The screenshot is redrawn onto an RGB image with a white background, which
					// flattens any alpha channel before the image is written as jpg.
					t_rgb = new BufferedImage(t_image.getWidth(), t_image.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D t_g2d = t_rgb.createGraphics();
					t_g2d.drawImage(t_image, 0, 0, Color.WHITE, null);
					// The element's rectangle must lie inside the screenshot, or getSubimage
					// throws RasterFormatException, which is not wrapped as SnapshotException.
					t_rgb = t_rgb.getSubimage(xcord, ycord,  iWidth, iHeight);
				}
			}
			
			// Without an xpath argument or a found element, the whole screenshot is saved.
			if(t_rgb == null){
				t_rgb = new BufferedImage(t_image.getWidth(), t_image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D t_g2d = t_rgb.createGraphics();
				t_g2d.drawImage(t_image, 0, 0, Color.WHITE, null);
			}
			
			ImageIO.write(t_rgb, "jpg", t_out);
			return t_out;
		} catch (IOException e) {
			throw new SnapshotException("\t\tsnap " + "file=" + fname + Messages.getString("Snap.2") + " msg =" + e.getMessage());
		}
	}
	
	/**
	 * make a file name.
	 * @param drv WebDriver
	 * @return path of the snapshot file
	 */
	private String makeFileName(WebDriver drv){
		String t_header = "";
		if(arg_map.get("file_header") != null){
			t_header = arg_map.get("file_header").toString() + "!";
		}
		// add command step
		t_header += Tool.replaceB(TestLogger.cmdName(),".","_"); //$NON-NLS-1$ //$NON-NLS-2$
		Date t_date = new Date();
		SimpleDateFormat t_sfmt = new SimpleDateFormat("yyyyMMddhhmmssSSS"); //$NON-NLS-1$
		String f_name = null;
		// get snap folder.
		f_name = PagePlayer.getProperty( "webtest.snap.folder" );
		// Without the property, snapshots go to a "snap" folder under Tool.s_userdir.
		if(f_name == null){
			f_name = Tool.s_userdir + File.separator + "snap";
		}
		f_name = Tool.convert2Alias(f_name);
		File t_snapdir = new File(f_name);
		// mkdir creates only the last folder level, and its result is not checked.
		if(!t_snapdir .exists()){
			t_snapdir.mkdir();
		}
		// Example: file_header "login" and command "a.b" give "login!a_b@" plus the millisecond
		// timestamp, passed through Tool.repairFileName, then ".jpg".
		f_name += File.separator + Tool.repairFileName(t_header + "@" + t_sfmt.format(t_date)) + ".jpg";
		return f_name;
	}
	
	/**
	 * write the message into the exif area of the image with the configured exif command.
	 * @param fin input image file
	 * @param msg message
	 */
	private void addMessage(File fin, Object msg){
		// get exif exec command. 
		if(PagePlayer.getProperty( "webtest.exifcmd" ).length() > 0){
			
			// Parameters are separated by a backslash followed by a comma, e.g.
			// "tool.exe\,-c=$MSG" gives ["tool.exe", "-c=$MSG"]; the first one is the executable.
			String[] t_params = PagePlayer.getProperty( "webtest.exifcmd").split("\\\\,");
			
			File cmd_file = Tool._libfile(t_params[0]);
			if(!cmd_file.exists()){
				Tool.logIfDebug(null, "not found exif_exe=" + cmd_file.getAbsolutePath());
				throw new SnapshotException(t_params[0] + Messages.getString("Snap.11") + msg + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			ArrayList<String> t_cmds = new ArrayList<String>();
			String t_msg = msg.toString();
			// Whitespace and quotes become underscores so the message stays one command argument,
			// e.g. 'a "b"' becomes 'a__b_'.
			t_msg = t_msg.replaceAll("[\\s\"\']", "_");
			if(File.separatorChar == '\\') t_msg = Tool.esq4CMD(t_msg);
			for(int i = 0 ; i < t_params.length ; i++){
				String t_str = t_params[i];
				if(t_str.matches("^.*\\$MSG.*$")){ //$NON-NLS-1$
					t_str = t_str.replace("$MSG", t_msg); //$NON-NLS-1$

					try {
						t_str = new String(t_str.getBytes("ISO-10646-UCS-2"),"ISO-10646-UCS-2");
					} catch (UnsupportedEncodingException e) {
						throw new SnapshotException("Failed to translate '" + t_str + "' to UTF-16." );
					}
				}
				t_cmds.add(t_str);
			}
			String f_name = fin.getAbsolutePath();
			// The image path is always the last argument, quoted on Windows only.
			t_cmds.add(File.separatorChar == '\\' ? "\"" + f_name + "\"" : f_name); //$NON-NLS-1$ //$NON-NLS-2$

			StringBuilder t_result = new StringBuilder();
			int t_res = 0;
			try {
				t_res = Tool.executeCommand(t_result, fin.getParent(), t_cmds.toArray(new String[t_cmds.size()]));
				if(t_res != 0){
					throw new SnapshotException(t_result.toString() + "[\n" + msg + "]");
				}
			} catch (Exception e) {
				throw new SnapshotException(t_result.toString() + "[\n" + msg + "]"); //$NON-NLS-2$
			}
			
			Tool.logIfDebug(null,"succeeded to edit exif area:" + msg);
		}
	}
}
