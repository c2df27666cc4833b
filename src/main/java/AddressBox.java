/*
 * Collects a destination phone number for a message built elsewhere, then either hands that
 * message to the midlet for sending or shows an alert. The constructor stores the midlet and
 * message, and registers Back, Send and itself as listener. commandAction sends Back to the
 * midlet's write screen and runs Send through a length check first.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AddressBox extends TextBox implements CommandListener
{

	Command backCommand,sendCommand;

	BSMidlet midlet;
	
	SmsMessage message;
	
	public AddressBox(BSMidlet m, SmsMessage sms)
	{
		super("Address:","",20,TextField.PHONENUMBER); //creates textbox with title,defaultvalue,maxchar=max length,constraints=phone number
		midlet = m;
		message = sms;
		backCommand = new Command("Back",Command.BACK,2);
		sendCommand = new Command("Send",Command.OK,1);
		
	    addCommand(backCommand);
		addCommand(sendCommand);


		setCommandListener(this); //to listen for events
	}

	public final void commandAction(Command c,Displayable s)
	{

		try{
			if(c == backCommand)
			{
				midlet.showScreen(midlet.writeScreen);
			}
			else if (c==sendCommand)
			{
				// The check is only on length: an entry of 7 or more characters passes, while a
				// 6-digit entry gets the alert; the PHONENUMBER constraint already limits which
				// characters can be typed.
				if(isValidNumber(this.getString()))
				{
					// The address is set only after the check passes, so a rejected entry leaves
					// the message untouched.
					message.address = this.getString();
					midlet.sendTextMessage(message);
				}
				else 
				{
				
					Alert a = new Alert("BanglaSMS","Invalid phone number !!",null,AlertType.INFO);
					a.setTimeout(Alert.FOREVER);
					Displayable current = Display.getDisplay(midlet).getCurrent();
				    // Passing the current screen as the next displayable brings the user back to
				    // this box once the FOREVER alert is dismissed.
				    Display.getDisplay(midlet).setCurrent(a,current);
				}
				
			} 
		} 
		catch(Exception ex) 
		{ 
			ex.printStackTrace(); 
		}
		
	}//end method
	
	private static boolean isValidNumber(String number)
	{
		
		final int minNumberLength = 7; 
		
		if(number.length()>=minNumberLength)
		{ 
			return true;
		}
		else return false;
		
	}
}
