import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window and drives it as a user does.
 */
final class Phone
{
	static final File smsDir = new File(System.getProperty("sms.dir", "target/sms"));
	static final File inbox = new File(smsDir, "5550100/5000");
	static BSMidlet midlet;
	private static int delivered = 0;

	/** Starts the MIDlet, unless it runs, and leaves it at the home menu. */
	static BSMidlet start() throws Exception
	{
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet)
		{
			launch();
			await(MainMenu.class, null);
		}
		Display.getDisplay(midlet).setCurrent(midlet.homeScreen);
		return midlet;
	}

	static BSMidlet launch() throws Exception
	{
		if (midlet == null)
		{
			delete(smsDir);
		}
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "BSMidlet.jad", "BSMidlet"});
		midlet = (BSMidlet) MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits for a screen of the type that is not the given one. */
	static Displayable await(Class type, Displayable not) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			Displayable d = current();
			if (type.isInstance(d) && d != not)
			{
				return d;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("expected " + type.getName() + " but " + current());
	}

	static Alert alert(String text) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			Displayable d = current();
			if (d instanceof Alert && ((Alert) d).getString().indexOf(text) != -1)
			{
				return (Alert) d;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("expected alert " + text + " but " + current());
	}

	static void awaitTitle(Displayable d, String title) throws InterruptedException
	{
		for (int i = 0; i < 100 && !title.equals(d.getTitle()); i++)
		{
			Thread.sleep(100);
		}
		if (!title.equals(d.getTitle()))
		{
			throw new AssertionError("expected title " + title + " but " + d.getTitle());
		}
	}

	/** Chooses the command of that label on the screen, as its soft key does. */
	static void press(Displayable d, String label) throws Exception
	{
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		Vector v = (Vector) commands.invoke(d);
		for (int i = 0; i < v.size(); i++)
		{
			Command c = (Command) v.elementAt(i);
			if (c.getLabel().equals(label))
			{
				((CommandListener) listener.invoke(d)).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Selects an entry of the home menu and waits for its screen. */
	static Displayable home(int entry, Class type) throws Exception
	{
		Displayable before = current();
		midlet.homeScreen.setSelectedIndex(entry, true);
		midlet.homeScreen.commandAction(List.SELECT_COMMAND, midlet.homeScreen);
		return await(type, before);
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static String text(SmsComposer composer) throws Exception
	{
		return field(composer, "text").toString();
	}

	/** Drops an incoming message into the stand-in's folder of the own number. */
	static void deliver(String sender, String payload) throws Exception
	{
		inbox.mkdirs();
		String name = "in" + System.currentTimeMillis() + "-" + (1000 + delivered++);
		File part = new File(inbox, "." + name);
		FileOutputStream out = new FileOutputStream(part);
		out.write((sender + "\n" + payload).getBytes("UTF-8"));
		out.close();
		part.renameTo(new File(inbox, name));
	}

	/** Delivers a message and answers No to the new-message alert. */
	static void receive(String sender, String payload) throws Exception
	{
		deliver(sender, payload);
		Alert alert = alert("New bangla message received");
		press(alert, "No");
		await(Displayable.class, alert);
	}

	/** The records of a message store, markers left out. */
	static Vector records(String store)
	{
		MessageStore s = new MessageStore(store, midlet);
		Vector v = s.getAllMessages();
		s.closeStore();
		return v;
	}

	static void clear(String store) throws Exception
	{
		RecordStore.openRecordStore(store, true).closeRecordStore();
		RecordStore.deleteRecordStore(store);
	}

	static void delete(File f)
	{
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		f.delete();
	}
}
