import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;

public class MessageApplet extends Applet implements Runnable 
{
	
	int width, height; // Variables that store the width and height of the applet
	private int position; // value of horizontal position of the message
	private int step = 2;
	private Thread thread; // Thread used for animation
	private int delay = 50; // animation speed
	Image offScreenBuffer; // Offscreen buffer image for double buffering
	Font font; // Font used for drawing the message
	String message = "No string loaded..."; // The message to display
	private int messageWidth = 0; // total horizontal width of message

	public void init()
	{
		setLayout(new GridLayout(1,1));
	}
        
    public void start() 
    {
		width = this.getBounds().width;
		height = this.getBounds().height;
		
		// Read parameters from HTML page
		readParameters();
		
		// Set the font used for drawing the message
		font = new Font("Serif", Font.BOLD, height*3/5);
		
		// Compute the width of the message (in order to scroll	the message across the applet)
		Graphics g = getGraphics();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		// The text restarts at the right edge only once position reaches -messageWidth, so the whole
		// message has left the view.
		messageWidth = fm.stringWidth(message);
		
		// Compute the step
		step = fm.getWidths()[32] / 4;
		// Index 32 is the space character, so the scroll step is a quarter of a space width,
		// floored at 2 pixels: a 10-pixel space gives 2, a 20-pixel space gives 5.
		step = step <= 2 ? 2 : step;
		// Release the graphics context used for measuring
		g.dispose();
		
		// initialize the initial position of the message to the right hand side of the window
		position = this.getBounds().width; 
		
		// Start the thread			
		if (thread == null) 
		{
			thread = new Thread(this);
			thread.start();
		}
    }
	
	// Method called when the applet is stopped
	public void stop() 
	{
		thread = null;
	}

	// Method called when the applet is destroyed
	public void destroy() 
	{
		thread = null;
	}

	// Run method, this method is called when the thread is started by call to thread.start()
	public void run() 
	{
		// stop and destroy set thread to null and start sets a fresh one, so this loop ends after the
		// current sleep once this thread is no longer the one that start set last.
		while (thread == Thread.currentThread()) 
		{
			try 
			{
				// Update horizontal position of the message
				position -= step; 	
				
				// Restart from the right once the message has scrolled out of view
				if (position <= -messageWidth) 
					position = width; 	
										
				// Paint the new image
				repaint(); 
				
				// sleep during <delay> ms
				Thread.sleep(delay); 		 
			} 
			catch (InterruptedException e) 
			{
				System.out.println("Thread interuppted: " + e);
			}
		}
	}

	// Read parameters from HTML page
	private void readParameters() 
	{
		try 
		{
			String messageParameter = getParameter("MESSAGE");
			if (messageParameter != null)
				message = messageParameter;
			// MESSAGE is read first, so a missing or non-numeric SPEED keeps the loaded message
			// and the default 50 ms delay.
			delay = (new Integer(getParameter("SPEED"))).intValue();
		} 
		catch (Exception e) 
		{
			System.out.println("Error in loading parameters");
		}
	}

	// Method called in order to repaint the screen. First draws in the offScreenBuffer then sends the offScreenBuffer to the screen (double buffering technique)
	public void update(Graphics g) 
	{
		// create the offScreenBuffer to be used for double buffering
		if (offScreenBuffer == null || offScreenBuffer.getWidth(this) != width || offScreenBuffer.getHeight(this) != height)
            offScreenBuffer = createImage(width,height);
            
        // call the paint method in order to perform the drawing in the offScreenBuffer
        Graphics bufferGraphics = offScreenBuffer.getGraphics();
        paint(bufferGraphics);
        bufferGraphics.dispose();
    
        // put the offScreenBuffer on the screen
		g.drawImage(offScreenBuffer, 0, 0, this);
	}

	// draws the message in the offScreenBuffer
	public void paint(Graphics g) 
	{
		super.paint(g);
		
		// Fill the applet with white and draw a black border around it
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.black);
		// drawRect covers width + 1 pixels, so width - 1 keeps the border inside the applet.
		g.drawRect(0, 0, width - 1, height - 1);
		
		// The font is 3/5 of the height and the baseline sits at 3/4; a 40-pixel applet gives a
		// 24-point font on baseline 30.
		g.setFont(font);
		// draw the message at current position
		g.drawString(message, position, height * 3/4);		
	}
}
