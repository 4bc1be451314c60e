/*
 * One instance serves one side. On the client, openClient binds a loopback ServerSocket, and
 * receive accepts the agent's connection and reads objects. On the agent, openAgent connects to
 * that port, retrying, and send writes objects. The port found by openClient reaches the agent
 * through the shared CommandLineArguments.
 */
package com.ibm.rdci.surgery.builtin.transports;

import com.ibm.rdci.surgery.ISurgeryTransport;
import com.ibm.rdci.surgery.util.CommandLineArguments;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Sends serialized Java objects over a loopback socket that the client listens on.
 */
public class SocketTransport implements ISurgeryTransport {
	private ServerSocket serverSocket;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	@Override
	public String getDescription() {
		return "Sends messages as serialized Java objects over a socket on the loopback address."; //$NON-NLS-1$
	}

	@Override
	public void openClient(CommandLineArguments args) throws IOException {
		// The next port up is tried while one is taken; the agent is told the port through -socket.
		while (serverSocket == null) {
			try {
				// A backlog of 1 queues the agent's single connection until receive accepts it.
				serverSocket = new ServerSocket(args.StartingSocket, 1, InetAddress.getLoopbackAddress());
			} catch (BindException e) {
				args.StartingSocket++;
			}
		}
	}

	@Override
	public void openAgent(CommandLineArguments args) throws IOException {
		// i counts attempts: with a retry count of 3, the first two failures sleep and the third
		// is thrown; a count of 1 or less throws on the first failure.
		for (int i = 1; socket == null; i++) {
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), args.StartingSocket);
			} catch (IOException e) {
				if (i >= args.TransportRetryCount) {
					throw e;
				}
				try {
					Thread.sleep(args.TransportRetryWaitTime);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		// Only an output stream is made here; its stream header is what the client's
		// ObjectInputStream waits for.
		out = new ObjectOutputStream(socket.getOutputStream());
	}

	@Override
	public synchronized void send(Serializable message) throws IOException {
		out.writeObject(message);
		out.flush();
	}

	@Override
	public Serializable receive() throws IOException, ClassNotFoundException {
		// The first call waits for the agent to connect.
		if (in == null) {
			socket = serverSocket.accept();
			in = new ObjectInputStream(socket.getInputStream());
		}
		return (Serializable) in.readObject();
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
		if (serverSocket != null) {
			serverSocket.close();
		}
	}
}
