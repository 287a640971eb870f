package se.welratro.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Show a gradient on a JPanel
 * 
 * <br/>
 * Uses gradients written from top left corner to bottom left corner. Uses the panel background color
 * and computes a gradient with darker() color.<br/>
 * 
 */
public class GradientPanel extends JPanel {
	
	/**
	 * When opaque, paints a vertical gradient from the background color to a darker shade, then
	 * lets the children paint over it.
	 */
	protected void paintComponent(Graphics g) {
		// A non-opaque panel gets only the default painting and no gradient.
		if (!isOpaque()) {
			super.paintComponent(g);
			return;
		}
		Graphics2D g2d = (Graphics2D)g;
		
		/* Get the width and height */
		int width = getWidth();
		int height = getHeight();
		
		/* Get panel's background color */
		Color colorOne = getBackground();
		
		/* Generate a darker color for the gradient */
		Color colorTwo = colorOne.darker();
		
		/* 
		 * Gradient paint for a vertical gradient from the top
		 * to the bottom.
		 */
		GradientPaint colorGradient = new GradientPaint(0, 0, colorOne, 
				0, height, colorTwo);
		
		/* Set the new paint for the Graphics2D object */
		g2d.setPaint(colorGradient);
		
		/* Fill the whole panel with the gradient */
		g2d.fillRect(0, 0, width, height);
		
		/* Set the panel non-opaque, so its children can show up */
		setOpaque(false);
		
		/* Call to super's paintComponent() will paint children */
		super.paintComponent(g);
		
		/* Set the panel opaque again */
		setOpaque(true);
	}

}
