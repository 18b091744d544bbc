/*
 * Runs a two-pane Swing chat window: the lower pane echoes the user's own keystrokes and the upper
 * pane shows characters arriving from the peer. Each typed character is styled with mAttr,
 * appended locally and sent one at a time through the Client, while incoming characters and style
 * changes arrive through addCharToOther, appendOther and the set* methods, which write into oAttr.
 * A session starts either by hosting, which starts a Server that later hands over a Client through
 * newClient, or by connecting directly; both paths call sendInital and disable the two session
 * menu items until stop enables them again. Window geometry, font and colours are restored from
 * Preferences at start and saved on closing.
 */
package se.cyvevo.JChat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.sourceforge.mlf.metouia.MetouiaLookAndFeel;

/**
 * Listens to its own frame and to the local text pane, so window state changes are reported to the
 * peer and keystrokes are turned into sends.
 */
public class JChat implements KeyListener, WindowListener
	{
	private JFrame window;
	/**
	 * Local pane; it is made non-editable, so text reaches it only through append and remove.
	 */
	private JTextPane mine;
	/**
	 * Peer pane; its text is styled with oAttr.
	 */
	private JTextPane other;
	private JDialog waitForClientD;
	private JLabel waitForClientL;
	private JMenuItem host;
	private JMenuItem connect;
	/**
	 * Declared volatile so a Client set or cleared on one thread is seen by the others; it is null
	 * whenever no session is active, and most handlers return early in that case.
	 */
	private volatile Client client;
	private Server server;
	private JScrollPane otherSP;
	/**
	 * Count of peer characters received while the window is minimized, shown in the title; reset
	 * to 0 on each iconify.
	 */
	private int charstyped=0;
	private boolean minimized = false;
	
	private JLabel otherInfoL;
	private JLabel otherTimeL;
	/**
	 * mAttr styles the user's own text and oAttr the peer's text; changes to either affect only
	 * text inserted afterwards.
	 */
	private SimpleAttributeSet mAttr, oAttr;
	private JToggleButton bold, italic, underline;
	private JComboBox fonts;
	private JSpinner fontSize;
	private ColorPanel textColor, bgColor;
	
	public JChat()
		{
		try
			{
			// Set before any component is created so they all pick up this look and feel; if it
			// fails, both catches leave the default in place.
			UIManager.setLookAndFeel(new MetouiaLookAndFeel());
			}
		catch(UnsupportedLookAndFeelException ueke)
			{
			}
		catch(Exception e)
			{
			}
		
		window = new JFrame("JChat");
		mine = new JTextPane();
		other = new JTextPane();
		otherInfoL = new JLabel();
		otherTimeL = new JLabel();
		mAttr = new SimpleAttributeSet();
		oAttr = new SimpleAttributeSet();
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		otherSP = new JScrollPane(other);
		bold = new JToggleButton("B");
		italic = new JToggleButton("I");
		underline = new JToggleButton("U");
		fonts = new JComboBox();
		// Starts at 10 and allows 8 to 130 in steps of 1.
		fontSize = new JSpinner(new SpinnerNumberModel(10,8,130,1));
		waitForClientL = new JLabel();
		bgColor = new ColorPanel(Color.black, this);
		textColor = new ColorPanel(Color.white, this);
		
		panel.add(otherSP, BorderLayout.CENTER);
		
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridLayout(1,2));
		infoPanel.add(otherInfoL);
		infoPanel.add(otherTimeL);
		otherTimeL.setHorizontalAlignment(JLabel.TRAILING);
		
		panel.add(infoPanel, BorderLayout.NORTH);
		
		
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		StyleConstants.setForeground(mAttr, textColor.getColor());
		StyleConstants.setForeground(oAttr, Color.white);
		other.setBackground(Color.black);
		mine.setBackground(bgColor.getColor());
		// XOR with 0xffffff flips each RGB channel so the caret contrasts with the background,
		// e.g. black 0x000000 gives white 0xffffff.
		int invColor= mine.getBackground().getRGB()^0xffffff;
		mine.setCaretColor(new Color(invColor));
		
		
		JPanel stylePanel = new JPanel();
		stylePanel.setLayout(new FlowLayout(FlowLayout.TRAILING,0,0));
		stylePanel.add(bold);
		stylePanel.add(italic);
		stylePanel.add(underline);
		
		JPanel gapBeforeFonts = new JPanel();
		gapBeforeFonts.setPreferredSize(new Dimension(10,1));
		stylePanel.add(gapBeforeFonts);
		stylePanel.add(fonts);
		JPanel gapBeforeSize = new JPanel();
		gapBeforeSize.setPreferredSize(new Dimension(5,1));
		stylePanel.add(gapBeforeSize);
		stylePanel.add(fontSize);
		
		JPanel gapBeforeColors = new JPanel();
		gapBeforeColors.setPreferredSize(new Dimension(10,1));
		stylePanel.add(gapBeforeColors);

		stylePanel.add(new JLabel("Bg "));
		stylePanel.add(bgColor);
		stylePanel.add(new JLabel("Txt "));
		stylePanel.add(textColor);
		
		JPanel gapAtEnd = new JPanel();
		gapAtEnd.setPreferredSize(new Dimension(5,1));
		stylePanel.add(gapAtEnd);
		
		// The preferred size is read before the 9-point font is set and then shortened by 7
		// pixels, making the toggle buttons flatter than their default height.
		Dimension d = bold.getPreferredSize();
		bold.setFont(new Font("System", Font.BOLD, 9));		
		bold.setPreferredSize(new Dimension(d.width,d.height-7));

		d = italic.getPreferredSize();
		italic.setFont(new Font("System", Font.ITALIC, 9));
		italic.setPreferredSize(new Dimension(d.width,d.height-7));

		d = underline.getPreferredSize();
		underline.setFont(new Font("System", Font.PLAIN, 9));
		underline.setPreferredSize(new Dimension(d.width,d.height-7));
		
		fonts.setFont(new Font("System", Font.PLAIN, 9));
		fontSize.setFont(new Font("System", Font.PLAIN, 9));
		
		// Must run before the preferences are read, because setSelectedItem can only select a
		// family already in the combo.
		createCombo();
		
		window.getContentPane().setLayout(new BorderLayout());
		window.getContentPane().add(stylePanel, BorderLayout.NORTH);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panel, new JScrollPane(mine));
		window.getContentPane().add(split, BorderLayout.CENTER);
		
		other.setEditable(false);
		Caret c = mine.getCaret();
		// Non-editable stops Swing inserting typed text itself, so keyTyped alone controls what
		// appears and is sent; the caret is then made visible again so the user still sees an
		// insertion point.
		mine.setEditable(false);
		c.setVisible(true);
			
		createMenusAndListeners();
		
		mine.addKeyListener(this);
		
		// Non-modal, so host can show it and still go on to start the Server.
		waitForClientD = new JDialog(window,"Waiting for Client", false);
		
		waitForClientD.getContentPane().add(waitForClientL);
		waitForClientD.setSize(275,75);
		
		window.addWindowListener(this);
		
 		Image img = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("icon.png"));
 		// Waits until the icon image is fully loaded before it is set; an interrupt leaves the
 		// frame with no icon.
 		MediaTracker mt = new MediaTracker(window);
 		mt.addImage(img, 0);
 		try
 			{
 			mt.waitForAll();
 			}
 		catch(InterruptedException ie)
 			{
 			img=null;
 			System.out.println("Problem reading img: "+ie);
 			}
 		window.setIconImage(img);
 		
 		// Every key read here is written back in windowClosing; stored colours are the signed ints
 		// from getRGB.
 		Preferences prefs = Preferences.userNodeForPackage(getClass());
 		int xPos = Integer.parseInt(prefs.get("x-pos", "0"));
 		int yPos = Integer.parseInt(prefs.get("y-pos", "0"));
 		int width = Integer.parseInt(prefs.get("width", "450"));
 		int height = Integer.parseInt(prefs.get("height", "300"));
 		
 		// The saved size of the peer scroll pane is applied below as the preferred size of the
 		// peer text pane.
 		int owidth = Integer.parseInt(prefs.get("owidth", "400"));
 		int oheight = Integer.parseInt(prefs.get("oheight", "100"));
 		
 		fonts.setSelectedItem(prefs.get("font","Arial"));
 		fontSize.setValue(new Integer(prefs.get("font-size","10")));
 		
 		textColor.setColor(Integer.parseInt(prefs.get("text-Color", "-1")));
 		bgColor.setColor(Integer.parseInt(prefs.get("bg-Color", "0")));
 		
 		if(prefs.get("name","").length() == 0)
 			{
 			String name = JOptionPane.showInputDialog("No name selected, please type one now", "");
 			// Cancel stores no name, so the peer sees "Unknown" and the next start asks again.
 			if(name != null)
 				prefs.put("name", name);
 			}
 		
 		// Repeated after the preferences are loaded so the stored colours, font and size override
 		// the earlier defaults.
 		mine.setBackground(bgColor.getColor());
 		StyleConstants.setFontFamily(mAttr, fonts.getSelectedItem().toString());
 		StyleConstants.setFontSize(mAttr, ((Integer)fontSize.getValue()).intValue());
 		StyleConstants.setForeground(mAttr, textColor.getColor());
 		
 		other.setPreferredSize(new Dimension(owidth, oheight));
 		
 		window.setSize(width, height);
 		window.setLocation(xPos,yPos);
 		// Showing the frame is queued on the event thread after all setup above is done.
 		SwingUtilities.invokeLater(new Runnable()
 			{
 			public void run()
 				{
 				window.setVisible(true);
 				}
 			});
		}
		
	/**
	 * Fills the font combo with each font family once: families go through a HashSet to drop
	 * duplicates, since many fonts share a family, then are sorted alphabetically before being
	 * added; the last entry of the sorted list is then removed from the combo.
	 */
	private void createCombo()
		{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Font[] list = ge.getAllFonts();
		HashSet fontSet = new HashSet();
		
		for(int i=0;i<list.length;i++)
			fontSet.add(list[i].getFamily());

		Iterator it = fontSet.iterator();

		ArrayList fontList = new ArrayList(fontSet.size());
		while(it.hasNext())
			fontList.add(it.next());
			
		Collections.sort(fontList);
			
		it = fontList.iterator();

		while(it.hasNext())
			fonts.addItem(it.next());

		fonts.removeItemAt(fonts.getItemCount()-1);
		}
	
	/**
	 * Runs on the event thread, so it can be called from a network thread; the title shows how
	 * many peer characters arrived while minimized.
	 */
	public void setTypedChars(final int ammount)
		{
		EventQueue.invokeLater(new Runnable()
			{
			public void run()
				{
				window.setTitle("JChat chars typed: "+ammount);
				}
			});
		}
		
	public void unsetTitle()
		{
		EventQueue.invokeLater(new Runnable()
			{
			public void run()
				{
				window.setTitle("JChat");
				}
			});
		}
		
		
	/**
	 * The leading space keeps the text off the label's left edge.
	 */
	public void setInfoText(final String s)
		{
		EventQueue.invokeLater(new Runnable()
			{
			public void run()
				{
				otherInfoL.setText(" "+s);
				}
			});
		}
		
	/**
	 * Only characters accepted by isPrintable and typed without Alt are echoed and sent; with no
	 * session nothing is shown, because the pane is non-editable.
	 */
	public void keyTyped(KeyEvent ke)
		{
		if(client == null) return;
		
		if(isPrintable(ke.getKeyChar()) && !ke.isAltDown())
			{
			append(ke.getKeyChar());
			client.send(ke.getKeyChar());
			}
		}

	/**
	 * Handles keys that produce no typed character; every branch needs an active session, so
	 * shortcuts do nothing before connecting.
	 */
	public void keyPressed(KeyEvent ke)
		{
		
		if(client == null) return;
		
		if(ke.getKeyCode() == KeyEvent.VK_BACK_SPACE)
			{
			remove();
			// a backspace is transmitted as '\r'
			client.send('\r');
			}
		else if(ke.getKeyCode() == KeyEvent.VK_B && ke.isControlDown())
			{
			// doClick toggles the button and fires its action listener, which updates mAttr and
			// tells the peer; Ctrl-I and Ctrl-U work the same way.
			bold.doClick();
			}
		else if(ke.getKeyCode() == KeyEvent.VK_I && ke.isControlDown())
			{
			italic.doClick();
			}
		else if(ke.getKeyCode() == KeyEvent.VK_U && ke.isControlDown())
			{
			underline.doClick();
			}
		else if(ke.getKeyCode() == KeyEvent.VK_G && ke.isControlDown())
			{
			// The beep marker is only added to the local pane; the peer receives just the beep.
			client.sendBeep();
			append(" *BEEP BEEP!*");
			}
		else if(ke.getKeyCode() == KeyEvent.VK_V && ke.isControlDown())
			{
			// Pastes only plain text; if reading fails the paste is dropped silently, otherwise
			// each character is sent one by one and then the whole string is appended locally,
			// without the isPrintable filter.
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			DataFlavor flavor = DataFlavor.stringFlavor;
			Transferable content = clipboard.getContents(null);
			String clipboardText;
			if(content != null && content.isDataFlavorSupported(flavor))
				{
				try
					{
					clipboardText = (String) content.getTransferData(flavor);
					}
				catch(Exception e)
					{
					return;
					}
				
				if(clipboardText == null)
					return;
				
				for(int i=0;i<clipboardText.length();i++)
					{
					client.send(clipboardText.charAt(i));
					}
					
				append(clipboardText);
				}
			}
		}

	public void keyReleased(KeyEvent ke){}
	
	
	public void windowOpened(WindowEvent we)
		{
		}
		
	/**
	 * Also called by the Exit menu item with null, which works because the event is never read.
	 * Settings are saved first in either case; with a session, a popup asks whether to close after
	 * disconnecting, otherwise the program exits at once.
	 */
	public void windowClosing(WindowEvent we)
		{
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		prefs.put("x-pos", Integer.toString(window.getLocation().x));
		prefs.put("y-pos", Integer.toString(window.getLocation().y));
		prefs.put("width", Integer.toString(window.getSize().width));
		prefs.put("height", Integer.toString(window.getSize().height));
 		prefs.put("owidth", Integer.toString(otherSP.getSize().width));
 		prefs.put("oheight", Integer.toString(otherSP.getSize().height));
 		prefs.put("font", fonts.getSelectedItem().toString());
		prefs.put("font-size", fontSize.getValue().toString());
		
 		prefs.put("text-Color", Integer.toString(textColor.getColor().getRGB()));
 		prefs.put("bg-Color", Integer.toString(bgColor.getColor().getRGB()));
		
		if(client != null)
			{
			JPopupMenu popup = new JPopupMenu();
			JMenuItem closeItem = new JMenuItem("Disconnect and close window");
			JMenuItem keepItem = new JMenuItem("Disconnect and keep window open");
			popup.add(closeItem);
			popup.add(keepItem);
			popup.pack();
			closeItem.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent ae)
					{
					disconnect();
					System.exit(0);
					}
				});
				
			keepItem.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent ae)
					{
					disconnect();
		
					}
				});
			
			// The popup is placed near the frame's top right corner, 30 pixels in from the right
			// edge and 10 pixels above the top.
			popup.show(window, window.getSize().width-30 ,-10);
			}
		else
			{
			System.exit(0);
			}
		}
		
	/**
	 * Stops whichever side exists and clears both references, so later handlers treat the window
	 * as having no session.
	 */
	private void disconnect()
		{
		if(server != null)
			server.stop();
		
		if(client != null)
			client.stop();
		
		server = null;
		client = null;
		}
		
	/**
	 * Entering the minimized state resets the counter and title, sets the flag that makes
	 * appendOther count incoming characters, and reports away to the peer.
	 */
	public void windowIconified(WindowEvent we)
		{
		if(client != null)
			{
			setTypedChars(0);
			minimized=true;
			charstyped=0;
			client.away();
			}
		}
		
	/**
	 * Undoes the minimized state: clears the count title, shows the caret, reports back to the
	 * peer and returns focus to the local pane.
	 */
	public void windowDeiconified(WindowEvent we)
		{
		if(client != null)
			{
			minimized=false;
			unsetTitle();
			mine.getCaret().setVisible(true);
			client.back();
			mine.requestFocusInWindow();
			}
		}
		
	public void windowDeactivated(WindowEvent we)
		{
		if(client != null)
			{
			client.away();
			}
		}
		
	public void windowClosed(WindowEvent we)
		{
		}
		
	public void windowActivated(WindowEvent we)
		{
		if(client != null)
			{
			client.back();
			mine.getCaret().setVisible(true);
			mine.requestFocusInWindow();
			}
		}
	
	
	
	/**
	 * Asks for a host in a dialog whose text field is pre-filled with a default; the field is read
	 * after the dialog closes. An empty entry shows an error, and a Client that fails with
	 * IOException shows a connection error and leaves the menu items enabled.
	 */
	private void connect()
		{
		String s;
		JPanel p = new JPanel();
		p.setLayout(new GridLayout(2,1));
		p.add(new JLabel("What host should the connection be made to?"));
		JTextField host = new JTextField();
		p.add(host);
		host.setText("10.36.3.1");
		JOptionPane.showMessageDialog(window, p, "Connection", JOptionPane.QUESTION_MESSAGE);
		s = host.getText();
		
		if(s != null && s.length() != 0)
			{
			waitForClientD.setTitle("Connecting");
			waitForClientL.setText("Connecting, please wait");
			try
				{
				client = new Client(this,s);
				}
			catch(IOException ioe)
				{
				JOptionPane.showMessageDialog(window, "Could not connect to "+s, "Connection error", JOptionPane.ERROR_MESSAGE);
				return;
				}
			sendInital();
			// this.host is the menu item; the local variable host above is the text field.
			this.host.setEnabled(false);
			connect.setEnabled(false);
			}
		else
			JOptionPane.showMessageDialog(window, "No hostname typed", "No host error", JOptionPane.ERROR_MESSAGE);
		}
		
	/**
	 * Shows the wait dialog with the address from Server.getFQN(), then starts the Server. The
	 * dialog is packed, widened by 30 pixels and centred on the frame: a frame at (100,100) sized
	 * 450x300 has centre (325,250), so a 300x80 dialog goes to (175,210).
	 */
	private void host()
		{
		waitForClientL.setText("<HTML> Waiting for client to connect   "+"<BR> Client should connect to:    "+"<BR>"+Server.getFQN()+"   ");
		waitForClientD.pack();
		Dimension dim = waitForClientD.getPreferredSize();
		waitForClientD.setSize(new Dimension(dim.width+30,dim.height));
		
		int xPos = window.getLocation().x +  window.getSize().width/2;
		int yPos =  window.getLocation().y + window.getSize().height/2;
		
		xPos -= waitForClientD.getPreferredSize().width/2;
		yPos -= waitForClientD.getPreferredSize().height/2;
		
		waitForClientD.setLocation(xPos,yPos);
		
		waitForClientD.show();
		host.setEnabled(false);
		connect.setEnabled(false);
		
		server = new Server(this);
		server.start();
		}
	
	/**
	 * Sends the current font, size, background and text colour so the peer can style this side's
	 * text from the start; client must already be set.
	 */
	public void sendInital()
		{
		client.setFont(fonts.getSelectedItem().toString());
		client.setFontSize(((Integer)fontSize.getValue()).intValue());
		client.sendBGColor(mine.getBackground().getRGB());
		client.sendTextColor(textColor.getColor().getRGB());
		}
		
	public void hideWaitDialog()
		{
		waitForClientD.hide();
		}
		
	/**
	 * A '\r' from the peer means backspace and deletes its last character; anything else is
	 * appended.
	 */
	public void addCharToOther(char c)
		{
		if(c == '\r')
			removeOther();
		else
			appendOther(c);
		}
		
	/**
	 * Accepts the Client from the hosting side only once; a second one ends the program with
	 * status -1.
	 */
	public void newClient(Client c)
		{
		if(client == null)
			{
			client = c;
			sendInital();
			}
		else
			{
			System.out.println("Error! Trying to set new client over existing client!");
			System.exit(-1);
			}
		}
		
	/**
	 * Inserts at the end with the current mAttr and moves the caret after it, so the caret stays
	 * at the end of the text.
	 */
	private void append(char c)
		{
		try
			{
			StyledDocument sd = mine.getStyledDocument();
			sd.insertString(sd.getLength(),String.valueOf(c), mAttr);
			
			Caret caret = mine.getCaret();
			caret.setVisible(true);
			mine.setCaretPosition(sd.getLength());
			
			}
		catch(BadLocationException ble)
			{
			System.out.println("BadLocation: "+ble);
			}
		}
		
		
	private void append(String c)
		{
		try
			{
			StyledDocument sd = mine.getStyledDocument();
			sd.insertString(sd.getLength(),c, mAttr);
			
			Caret caret = mine.getCaret();
			caret.setVisible(true);
			mine.setCaretPosition(sd.getLength());
			
			}
		catch(BadLocationException ble)
			{
			System.out.println("BadLocation: "+ble);
			}
		}	
		
	/**
	 * Before inserting it checks whether the view is within two unit increments of the bottom, and
	 * only then scrolls to the bottom afterwards, so a user who scrolled up to read is not pulled
	 * back down.
	 */
	private void appendOther(char c)
		{
		try
			{
			StyledDocument sd = other.getStyledDocument();
			JScrollBar bar = otherSP.getVerticalScrollBar();
			System.out.println("bar: "+bar.getValue()+" max: "+bar.getMaximum()+" extent: "+bar.getModel().getExtent()+"  incr: "+bar.getUnitIncrement(1));
			boolean scrollDown = false;
			if(bar.getValue()+2*bar.getUnitIncrement(1) >= bar.getMaximum()-bar.getModel().getExtent())
				scrollDown = true;
			sd.insertString(sd.getLength(),String.valueOf(c), oAttr);
			
			if(scrollDown)
				{
				System.out.println("kalle!");
				bar.setValue(bar.getMaximum());
				}
				
			otherSP.repaint();
			
			if(minimized)
				{
				charstyped++;
				setTypedChars(charstyped);
				}
			}
		catch(BadLocationException ble)
			{
			System.out.println("BadLocation: "+ble);
			}
		}	
	/**
	 * Scrolls only if the view was exactly at the bottom. The scroll is queued on the event thread
	 * so it runs after the insert has updated the scroll bar maximum.
	 */
	public void appendOther(String c)
		{
		try
			{
			StyledDocument sd = other.getStyledDocument();
			final JScrollBar bar = otherSP.getVerticalScrollBar();
			boolean scrollDown = false;
			if(bar.getValue()+bar.getModel().getExtent() >= bar.getMaximum())
				scrollDown = true;
			sd.insertString(sd.getLength(),c, oAttr);
			
			if(scrollDown)
				{
				EventQueue.invokeLater(new Runnable()
					{
					public void run()
						{
						bar.setValue(bar.getMaximum());
						}
					});
				
				}
			
			otherSP.repaint();
			if(minimized)
				{
				charstyped+=c.length();
				setTypedChars(charstyped);
				}
			}
		catch(BadLocationException ble)
			{
			System.out.println("BadLocation: "+ble);
			}
		}
		
	/**
	 * Deletes the last character of the local pane; on an empty pane the offset is -1, and the
	 * resulting BadLocationException is printed.
	 */
	private void remove()
		{
		try
			{
			StyledDocument sd = mine.getStyledDocument();
			sd.remove(sd.getLength()-1, 1);
			mine.setCaretPosition(sd.getLength());
			}
		catch(BadLocationException ble)
			{
			System.out.println("BadLocation: "+ble);
			}
		}
		
	/**
	 * Same as remove for the peer pane, and also scrolls that pane to the bottom.
	 */
	private void removeOther()
		{
		try
			{
			StyledDocument sd = other.getStyledDocument();
			sd.remove(sd.getLength()-1, 1);
			JScrollBar bar = otherSP.getVerticalScrollBar();
			bar.setValue(bar.getMaximum());
			}
		catch(BadLocationException ble)
			{
			System.out.println("BadLocation: "+ble);
			}
		}
		
	/**
	 * These setters change only oAttr, so they affect peer text received afterwards, not text
	 * already shown.
	 */
	public void setBold(boolean b)
		{
		StyleConstants.setBold(oAttr, b);
		}
	
	public void setItalic(boolean b)
		{
		StyleConstants.setItalic(oAttr, b);
		}
		
	public void setUnderline(boolean b)
		{
		StyleConstants.setUnderline(oAttr, b);
		}
	
	public void setFont(String f)
		{
		StyleConstants.setFontFamily(oAttr, f);
		}
	
	public void setFontSize(int i)
		{
		StyleConstants.setFontSize(oAttr, i);
		}
	
	/**
	 * The panel is compared by identity against the two colour panels; any other panel is ignored.
	 * Each change is applied locally and sent to the peer only during a session.
	 */
	public void changeColor(ColorPanel cp)
		{
		if(cp == bgColor)
			{
			mine.setBackground(bgColor.getColor());
			int invColor= mine.getBackground().getRGB()^0xffffff;
			mine.setCaretColor(new Color(invColor));
			if(client != null)
				client.sendBGColor(mine.getBackground().getRGB());
			}
		else if(cp == textColor)
			{
			StyleConstants.setForeground(mAttr, textColor.getColor());
			if(client != null)
				client.sendTextColor(textColor.getColor().getRGB());
			}
		}
	
	public void setBGColor(int c)
		{
		other.setBackground(new Color(c));
		}
	
	public void setTextColor(int c)
		{
		StyleConstants.setForeground(oAttr, new Color(c));
		}
	
	/**
	 * Pads hours and minutes to two digits, e.g. h=9, m=5 shows "Local time: 09:05".
	 */
	public void setOtherTime(int h, int m)
		{
		otherTimeL.setText("Local time: "+
			(h<10 ? "0"+h : Integer.toString(h))+
			":"+
			(m<10 ? "0"+m : Integer.toString(m)));
		}
	
	/**
	 * diff is in milliseconds. For 3725000 ms: s=3725, min=62, h=1, then s%=60 gives 5 and min%=60
	 * gives 2, so "1:2:5" is shown, without zero padding. Clearing client first makes a second
	 * call do nothing.
	 */
	public void stop(long diff)
		{
		if(client != null)
			{
			long s=diff/1000;
			long min=s/60;
			long h=min/60;
			
			s %= 60;
			min %= 60;
			
			client = null;
			host.setEnabled(true);
			connect.setEnabled(true);
			JOptionPane.showMessageDialog(window, "Chat session lasted \n"+h+":"+min+":"+s, "Chat ended", JOptionPane.INFORMATION_MESSAGE);
			System.out.println("Chat lasted: "+h+":"+min+":"+s);
			}
		}
	
	private void createMenusAndListeners()
		{
		JMenuBar menuBar = new JMenuBar();
	
		JMenu file = new JMenu("File");
		host = new JMenuItem("Host a chat");
		connect = new JMenuItem("Connect to a chat");
		JMenuItem exit = new JMenuItem("Exit");
		file.add(host);
		file.add(connect);
		file.add(exit);
		menuBar.add(file);
	
		// Also gives the underline button an Alt-U mnemonic, beside the Ctrl-U handled in
		// keyPressed.
		underline.setMnemonic(KeyEvent.VK_U);
	
		// Each style control updates mAttr, tells the peer during a session, and returns focus to
		// the local pane so typing continues there.
		bold.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ae)
				{
				StyleConstants.setBold(mAttr, bold.isSelected());
				if(client != null)
					client.setBold(bold.isSelected());
				mine.requestFocusInWindow();
				}
			});
	
		italic.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ae)
				{
				StyleConstants.setItalic(mAttr, italic.isSelected());
				if(client != null)
					client.setItalic(italic.isSelected());
				mine.requestFocusInWindow();
				}
			});
	
		underline.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ae)
				{
				StyleConstants.setUnderline(mAttr, underline.isSelected());
				if(client != null)
					client.setUnderline(underline.isSelected());
				mine.requestFocusInWindow();
				}
			});
	
		fonts.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ae)
				{
				StyleConstants.setFontFamily(mAttr, fonts.getSelectedItem().toString());
				if(client != null)
					client.setFont(fonts.getSelectedItem().toString());
				mine.requestFocusInWindow();
				}
			});
	
		// Unlike the buttons and the combo, the spinner does not return focus to the local pane.
		fontSize.addChangeListener(new ChangeListener()
			{
			public void stateChanged(ChangeEvent ce)
				{
				StyleConstants.setFontSize(mAttr, ((Integer)fontSize.getValue()).intValue());
				if(client != null)
					client.setFontSize(((Integer)fontSize.getValue()).intValue());
				}
			});
	
		window.setJMenuBar(menuBar);
	
		host.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ae)
				{
				host();
				}
			});

		connect.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ae)
				{
				connect();
				}
			});
		exit.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ae)
				{
				windowClosing(null);
				}
			});
	
		}
	
	/**
	 * Space and '\n' are accepted before the category checks because space is a SPACE_SEPARATOR
	 * and '\n' a control character, and both of those would return false. Any category not listed,
	 * such as other control characters, also returns false.
	 */
	private boolean isPrintable(char c)
		{
		int type = Character.getType(c);
	
		if(c == ' ')
			return true;
		else if(c == '\n')
			return true;
		else if(type == Character.COMBINING_SPACING_MARK)
			return true;
		else if(type == Character.CONNECTOR_PUNCTUATION)
			return true;
		else if(type == Character.CURRENCY_SYMBOL)
			return true;
		else if(type == Character.DASH_PUNCTUATION)
			return true;
		else if(type == Character.DECIMAL_DIGIT_NUMBER)
			return true;
		else if(type == Character.ENCLOSING_MARK)
			return true;
		else if(type == Character.END_PUNCTUATION)
			return true;
		else if(type == Character.FINAL_QUOTE_PUNCTUATION)
			return true;
		else if(type == Character.FORMAT)
			return false;
		else if(type == Character.INITIAL_QUOTE_PUNCTUATION)
			return true;
		else if(type == Character.LETTER_NUMBER)
			return true;
		else if(type == Character.LINE_SEPARATOR)
			return true;
		else if(type == Character.LOWERCASE_LETTER)
			return true;
		else if(type == Character.MATH_SYMBOL)
			return true;
		else if(type == Character.MODIFIER_LETTER)
			return true;
		else if(type == Character.MODIFIER_SYMBOL)
			return true;
		else if(type == Character.NON_SPACING_MARK)
			return true;
		else if(type == Character.OTHER_LETTER)
			return true;
		else if(type == Character.OTHER_NUMBER)
			return true;
		else if(type == Character.OTHER_PUNCTUATION)
			return true;
		else if(type == Character.OTHER_SYMBOL)
			return true;
		else if(type == Character.PARAGRAPH_SEPARATOR)
			return false;
		else if(type == Character.PRIVATE_USE)
			return false;
		else if(type == Character.SPACE_SEPARATOR)
			return false;
		else if(type == Character.START_PUNCTUATION)
			return true;
		else if(type == Character.SURROGATE)
			return false;
		else if(type == Character.TITLECASE_LETTER)
			return true;
		else if(type == Character.UNASSIGNED)
			return false;
		else if(type == Character.UPPERCASE_LETTER)
			return true;
	
		return false;
		}
	
	/**
	 * The constructor builds and shows the whole window; after that the program runs on the Swing
	 * event thread.
	 */
	public static void main(String[] args)
		{
		System.out.println("Starting JChat...");
		new JChat();
		
		}
	}
