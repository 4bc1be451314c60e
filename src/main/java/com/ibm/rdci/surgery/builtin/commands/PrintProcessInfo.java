/*
 * Reports the JVM's current date, default time zone and daylight-saving status, then the shell's
 * ulimit output on non-Windows hosts, then every environment variable and every system property.
 * Each item goes over the connection as its own line with the command prefix. A failure to run the
 * ulimit shell is reported on the connection, and the command carries on with the rest.
 */
package com.ibm.rdci.surgery.builtin.commands;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryConnection;
import com.ibm.rdci.surgery.SurgeryException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class PrintProcessInfo implements ISurgeryCommand {
	private static final String PREFIX = "PrintProcessInfo: "; //$NON-NLS-1$

	/**
	 * All output goes through this method, so every line sent by this command carries PREFIX.
	 */
	private void println(ISurgeryConnection conn, String message) {
		conn.printAndSend(PREFIX + message);
	}

	@Override
	public String getDescription() {
		return "Prints Date and TimeZone information, ulimits, envars, and system properties."; //$NON-NLS-1$
	}

	@Override
	public void run(ISurgeryConnection connection, String[] args) throws SurgeryException {
		TimeZone tz = TimeZone.getDefault();

		println(connection, "Current Date= " + new Date().toString()); //$NON-NLS-1$
		println(connection, "Time Zone ID=" + tz.getID() + ", Name=" + tz.getDisplayName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		println(connection, "Curently " + (tz.inDaylightTime(new Date()) ? "in " : "not in ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "daylight-savings time."); //$NON-NLS-1$

		// os stays empty when os.name matches none of windows, linux or mac, so such hosts still
		// take the ulimit branch below.
		String os = ""; //$NON-NLS-1$
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			os = "windows"; //$NON-NLS-1$
		}

		else if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			os = "linux"; //$NON-NLS-1$
		}

		else if (System.getProperty("os.name").toLowerCase().indexOf("mac") > -1) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			os = "mac"; //$NON-NLS-1$
		}

		if (!os.equals("windows")) { //$NON-NLS-1$

			StringBuilder sb = new StringBuilder();
			try {
				// ulimit is a shell builtin rather than a standalone program, so it has to run
				// through sh -c.
				Process p = Runtime.getRuntime().exec(new String[] { "sh", "-c", "ulimit -a" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				InputStream inp = p.getInputStream();
				try {
					Reader in = new InputStreamReader(inp);
					try {
						int ch;
						// Only standard output is read, one char at a time, until the stream ends
						// when the shell exits.
						while ((ch = in.read()) != -1) {
							sb.append((char) ch);
						}
					} finally {
						in.close();
					}
				} finally {
					inp.close();
					// Also closes the process's other streams.
					p.destroy();
				}
			} catch (Exception e) {
				println(connection, "Could not execute ulimit -a: " + e.getLocalizedMessage()); //$NON-NLS-1$
				e.printStackTrace();
			}
			// Runs even after a failure, so the line can show "Ulimits: " with partial or empty
			// output.
			println(connection, "Ulimits: " + sb.toString()); //$NON-NLS-1$

		}

		Map<String, String> env = System.getenv();
		for (String envName : env.keySet()) {
			println(connection, "System environment variable " + envName + " = " + env.get(envName)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		Properties systemProps = System.getProperties();
		for (Map.Entry<Object, Object> prop : systemProps.entrySet()) {
			println(connection, "System property " + prop.getKey() + " = " + prop.getValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

}
