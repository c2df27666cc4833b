/*
 * Acts as the application hub: it builds the settings, credit, composer, home and receiver objects
 * once, then either shows a splash canvas for a manual launch or only starts listening for a push
 * launch. The navigation methods swap the current Displayable, and most of them first drop the
 * composer reference. Message boxes open behind a loading form while their own thread fills them.
 * Sending goes through SmsSender on the port taken from the jad, and saving writes five fields
 * through MessageStore. showHome also compares the jad internal-version with the number kept in
 * the "version" record store, and alert dismissals are routed through commandAction.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Screen;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BSMidlet extends MIDlet implements Runnable, CommandListener {

	/**
	 * checkVersion replaces the last three characters, which start as the trailing 00 and newline,
	 * with the jad version and a newline; version 7 makes the text end in BanglaSMS7 and a
	 * newline.
	 */
	public static String header = "vendor.example\nBanglaSMS00\n";
	/**
	 * Set from record 1 of the "version" record store by checkVersion; it stays 0 until that read
	 * succeeds.
	 */
	public int latestVersion = 0;
	public int templatesLoaded = 0;
	public String platform = "notSetYet";

	public boolean debug = false;
	public Form waitForm = null;

	public Gauge waitGauge = null;
	public MainMenu homeScreen;
	public OptionsForm settingsScreen;// Settings form
	public CreditForm creditScreen;// Credit form
	/**
	 * Lets initScreens build the screens and the receiver at most once, whether it is reached from
	 * startApp, run or showHome.
	 */
	private boolean started = false;
	/**
	 * Navigation methods set this to null, and the open, write and reply paths replace it with a
	 * fresh composer.
	 */
	public SmsComposer writeScreen;// SMS writing form
	/**
	 * Used as the destination port for every send; the constructor fills it from the BS-Port jad
	 * property, or with 5000 when that property is absent.
	 */
	String port = null;
	public String[] pushConnections = null;
	public SmsReceiver receiver;
	public boolean notifyEnabled = true;
	public boolean soundEnabled = true;
	public int commitDelay = 45;

	HelpForm helpScreen = null;
	Player player;
	Alert alert = null;

	/**
	 * Shown by checkVersion when a newer version is recorded; dismissing it returns to the home
	 * screen through commandAction.
	 */
	Alert updateAlert = new Alert("BanglaSMS",
			"New version available.\nYou should update this software, otherwise you may not be able to send or receive Bangla SMS properly",
			null, AlertType.INFO);

	public BSMidlet() {
		if (debug) {
			System.out.println("BSMidlet CONSTRCUTOR");
		}
		// getAppProperty returns null when the jad has no such key, which triggers the default.
		port = getAppProperty("BS-Port");
		if (port == null) {
			port = "5000";
			System.out
					.println("ERRRRRRRROR BS-Port not found in jad");
		}
		platform = System.getProperty("microedition.platform");
	}

	// Start the app
	public final void startApp() {
		if (debug) {
			System.out.println("BSMidlet.startApp");
		}
		// After the first call initScreens does nothing, so resuming from pause does not rebuild
		// any screen.
		initScreens();

	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {

		// Failures here, including a receiver not yet created, are logged and swallowed so exit still
		// reaches notifyDestroyed.
		try {
			receiver.destroy();
			if(creditScreen !=null){
				creditScreen.close();
			}
		} catch (Exception e) {
			System.out.println("Exception in destroyApp.." + e);
		}
	}

	public final void exit() {

		// destroyApp runs the cleanup, then notifyDestroyed tells the platform that the MIDlet has
		// finished.
		destroyApp(false);
		notifyDestroyed();

	}

	public final void run() {

		initScreens();
	}

	/**
	 * Synchronized together with the started flag, so the thread from startThread and a lifecycle
	 * call cannot both build the screens.
	 */
	private synchronized void initScreens() {
		if (!started) {
			settingsScreen = new OptionsForm(this);
			creditScreen = new CreditForm(this);
			writeScreen= new SmsComposer(this);
			
			settingsScreen.loadOptions();
			// This is captured before the home screen is built; null means no screen has been
			// shown yet, so this is a fresh launch.
			Displayable current = Display.getDisplay(this).getCurrent();
			homeScreen = new 	MainMenu(this);
			receiver= new SmsReceiver(this);

			// With true, only connections that have input waiting are returned, so a non-empty
			// array marks a launch caused by an incoming message.
			pushConnections = PushRegistry.listConnections(true);

			if (current == null) {
				if ((pushConnections == null)
						|| (pushConnections.length == 0)) {
					if (debug) {
						System.out.println("Manually Launched>>MIDLET");
					}
					SplashCanvas c = new SplashCanvas(this);
					Display.getDisplay(this).setCurrent(c);
					receiver.listen();

				} else { // automatically launched
					if (debug) {
						System.out.println("Automatically Launched>>MIDLET");
					}
					receiver.listen();

				}

			} else {
				// A screen already showing is set again unchanged, and the receiver is not started
				// on this path.
				Display.getDisplay(this).setCurrent(current);
			}
			started = true;
		}
	}

	final void startThread() {
		new Thread(this).start();
	}

	/**
	 * checkVersion runs after the home screen is set, so its update alert can take the display
	 * over.
	 */
	final void showHome() {
		initScreens();
		Display.getDisplay(this).setCurrent(homeScreen);
		checkVersion();
	}

	final void quit() {
		exit();
	}

	final void backToHome() {
		// Leaving the composer drops its reference; showMsgCanvas, showWriteMsg and replyTo each
		// build a fresh one.
		writeScreen = null;
		
		if (homeScreen != null) {
			Display.getDisplay(this).setCurrent(homeScreen);
		}
	}

	final void showScreen(Displayable screen) {
		writeScreen = null;
		
		Display.getDisplay(this).setCurrent(screen);
	}

	final void showMsgCanvas(SmsMessage message, boolean editable,
			int rmsSlot) {
		if (debug) {
			System.out.println("Midlet::showMsgCanvas()");
		}
		writeScreen = null;
		
		writeScreen = new SmsComposer(this);
		writeScreen.openMessage(message, editable, rmsSlot);
		// The loading form is made current before startRendering is called on the new composer.
		Display.getDisplay(this).setCurrent(showLoading("Opening.."));
		writeScreen.startRendering();

	}

	final void showWriteMsg() {

		if (debug) {
			System.out.println("Midlet::writeMsg()");
		}
		writeScreen = null;
		writeScreen = new SmsComposer(this);
		writeScreen.startNewMessage();
		Display.getDisplay(this).setCurrent(writeScreen);

	}

	final void showInbox() {
		if (debug) {
			System.out.println("Midlet::Inbox()");
		}
		writeScreen = null;

		MessageBoxForm screen = new MessageBoxForm(this,"inbox");
		// The bar animates while the list loads on its own thread.
		Display.getDisplay(this).setCurrent(showLoading("Opening.."));
		new Thread(screen).start();
	}

	final void showDraft() {

		writeScreen = null;

		if (debug) {
			System.out.println("Midlet::Draft()");
		}
		MessageBoxForm screen = new MessageBoxForm(this,"draft");
		Display.getDisplay(this).setCurrent(showLoading("Opening.."));
		new Thread(screen).start();
	}

	final void showSent() {

		writeScreen = null;

		if (debug) {
			System.out.println("Midlet::Sent");
		}
		MessageBoxForm screen = new MessageBoxForm(this,"sent");
		Display.getDisplay(this).setCurrent(showLoading("Opening.."));
		new Thread(screen).start();
	}
	
	final void showTemplate() {

		writeScreen = null;

		if (debug) {
			System.out.println("Midlet::Template");
		}
		MessageBoxForm screen = new MessageBoxForm(this,"template");
		Display.getDisplay(this).setCurrent(showLoading("Opening.."));
		new Thread(screen).start();
	}

	final void showSettings() {
		if (debug) {
			System.out.println("Midlet::setting()");
		}
		// The options are reloaded on every visit, not only during initScreens.
		settingsScreen.loadOptions();
		Display.getDisplay(this).setCurrent(settingsScreen);

	}

	final void showHelp() {
		// The help form is built on first use and reused afterwards, while showCredit builds a new
		// CreditForm each time.
		if (helpScreen == null) {
			helpScreen = new HelpForm(this);
		}
		Display.getDisplay(this).setCurrent(helpScreen);
	}

	final void showCredit() {
		if (debug) {
			System.out.println("Midlet::credit()");
		}
		creditScreen = new CreditForm(this);

		creditScreen.show();
		Display.getDisplay(this).setCurrent(creditScreen);
	}

	final void sendMsgNow(SmsMessage m) {
		if (debug) {
			System.out.println("sendMsgNow");
		}
		if (debug) {
			System.out.println("Msg str: SENDMSGNOW" + m.body);
		}

		Displayable nextScreen = null;

		if (m.address == null) // reached 'send' command, but
		// haven't provided
		// a destination number yet.
		{

			nextScreen = new AddressBox(this, m);
			Display.getDisplay(this).setCurrent(nextScreen);

		} else// address present, send it
		{

			// The home screen is made current before send is called, so the composer is not left
			// on screen.
			SmsSender sender = new SmsSender(this);
			Display.getDisplay(this).setCurrent(homeScreen);
			sender.send(m, port);
			if (debug) {
				System.out.println("sendMsgNow done");
			}
		}
	}

	public final void sendTextMessage(SmsMessage msg) {
		if (debug) {
			System.out.println("calling sendTextMessage");
		}

		SmsSender sender = new SmsSender(this);
		// Expects writeScreen to be set; its rendering is stopped before the reference is dropped.
		writeScreen.stopRendering();
		writeScreen = null;
		Display.getDisplay(this).setCurrent(homeScreen);
		sender.send(msg, port);
		if (debug) {
			System.out.println("sendMsgNow done");
		}
	}

	/**
	 * ref is a resource path loaded through the class; a null ref plays nothing.
	 */
	public final void playMidi(String ref) {
		String type = "audio/midi";

		try {
			if (ref != null) {
				// The previous player is closed first, so at most one player is held at a time.
				if (player != null) {
					player.close(); // the one of the previous alert
				}
				player = Manager.createPlayer(this.getClass()
						.getResourceAsStream(ref), type);
				player.realize();
				player.start();
			} else if (debug) {
				System.out.println("EX. name = " + ref + " type = " + type);
			}
		} catch (Exception e) {
			// On any failure the player is closed and cleared, so the next call starts from
			// nothing.
			if (player != null) {
				player.close();
			}
			player = null;
			if (debug) {
				System.out.println("EX. name = " + ref + " type = " + type);
			}
		}
	}

	public final void commandAction(Command c, Displayable s) {

		// Only dismiss commands are handled: the error alert from showError exits the app, and the
		// update alert returns to the home screen.
		if (c == Alert.DISMISS_COMMAND) {
			if (s == alert) {
				exit();
			}
			if (s == updateAlert) {
				Display.getDisplay(this).setCurrent(homeScreen);
			}
		}
	}

	/**
	 * Milliseconds since the epoch as a decimal string; saveMessage stores it as the date field.
	 */
	public static String timeStamp() {
		Date now = new Date();
		long ms = now.getTime();
		return ms + "";
	}

	/*
	 * Reply method: opens a new message addressed to the sender of m
	 */
	public final void replyTo(SmsMessage m) {

		try {

			if (debug) {
				System.out.println("Midlet::reply()");
			}
		
			writeScreen = null;
			writeScreen = new SmsComposer(this);
			writeScreen.startNewMessage();
			writeScreen.message.address = m.address.substring(6);
			// drop any port suffix
			int fakeport = writeScreen.message.address.indexOf(":");
			if (fakeport != -1) {
				writeScreen.message.address = writeScreen.message.address
						.substring(0, fakeport);
			}

			Display.getDisplay(this).setCurrent(writeScreen);
		} catch (Exception e) {
			// Reached when a step above throws, for example on an address shorter than six
			// characters.
			Alert a = new Alert("Error", "Cannot reply to "
					+ writeScreen.message.address, null, AlertType.WARNING);
			a.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(a);
		}
	}

	// Result: D/M/YYYY HH:MM followed by AM or PM
	public static String formatDate(Date date) {

		String dateStr;
		Calendar calendar = Calendar.getInstance();
		// The current time is captured so the calendar can be set back to it before returning.
		Date now = calendar.getTime();
		calendar.setTime(date);

		dateStr = "";

		dateStr += calendar.get(Calendar.DAY_OF_MONTH) + "/";
		dateStr += (1 + calendar.get(Calendar.MONTH)) + "/";
		dateStr += calendar.get(Calendar.YEAR);

		dateStr += " ";

		// At 00:15 Calendar.HOUR is 0, so the text reads 00:15AM.
		int hour;
		// Calendar.HOUR runs 0 to 11, so 14:07 on day 5 of month index 2 reads "5/3/<year>
		// 02:07PM"; noon hour reads 12.
		if ((hour = (calendar.get(Calendar.HOUR_OF_DAY) == 12) ? 12 : calendar.get(Calendar.HOUR)) <= 9) {
			dateStr += "0";
		}
		dateStr += hour + ":";

		int minute;
		// Single-digit minutes get a leading zero, so minute 7 prints as 07.
		if ((minute = calendar.get(Calendar.MINUTE)) <= 9) {

			dateStr += "0";
		}

		dateStr += minute;

		if ((calendar.get(Calendar.AM_PM)) == Calendar.AM) {
			dateStr += "AM";
		} else {
			dateStr += "PM";
		}

		calendar.setTime(now);
		return dateStr;
	}

	public final void saveMessageAs(SmsMessage m, String type) {
		saveMessage(m, type, true);
	}

	public final void saveMessage(SmsMessage m, String type,
			boolean getConfirmation) {

		try {

			// Each saved item is written as five fields in a fixed order: a fixed address, the
			// timestamp, the body, a read flag and a type code.
			MessageStore msgStoreObj = new MessageStore(type,this);
			String addressFieldStr = "9999999";
			String dateField = timeStamp();
			String payloadStr = m.body;
			String isReadStr = "true";
			String typeOfItem = "";
			// The draft literal maps to code 2 and the template literal to code 3; any other type
			// leaves the code empty.
			if (type == "draft") {
				typeOfItem = "2";
			} else if (type == "template") {
				typeOfItem = "3";
			}
			if (debug) {
				System.out
						.println(type + " item writing :" + "\n Address: "
								+ addressFieldStr + "\n dateTimeStamp: "
								+ dateField + "\n PayLoad: " + payloadStr
								+ "\n isRead: " + isReadStr + "\n iType:"
								+ typeOfItem);

			}
			// refreshFreeSlot is called before the five addMessage calls, and closeStore after
			// them.
			msgStoreObj.refreshFreeSlot();
			msgStoreObj.addMessage(addressFieldStr);
			msgStoreObj.addMessage(dateField);
			msgStoreObj.addMessage(payloadStr);
			msgStoreObj.addMessage(isReadStr);
			msgStoreObj.addMessage(typeOfItem);
			msgStoreObj.closeStore();

			// saveMessageAs always passes true, so saving through it always shows the Saved alert.
			if (getConfirmation) {
				Alert a = new Alert("BanglaSMS", "Saved", null, AlertType.INFO);

				a.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(a);
			}
		} catch (Exception ex) {
			// Failures are only logged, and no alert is shown.
			System.out.println("while saving..." + ex);
		}
	}

	public final void showError(int level, String message) {
		if (message == null) {
			message = "";
		}
		// Levels 0 and -1 show the message as given; any other level appends the restart text and
		// the code, so level 3 with "X" gives "XPlease restart... code=3".
		if (!(level == 0) && (!(level == -1))) {
			message = message + "Please restart the Bangla SMS software.."
					+ "Sorry for the inconvenience" + "\n\nDetails:code=";
			message = message + level;
		}

		alert = new Alert("", message, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		// With this listener, dismissing the alert runs commandAction, which exits because s ==
		// alert, so every showError alert ends the app once dismissed.
		alert.setCommandListener(this);
		// Before homeScreen exists, nothing is displayed.
		if (homeScreen != null) {
			Display.getDisplay(this).setCurrent(alert, homeScreen);
		}
	}

	public final Screen showLoading(String title) {

		// Builds a new form on every call and keeps it, together with its running gauge, in
		// waitForm and waitGauge.
		waitForm = new Form(title);
		waitGauge = new Gauge("Please wait..", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		waitForm.append(waitGauge);
		return waitForm;
	}

	public final void checkVersion() {
		// check for internal version in jad and store it in recordstore
		int current = 0;
		RecordStore rs = null;
		try {
			System.out.println("getAppProperty(internal-version)"
					+ getAppProperty("internal-version"));
			// A missing or non-numeric property makes parseInt throw, and the method returns
			// before any version handling.
			current = Integer.parseInt(getAppProperty("internal-version"));
		} catch (Exception e) {
			System.out.println(e);
			return;
		}
		header = header.substring(0, header.length() - 3) + current + "\n";

		try {
			// Opening with false throws RecordStoreNotFoundException when the store is missing;
			// the handler then creates it, records the current version and sets rs to null, so
			// nothing is compared on that run.
			rs = RecordStore.openRecordStore("version", false);
		} catch (RecordStoreNotFoundException se) {
			try {
				rs = RecordStore.openRecordStore("version", true);
				String tmp = current + "";
				byte[] bytes = tmp.getBytes();
				rs.addRecord(bytes, 0, bytes.length);
				rs.closeRecordStore();
				rs = null;
				System.out.println("VERSION RECORDED from jad " + tmp);
			} catch (Exception e) {
			
				if (debug) {
					System.out.println("Error while creating version store"
							+ e);
				}
			}
		} catch (Exception e) {
			if (debug) {
				System.out.println(e);
			}
		}
		if (rs != null) {
			String recordStr = null;
			try {
				// The 2-byte buffer holds versions up to 99 and is grown to the record size for
				// longer ones.
				byte[] recData = new byte[2];
				int len;
				// Record id 1 is read because it is the id of the first record added to a new
				// store.
				if (rs.getRecordSize(1) > recData.length) {
					recData = new byte[rs.getRecordSize(1)];
				}
				len = rs.getRecord(1, recData, 0);
				recordStr = new String(recData, 0, len);
				latestVersion = Integer.parseInt(recordStr);
				System.out.println("Latest version received = " + latestVersion
						+ "current In jad = " + current);
				// The update alert appears only when the stored number is greater than the jad
				// value; an equal or lower number shows nothing.
				if (latestVersion > current) {
					System.out.println("NEW VERSION FOUND");
					updateAlert.setTimeout(Alert.FOREVER);
					updateAlert.setCommandListener(this);
					Display.getDisplay(this).setCurrent(updateAlert);
				}
				rs.closeRecordStore();
			} catch (Exception e) {
				if (debug) {
					System.out.println(e);
				}
				return;
			}
		}
	}
}
