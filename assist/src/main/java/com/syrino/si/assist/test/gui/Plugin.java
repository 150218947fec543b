package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.test.ArgumentIF;
import com.syrino.si.assist.test.AssertIF;
import com.syrino.si.assist.test.TestCaseIF;
import com.syrino.si.assist.test.TestCommandIF;

import java.util.HashMap;

import javax.swing.JMenuItem;

/**
 * Plugin interface
 *
 */
public interface Plugin {
	
	/**
	 * Get the menu item for test command
	 */
	public JMenuItem getMenuItem(String cmdname);
	
	/**
	 * Get menu priority for specified command by cmd-name
	 * @return  >0 : can use as test-command
	 *           0 : depend on input junit.
	 *          -1 : can not use as test-command
	 * @param  t_case 
	 * @param  t_cmd
	 * @param  cmdname
	 */
	public int getPriority(TestCaseIF t_case, TestCommandIF t_cmd, String cmdname);

	/**
	 * init for new instance by command-name
	 * @param  t_cmd
	 */
	public int initCommand(TestCommandIF t_cmd);
	
	/**
	 * init for new instance by arguments
	 * @param  args
	 */
	public void initArguments(ArgumentIF[] args);

	/**
	 * init for new instance by argument
	 * @param  arg
	 * @param  classtype 
	 */
	public void initArgument(ArgumentIF arg, String classtype);

	/**
	 * @return arg-position for VARARGS argument
	 *         0..n : arg-position, -1: no VARARGS
	 */
	public int varArgsPos();
	
	/**
	 * @return true: need assert
	 */
	public boolean hasSubject();
	
	/**
	 * @return true: import assert
	 */
	public boolean hasAssert();
	
	/**
	 * Edit the argument which initalized by command-name
	 * @param  arg
	 * @param  assertion
	 * @param  title 
	 */
	public void editArgument(ArgumentIF arg, AssertIF assertion, String title);

	/**
	 * Edit the extended-command for command
	 * @param  base
	 */
	public TestCommandIF extendCommand(TestCommandIF base);
	
	/**
	 * init new instance for command, if no mehtod specified.
	 * @param  assertion
	 */
	public void initAssert(AssertIF assertion);
	
	/**
	 * Edit the argument which initalized by command-name
	 * @param  assertion
	 * @param  t_cmd
	 */
	public void editAssert(AssertIF assertion, TestCommandIF t_cmd);

	/**
	 * Edit the argument which default properties for selected case.
	 * @param  t_props to edit properties
	 * */
	public void editProperties(HashMap<String, String> t_props);
	

	/**
	 * init the argument which default properties for selected case.
	 * @param  t_props as properties
	 * */
	public void initProperties(HashMap<String, String> t_props);
	

	/**
	 * Counterpart to the init methods; this interface has no other teardown call, so anything the
	 * init and edit calls leave behind has to be released here.
	 */
	public void destroy();
}
