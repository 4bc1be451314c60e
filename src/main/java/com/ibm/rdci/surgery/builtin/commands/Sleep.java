/*
 * Pauses the calling thread for 5000 ms, or for the millisecond count given as the first argument,
 * and logs the start and end to standard output rather than to the connection.
 */
package com.ibm.rdci.surgery.builtin.commands;

import com.ibm.rdci.surgery.ISurgeryConnection;
import com.ibm.rdci.surgery.SurgeryException;
import com.ibm.rdci.surgery.util.IDebugCommand;

public class Sleep implements IDebugCommand {

	private static final int DEFAULT_DURATION = 5000;

	@Override
	public String getDescription() {
		return "Calls Thread.sleep for 5000ms or the number of ms specified on the command line."; //$NON-NLS-1$
	}

	@Override
	public void run(ISurgeryConnection connection, String[] args) throws SurgeryException {
		int amount = DEFAULT_DURATION;
		if (args.length > 0) {
			// This parse sits outside the try, so a non-numeric argument escapes run as a
			// NumberFormatException.
			amount = Integer.parseInt(args[0]);
		}

		try {
			System.out.println("Sleeping for " + amount + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Thread.sleep(amount);
			System.out.println("Done sleeping."); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag that Thread.sleep cleared, so code further up can
				// still see the interruption.
				Thread.currentThread().interrupt();
			}
		}
	}
}
