import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Splash screen;//class to display an image plus display platform info in the constructor

final class SplashCanvas extends Canvas implements Runnable
{

	private final BSMidlet midlet;

	private Image splashImage; //if null then not displayed

	/**
	 * dismiss is synchronized and checks this flag, so showHome runs only once even if the timer
	 * and a key press race.
	 */
	private volatile boolean dismissed = false;

	public String platform = System.getProperty("microedition.platform");

	SplashCanvas(BSMidlet m){
		midlet = m;
		try {
		// If loading fails, splashImage stays null, and paint then never calls midlet.startThread.
		splashImage = Image.createImage("/BanglaSMS.png");
		}
		catch (Exception e) {}
		
		new Thread(this).start();// setup a time based dismissal
	}

	public final void run()//sets a time based dismissal
	{

		synchronized (this)
		{
			try
			{
				// Nothing in this class calls notify, so the wait ends after 3 seconds or on
				// interrupt.
				this.wait(3000); //waits for a max of 3 seconds then wakes up
			}
			catch (InterruptedException e) {}
		}
		dismiss();

	}

	public final void paint(Graphics g)
	{//displays the logo and the platform information
		int width = getWidth(),height = getHeight();//get dimensions

		g.setColor(0xffffff);//WHITE
		g.fillRect(0,0,width,height);//white background

		g.setColor(0xff0000);//RED
		//draw the logo only on the first paint
		if(splashImage != null)
		{
			g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);
			// Clearing the image means the logo is drawn, and startThread called, only on the
			// first paint.
			splashImage = null;

			// start the main thread
			midlet.startThread();
		}

		//print out platform id below logo
		if(platform != null)
		{
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));//set medium font
			
			String v = "";

			int yIncr = Font.getDefaultFont().getHeight();//determine height of text
			g.drawString(v,width / 2,yIncr,Graphics.HCENTER | Graphics.TOP);//display

			g.setColor(0x000000);//BLACK

			// The TOP anchor at height minus one line height places the platform text's top one
			// default-font line above the bottom edge.
			g.drawString(platform,width / 2,height - yIncr,Graphics.HCENTER | Graphics.TOP);

		}
		else { System.out.print("Splash Screen Image not found"); }
	}

	/**
	 * Any key dismisses the splash early.
	 */
	public final void keyPressed(int code){dismiss();}	//dismiss on key event

	private synchronized void dismiss()//dismiss display and show the home screen, if not already dismissed
	{
		if(!dismissed)
		{
			dismissed = true;
			midlet.showHome();
		}
	}

}
