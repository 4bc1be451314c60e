package com.ibm.rdci.surgery.builtin.commands;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryConnection;
import com.ibm.rdci.surgery.SurgeryException;

/**
 * Sends the process ID of the target JVM.
 */
public class GetPID implements ISurgeryCommand {

	/**
	 * The process ID of the current JVM.
	 */
	public static long getCurrentPID() {
		// ProcessHandle needs Java 9 or later.
		return ProcessHandle.current().pid();
	}

	@Override
	public String getDescription() {
		return "Prints the process ID."; //$NON-NLS-1$
	}

	@Override
	public void run(ISurgeryConnection connection, String[] args) throws SurgeryException {
		// Appending "" turns the long into decimal text, e.g. 12345 becomes "12345".
		connection.printAndSend(getCurrentPID() + ""); //$NON-NLS-1$
	}
}
