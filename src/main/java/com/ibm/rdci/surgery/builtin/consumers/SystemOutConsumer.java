/*
 * Transport consumer that prints each received message to standard output through its string form.
 * It reports a processing error by writing the failing command name to standard error, followed by
 * the throwable's stack trace.
 */
package com.ibm.rdci.surgery.builtin.consumers;

import com.ibm.rdci.surgery.ISurgeryTransportConsumer;

import java.io.Serializable;

public class SystemOutConsumer implements ISurgeryTransportConsumer {

	@Override
	public void receive(Serializable message) {
		System.out.println(message);
	}

	@Override
	public String getDescription() {
		return "Prints received messages to System.Out."; //$NON-NLS-1$
	}

	@Override
	public void handleError(String command, Throwable t) {
		System.err.println("Error processing " + command); //$NON-NLS-1$
		t.printStackTrace();
	}

}
