package se.cyvevo.JChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.sourceforge.mlf.metouia.MetouiaLookAndFeel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two JChat windows in this JVM, one hosting and one connecting over loopback port 7777, driven
 * through their menus, keys and dialogs. Surefire points the preferences at target/prefs.
 */
public class JChatTest
	{
	private static volatile long lastWindowEvent;
	static
		{
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> lastWindowEvent = System.currentTimeMillis(),
			AWTEvent.WINDOW_EVENT_MASK | AWTEvent.WINDOW_FOCUS_EVENT_MASK);
		}
	
	private Preferences prefs = Preferences.userNodeForPackage(JChat.class);
	private JChat a, b;
	
	@Before
	public void setUp() throws Exception
		{
		prefs.clear();
		prefs.put("name", "Tester");
		}
	
	@After
	public void tearDown() throws Exception
		{
		if(a != null && get(a, "client") != null)
			endChat();
		edt(() ->
			{
			for(Window w : Window.getWindows())
				w.dispose();
			return null;
			});
		}
	
	@Test
	public void startAsksForANameAndRestoresTheStoredWindow() throws Exception
		{
		prefs.remove("name");
		String family = family(1);
		prefs.put("x-pos", "30");
		prefs.put("y-pos", "40");
		prefs.put("width", "500");
		prefs.put("height", "350");
		prefs.put("owidth", "420");
		prefs.put("oheight", "120");
		prefs.put("font", family);
		prefs.put("font-size", "14");
		prefs.put("text-Color", Integer.toString(Color.yellow.getRGB()));
		prefs.put("bg-Color", Integer.toString(Color.blue.getRGB()));
		
		// Cancel stores no name and the window still opens.
		Thread start = new Thread(() -> b = new JChat());
		start.start();
		click(find(dialog("Input"), AbstractButton.class, "Cancel"));
		start.join(15000);
		await("window shown", () -> ((JFrame) get(b, "window")).isShowing());
		assertNull(prefs.get("name", null));
		
		start = new Thread(() -> a = new JChat());
		start.start();
		JOptionPane ask = find(dialog("Input"), JOptionPane.class, null);
		assertEquals("No name selected, please type one now", ask.getMessage());
		edt(() ->
			{
			find(ask, JTextField.class, null).setText("Carol");
			find(ask, AbstractButton.class, "OK").doClick();
			return null;
			});
		start.join(15000);
		
		assertEquals("Carol", prefs.get("name", ""));
		assertTrue(UIManager.getLookAndFeel() instanceof MetouiaLookAndFeel);
		JFrame window = (JFrame) get(a, "window");
		await("window shown", () -> window.isShowing());
		assertEquals(16, window.getIconImage().getWidth(null));
		assertEquals(new Rectangle(30, 40, 500, 350), window.getBounds());
		assertEquals(new Dimension(420, 120), ((JTextPane) get(a, "other")).getPreferredSize());
		assertEquals(family, ((JComboBox) get(a, "fonts")).getSelectedItem());
		assertEquals(14, ((JSpinner) get(a, "fontSize")).getValue());
		assertEquals(Color.yellow, ((ColorPanel) get(a, "textColor")).getColor());
		assertEquals(Color.blue, ((JTextPane) get(a, "mine")).getBackground());
		}
	
	@Test
	public void hostWaitsForTheClientAndSendsItsStyle() throws Exception
		{
		a = new JChat();
		b = new JChat();
		choose(a, "fontSize", 24);
		pickColour(a, "bgColor", Color.red);
		menu(a, "Host a chat");
		JDialog wait = dialog("Waiting for Client");
		assertTrue(find(wait, JLabel.class, null).getText().contains(Server.getFQN()));
		assertFalse(item(a, "Host a chat").isEnabled());
		assertFalse(item(a, "Connect to a chat").isEnabled());
		
		menu(b, "Connect to a chat");
		answerHost("localhost");
		awaitClients();
		await("wait dialog hidden", () -> !wait.isShowing());
		await("host's background on the peer", () -> ((JTextPane) get(b, "other")).getBackground().equals(Color.red));
		awaitStyle(b, StyleConstants.FontSize, 24);
		type(a, "x");
		AttributeSet at = charAt(b, "other", "x");
		assertEquals(24, StyleConstants.getFontSize(at));
		assertEquals(Color.white, StyleConstants.getForeground(at));
		
		// Stopping a server that waits for a client frees the port.
		endChat();
		menu(a, "Host a chat");
		dialog("Waiting for Client");
		((Server) get(a, "server")).stop();
		await("port free", () ->
			{
			try(ServerSocket free = new ServerSocket(7777))
				{
				return true;
				}
			catch(IOException ioe)
				{
				return false;
				}
			});
		}
	
	@Test
	public void connectNeedsAHostAndSendsItsStyle() throws Exception
		{
		a = new JChat();
		b = new JChat();
		// No host typed, and no host listening yet.
		String[][] errors = {{"", "No host error", "No hostname typed"}, {"localhost", "Connection error", "Could not connect to localhost"}};
		for(String[] e : errors)
			{
			menu(b, "Connect to a chat");
			answerHost(e[0]);
			assertEquals(e[2], closeDialog(e[1]));
			assertNull(get(b, "client"));
			assertTrue(item(b, "Connect to a chat").isEnabled());
			}
		
		choose(b, "fontSize", 18);
		pickColour(b, "bgColor", Color.green);
		chat();
		assertFalse(item(b, "Host a chat").isEnabled());
		assertFalse(item(b, "Connect to a chat").isEnabled());
		await("client's background on the host", () -> ((JTextPane) get(a, "other")).getBackground().equals(Color.green));
		awaitStyle(a, StyleConstants.FontSize, 18);
		type(b, "y");
		assertEquals(18, StyleConstants.getFontSize(charAt(a, "other", "y")));
		}
	
	@Test
	public void eachSideShowsThePeersName() throws Exception
		{
		pair();
		await("names", () -> label(a, "otherInfoL").equals(" Tester") && label(b, "otherInfoL").equals(" Tester"));
		
		// A peer whose name command arrives in two parts, and whose command stream then ends.
		endChat();
		menu(a, "Host a chat");
		dialog("Waiting for Client");
		try(Socket data = new Socket("localhost", 7777); Socket chat = new Socket("localhost", 7777))
			{
			byte[] name = "Raw".getBytes("UTF-16");
			OutputStream out = data.getOutputStream();
			out.write(new byte[] {Client.NAME, (byte) name.length});
			out.flush();
			// Gives the first part time to be read on its own.
			Thread.sleep(300);
			out.write(new byte[] {0, 0, 0});
			out.write(name);
			out.flush();
			awaitLabel(a, " Raw");
			data.shutdownOutput();
			closeDialog("Chat ended");
			}
		}
	
	@Test
	public void typedBackspacedAndPastedTextShowsOnBothSides() throws Exception
		{
		pair();
		type(a, "Hi there\n");
		awaitText("Hi there\n");
		key(a, KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED, 0);
		awaitText("Hi there");
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(" pasted"), null);
		key(a, KeyEvent.KEY_PRESSED, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_DOWN_MASK);
		awaitText("Hi there pasted");
		}
	
	@Test
	public void onlyPrintableCharsWithoutAltAreSentAndBackspaceOnNothingIsHarmless() throws Exception
		{
		pair();
		key(a, KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED, 0);
		type(a, "\u00a0\t\u0007\u2029");
		key(a, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'q', KeyEvent.ALT_DOWN_MASK);
		type(a, "o k");
		awaitText("o k");
		}
	
	@Test
	public void styleTogglesFontAndSizeReachThePeer() throws Exception
		{
		pair();
		key(a, KeyEvent.KEY_PRESSED, KeyEvent.VK_B, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_DOWN_MASK);
		key(a, KeyEvent.KEY_PRESSED, KeyEvent.VK_I, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_DOWN_MASK);
		key(a, KeyEvent.KEY_PRESSED, KeyEvent.VK_U, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_DOWN_MASK);
		awaitStyle(b, StyleConstants.Underline, true);
		type(a, "x");
		AttributeSet at = charAt(b, "other", "x");
		assertTrue(StyleConstants.isBold(at) && StyleConstants.isItalic(at) && StyleConstants.isUnderline(at));
		
		// Alt+U is the underline mnemonic; its typed 'u' is dropped.
		key(a, KeyEvent.KEY_PRESSED, KeyEvent.VK_U, KeyEvent.CHAR_UNDEFINED, KeyEvent.ALT_DOWN_MASK);
		key(a, KeyEvent.KEY_RELEASED, KeyEvent.VK_U, KeyEvent.CHAR_UNDEFINED, KeyEvent.ALT_DOWN_MASK);
		key(a, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'u', KeyEvent.ALT_DOWN_MASK);
		String family = family(2);
		choose(a, "fonts", family);
		choose(a, "fontSize", 130);
		awaitStyle(b, StyleConstants.FontSize, 130);
		type(a, "y");
		for(JChat side : new JChat[] {a, b})
			{
			at = charAt(side, side == a ? "mine" : "other", "xy");
			assertTrue(StyleConstants.isBold(at) && StyleConstants.isItalic(at));
			assertFalse(StyleConstants.isUnderline(at));
			assertEquals(family, StyleConstants.getFontFamily(at));
			assertEquals(130, StyleConstants.getFontSize(at));
			}
		}
	
	@Test
	public void chosenColoursApplyLocallyAndOnThePeer() throws Exception
		{
		pair();
		pickColour(a, "bgColor", Color.red);
		await("background", () -> ((JTextPane) get(b, "other")).getBackground().equals(Color.red));
		assertEquals(Color.red, ((JTextPane) get(a, "mine")).getBackground());
		pickColour(a, "textColor", Color.green);
		awaitStyle(b, StyleConstants.Foreground, Color.green);
		type(a, "z");
		assertEquals(Color.green, StyleConstants.getForeground(charAt(b, "other", "z")));
		assertEquals(Color.green, StyleConstants.getForeground(charAt(a, "mine", "z")));
		}
	
	@Test
	public void ctrlGBeepsOnBothSides() throws Exception
		{
		pair();
		key(a, KeyEvent.KEY_PRESSED, KeyEvent.VK_G, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_DOWN_MASK);
		awaitPane(a, "mine", " *BEEP BEEP!*");
		awaitPane(b, "other", " *BEEP BEEP* ");
		assertNotNull(AudioSystem.getAudioFileFormat(ClassLoader.getSystemResource("beep.wav")));
		}
	
	@Test
	public void minimisingReportsAwayCountsTimeAndCharsThenBack() throws Exception
		{
		pair();
		window(a, WindowEvent.WINDOW_ICONIFIED);
		awaitLabel(b, " Tester has been away for 00:01");
		awaitLabel(b, " Tester has been away for 00:02");
		type(b, "abc");
		await("title", () -> ((JFrame) get(a, "window")).getTitle().equals("JChat chars typed: 3"));
		setInt(get(b, "client"), "awayTime", 3599);
		awaitLabel(b, " Tester has been away for 01:00:00");
		window(a, WindowEvent.WINDOW_DEICONIFIED);
		awaitLabel(b, " Tester");
		assertEquals("JChat", ((JFrame) get(a, "window")).getTitle());
		}
	
	@Test
	public void heartbeatShowsThePeersTimeAndTooManyUnansweredPingsEndTheChat() throws Exception
		{
		pair();
		await("local time", () -> ((JLabel) get(b, "otherTimeL")).getText().equals("Local time: "+new SimpleDateFormat("HH:mm").format(new Date())));
		AtomicInteger pings = (AtomicInteger) get(get(a, "client"), "pings");
		await("pong", () -> pings.get() == 0);
		pings.set(10);
		assertTrue(chatEnded().get(0).startsWith("Chat session lasted"));
		}
	
	@Test
	public void exitStoresTheWindowAndDisconnectsBothSides() throws Exception
		{
		pair();
		String family = family(1);
		edt(() ->
			{
			((JFrame) get(a, "window")).setBounds(60, 70, 520, 360);
			((JComboBox) get(a, "fonts")).setSelectedItem(family);
			((JSpinner) get(a, "fontSize")).setValue(16);
			((ColorPanel) get(a, "textColor")).setColor(Color.cyan.getRGB());
			((ColorPanel) get(a, "bgColor")).setColor(Color.magenta.getRGB());
			return null;
			});
		menu(a, "Exit");
		JPopupMenu[] popup = new JPopupMenu[1];
		await("close popup", () ->
			{
			for(Object e : MenuSelectionManager.defaultManager().getSelectedPath())
				if(e instanceof JPopupMenu)
					popup[0] = (JPopupMenu) e;
			return popup[0] != null;
			});
		assertNotNull(find(popup[0], AbstractButton.class, "Disconnect and close window"));
		click(find(popup[0], AbstractButton.class, "Disconnect and keep window open"));
		for(String s : chatEnded())
			assertTrue(s, s.startsWith("Chat session lasted"));
		
		assertEquals("60", prefs.get("x-pos", ""));
		assertEquals("70", prefs.get("y-pos", ""));
		assertEquals("520", prefs.get("width", ""));
		assertEquals("360", prefs.get("height", ""));
		assertEquals(Integer.toString(((Component) get(a, "otherSP")).getHeight()), prefs.get("oheight", ""));
		assertEquals(family, prefs.get("font", ""));
		assertEquals("16", prefs.get("font-size", ""));
		assertEquals(Integer.toString(Color.cyan.getRGB()), prefs.get("text-Color", ""));
		assertEquals(Integer.toString(Color.magenta.getRGB()), prefs.get("bg-Color", ""));
		assertTrue(((JFrame) get(a, "window")).isShowing());
		}
	
	@Test
	public void anEndedChatStopsTheAwayClockAndANewChatCanFollow() throws Exception
		{
		pair();
		window(b, WindowEvent.WINDOW_ICONIFIED);
		awaitLabel(a, " Tester has been away for 00:01");
		endChat();
		String last = label(a, "otherInfoL");
		Thread.sleep(2500);
		assertEquals(last, label(a, "otherInfoL"));
		for(JChat side : new JChat[] {a, b})
			{
			assertTrue(item(side, "Host a chat").isEnabled());
			assertTrue(item(side, "Connect to a chat").isEnabled());
			}
		chat();
		type(b, "!");
		awaitPane(a, "other", "!");
		}
	
	// Helpers
	
	private void pair() throws Exception
		{
		a = new JChat();
		b = new JChat();
		chat();
		}
	
	/** a hosts, b connects to localhost. */
	private void chat() throws Exception
		{
		menu(a, "Host a chat");
		dialog("Waiting for Client");
		menu(b, "Connect to a chat");
		answerHost("localhost");
		awaitClients();
		}
	
	private void awaitClients() throws Exception
		{
		await("both clients", () -> get(a, "client") != null && get(b, "client") != null);
		}
	
	private void answerHost(String host) throws Exception
		{
		JDialog d = dialog("Connection");
		edt(() ->
			{
			find(d, JTextField.class, null).setText(host);
			find(d, AbstractButton.class, "OK").doClick();
			return null;
			});
		}
	
	/** Stops a's client as its heartbeat would, and closes the dialogs of both sides. */
	private void endChat() throws Exception
		{
		Client c = (Client) get(a, "client");
		new Thread(() -> c.stop()).start();
		chatEnded();
		}
	
	/** Waits for the "Chat ended" dialogs of both sides, closes them and returns their messages. */
	private List<String> chatEnded() throws Exception
		{
		List<String> messages = new ArrayList<String>();
		while(messages.size() < 2)
			messages.add(closeDialog("Chat ended"));
		return messages;
		}
	
	/** Waits for the message dialog, presses its OK, waits for it to close and returns its message. */
	private String closeDialog(String title) throws Exception
		{
		JDialog d = dialog(title);
		String message = find(d, JOptionPane.class, null).getMessage().toString();
		click(find(d, AbstractButton.class, "OK"));
		await("dialog closed", () -> !d.isShowing());
		return message;
		}
	
	private void pickColour(JChat c, String panel, Color colour) throws Exception
		{
		ColorPanel p = (ColorPanel) get(c, panel);
		SwingUtilities.invokeLater(() -> p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
		JDialog d = dialog("Select Colour");
		edt(() ->
			{
			find(d, JColorChooser.class, null).setColor(colour);
			find(d, AbstractButton.class, "OK").doClick();
			return null;
			});
		}
	
	/** The i-th font family in the order of the font list. */
	private String family(int i)
		{
		List<String> names = new ArrayList<String>();
		for(Font f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts())
			if(!names.contains(f.getFamily()))
				names.add(f.getFamily());
		Collections.sort(names);
		return names.get(i);
		}
	
	/**
	 * Style commands and typed chars travel on different sockets, so a test waits for the style
	 * to arrive before it types.
	 */
	private void awaitStyle(JChat c, Object key, Object value) throws Exception
		{
		await("peer style "+key+" "+value, () -> value.equals(((AttributeSet) get(c, "oAttr")).getAttribute(key)));
		}
	
	private void type(JChat c, String s) throws Exception
		{
		for(char ch : s.toCharArray())
			key(c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ch, 0);
		}
	
	private void key(JChat c, int id, int code, char ch, int modifiers) throws Exception
		{
		JTextPane mine = (JTextPane) get(c, "mine");
		edt(() ->
			{
			mine.dispatchEvent(new KeyEvent(mine, id, System.currentTimeMillis(), modifiers, code, ch));
			return null;
			});
		}
	
	/**
	 * Waits a second past the last window or focus event first, so that no late activation
	 * reports the window back while a test has it away.
	 */
	private void window(JChat c, int id) throws Exception
		{
		await("windows to settle", () -> System.currentTimeMillis()-lastWindowEvent > 1000);
		JFrame w = (JFrame) get(c, "window");
		edt(() ->
			{
			w.dispatchEvent(new WindowEvent(w, id));
			return null;
			});
		}
	
	private void awaitText(String s) throws Exception
		{
		awaitPane(b, "other", s);
		assertEquals(s, text(((JTextPane) get(a, "mine")).getStyledDocument()));
		}
	
	private void awaitPane(JChat c, String pane, String s) throws Exception
		{
		await(pane+" to read '"+s+"'", () -> text(((JTextPane) get(c, pane)).getStyledDocument()).equals(s));
		}
	
	private void awaitLabel(JChat c, String s) throws Exception
		{
		await("label to read '"+s+"'", () -> label(c, "otherInfoL").equals(s));
		}
	
	/**
	 * Waits until the pane ends with s and returns the attributes of its last char, read under
	 * the document's lock since the remote pane is written from the socket's thread.
	 */
	private AttributeSet charAt(JChat c, String pane, String s) throws Exception
		{
		StyledDocument sd = ((JTextPane) get(c, pane)).getStyledDocument();
		AttributeSet[] at = new AttributeSet[1];
		await(pane+" to end with '"+s+"'", () ->
			{
			sd.render(() ->
				{
				if(text(sd).endsWith(s))
					at[0] = sd.getCharacterElement(sd.getLength()-1).getAttributes();
				});
			return at[0] != null;
			});
		return at[0];
		}
	
	private static String text(StyledDocument sd)
		{
		try
			{
			return sd.getText(0, sd.getLength());
			}
		catch(BadLocationException ble)
			{
			throw new AssertionError(ble);
			}
		}
	
	private String label(JChat c, String label) throws Exception
		{
		return ((JLabel) get(c, label)).getText();
		}
	
	private JMenuItem item(JChat c, String text) throws Exception
		{
		JMenu file = ((JFrame) get(c, "window")).getJMenuBar().getMenu(0);
		for(int i=0;i<file.getItemCount();i++)
			if(file.getItem(i).getText().equals(text))
				return file.getItem(i);
		throw new AssertionError("No menu item "+text);
		}
	
	private void menu(JChat c, String text) throws Exception
		{
		click(item(c, text));
		}
	
	/** Clicked later on the event thread, since the click may open a modal dialog. */
	private void click(AbstractButton button)
		{
		SwingUtilities.invokeLater(() -> button.doClick());
		}
	
	private void choose(JChat c, String control, Object value) throws Exception
		{
		Object o = get(c, control);
		edt(() ->
			{
			if(o instanceof JSpinner)
				((JSpinner) o).setValue(value);
			else
				((JComboBox) o).setSelectedItem(value);
			return null;
			});
		}
	
	private JDialog dialog(String title) throws Exception
		{
		JDialog[] found = new JDialog[1];
		await("dialog "+title, () ->
			{
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					found[0] = (JDialog) w;
			return found[0] != null;
			});
		return found[0];
		}
	
	private static <T extends Component> T find(Container c, Class<T> type, String text)
		{
		for(Component child : c.getComponents())
			{
			if(type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if(child instanceof Container)
				{
				T t = find((Container) child, type, text);
				if(t != null)
					return t;
				}
			}
		return null;
		}
	
	private static void await(String what, Callable<Boolean> condition) throws Exception
		{
		long end = System.currentTimeMillis()+15000;
		while(!edt(condition))
			{
			if(System.currentTimeMillis() > end)
				fail("Timed out waiting for "+what);
			Thread.sleep(50);
			}
		}
	
	private static <T> T edt(Callable<T> call) throws Exception
		{
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
		}
	
	private static Object get(Object o, String name) throws Exception
		{
		return field(o, name).get(o);
		}
	
	private static void setInt(Object o, String name, int value) throws Exception
		{
		field(o, name).setInt(o, value);
		}
	
	private static Field field(Object o, String name) throws Exception
		{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
		}
	}
