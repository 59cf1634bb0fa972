package com.t4l.action;

/**
 * Code run after an action is done or undone (see Action.addActionHook()).
 */
public interface ActionHook {

	/**
	 * @param action the action just done or undone; its getState() tells which.
	 */
	public void run(Action action);
}
