/*
 * Shows the MIDlet's name, version and vendor, read from the application properties, on a form
 * whose Back command hands control to the MIDlet's backToHome.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Credit screen: the MIDlet's name, version and vendor as the descriptor gives them.
 */
final class CreditForm extends Form implements CommandListener
{

	private BSMidlet midlet;
	private Command backCommand;

	CreditForm(BSMidlet midletRef)
	{
		super("Credit");

		midlet = midletRef;
		backCommand = new Command("Back", Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);
	}

	final void show()
	{
		// Clears the items from an earlier visit first, so each call leaves exactly three items
		// and repeated visits do not pile them up.
		close();
		append(new StringItem("Name: ", midlet.getAppProperty("MIDlet-Name")));
		append(new StringItem("Version: ", midlet.getAppProperty("MIDlet-Version")));
		append(new StringItem("Vendor: ", midlet.getAppProperty("MIDlet-Vendor")));
	}

	final void close()
	{
		deleteAll();
	}

	public final void commandAction(Command c, Displayable s)
	{
		if(c == backCommand)
		{
			midlet.backToHome();
		}
	}
}
