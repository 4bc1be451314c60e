/*
 * A SurgeryException with a message only; its own class name is what shows in the client's error
 * output.
 */
package com.ibm.rdci.surgery.builtin.commands;

import com.ibm.rdci.surgery.SurgeryException;

/**
 * The exception that ThrowException throws.
 */
public class CustomException1 extends SurgeryException {
	private static final long serialVersionUID = 1L;

	public CustomException1(String message) {
		super(message);
	}
}
