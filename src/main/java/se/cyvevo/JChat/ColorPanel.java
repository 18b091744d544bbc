package se.cyvevo.JChat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
* Class representing the colorpanels on the gui. When clicked a small dialog is shown that prompts the user
* to select a new colour to the chosen place(text-colour or background-colour).
*/
 
public class ColorPanel extends JPanel implements MouseListener, ActionListener {
	/**
	* Color of the panel itself.
	*/
	private Color myColor;
	/**
	* JChat - the main program
	*/
	private JChat main;
	/**
	* The dialog-window showed..
	*/
	private JDialog choser;
	/**
	* The colour chooser shown in the dialog.
	*/
	private JColorChooser colch;
	/**
	* Creates a colorpanel with the colour <code>myColor</code>
	*/
	public ColorPanel(Color myColor, JChat main) {
		this.myColor = myColor;
		this.main = main;
		super.setPreferredSize(new Dimension(15, 15));
		super.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)));
		addMouseListener(this);
		colch = new JColorChooser(myColor);
		choser = JColorChooser.createDialog(this, "Select Colour", true, colch, this, null);
	}
	/**
	* Paints the colorpanel - main-method in this class.
	* @param g The <code>Graphics</code> object representing the painting surface.
	*/
	public void paintComponent(Graphics g) {
		Color old = g.getColor();
		g.setColor(myColor);
		g.fillRect(0, 0, getSize().width, getSize().height);
		g.setColor(old);
	}
	/**
	* Gets installed when mouse is clicked and shows a colorchooserdialog that handles the change of colour.
	* Called automatically when mouse is clicked.
	* @param me The mouseevent which called the method
	*/
	public void mouseClicked(MouseEvent me) {
		colch.setColor(myColor);
		choser.show();
		
	}
	/**
	* Gets installed when mouse enters the panel.
	* In the mouseEntered we do nothing with this.
	* @param me The mouseevent which called the method
	*/
	public void mouseEntered(MouseEvent me) {}
	/**
	* Gets installed when mouse exits the panel.
	* In the mouseExoted we do nothing with this.
	* @param me The mouseevent which called the method
	*/
	public void mouseExited(MouseEvent me){}
	/**
	* Gets installed when a mousebutton is pressed.
	* In the mousePressed we do nothing with this.
	*/
	public void mousePressed(MouseEvent me) {}
	/**
	* Gets installed when a mousebutton is released.
	* In the mouseReleased we do nothing with this.
	* @param me The mouseevent which called the method
	*/
	public void mouseReleased(MouseEvent me) {}
	/**
	* Gets installed when the user actually pushes the right button to actually change the colour and send the
	* message to the clients.
	*/
	public void actionPerformed(ActionEvent ae) {
		choser.hide();
		myColor = colch.getColor();
		main.changeColor(this);
		repaint();
	}
	/**
	* Gets the colour represented by a <code>Color</code>-object.
	* @return A <code>Color</code> object representing the colour of the panel.
	*/
	public Color getColor() {
		return myColor;
	}
	/**
	* Sets the colour represented by a hexadecimal <code>int</code>
	* @param c The int to "make" the colour from.
	*/
	public void setColor(int c) {
		myColor = new Color(c);
		repaint();
	}
}
