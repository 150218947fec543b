package com.syrino.si.assist.test.web;

import org.openqa.selenium.NotFoundException;

/**
 * <p> exception when taking a snapshot fails. </p>
 *
 */
public class SnapshotException extends NotFoundException {

	/**
	 * constructor
	 * @param msg error message
	 */
	public SnapshotException(String msg) {
		// Subclassing Selenium's NotFoundException lets handlers for that type also catch snapshot
		// failures.
		super(msg);
	}
	
}
