/*
 * Always fails: run ignores its arguments and throws a CustomException1 with a fixed message, and
 * getDescription names that exception's class.
 */
package com.ibm.rdci.surgery.builtin.commands;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryConnection;
import com.ibm.rdci.surgery.SurgeryException;

/**
 *
 * Simple command that throws a custom exception.
 *
 *
 */
public class ThrowException implements ISurgeryCommand {

	@Override
	public String getDescription() {
		return "Throws an instance of " + CustomException1.class.getCanonicalName(); //$NON-NLS-1$
	}

	@Override
	public void run(ISurgeryConnection connection, String[] args) throws SurgeryException {
		// run declares only SurgeryException, so CustomException1 must be a SurgeryException
		// subtype or an unchecked exception.
		throw new CustomException1("SurgeryAgent error"); //$NON-NLS-1$
	}
}
