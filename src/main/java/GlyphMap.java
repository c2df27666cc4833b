import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The glyph code of a message: one character a glyph. Outside '(' … ')' a character is a Bangla
 * candidate of a key, inside it is the English letter itself, and after '&' it is a conjunct or
 * smiley. codeFor and conjunctCode give the character for a glyph, glyphFor the frame for a
 * character, built as SmsComposer builds it while typing.
 */
final class GlyphMap
{
	/**
	 * Image numbers under cdata: 0 to 36 the conjuncts, 37 to 46 the smileys.
	 */
	static int[] glyphIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
			42, 43, 44, 45, 46};

	/**
	 * Candidates of each key (0 to 9, 10 for '*') at each press count, as imageCount gives them.
	 */
	private static final int[][] candidates = {{2, 2, 2}, {4, 3, 1}, {2, 2, 2, 1}, {2, 2, 2, 1},
			{2, 2, 1, 1}, {2, 2, 1, 1}, {2, 3, 2, 1}, {2, 4, 3, 1}, {3, 2, 2, 1}, {2, 1},
			{3, 3, 3, 5}};

	/**
	 * Bangla codes of each key, candidate after candidate, count after count.
	 */
	private static final String[] banglaCodes = {" !\"#\n$", "%'*+,-./", "0123456", "789:;=?",
			"ABCDEF", "GHIJKL", "MNOPQRST", "UVWXYZ[]ab", "cdefghij", "klm", "nopqrstuvwxyz\u00e0"};

	/**
	 * English keypad: the letter at each press count; mode 2 is upper case.
	 */
	private static final String[] englishCodes = {" 0\n", ".,?!1", "abc2", "def3", "ghi4", "jkl5",
			"mno6", "pqrs7", "tuv8", "wxyz9"};

	/**
	 * Codes of conjuncts 0 to 36 and smileys 37 to 46.
	 */
	private static final String conjunctCodes = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTU";

	private String dataPath;

	GlyphMap(String dataPath)
	{
		this.dataPath = dataPath;
	}

	final char codeFor(int key, int count, int n, boolean bangla)
	{
		if (bangla)
		{
			int index = n;
			for (int i = 0; i < count; i++)
			{
				index += candidates[key][i];
			}
			return banglaCodes[key].charAt(index);
		}
		char code = englishCodes[key].charAt(count);
		return (n == 2) ? Character.toUpperCase(code) : code;
	}

	final char conjunctCode(int id)
	{
		return conjunctCodes.charAt(id);
	}

	final IconFrame glyphFor(char code, boolean bangla, boolean conjunct) throws IOException
	{
		if (conjunct)
		{
			int id = conjunctCodes.indexOf(code);
			if (id != -1)
			{
				return new IconFrame(Image.createImage(dataPath + "cdata/_" + glyphIds[id] + ".png"), false, false);
			}
		}
		else if (bangla)
		{
			for (int key = 0; key < banglaCodes.length; key++)
			{
				int index = banglaCodes[key].indexOf(code);
				if (index == -1)
				{
					continue;
				}
				int count = 0;
				while (index >= candidates[key][count])
				{
					index -= candidates[key][count];
					count++;
				}
				return new IconFrame(Image.createImage(dataPath + key + "_" + count + "_" + index + ".png"), key, count, index);
			}
		}
		else
		{
			char lower = Character.toLowerCase(code);
			int mode = (lower != code) ? 2 : 1;
			for (int key = 0; key < englishCodes.length; key++)
			{
				int count = englishCodes[key].indexOf(lower);
				if (count != -1)
				{
					return new IconFrame(Image.createImage(dataPath + "e/" + key + "_" + count + "_" + mode + ".png"), key == 0 && count == 2, false);
				}
			}
		}
		return new IconFrame(Image.createImage(dataPath + "toggle.png"), false, true);
	}
}
