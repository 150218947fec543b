package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * A step done by hand in the browser (a captcha, an OS dialog...). The element, when given, is
 * brought into view, then a dialog shows "value" (or "message") and waits for OK.
 */
public class UseHand extends PageAction {

	@Override
	public boolean isAutomatic() {
		return false;
	}

	@Override
	protected void doCore(WebDriver drv, WebElement elm) {
		Object t_msg = arg_map.get("value");
		if (t_msg == null) {
			t_msg = arg_map.get("message");
		}
		String t_text = Messages.getString("UseHand.0") + (t_msg == null ? "" : "\n" + t_msg.toString());
		// Cancel, or no screen to ask on, fails the step.
		if (GraphicsEnvironment.isHeadless()
				|| JOptionPane.showConfirmDialog(null, t_text, Messages.getString("UseHand.1"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			throw new NotFoundException("\t\thand " + Messages.getString("UseHand.2") + (getTarget() != null ? getTarget() : String.valueOf(t_msg)));
		}
	}
}
