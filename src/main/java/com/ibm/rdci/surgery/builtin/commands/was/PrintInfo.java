/*
 * Prints the WebSphere server's full name and ASID value. It finds
 * com.ibm.websphere.runtime.ServerName among the classes the connection's Instrumentation reports
 * as loaded, then calls that class's static getters by reflection. If the class is absent, it
 * sends a notice instead; any error becomes a SurgeryException.
 */
package com.ibm.rdci.surgery.builtin.commands.was;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryConnection;
import com.ibm.rdci.surgery.SurgeryException;
import com.ibm.rdci.surgery.util.Util;

import java.lang.instrument.Instrumentation;

public class PrintInfo implements ISurgeryCommand {

	@Override
	public String getDescription() {
		return "Print WAS Information"; //$NON-NLS-1$
	}

	@Override
	public void run(ISurgeryConnection connection, String[] args) throws SurgeryException {
		try {
			Instrumentation inst = connection.getInstrumentation();
			@SuppressWarnings("rawtypes")
			Class[] allClasses = inst.getAllLoadedClasses();

			// WebSphere-specific logic, fail gracefully if unable to find classes
			Class<?> serverName = Util.findClass(allClasses, "com.ibm.websphere.runtime.ServerName"); //$NON-NLS-1$
			if (serverName != null) {
				connection.printAndSend("Full Name: " + Util.invokeStaticString(serverName, "getFullName")); //$NON-NLS-1$ //$NON-NLS-2$
				connection.printAndSend("ASID: " + Util.invokeStaticInt(serverName, "getAsid")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				connection.printAndSend("Could not find ServerName class"); //$NON-NLS-1$
			}

		} catch (Throwable t) {
			throw new SurgeryException(t);
		}
	}
}
