/*
 * JUnit runs these tests in name order, so job01Start launches the MIDlet and shows its splash
 * before the later tests reuse the running instance through Phone.start. Each test drives the real
 * screens with Phone's helpers: it presses commands by label, waits for a displayable of a type to
 * become current, and reads record stores or message files to check the result. The tests share
 * one MIDlet, its record stores and the message folder. Each test therefore clears the stores it
 * counts before it starts, and job10Settings restores the default options so that later tests
 * still see alerts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the program, through the screens as a user reaches them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
	/**
	 * Entry 0 of the home menu is "Write Message", as job01Start checks.
	 */
	private static SmsComposer compose() throws Exception
	{
		return (SmsComposer) Phone.home(0, SmsComposer.class);
	}

	/**
	 * The entry is an index into the home menu: the tests use 2 for drafts, 3 for sent messages
	 * and 4 for templates.
	 */
	private static MessageBoxForm open(int entry) throws Exception
	{
		return (MessageBoxForm) Phone.home(entry, MessageBoxForm.class);
	}

	/** Moves the focus onto an entry of a box, as the phone's traversal does. */
	private static void select(MessageBoxForm box, int entry)
	{
		((ImageButtonItem) box.get(entry)).traverse(Canvas.DOWN, box.getWidth(), box.getHeight(), new int[4]);
	}

	/** Selects the first entry of a box and opens it. */
	private static SmsComposer openFirst(MessageBoxForm box) throws Exception
	{
		// Focus is moved onto the entry before Open is pressed, so Open acts on that entry and not
		// on whatever had focus before.
		select(box, 0);
		Phone.press(box, "Open");
		return (SmsComposer) Phone.await(SmsComposer.class, null);
	}

	private static String read(File f) throws IOException
	{
		byte[] data = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		in.read(data);
		in.close();
		return new String(data, "UTF-8");
	}

	@Test
	public void job01Start() throws Exception
	{
		// A MIDlet left running by an earlier run is exited first, so that launch starts a fresh
		// one and its splash is shown again.
		if (Phone.midlet != null && MIDletBridge.getCurrentMIDlet() == Phone.midlet)
		{
			Phone.midlet.exit();
		}
		BSMidlet midlet = Phone.launch();
		SplashCanvas splash = (SplashCanvas) Phone.await(SplashCanvas.class, null);
		// A key press on the splash leads on to the home menu, which the next line waits for.
		splash.keyPressed(Canvas.KEY_NUM5);
		MainMenu home = (MainMenu) Phone.await(MainMenu.class, null);
		assertEquals(8, home.size());
		assertEquals("Write Message", home.getString(0));
		assertEquals("Credit", home.getString(7));
		// The stored version record and the end of the message header both carry version 10, and
		// the receiver is listening once start-up is done.
		RecordStore version = RecordStore.openRecordStore("version", false);
		assertEquals("10", new String(version.getRecord(1)));
		version.closeRecordStore();
		assertTrue(BSMidlet.header.endsWith("10\n"));
		assertTrue(midlet.receiver.listening);
	}

	@Test
	public void job02Compose() throws Exception
	{
		Phone.start();
		SmsComposer c = compose();
		// The title counts the characters still free: 132 for an empty message. A pending letter
		// is counted only when the commit timeout adds it, so the count drops to 131 once that
		// happens.
		Phone.awaitTitle(c, "Write  132");
		// Key 2 at the first press gives Bangla candidate 0, which codeFor maps to index 0 of the
		// key's codes, that is '0'.
		c.keyPressed(Canvas.KEY_NUM2);
		Phone.awaitTitle(c, "Write  131"); // committed by the timeout
		assertEquals("0", Phone.text(c));

		// Key 1 has 4 candidates at the first press (candidates[1][0] is 4), so four images are
		// offered. RIGHT moves to candidate 1, whose code is index 1 of key 1's codes, the
		// apostrophe, and FIRE commits it.
		c.keyPressed(Canvas.KEY_NUM1);
		assertEquals(4, ((Vector) Phone.field(c, "letterImages")).size());
		c.keyPressed(c.getKeyCode(Canvas.RIGHT));
		c.keyPressed(c.getKeyCode(Canvas.FIRE));
		assertEquals("0'", Phone.text(c));
		// Key 0 has 2 candidates at the first press, so two images are offered.
		c.keyPressed(Canvas.KEY_NUM0);
		assertEquals(2, ((Vector) Phone.field(c, "letterImages")).size());
		// The first Clear only drops the uncommitted letter; the second removes the last committed
		// code.
		Phone.press(c, "Clear"); // drops the pending letter
		assertEquals("0'", Phone.text(c));
		Phone.press(c, "Clear");
		assertEquals("0", Phone.text(c));

		// In English mode two presses of key 2 give count 1, the letter 'b'. Before the first
		// English letter the text gets '(', which marks English in the glyph code.
		Phone.press(c, "English Mode");
		c.keyPressed(Canvas.KEY_NUM2);
		c.keyPressed(Canvas.KEY_NUM2);
		Phone.press(c, "Add");
		assertEquals("0(b", Phone.text(c));
		// After KEY_POUND the same key gives 'A': codeFor turns the letter to upper case in mode
		// 2. No new '(' is written, because the text is still in English.
		c.keyPressed(Canvas.KEY_POUND);
		c.keyPressed(Canvas.KEY_NUM2);
		Phone.press(c, "Add");
		assertEquals("0(bA", Phone.text(c));

		// Returning to Bangla writes no ')' before the conjunct. Add on the first cell of the grid
		// appends '&' and conjunct code 0, 'a'.
		Phone.press(c, "Bangla Mode");
		Phone.press(c, "Insert Juktakkhor");
		PageGridCanvas grid = (PageGridCanvas) Phone.await(PageGridCanvas.class, null);
		assertEquals("Page 1 of 2", grid.getTitle());
		Phone.press(grid, "Add");
		assertEquals("0(bA&a", Phone.text(c));
		// Smiley ids start at 37, and conjunctCodes holds 'L' at index 37 (26 lower-case letters,
		// then 'A' at 26), so the first smiley is written as "&L".
		Phone.press(c, "Insert Smiley");
		// The second grid must be a new canvas, not the conjunct grid still referenced.
		Phone.press(Phone.await(PageGridCanvas.class, grid), "Add");
		assertEquals("0(bA&a&L", Phone.text(c));
		// After Add the same composer instance is shown again.
		assertEquals(c, Phone.await(SmsComposer.class, null));
		Phone.press(c, "Back");
		Phone.await(MainMenu.class, null);
	}

	@Test
	public void job03Send() throws Exception
	{
		Phone.start();
		Phone.clear("sent");
		// Messages sent to a number land in smsDir/<number>/<port>, and port 5000 is the one the
		// MIDlet sends to.
		File out = new File(Phone.smsDir, "01711000000/5000");
		Phone.delete(out);
		SmsComposer c = compose();
		c.keyPressed(Canvas.KEY_NUM2);
		Phone.press(c, "Add");
		Phone.press(c, "Send");
		AddressBox box = (AddressBox) Phone.await(AddressBox.class, null);
		// A six-digit number is rejected with an alert before anything is written.
		box.setString("123456");
		Phone.press(box, "Send");
		Phone.alert("Invalid phone number !!");
		assertFalse(out.exists());

		box.setString("01711000000");
		Phone.press(box, "Send");
		Phone.press(Phone.alert("Bangla SMS sent !!"), "OK");
		Phone.await(MainMenu.class, null);
		File[] files = out.listFiles();
		assertEquals(1, files.length);
		// The file starts with the sender's own number, 5550100, then the header and the body "0".
		assertEquals("5550100\n" + BSMidlet.header + "0", read(files[0]));
		// The sent store keeps five records per message: the address first and the text third.
		Vector sent = Phone.records("sent");
		assertEquals("01711000000", sent.elementAt(0));
		assertEquals("0", sent.elementAt(2));
		assertEquals("0", sent.elementAt(4));
		assertEquals(5, sent.size());
	}

	@Test
	public void job04Receive() throws Exception
	{
		BSMidlet midlet = Phone.start();
		Phone.clear("inbox");
		// deliver drops a file into the own number's folder, and the receiver turns it into an
		// inbox message and an alert.
		Phone.deliver("5550101", BSMidlet.header + "0");
		Alert alert = Phone.alert("New bangla message received");
		Vector inbox = Phone.records("inbox");
		assertEquals(5, inbox.size());
		assertEquals("sms://5550101", inbox.elementAt(0));
		assertEquals("0", inbox.elementAt(2));
		assertEquals("false", inbox.elementAt(3));
		assertEquals("1", inbox.elementAt(4));
		Phone.press(alert, "Yes");
		MessageBoxForm box = (MessageBoxForm) Phone.await(MessageBoxForm.class, null);
		assertEquals("inbox", box.getTitle());
		assertEquals(1, box.size());

		// Back on the home menu, answering No to a second alert leaves the home menu shown.
		Display.getDisplay(midlet).setCurrent(midlet.homeScreen);
		Phone.deliver("5550101", BSMidlet.header + "1");
		Phone.press(Phone.alert("New bangla message received"), "No");
		Phone.await(MainMenu.class, null);
	}

	@Test
	public void job05Inbox() throws Exception
	{
		Phone.start();
		Phone.clear("inbox");
		// A message with only the header and no body is still stored, so the box shows three
		// entries.
		Phone.receive("5550103", BSMidlet.header); // an empty body
		Phone.receive("5550101", BSMidlet.header + "0");
		Phone.deliver("5550102", BSMidlet.header + "1");
		Phone.press(Phone.alert("New bangla message received"), "Yes");
		MessageBoxForm box = (MessageBoxForm) Phone.await(MessageBoxForm.class, null);
		assertEquals(3, box.size());
		// The box lists the newest message first: 5550102 came last and is entry 0.
		assertEquals("5550102", Phone.field(box.get(0), "label"));
		assertEquals("5550101", Phone.field(box.get(1), "label"));

		SmsComposer view = openFirst(box);
		Phone.awaitTitle(view, "From: 5550102");
		// Records are stored oldest first, five per message, so 5550102's read flag is record 10 +
		// 3 = 13. Opening the message sets it to "true".
		assertEquals("true", Phone.records("inbox").elementAt(13));
		assertEquals("1", Phone.text(view));
		Phone.press(view, "Reply");
		SmsComposer reply = (SmsComposer) Phone.await(SmsComposer.class, view);
		// Reply starts a composer addressed to the sender.
		assertEquals("5550102", reply.message.address);
		Phone.press(reply, "Save in Draft");
		Phone.alert("Saved");
	}

	@Test
	public void job06Sent() throws Exception
	{
		BSMidlet midlet = Phone.start();
		Phone.clear("sent");
		// The sender is called directly, so a sent entry exists without going through the
		// composer.
		new SmsSender(midlet).send(new SmsMessage("0", new Date(), "5550199", true, 2), midlet.port);
		Phone.alert("Bangla SMS sent !!");
		MessageBoxForm box = open(3);
		assertEquals(1, box.size());
		assertEquals("5550199", Phone.field(box.get(0), "label"));
		SmsComposer view = openFirst(box);
		Phone.awaitTitle(view, "To: 5550199");
		Phone.press(view, "Forward");
		AddressBox address = (AddressBox) Phone.await(AddressBox.class, null);
		// Forward asks for a new address, starting empty.
		assertEquals("", address.getString());
	}

	@Test
	public void job07Draft() throws Exception
	{
		Phone.start();
		Phone.clear("draft");
		SmsComposer c = compose();
		c.keyPressed(Canvas.KEY_NUM2);
		Phone.press(c, "Add");
		Phone.press(c, "Save in Draft");
		Phone.alert("Saved");
		// After saving, the title reads "Saved ", with a trailing space.
		assertEquals("Saved ", c.getTitle());

		MessageBoxForm box = open(2);
		assertEquals(1, box.size());
		SmsComposer view = openFirst(box);
		Phone.awaitTitle(view, "Draft");
		Phone.press(view, "Edit");
		view.keyPressed(Canvas.KEY_NUM2);
		Phone.press(view, "Add");
		// Edit lets the draft's text grow: one more '0' gives "00".
		assertEquals("00", Phone.text(view));
		Phone.press(view, "Send");
		Phone.await(AddressBox.class, null);
	}

	@Test
	public void job08Template() throws Exception
	{
		BSMidlet midlet = Phone.start();
		Phone.clear("template");
		// Clearing both stores and zeroing the counter makes the box load its four sample
		// templates again.
		Phone.clear("templateLoaded");
		midlet.templatesLoaded = 0;
		MessageBoxForm box = open(4);
		assertEquals(4, box.size());
		// every glyph of the samples has its image
		Vector samples = Phone.records("template");
		GlyphMap map = new GlyphMap("/data/");
		// The text of each template is the third of its five records, hence the start at 2 and the
		// step of 5.
		for (int i = 2; i < samples.size(); i += 5)
		{
			String text = (String) samples.elementAt(i);
			boolean bangla = true;
			for (int j = 0; j < text.length(); j++)
			{
				char ch = text.charAt(j);
				if (ch == '(' || ch == ')')
				{
					// '(' switches to English and ')' back to Bangla; neither is drawn.
					bangla = ch == ')';
				}
				else if (ch != '&')
				{
					// A character right after '&' is a conjunct or smiley code.
					boolean conjunct = j > 0 && text.charAt(j - 1) == '&';
					// frameX 98 belongs to the fallback toggle frame (RulesTest gets it for '~'),
					// so any other value means the glyph has its own image.
					assertTrue(text + " at " + j, map.glyphFor(ch, bangla, conjunct).frameX != 98);
				}
			}
		}

		SmsComposer c = compose();
		c.keyPressed(Canvas.KEY_NUM2);
		Phone.press(c, "Add");
		Phone.press(c, "Save in Template");
		Phone.alert("Saved");
		box = open(4);
		assertEquals(5, box.size());
		SmsComposer view = openFirst(box);
		Phone.awaitTitle(view, "Template");
		assertEquals("0", Phone.text(view));
		Phone.press(view, "Forward");
		Phone.await(AddressBox.class, null);
	}

	@Test
	public void job09Delete() throws Exception
	{
		BSMidlet midlet = Phone.start();
		Phone.clear("draft");
		// Drafts are saved with no address.
		midlet.saveMessage(new SmsMessage("0", new Date(), null, false, 2), "draft", false);
		midlet.saveMessage(new SmsMessage("1", new Date(), null, false, 2), "draft", false);
		midlet.saveMessage(new SmsMessage("2", new Date(), null, false, 2), "draft", false);
		MessageBoxForm box = open(2);
		assertEquals(3, box.size());
		// Deleting the middle entry removes its five records, and the later block moves down: "2"
		// now sits at record 7, not 12.
		select(box, 1);
		Phone.press(box, "Delete");
		box = (MessageBoxForm) Phone.await(MessageBoxForm.class, box);
		assertEquals(2, box.size());
		Vector drafts = Phone.records("draft");
		assertEquals("0", drafts.elementAt(2));
		assertEquals("2", drafts.elementAt(7));

		SmsComposer view = openFirst(box);
		Phone.awaitTitle(view, "Draft");
		// Entries are newest first, so the opened draft is "2". Delete from the view asks for
		// confirmation, and afterwards only "0" is left.
		Phone.press(view, "Delete");
		Alert sure = Phone.alert("Are you sure");
		Phone.press(sure, "Yes");
		box = (MessageBoxForm) Phone.await(MessageBoxForm.class, box);
		assertEquals(1, box.size());
		assertEquals("0", Phone.records("draft").elementAt(2));
	}

	@Test
	public void job10Settings() throws Exception
	{
		BSMidlet midlet = Phone.start();
		OptionsForm options = (OptionsForm) Phone.home(5, OptionsForm.class);
		try
		{
			// Index 1 of each choice turns its alert off; gauge 10 sets a commit delay of 10,
			// where gauge 0 gives 50.
			options.displayAlertChoice.setSelectedIndex(1, true);
			options.soundAlertChoice.setSelectedIndex(1, true);
			options.speedGauge.setValue(10);
			Phone.press(options, "Ok");
			Phone.await(MainMenu.class, null);
			assertFalse(midlet.notifyEnabled);
			assertFalse(midlet.soundEnabled);
			assertEquals(10, midlet.commitDelay);

			// no alert: the inbox opens at once
			Phone.deliver("5550101", BSMidlet.header + "0");
			Phone.await(MessageBoxForm.class, null);
			// the faster speed commits a letter after ten paints
			SmsComposer c = compose();
			c.keyPressed(Canvas.KEY_NUM2);
			// Two and a half seconds is enough for ten paints, so the pending letter has been
			// committed.
			Thread.sleep(2500);
			assertEquals("0", Phone.text(c));

			// the next start loads them
			options.displayAlertChoice.setSelectedIndex(0, true);
			options.speedGauge.setValue(0);
			midlet.notifyEnabled = true;
			options.loadOptions();
			assertFalse(midlet.notifyEnabled);
			assertEquals(10, midlet.commitDelay);
			assertEquals(1, options.displayAlertChoice.getSelectedIndex());
		}
		finally
		{
			// Restored even when an assertion fails, because later tests rely on alerts being on
			// and on the default delay.
			options.displayAlertChoice.setSelectedIndex(0, true);
			options.soundAlertChoice.setSelectedIndex(0, true);
			options.speedGauge.setValue(0);
			Phone.press(options, "Ok");
		}
		assertTrue(midlet.notifyEnabled);
		assertEquals(50, midlet.commitDelay);
	}

	@Test
	public void job11Help() throws Exception
	{
		BSMidlet midlet = Phone.start();
		HelpForm help = (HelpForm) Phone.home(6, HelpForm.class);
		assertEquals(9, help.size());
		// goCommand is read by reflection and handed to commandAction together with the layout
		// link. The layout view replaces the 9 help items with 51, the second of them a
		// 16-pixel-high image.
		help.commandAction((Command) Phone.field(help, "goCommand"), help.viewLayoutLink);
		assertTrue(help.get(1) instanceof ImageItem);
		assertEquals(16, ((ImageItem) help.get(1)).getImage().getHeight());
		assertEquals(11 + 40, help.size());
		// The first Back returns to the 9-item help on the same form; only the second goes home.
		Phone.press(help, "Back");
		assertEquals(9, help.size());
		assertEquals(help, Phone.current());
		Phone.press(help, "Back");
		Phone.await(MainMenu.class, null);
	}

	@Test
	public void job12Credit() throws Exception
	{
		BSMidlet midlet = Phone.start();
		// Two visits check that showing the form again does not add a second set of items.
		for (int visit = 0; visit < 2; visit++)
		{
			CreditForm credit = (CreditForm) Phone.home(7, CreditForm.class);
			assertEquals(3, credit.size());
			// These values come from BSMidlet.jad, which Phone passes to the emulator with
			// --propertiesjad.
			assertEquals("BSMidlet", ((StringItem) credit.get(0)).getText());
			assertEquals("1.0.0", ((StringItem) credit.get(1)).getText());
			assertEquals("vendor.example", ((StringItem) credit.get(2)).getText());
			Phone.press(credit, "Back");
			Phone.await(MainMenu.class, null);
		}
	}

	@Test
	public void job13UpdateNotice() throws Exception
	{
		BSMidlet midlet = Phone.start();
		// The last three characters of the header are "10\n", so replacing them announces version
		// 11.
		String newer = BSMidlet.header.substring(0, BSMidlet.header.length() - 3) + "11\n";
		Phone.receive("5550101", newer + "0");
		assertEquals(11, midlet.latestVersion);
		// what a start does after the splash
		midlet.showHome();
		Alert notice = Phone.alert("New version available");
		midlet.commandAction(Alert.DISMISS_COMMAND, notice);
		Phone.await(MainMenu.class, null);
	}

	@Test
	public void job14Exit() throws Exception
	{
		BSMidlet midlet = Phone.start();
		Phone.press(midlet.homeScreen, "Exit");
		// On exit the receiver is destroyed and its connection closed, so a receive with nothing
		// queued throws IOException.
		assertTrue(midlet.receiver.destroyed);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		try
		{
			midlet.receiver.connection.receive();
			fail("the receiver is still open");
		}
		catch (IOException e)
		{
		}
	}
}
