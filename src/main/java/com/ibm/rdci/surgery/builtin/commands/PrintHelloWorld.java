/*
 * Sends a fixed greeting through the connection, which prints it in the target and forwards it to
 * every open transport.
 */
package com.ibm.rdci.surgery.builtin.commands;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryConnection;
import com.ibm.rdci.surgery.SurgeryException;

/**
 * Sends "Hello World".
 */
public class PrintHelloWorld implements ISurgeryCommand {

	@Override
	public String getDescription() {
		return "Prints Hello World."; //$NON-NLS-1$
	}

	@Override
	public void run(ISurgeryConnection connection, String[] args) throws SurgeryException {
		// The arguments are not read.
		connection.printAndSend("Hello World"); //$NON-NLS-1$
	}
}
