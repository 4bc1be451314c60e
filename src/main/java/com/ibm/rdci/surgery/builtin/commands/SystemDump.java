/*
 * Requests a system core dump from IBM's com.ibm.jvm.Dump class, looked up by name so nothing
 * links to it at compile time. It first calls triggerDump with an exclusive, prepwalk system
 * request and prints the returned string. If that call fails for any reason, it falls back to the
 * no-argument SystemDump.
 */
package com.ibm.rdci.surgery.builtin.commands;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryConnection;
import com.ibm.rdci.surgery.SurgeryException;
import com.ibm.rdci.surgery.util.Util;

public class SystemDump implements ISurgeryCommand {

	@Override
	public String getDescription() {
		return "IBM JVMs only. Call the com.ibm.jvm.Dump.SystemDump API to request a system core dump (or Dump.triggerDump with request=exclusive if it exists)."; //$NON-NLS-1$
	}

	@Override
	public void run(ISurgeryConnection connection, String[] args) throws SurgeryException {
		try {
			/* Prefer an exclusive triggerDump; fall back to SystemDump if it is unavailable */
			System.out.println(
					Util.invokeStaticString(Class.forName("com.ibm.jvm.Dump"), "triggerDump", //$NON-NLS-1$ //$NON-NLS-2$
							new Class<?>[] { String.class }, "system:request=exclusive+prepwalk")); //$NON-NLS-1$
		} catch (Throwable t1) {
			try {
				Util.invokeStaticObject(Class.forName("com.ibm.jvm.Dump"), "SystemDump"); //$NON-NLS-1$
			} catch (Throwable t2) {
				// The first failure t1 is dropped, and the fallback's failure leaves as an
				// unchecked Error rather than a SurgeryException.
				throw new Error(t2);
			}
		}
	}
}
