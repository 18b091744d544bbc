package se.cyvevo.JChat;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.Timer;

/**
* Class representing a client connected to another client. This is the class handling all the communication
* with the client on the other side. When first created the class created sockets and streams and so on and
* then it starts it's own thread listening for input from the client on the other side.
* Different "commands" from the other computer are listened for in this thread and the commands are handled
* appropriately. The commands includes data for updating the screen of this program, changing font, 
* colour and the name in the infobar and so on.
* 
* When the connection has been made the method main.hideWaitDialog is called. It is the ultimate
* indication to the program that the connection is properly made.
* 
* A ping-pong timer has been implemented as a "heart-beat" to the the connection. The timer is created in
* method createTimer and a ping message sent every 5 seconds, if more than ten pings are left unanswered the
* connection will be forced shut. This to prevent multiple zombie-clients in case of failure or physical
* removal of network cable.
*/

public class Client implements Runnable, ActionListener {
	/**
	* String representing the screen-name of the user on the other computer.
	*/
	private String otherName;
	/**
	* Thread handling the listening for commands from the other computer.
	*/
	private Thread t;
	/**
	* Socket handling chat-data
	*/
	private Socket chatSocket;
	/**
	* Socket handling other data (commands and so on).
	*/
	private Socket dataSocket;
	/**
	* The main program.
	*/
	private JChat main;
	/**
	* Streams for the different sockets
	*/
	private BufferedWriter chatOut;
	private BufferedReader chatIn;
	private BufferedInputStream dataIn;
	private BufferedOutputStream dataOut;
	/**
	* Timer handling away-time and away-time on the screen in the main program.
	*/
	private Timer awayTimer;
	/**
	* Timer holding ping-messages
	*/
	private Timer pingPongTimer;
	/**
	* An integer representing the away-time in seconds.
	*/
	private int awayTime = 0; // sekunder.
	/**
	* The first time a new Client object was created
	*/
	private long time = 0;
	/**
	* Boolean-value representing if this client is connected or not
	*/
	private final AtomicBoolean connected = new AtomicBoolean();
	/**
	* Representing if this class has started\accepted the connection or not.
	*/
	private boolean hosting = false;
	/**
	* The beep.wav sound
	*/
	private AudioClip beep;
	/**
	* Number of remaining ping-messages not responded.
	*/
	private final AtomicInteger pings = new AtomicInteger();
	/**
	* Command of disconnectiong.
	*/
	public static final byte QUIT     = -1;
	/**
	* Command of name-change
	*/
	public static final byte NAME     = 0;
	/**
	* Command of away-notification
	*/
	public static final byte AWAY     = 1;
	/**
	* Command of back-notification
	*/
	public static final byte BACK     = 2;
	/**
	* Command of bold-change
	*/
	public static final byte BOLD     = 3;
	/**
	* Command of italic-change
	*/
	public static final byte ITALIC   = 4;
	/**
	* Command of underline-change
	*/
	public static final byte UNDERLINE= 5;
	/**
	* Command of font-change
	*/
	public static final byte FONT     = 6;
	/**
	* Command of fontsize-change
	*/
	public static final byte FONTSIZE = 7;
	/**
	* Command of beep-notification
	*/
	public static final byte BEEP     = 8;
	/**
	* Command of background-colour change
	*/
	public static final byte BGCOLOR  = 9;
	/**
	* Command of text-colour change
	*/
	public static final byte TEXTCOLOR= 10;
	/**
	* Command of ping-messages
	*/
	public static final byte PING	  = 11;
	/**
	* Command of pong-messages
	*/
	public static final byte PONG     = 12;
	/**
	* Initiates the client by first creating the necesseary sockets and streams.
	* After that the there are some initializations etcetera and a new <code>Thread</code> 
	* handling the server-input is created and started. Since this means the connections
	* just have been made and this client is the client it's working as a client is sent to
	* the other computer and it's name to. After that the name of the other client will be 
	* sent from the other client to this client and that will be updated on the GUI.
	* @param main	The "mother-program"
	* @param host	The <code>String</code> representing the IP or FQN where the other computer is.
	* @throws IOException If the connection could not be made; the sockets opened so far are closed.
	*/
	public Client(JChat main, String host) throws IOException {
		try {
			dataSocket = new Socket(host, 7777);
			chatSocket = new Socket(host, 7777);
			time = System.currentTimeMillis();
			connected.set(true);
			this.main = main;
			createStreams();
			awayTimer = new Timer(1000, this);
			beep = Applet.newAudioClip(ClassLoader.getSystemResource("beep.wav"));
			createTimer();
			t = new Thread(this);
			t.start();
			sendName();	
			hosting = false;
			main.hideWaitDialog();
		}
		catch (IOException ioe) {
			System.out.println("Error creating client: " + ioe);
			if (dataSocket != null)
				dataSocket.close();
			if (chatSocket != null)
				chatSocket.close();
			throw ioe;
		}
	}
	/**
	* Creates and starts the timer sending the local hour and minute as a ping every 5 seconds.
	*/
	private void createTimer() {
		pingPongTimer = new Timer(5000, new ActionListener() {
			private byte[] time = new byte[8];
			private Calendar cal = Calendar.getInstance();
			public void actionPerformed(ActionEvent ae) {
				long millis = System.currentTimeMillis();
				cal.setTimeInMillis(millis);
				int hours = cal.get(Calendar.HOUR_OF_DAY);
				int minutes = cal.get(Calendar.MINUTE);
				byte[] hour = packIntToBytes(hours);
				byte[] min = packIntToBytes(minutes);
				for (int i = 0; i < 4; i++) {
					time[i] = hour[i];
					time[i+4] = min[i];
				}
				sendData(PING, time);
				if (pings.incrementAndGet() > 10)
					stop();
			}
		});
		pingPongTimer.start();
	}
	/**
	* This is the standard constructor for this class used when the server has recieved a connection.
	* DataSocket is created to handle the commands and <code>chatSocket</code> to handle the chat-data.
	* After that like when a new <code>Client</code> object are created by the constructor with String
	* in a really small number of lines only some initializations to variables and creation of threads
	* are done.
	* Also to this time a Client object is started and started by the constructor with <code>String</code>
	* the commands and data necessary to update the guis in the different computers aren't exchanged so
	* an indication of what "side" the program is running on is set in the <code>hosting</code> variable.
	* It's true in this case since the program is started with the server as a server providing connection
	* to clients.
	* @param main		The "move-program" with it's gui etcetera
	* @param dataSocket	The socket handling data-commands and informations.
	* @param chatSocket	The socket handling chat and similar.
	*/
	public Client(JChat main, Socket dataSocket, Socket chatSocket) {
		try {
			time = System.currentTimeMillis();
			connected.set(true);
			this.chatSocket = chatSocket;
			this.dataSocket = dataSocket;
			this.main = main;
			createStreams();
			awayTimer = new Timer(1000, this);
			createTimer();
			beep = Applet.newAudioClip(ClassLoader.getSystemResource("beep.wav"));
			t = new Thread(this);
			t.start();
			sendName();
			hosting = true;
		}
		catch (IOException ioe) {
			System.out.println("Error creating client: " + ioe);
		}
	}
	/**
	* Creates the I\O streams. This is where the <code>BufferedWriter</code> ,
	* <code>BufferedReader</code> objects and so on are created so that the
	* communication between the computers can take place.
	* @throws IOException If anything went wrong with creating sockets or streams.
	*/
	private void createStreams() throws IOException {
		chatOut = new BufferedWriter(new OutputStreamWriter(chatSocket.getOutputStream()));
		chatIn = new BufferedReader(new InputStreamReader(chatSocket.getInputStream()));
		dataIn = new BufferedInputStream(dataSocket.getInputStream());
		dataOut = new BufferedOutputStream(dataSocket.getOutputStream());
	}
	/**
	* Tells the other side that the user is away by calling method <code>sendData</code> with the correct values.
	*/
	public void away() {
		sendData(Client.AWAY, new byte[0]);
	}
	/**
	* Tells the other side that the user is back by calling method <code>sendData</code> with the correct values.
	*/
	public void back() {
		sendData(Client.BACK, new byte[0]);
	}
	/**
	* Handles the actioncommands during away-time. Used to show the information about how long an user have
	* been away inthe statusbar. If an hour has passed the hours are shown as well.
	* @param ae	The event that made the method installed.
	*/
	public void actionPerformed(ActionEvent ae) {
		String south = "";
		awayTime++;
		int hours = awayTime/3600;
		int minutes = (awayTime/60)%60;
		int seconds = awayTime%60;
		if (hours > 0) {
			south = otherName + " has been away for " + (hours<10?"0"+Integer.toString(hours):Integer.toString(hours)) + ":" + (minutes<10?"0"+minutes:Integer.toString(minutes)) + ":" + (seconds<10?"0"+seconds:Integer.toString(seconds));
		}
		else {
			south = otherName + " has been away for " + (minutes<10?"0"+Integer.toString(minutes):Integer.toString(minutes)) + ":" + (seconds<10?"0"+Integer.toString(seconds):Integer.toString(seconds));
		}
		main.setInfoText(south);
	}
	/**
	* The run-method that handles all input from the client on the other side. There are two "threads" created
	* by this method. One that handles all sort of commands and the other one that handles chat-data that should
	* be displayed.
	*/
	public void run() {
		new Thread(new Runnable() {
			public void run() {
				byte[] dataLength = new byte[4];
				while (true) {
					try {
						byte[] recievedCmd = readData(5);
						if (recievedCmd[0] == NAME) {
							dataLength[0] = recievedCmd[1];
							dataLength[1] = recievedCmd[2];
							dataLength[2] = recievedCmd[3];
							dataLength[3] = recievedCmd[4];
							int length = unpackIntFromBytes(dataLength);
							byte[] buff = readData(length);
							try {
								otherName = new String(buff, "UTF-16");
								main.setInfoText(otherName);
							}
							catch (UnsupportedEncodingException uee) {
								System.out.println("Problem: " + uee);
								return;
							}
						}
						else if (recievedCmd[0] == AWAY) {
							awayTime = 0;
							awayTimer.start();
						}
						else if (recievedCmd[0] == BACK) {
							awayTimer.stop();
							main.setInfoText(otherName);
						}
						else if (recievedCmd[0] == ITALIC) {
							byte[] buff = readData(1);
							main.setItalic(buff[0]==1);	
						}
						else if (recievedCmd[0] == UNDERLINE) {
							byte[] buff = readData(1);
							main.setUnderline(buff[0]==1);								
						}
						else if (recievedCmd[0] == BOLD) {
							byte[] buff = readData(1);
							main.setBold(buff[0]==1);
						}
						else if (recievedCmd[0] == FONT) {
							dataLength[0] = recievedCmd[1];
							dataLength[1] = recievedCmd[2];
							dataLength[2] = recievedCmd[3];
							dataLength[3] = recievedCmd[4];
							int length = unpackIntFromBytes(dataLength);
							byte[] buff = readData(length);
							try {
								String s = new String(buff, "UTF-8");
								main.setFont(s);
							}
							catch (UnsupportedEncodingException uee) {
								System.out.println("Problem: " + uee);
								return;
							}
						}	
						else if (recievedCmd[0] == FONTSIZE) {
							byte[] buff = readData(1);
							main.setFontSize(buff[0] & 0xff);
						}
						else if (recievedCmd[0] == QUIT) {
							stop();
							connected.set(false);
						}
						else if (recievedCmd[0] == BEEP) {
							main.appendOther(" *BEEP BEEP* ");
							beep.play();
						}
						else if (recievedCmd[0] == BGCOLOR) {
							dataLength[0] = recievedCmd[1];
							dataLength[1] = recievedCmd[2];
							dataLength[2] = recievedCmd[3];
							dataLength[3] = recievedCmd[4];
							int length = unpackIntFromBytes(dataLength);
							byte[] buff = readData(length);
							if (buff.length < 4)
								throw new IOException("Invalid colour data length: " + length);
							main.setBGColor(unpackIntFromBytes(buff));
						}
						else if (recievedCmd[0] == TEXTCOLOR) {
							dataLength[0] = recievedCmd[1];
							dataLength[1] = recievedCmd[2];
							dataLength[2] = recievedCmd[3];
							dataLength[3] = recievedCmd[4];
							int length = unpackIntFromBytes(dataLength);
							byte[] buff = readData(length);
							if (buff.length < 4)
								throw new IOException("Invalid colour data length: " + length);
							main.setTextColor(unpackIntFromBytes(buff));
						}
						else if (recievedCmd[0] == PING) {
							dataLength[0] = recievedCmd[1];
							dataLength[1] = recievedCmd[2];
							dataLength[2] = recievedCmd[3];
							dataLength[3] = recievedCmd[4];
							int length = unpackIntFromBytes(dataLength);
							byte[] buff = readData(length);
							if (buff.length < 8)
								throw new IOException("Invalid ping data length: " + length);
							byte[] hour = new byte[4];
							byte[] min = new byte[4];
							for (int j = 0; j < 4; j++) {
								hour[j] = buff[j];
								min[j] = buff[j+4];
							}
							int hours = unpackIntFromBytes(hour);
							int minutes = unpackIntFromBytes(min);
							main.setOtherTime(hours, minutes);
							sendData(Client.PONG, new byte[0]);
						}
						else if (recievedCmd[0] == PONG) {
							pings.decrementAndGet();
						}
					}
					catch (IOException ioe) {
						System.out.println("IOException: " + ioe);
						stop();
						return;
					}
					Arrays.fill(dataLength, (byte) 0x00);
				}
			}	
		}).start();
		char[] tmp = new char [1];
		try {
			while (true) {
				if (chatIn.read(tmp, 0, 1) == -1) {
					System.out.println("End of stream reached. closing..");
					stop();
					return;
				}
				main.addCharToOther(tmp[0]);
			}
		}
		catch (IOException ioe) {
			System.out.println("IOEXception!: " + ioe);
			stop();
			return;
		}
	}
	/**
	* Reads <code>length</code> bytes of command data from the data stream.
	* @param length	The number of bytes to read: a header, a one-byte value or the length announced by the other computer.
	* @return The bytes read.
	* @throws IOException If the length is negative or the stream ends early.
	*/
	private byte[] readData(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid data length: " + length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = dataIn.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n == -1)
				throw new IOException("End of stream reached while reading data");
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	/**
	* Packs an <code>int</code> to bytes.
	* @param val The <code>int</code> to pack
	* @return The sent <code>int</code> as four bytes. The most significant byte is the last(last index of the array).
	*/
	private byte[] packIntToBytes(int val) {
		byte[] ret = new byte[4];
		ret[0] = (byte) (0x000000ff & val);
		ret[1] = (byte) ((0x0000ff00 & val)>>8);
        	ret[2] = (byte) ((0x00ff0000 & val)>>16);
        	ret[3] = (byte) ((0xff000000 & val)>>24);
        	return ret;
	}
	/**
	* Unpacks an <code>int</code> from four bytes.
	* @param bytes	The bytes constituting the int.
	* @return The <code>int</code> the sent bytes constituted.
	*/
	private int unpackIntFromBytes(byte[] bytes) {
		return (bytes[3]<<24)&0xff000000|
           	(bytes[2]<<16)&0x00ff0000|
            	(bytes[1]<<8)&0x0000ff00|
            	(bytes[0]<<0)&0x000000ff;
	}
	/**
	* Packs a <code>long</code> to bytes.
	* @param val The <code>long</code> to pack
	* @return The sent <code>long</code> as eight bytes. The most significant byte is the last(last index of the array).
	*/
	private byte[] packLongToBytes(long val) {
		byte[] ret = new byte[8];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte)(val&0xffL);
			val = val >>>8;
		}
		return ret;
	}
	/**
	* Unpacks an <code>long</code> from eight bytes.
	* @param bytes	The bytes constituting the long.
	* @return The <code>long</code> the sent bytes constituted.
	*/
	private long unpackLongFromBytes(byte[] bytes) {
		return ((long)(0|bytes[7])<<56)&0xff00000000000000l| // 1111 1111 | 0000 0000 | 0000 0000
           	((long)(0|bytes[6])<<48)&0x00ff000000000000l|
            	((long)(0|bytes[5])<<40)&0x0000ff0000000000l|
            	((long)(0|bytes[4])<<32)&0x000000ff00000000l|
		((long)(0|bytes[3])<<24)&0x00000000ff000000l|
		((long)(0|bytes[2])<<16)&0x0000000000ff0000l|
		((long)(0|bytes[1])<<8 )&0x000000000000ff00l|
            	((long)(0|bytes[0])<<0 )&0x00000000000000ffl;
	}
	/**
	* Sends a new font as byte-array to the other computer. The command sent is {@code FONT} and the infermation is
	* the font-name passed as a <code>String</code>.
	* @param font The name of the new font - must be a <code>String</code>.
	*/
	public void setFont(String font) {
		try {
			sendData(Client.FONT, font.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException uee) {
			System.out.println("Unsuported: " + uee);
		}
	}
	/**
	* Sends a new <code>Color</code> represented as an <code>int</code> to the other computer. The command sent is
	* {@code BGCOLOR} and the infermation is the integer.
	* @param color The colour which is the new background.
	*/
	public void sendBGColor(int color) {
		sendData(Client.BGCOLOR, packIntToBytes(color));
	}
	/**
	* Sends a new <code>Color</code> represented as an <code>int</code> to the other computer. The command sent is
	* {@code TEXTCOLOR} and the infermation is the integer.
	* @param color The colour which is the new text-colour.
	*/
	public void sendTextColor(int color) {
		sendData(Client.TEXTCOLOR, packIntToBytes(color));
	}

	/**
	* Sends the new font-size as a byte-array to the other computer. The command sent is {@code FONTSIZE} and the
	* infermation is the font-size as a single byte.
	* @param size The size of the new font.
	*/
	public void setFontSize(int size) {
		byte[] data = new byte[1];
		data[0] = (byte) size;
		sendData(Client.FONTSIZE, data);
	}
	/**
	* Sends the new fontbold to the other computer. The command sent is {@code BOLD} and the
	* infermation is the fontbold as a single byte.
	* @param bold The new font-bold
	*/
	public void setBold(boolean bold) {
		byte[] data = new byte[1];
		if (bold)
			data[0] = 1;
		else
			data[0] = 0;
		sendData(Client.BOLD, data);
	}
	/**
	* Sends the new font-italic to the other computer. The command sent is {@code ITALIC} and the
	* infermation is the font-italic as a single byte.
	* @param italic The new font-italic
	*/
	public void setItalic(boolean italic) {
		byte[] data = new byte[1];
		if (italic)
			data[0] = 1;
		else
			data[0] = 0;
		sendData(Client.ITALIC, data);
	}
	/**
	* Sends the new font-underline to the other computer. The command sent is {@code UNDERLINE} and the
	* infermation is the font-underline as a single byte.
	* @param underline The new font-underline
	*/
	public void setUnderline(boolean underline) {
		byte[] data = new byte[1];
		if (underline)
			data[0] = 1;
		else
			data[0] = 0;
		sendData(Client.UNDERLINE, data);
	}
	/**
	* Sends a beep to the other side. Sends the command {@code BEEP} and plays it on own computer.
	*/
	public void sendBeep() {
		sendData(Client.BEEP, new byte[0]);
		beep.play();
	}
	/**
	* Sends the name set as preference to the other computer. The command sent is {@code NAME} and following.
	* Passed in the format of bytes is the actual name as a <code>String</code>, encoded as UTF-16.
	*/
	private void sendName() {
		try {
			sendData(Client.NAME, Preferences.userNodeForPackage(this.getClass()).get("name", "Unknown").getBytes("UTF-16"));
		}
		catch (UnsupportedEncodingException uee) {
			System.out.println("Unsuported: " + uee);
		}
	}
	/**
	* Sends a single character to the other side - used to send the chat-text being positioned in the guis.
	* The sent character is represented as a <code>char</code> and is sent without any "command".
	* @param c The char to be sent to the other computer.
	*/
	public void send(char c) {
		char[] tmp = new char[1];
		tmp[0] = c;
		try {
			chatOut.write(tmp, 0, 1);
			chatOut.flush();
		}
		catch (IOException ioe) {
			stop();
			System.out.println("Error sending!" + ioe);
		}
	}
	/**
	* Sends data over the connection to the another connected computer.
	* Consists of two stages. First a command preceding the actual information. The command tells the
	* other computer with which the information should be handled. After the command four bytes representing
	* the lenght of the data are sent as an indication of the length of the information.
	* 
	* After the length <code>n</code> bytes representing the information are sent without any further indication.
	* The other computer already know how many bytes it should receive and acts accordingly.
	* @param command	A byte representing the command concerning the information sent.
	* @param data	A byte array representing the information sent.
	*/
	private synchronized void sendData(byte command, byte[] data) {
		int length = data.length;
		byte[] operation = new byte[5];
		operation[0] = command;
		byte[] n = packIntToBytes(length);
		operation[1] = n[0];
		operation[2] = n[1];
		operation[3] = n[2];
		operation[4] = n[3];
		try {
			dataOut.write(operation, 0, 5);
			if (length > 0)
				dataOut.write(data, 0, length);
			dataOut.flush();
		}
		catch (IOException ioe) {
			System.out.println("Error sending data: " + ioe);
		}
	}
	/**
	* Stops the client by sending the quit command, closing all sockets and streams and then calling the
	* method <code>stop</code> in main.
	*/
	public void stop() {
		if (connected.getAndSet(false)) {
			try {
				pingPongTimer.stop();
				awayTimer.stop();
				sendData(QUIT, new byte[0]);
				dataSocket.close();
				chatSocket.close();
				dataOut.close();
				dataIn.close();
				chatOut.close();
				chatIn.close();
			}
			catch (IOException ioe) {
				System.out.println("IOE during closing: " + ioe);
			}
			main.stop(System.currentTimeMillis() - time);
		}
	}
}
