/*
 * Triggers a javacore in the target by calling the static no-argument JavaDump method
 * reflectively, turning any failure into a SurgeryException.
 */
package com.ibm.rdci.surgery.builtin.commands;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryConnection;
import com.ibm.rdci.surgery.SurgeryException;
import com.ibm.rdci.surgery.util.Util;

/**
 * Requests a javacore through the IBM JVM dump API.
 */
public class JavaDump implements ISurgeryCommand {

	@Override
	public String getDescription() {
		return "IBM JVMs only. Call the com.ibm.jvm.Dump.JavaDump API to request a javacore."; //$NON-NLS-1$
	}

	@Override
	public void run(ISurgeryConnection connection, String[] args) throws SurgeryException {
		try {
			// The class is looked up by name at run time, so in a JVM without it Class.forName
			// throws ClassNotFoundException, which is wrapped and reported under JavaDump.
			Util.invokeStaticObject(Class.forName("com.ibm.jvm.Dump"), "JavaDump"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable t) {
			throw new SurgeryException(t);
		}
	}
}
