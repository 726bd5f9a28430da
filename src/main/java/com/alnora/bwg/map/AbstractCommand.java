/*
 * Base class for commands, with no-op execute overloads that take either no argument or one
 * object.
 */
package com.alnora.bwg.map;

public abstract class AbstractCommand {

	public void execute() {
	}

	public void execute(Object obj) {
	}

}
