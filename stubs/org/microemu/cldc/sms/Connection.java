/*
 * Stand-in for the phone's SMS service: it keeps messages as files. It replaces the empty sms
 * protocol class of microemu-jsr-120, which MicroEmulator's Connector loads for "sms://" URLs.
 *
 * A message sent to sms://<number>:<port> becomes a new file in <sms.dir>/<number>/<port>/: the
 * first line is the own number (property sms.number, default 5550100), the rest is the payload
 * in UTF-8. A server connection sms://:<port> watches <sms.dir>/<own number>/<port>/ and takes in
 * each file that appears, oldest name first. sms.dir defaults to "sms".
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection, Runnable {

	private static int sequence = 0;

	private String url;
	private File inFolder;
	private final LinkedList queue = new LinkedList();
	private MessageListener listener;
	private boolean closed;

	static File folder() {
		return new File(System.getProperty("sms.dir", "sms"));
	}

	static String ownNumber() {
		return System.getProperty("sms.number", "5550100");
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		url = name;
		String number = host(name);
		if (number.length() == 0) {
			inFolder = new File(new File(folder(), ownNumber()), port(name));
			inFolder.mkdirs();
			Thread watcher = new Thread(this, "sms watcher " + name);
			watcher.setDaemon(true);
			watcher.start();
		}
		return this;
	}

	private static String host(String address) {
		String rest = address.substring(address.indexOf("//") + 2);
		int colon = rest.indexOf(':');
		return colon == -1 ? rest : rest.substring(0, colon);
	}

	private static String port(String address) {
		String rest = address.substring(address.indexOf("//") + 2);
		int colon = rest.indexOf(':');
		return colon == -1 ? "" : rest.substring(colon + 1);
	}

	public Message newMessage(String type) {
		// Only TEXT_MESSAGE is accepted here; the JSR 120 interface also creates binary messages
		// for BINARY_MESSAGE.
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		return new SmsTextMessage(url, new Date(), null);
	}

	public Message newMessage(String type, String address) {
		// In JSR 120 this creates a message already addressed to the given address; this stub
		// always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public int numberOfSegments(Message message) {
		// In JSR 120 this returns how many segments sending the message would take; this stub
		// always throws instead.
		throw new UnsupportedOperationException();
	}

	public void send(Message message) throws IOException {
		String address = message.getAddress();
		File dir = new File(new File(folder(), host(address)), port(address));
		dir.mkdirs();
		String name;
		synchronized (Connection.class) {
			name = System.currentTimeMillis() + "-" + ownNumber() + "-" + (sequence++);
		}
		File part = new File(dir, "." + name);
		String text = ownNumber() + "\n" + ((SmsTextMessage) message).getPayloadText();
		FileOutputStream out = new FileOutputStream(part);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		if (!part.renameTo(new File(dir, name))) {
			part.delete();
			throw new IOException("cannot write message into " + dir);
		}
	}

	public synchronized Message receive() throws IOException {
		while (queue.isEmpty()) {
			if (closed) {
				throw new IOException("connection closed");
			}
			try {
				wait();
			} catch (InterruptedException e) {
				throw new java.io.InterruptedIOException();
			}
		}
		return (Message) queue.removeFirst();
	}

	public void setMessageListener(MessageListener l) throws IOException {
		int waiting;
		synchronized (this) {
			listener = l;
			waiting = queue.size();
		}
		for (int i = 0; l != null && i < waiting; i++) {
			l.notifyIncomingMessage(this);
		}
	}

	public synchronized void close() throws IOException {
		closed = true;
		notifyAll();
	}

	/**
	 * Watches the incoming folder while the server connection is open.
	 */
	public void run() {
		while (!closed) {
			String[] names = inFolder.list();
			if (names != null) {
				Arrays.sort(names);
				for (int i = 0; i < names.length && !closed; i++) {
					if (!names[i].startsWith(".")) {
						take(new File(inFolder, names[i]));
					}
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void take(File file) {
		String text;
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			text = bytes.toString("UTF-8");
		} catch (IOException e) {
			return;
		}
		long time = file.lastModified();
		file.delete();
		int newline = text.indexOf('\n');
		String sender = (newline == -1 ? text : text.substring(0, newline)).trim();
		String payload = newline == -1 ? "" : text.substring(newline + 1);
		MessageListener l;
		synchronized (this) {
			queue.addLast(new SmsTextMessage("sms://" + sender, new Date(time), payload));
			notifyAll();
			l = listener;
		}
		if (l != null) {
			l.notifyIncomingMessage(this);
		}
	}
}
