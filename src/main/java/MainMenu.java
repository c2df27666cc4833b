/*
 * Main menu of eight icon entries whose selection is sent by position to the midlet's show
 * methods, with Exit calling midlet.quit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final class MainMenu extends List implements CommandListener
{
	private BSMidlet midlet;
	private Command exitCommand;
	MainMenu(BSMidlet m)
	{
		// With an IMPLICIT list, selecting an entry fires List.SELECT_COMMAND to commandAction.
		super("BanglaSMS",List.IMPLICIT);
		midlet = m;

		// One try covers every append, so if an icon fails to load, that entry and the ones after
		// it are never added and the menu is shorter.
		try
			{
			append("Write Message",Image.createImage("/writemessage.png"));
			append("Inbox", Image.createImage("/inbox.png"));
			append("Draft", Image.createImage("/draft.png"));
			append("Sent", Image.createImage("/sent.png"));
			append("Template", Image.createImage("/template.png"));
			append("Settings", Image.createImage("/settings.png"));
			append("Help", Image.createImage("/help.png"));
			append("Credit", Image.createImage("/credit.png"));

			}
		catch(Exception ex)
		{
			System.out.println("Exception from menulist constructor, most probabbly icon not found");
			ex.printStackTrace();
		}

		exitCommand = new Command("Exit", Command.EXIT, 1);

		addCommand(exitCommand);
		setCommandListener(this); //to listen for events
	}

	public final void commandAction(Command c, Displayable s)
	{

		//---------selected command-------------//
		if (c == List.SELECT_COMMAND)
		{

			// The case numbers must match the append order in the constructor; reordering entries
			// means renumbering these cases.
			switch(getSelectedIndex())
			{
				case 0:
					midlet.showWriteMsg();
					break;
				case 1:
					midlet.showInbox();
					break;
				case 2:
					midlet.showDraft();
					break;

				case 3:
					midlet.showSent();
					break;
				case 4:
					midlet.showTemplate();
					break;
				case 5:
					midlet.showSettings();
					break;
				case 6:
					midlet.showHelp();
					break;
					

                case 7:
					midlet.showCredit();
					break;

                // Covers -1, which getSelectedIndex returns when the list is empty.
                default:
					break;

			}// switch

		}//selected command

//---------Exit Command-------------//

		else if (c == exitCommand)
		{

			midlet.quit();
		}

	}// command action
}
