/*
 * Checks the lower-level rules the jobs depend on, against the running MIDlet where stores are
 * involved. MessageStore keeps messages in blocks of five records, marks free or padded records
 * with "~", reuses freed blocks and moves later blocks down on delete. Glyph codes are checked in
 * both directions for every keypad candidate, English letter, conjunct and smiley. The remaining
 * tests cover the date format, which headers the receiver accepts, and how a failed send is kept.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest
{
	/**
	 * Reads a raw record by its RMS id, which starts at 1, so markers show up here although
	 * getAllMessages leaves them out.
	 */
	private static String record(String store, int id) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		return new String(rs.getRecord(id));
	}

	private static void addBlock(MessageStore store, String prefix)
	{
		// refreshFreeSlot comes before the five adds, so the block goes into a freed slot if there
		// is one, or else is appended.
		store.refreshFreeSlot();
		for (int i = 0; i < 5; i++)
		{
			store.addMessage(prefix + i);
		}
	}

	@Test
	public void messageStoreReusesFreedBlocks() throws Exception
	{
		BSMidlet midlet = Phone.start();
		Phone.clear("rules");
		MessageStore store = new MessageStore("rules", midlet);
		addBlock(store, "a");
		addBlock(store, "b");
		addBlock(store, "c");

		// The argument is the zero-based offset of the block's first message: blocks a, b and c
		// fill ids 1–5, 6–10 and 11–15, so offset 5 is b. c moves down to 6–10, and 11–15 become
		// markers.
		store.deleteBlock(5); // the second block
		assertEquals("c0", record("rules", 6));
		assertEquals("c4", record("rules", 10));
		assertEquals("~", record("rules", 11));
		assertEquals("~", record("rules", 15));
		assertEquals(10, store.getAllMessages().size());

		addBlock(store, "d"); // into the freed slot
		assertEquals("d0", record("rules", 11));
		assertEquals("d4", record("rules", 15));

		// Two adds leave a block unfinished; padLastBlock turns records 16 and 17 into markers, so
		// the count stays 15.
		store.refreshFreeSlot();
		store.addMessage("e0");
		store.addMessage("e1");
		store.padLastBlock();
		assertEquals("~", record("rules", 16));
		assertEquals("~", record("rules", 17));
		assertEquals("d4", record("rules", 15));
		assertEquals(15, store.getAllMessages().size());

		// f0 and f1 overwrite the markers at 16 and 17, and f2 to f4 are appended at 18–20. g0
		// lands at 21.
		addBlock(store, "f"); // over the padding, then appended
		assertEquals("f2", record("rules", 18));
		assertEquals("f4", record("rules", 20));
		store.addMessage("g0");
		// Removing f (offset 15, ids 16–20) moves g0 down to 16 and marks 17, leaving a, c, d and
		// g0: 16 messages.
		store.deleteBlock(15); // the one record after it moves down
		assertEquals("g0", record("rules", 16));
		assertEquals("~", record("rules", 17));
		assertEquals(16, store.getAllMessages().size());
		store.closeStore();
	}

	@Test
	public void glyphCodesGoRound() throws Exception
	{
		GlyphMap map = new GlyphMap("/data/");
		int[][] candidates = {{2, 2, 2}, {4, 3, 1}, {2, 2, 2, 1}, {2, 2, 2, 1}, {2, 2, 1, 1},
				{2, 2, 1, 1}, {2, 3, 2, 1}, {2, 4, 3, 1}, {3, 2, 2, 1}, {2, 1}, {3, 3, 3, 5}};
		// '&', '(' and ')' are seeded so that no glyph code may clash with the markup characters.
		StringBuffer seen = new StringBuffer("&()");
		for (int key = 0; key < candidates.length; key++)
		{
			for (int count = 0; count < candidates[key].length; count++)
			{
				for (int n = 0; n < candidates[key][count]; n++)
				{
					char code = map.codeFor(key, count, n, true);
					assertEquals(-1, seen.toString().indexOf(code));
					seen.append(code);
					IconFrame frame = map.glyphFor(code, true, false);
					IconFrame typed = new IconFrame(null, key, count, n);
					assertEquals(typed.frameX, frame.frameX);
					assertEquals(typed.overlap, frame.overlap);
				}
			}
		}
		// Key 0 has candidates {2, 2, 2}, so count 2, candidate 0 is index 0 + 2 + 2 = 4 of "
		// !\"#\n$", which is the newline.
		assertEquals(' ', map.codeFor(0, 0, 0, true));
		assertEquals('\n', map.codeFor(0, 2, 0, true));

		String keypad = " 0\n.,?!1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9";
		StringBuffer typed = new StringBuffer();
		for (int key = 0; key < 10; key++)
		{
			// The last count is 2 for key 0, 4 for keys 1, 7 and 9, and 3 for the others, matching
			// the length of each key's letters minus one.
			for (int count = 0; count <= (key == 0 ? 2 : (key == 1 || key == 7 || key == 9) ? 4 : 3); count++)
			{
				char code = map.codeFor(key, count, 1, false);
				typed.append(code);
				assertEquals(Character.toUpperCase(code), map.codeFor(key, count, 2, false));
				// English glyphs have frameX 0, except the newline (key 0, count 2), which
				// glyphFor builds with a different frame flag and which gives 99.
				assertEquals(code == '\n' ? 99 : 0, map.glyphFor(code, false, false).frameX);
			}
		}
		assertEquals(keypad, typed.toString());

		seen = new StringBuffer("&()");
		for (int id = 0; id < 47; id++)
		{
			char code = map.conjunctCode(id);
			assertEquals(-1, seen.toString().indexOf(code));
			seen.append(code);
			assertEquals(0, map.glyphFor(code, true, true).frameX);
			assertEquals(id, GlyphMap.glyphIds[id]);
		}
		// '~' is no Bangla code, so glyphFor falls back to the toggle image, whose frame has
		// frameX 98.
		assertEquals(98, map.glyphFor('~', true, false).frameX);
	}

	@Test
	public void formatDate()
	{
		Calendar c = Calendar.getInstance();
		// The day and month are not padded and the hour is on a 12-hour clock with two digits.
		// 14:07 gives 02:07PM, and ten past midnight gives "00:10AM", not 12:10.
		c.set(2026, Calendar.MARCH, 5, 14, 7);
		assertEquals("5/3/2026 02:07PM", BSMidlet.formatDate(c.getTime()));
		c.set(2026, Calendar.DECEMBER, 31, 0, 10);
		assertEquals("31/12/2026 00:10AM", BSMidlet.formatDate(c.getTime()));
	}

	@Test
	public void receiverChecksHeaderAndVersion() throws Exception
	{
		BSMidlet midlet = Phone.start();
		Phone.clear("inbox");
		// The expected version is 10 unless an earlier test, such as job13UpdateNotice, has
		// already raised it.
		int version = Math.max(midlet.latestVersion, 10);
		String header = BSMidlet.header.substring(0, BSMidlet.header.length() - 3);
		// A payload without the header is dropped, so only the three later messages are stored: 15
		// records.
		Phone.receive("5550101", "short");
		Phone.receive("5550101", BSMidlet.header + "0");
		// A header with an unreadable version ("x1") or an older one ("05") still stores its body
		// but leaves latestVersion unchanged.
		Phone.receive("5550101", header + "x1\n" + "1");
		Phone.receive("5550101", header + "05\n" + "2");
		Vector inbox = Phone.records("inbox");
		assertEquals(15, inbox.size());
		assertEquals("0", inbox.elementAt(2));
		assertEquals("1", inbox.elementAt(7));
		assertEquals("2", inbox.elementAt(12));
		assertEquals(version, midlet.latestVersion);
	}

	@Test
	public void failedSendIsKeptAsDraft() throws Exception
	{
		BSMidlet midlet = Phone.start();
		Phone.clear("draft");
		File blocked = new File(Phone.smsDir, "5559999");
		Phone.delete(blocked);
		Phone.smsDir.mkdirs();
		// A plain file where the number's folder should be makes sending throw, so the message is
		// kept as a draft with an alert.
		blocked.createNewFile(); // no folder for its messages can be made
		new SmsSender(midlet).send(new SmsMessage("0", new Date(), "5559999", true, 2), midlet.port);
		Phone.alert("Message cannot be sent to 5559999");
		Vector drafts = Phone.records("draft");
		assertEquals(5, drafts.size());
		assertEquals("0", drafts.elementAt(2));
		assertEquals("2", drafts.elementAt(4));
		blocked.delete();
	}
}
