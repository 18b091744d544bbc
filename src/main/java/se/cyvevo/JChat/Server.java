package se.cyvevo.JChat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
* Class representing the server of the chatprogram. Runs on its own and creates a new <code>ServerSocket</code>
* upon port 7777 on which clients can connect. The method accept() is blocking so the server waits.
* When a connection are successfully made two sockets are accepted and a new <code>Client</code> created
* with the sockets.
* After closing the servetsocket the class will end it's job.
*/

public class Server implements Runnable {
	/**
	* Thread implementing accept()
	*/
	private Thread t;
	/**
	* The socket accepting connections
	*/
	private ServerSocket server;
	/**
	* The JChat-program
	*/
	private JChat main;
	/**
	* Starts a new server on port 7777.
	* @param main The main-program to update whenever a new connection is created.
	*/
	public Server(JChat main) {
		try {
			server = new ServerSocket(7777);
			this.main = main;
		}
		catch (IOException ioe) {
			System.out.println("IO-problem: " + ioe);
			System.exit(-1);
		}	
	}
	/**
	* Starts the new <code>Server</code> created by constructing a Thread from this class.
	* The running of the thread is a seperate method called <code>run()</code> implemented for that reason.
	*/
	public void start() {
		t = new Thread(this);
		t.start();
	}
	/**
	* Gets the FQN of this computer, the IP is not returned- only the FQN!
	* @return The FQN as a <code>String</code>
	*/
	public static String getFQN() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (IOException ioe) {
			return "Unknown";
		}
	}
	/**
	* Working method for the server.
	*/
	public void run() {
		try {
			Socket dataSocket = server.accept();
			Socket chatSocket = server.accept();
			main.newClient(new Client(main, dataSocket, chatSocket));
			main.hideWaitDialog();
		}
		catch (IOException ioe) {
			if (server.isClosed())
				return;
			System.out.println("IO-prob: " + ioe);
			System.exit(-1);
		}
		try {
			server.close();
		}
		catch (IOException ioe) {
			System.out.println("IO problems closing socket: " + ioe);
		}
	}
	/**
	* Stops the server by interrupting the thread and closing the socket, which ends a waiting accept().
	*/
	public void stop() {
		t.interrupt();
		try {
			server.close();
		}
		catch (IOException ioe) {
			System.out.println("IO problems closing socket: " + ioe);
		}
	}
}
