/*
 * Implements an SMS compose and view screen that builds text from per-key glyph images instead of
 * fonts. Digit presses drive a multi-tap state that loads candidate images into a bottom strip. A
 * letter is committed by FIRE, Add, a different key or the timer in paint, which inserts an
 * IconFrame into glyphs and its code into text at cursorPos, keeping both sequences index-aligned.
 * Non-Bangla runs are wrapped in '(' and ')' markers and a conjunct code follows an '&', each
 * marker having its own glyph. layoutText draws glyphs into a tall offscreen image that paint
 * blits at scrollOffset, while a render thread repaints every frameDelay and rebuilds glyphs when
 * openMessage sets needsRender.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runnable drives the repaint loop; the CommandListener serves both this canvas and the delete
 * confirmation alert.
 */
final class SmsComposer extends Canvas implements Runnable, CommandListener {

	/**
	 * Prefix added after /data/ in letter image paths: empty in Bangla mode, e/ once English Mode
	 * is chosen.
	 */
	private String langPath = "";

	private int inputMode = 0; // 0 = Bangla, 1 and 2 = English input variants (toggled with '#')
	public BSMidlet midlet;
	private boolean editing = true;
	public SmsMessage message = null;
	/**
	 * Index of the opened message, handed to DeleteWorker; -1 for a new message.
	 */
	private int messageIndex = -1;

	private boolean running;

	private boolean initialized = false;
	/**
	 * Milliseconds the render thread sleeps between repaints; the auto-commit timer counts these
	 * frames.
	 */
	private long frameDelay = 100;

	private int textLeft, canvasWidth, canvasHeight;
	/**
	 * Set to 416 in initLayout, which is 26 rows of 16 pixels; layoutText flags overflow rather
	 * than wrapping past the last row.
	 */
	private int bufferHeight;

	/**
	 * Character budget for text, markers included, set from BSMidlet.header in the constructor;
	 * static, so every instance shares it.
	 */
	public static int maxChars = -1;

	/**
	 * previousKey and currentKey start at different sentinels, so the first press never counts as
	 * a repeat; keyCount is the tap index on currentKey.
	 */
	private int previousKey = -2;
	private int currentKey = -1;
	private int keyCount = -1;

	/**
	 * Left edge and width of the highlighted candidate in the bottom strip; selectionX advances by
	 * each image width plus 10.
	 */
	private int selectionX = 0, selectionWidth;
	private int imageIndex;
	/**
	 * Paints since the last key press while a letter is pending, or -1 when nothing is pending;
	 * paint commits the letter when this reaches midlet.commitDelay.
	 */
	private long idleTicks = -1l;
	/**
	 * True when no multi-tap letter is pending; decides whether LEFT and RIGHT move the text
	 * cursor or the candidate selection.
	 */
	private boolean composeDone;
	/**
	 * Set by layoutText when the text would need a row past the buffer; blocks commits until
	 * removeLetter clears it.
	 */
	private boolean overflow;

	/**
	 * Blink counter that paint cycles through 0 to 10; drawCursorIdle shows the cursor only above
	 * 2.
	 */
	private long cursorTick = 0;

	/**
	 * Candidate images for the current key and tap count, shown in the bottom strip.
	 */
	private Vector letterImages = new Vector(4);

	private IconFrame currentGlyph;
	private IconFrame tempGlyph;

	/**
	 * One IconFrame per character of text, markers included; insertion and removal use the same
	 * index in both.
	 */
	private Vector glyphs = new Vector(120);
	private GlyphMap glyphMap;
	private StringBuffer text = new StringBuffer();

	private Alert deleteAlert;

	private Command cmdSend = new Command("Send", Command.ITEM, 1), cmdBack = new Command("Back", Command.ITEM, 2),
			cmdAdd = new Command("Add", Command.OK, 2), cmdClear = new Command("Clear", Command.CANCEL, 1),
			cmdDelete = new Command("Delete", Command.ITEM, 9),
			cmdEnglish = new Command("English Mode", Command.ITEM, 3),
			cmdInsertJuktakkhor = new Command("Insert Juktakkhor", Command.ITEM, 2);

	private static final Command cmdYes = new Command("Yes", Command.OK, 1);
	private static final Command cmdNo = new Command("No", Command.CANCEL, 1), cmdEdit = new Command("Edit", Command.ITEM, 1),
			cmdForward = new Command("Forward", Command.ITEM, 1), cmdReply = new Command("Reply", Command.ITEM, 1),
			cmdSaveDraft = new Command("Save in Draft", Command.ITEM, 4),
			cmdSaveTemplate = new Command("Save in Template", Command.ITEM, 4),
			cmdInsertSmiley = new Command("Insert Smiley", Command.ITEM, 2);

	private Image scrollUpIcon;
	private Image scrollUpInactive;
	private Image scrollDownIcon;
	private Image scrollDownInactive;

	private Image offscreen;
	private int sourceX, scrollOffset;
	private Graphics offGraphics;

	private int cursorX, cursorY;
	/**
	 * Index into text and glyphs where the next letter goes; cursor moves skip marker characters,
	 * so it rests beside letters.
	 */
	private int cursorPos;
	/**
	 * Top y of the last laid-out row, used by canScrollDown.
	 */
	private int contentHeight;

	private Image tempImage = null, currentImage = null;
	private String imagePath = null;

	/**
	 * Set by openMessage so the render thread rebuilds glyphs from the loaded body on its next
	 * loop.
	 */
	private boolean needsRender = false;
	private PageGridCanvas picker;

	/**
	 * maxChars is 159 minus the header length, so a 9-character header leaves 150, and the title
	 * shows what remains.
	 */
	SmsComposer(BSMidlet midlet) {
		this.composeDone = true;
		this.overflow = false;

		this.midlet = midlet;
		this.glyphMap = new GlyphMap("/data/");
		maxChars = 159 - BSMidlet.header.length();
		setTitle("Write  " + (maxChars - text.length()));

		addCommand(cmdSend);
		addCommand(cmdClear);
		addCommand(cmdBack);
		addCommand(cmdEnglish);

		addCommand(cmdAdd);
		addCommand(cmdSaveDraft);
		addCommand(cmdSaveTemplate);
		addCommand(cmdInsertJuktakkhor);
		addCommand(cmdInsertSmiley);

		this.setCommandListener(this);
	}

	/**
	 * Letter keys work only while editing and below maxChars, and each press reloads the candidate
	 * images. '*' is a letter key only in Bangla; '#' opens the conjunct picker in Bangla and
	 * otherwise swaps English variants 1 and 2. Game actions are checked apart from the digit keys
	 * a device may map to them, so a 6 press never also moves right. Scrolling works in read-only
	 * mode too.
	 */
	protected final void keyPressed(int keyCode) {
		if (editing) {
			if (text.length() < maxChars) {
				if (keyCode == Canvas.KEY_NUM0) { // for keyboard
					handleKey(0);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_NUM1) {
					handleKey(1);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_NUM2) {
					handleKey(2);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_NUM3) {
					handleKey(3);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_NUM4) {
					handleKey(4);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_NUM5) {
					handleKey(5);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_NUM6) {
					handleKey(6);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_NUM7) {
					handleKey(7);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_NUM8) {
					handleKey(8);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_NUM9) {
					handleKey(9);
					loadLetterImages();
				} else if (keyCode == Canvas.KEY_STAR) {
					if (inputMode == 0) {
						handleKey(10);
						loadLetterImages();
					}
				} else if (keyCode == Canvas.KEY_POUND) {
					if (inputMode == 0) {
						showConjunctPicker();
					} else if (inputMode == 1) {
						this.inputMode = 2;
					}
					else if (inputMode == 2) {
						this.inputMode = 1;
					}
				}
			}
			if ((this.getGameAction(keyCode) == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6)) {
				if (composeDone) {
					moveCursorRight();
				} else {
					nextLetterImage();
				}
			} else if ((this.getGameAction(keyCode) == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) {
				if (composeDone) {
					moveCursorLeft();
				} else {
					prevLetterImage();
				}
			} else if ((this.getGameAction(keyCode) == Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5)) {
				commitLetter();
			} else if (keyCode == -8) {
				if (this.midlet.platform.startsWith("Nokia")) {
					removeLetter();
				}
			}
		}
		if ((this.getGameAction(keyCode) == Canvas.UP) && (keyCode != Canvas.KEY_NUM2)) {
			scrollUp();
		} else if ((this.getGameAction(keyCode) == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) {
			scrollDown();
		}
	}

	/**
	 * Loops until stopRendering clears running. A needsRender pass walks text once: '(' turns
	 * advance off for the glyphs after it until ')', and '&' passes active to glyphFor for the
	 * next character only; the three markers get toggle.png frames. Plain characters stop being
	 * added once glyphs reaches maxChars. Each loop then sleeps frameDelay and forces a
	 * synchronous paint through serviceRepaints, which also drives the auto-commit timer. Any
	 * exception other than an interrupt ends the loop.
	 */
	public final void run() {
		try {
			while (running) {
				if (needsRender) {
					char command;
					int total = text.length();
					boolean advance = true;
					boolean active = false;
					for (int i = 0; i < total; i++) {
						if ((command = text.charAt(i)) == '&') {
							active = true;
							this.currentGlyph = new IconFrame(Image.createImage("/data/toggle.png"), false, true);
							glyphs.addElement(currentGlyph);
						} else if (command == '(') {
							advance = false;
							this.currentGlyph = new IconFrame(Image.createImage("/data/toggle.png"), false, true);
							glyphs.addElement(currentGlyph);
						} else if (command == ')') {
							advance = true;
							this.currentGlyph = new IconFrame(Image.createImage("/data/toggle.png"), false, true);
							glyphs.addElement(currentGlyph);
						} else {
							this.currentGlyph = glyphMap.glyphFor(command, advance, active);
							if (active) {
								active = false;
							}
							if (glyphs.size() < maxChars) {
								glyphs.addElement(currentGlyph);
							}
						}
						this.currentGlyph = null;
					}
					needsRender = false;
					// The canvas is shown only after its glyphs are rebuilt.
					Display.getDisplay(midlet).setCurrent(this);
				}
				try {
					Thread.sleep(frameDelay);
					repaint();
					serviceRepaints();
					System.gc();
				} catch (InterruptedException e) {
					midlet.showError(404, null);
				}
			}
		} catch (Exception e) {
			System.out.println("from canvas run:");
			e.printStackTrace();
		}
	}

	public final synchronized void startRendering() {
		this.running = true;
		this.renderThread = new Thread(this);
		renderThread.start();
	}

	/**
	 * Only clears the flag; as nothing interrupts the thread, it leaves its loop after its current
	 * sleep and paint.
	 */
	public final synchronized void stopRendering() {
		this.running = false;
		if (renderThread != null) {
			if (renderThread.isAlive())
				renderThread = null;
		}
	}

	/**
	 * Blits the visible part of the offscreen buffer above a 16-pixel gray strip holding the
	 * candidates, the scroll arrows and, in read-only mode, the date. Cursors are drawn into the
	 * offscreen buffer, so they appear on the next blit. Each call advances cursorTick and, while
	 * a letter is pending, idleTicks.
	 */
	protected final void paint(Graphics g) {
		if (!this.initialized) {
			initLayout();
		}

		// The source y is scrollOffset, so scrolling by 16 shows the next text row.
		g.drawRegion(this.offscreen, this.sourceX, this.scrollOffset, this.canvasWidth, this.canvasHeight - 16, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(220, 220, 220);
		g.fillRect(this.textLeft, this.canvasHeight - 16, this.canvasWidth + 5, 16);

		drawScrollArrows(g);

		if (!this.editing)
			drawFooterText(g);

		// The candidate strip is skipped when the text is full or no key is pending.
		if (((currentKey >= 0) && (composeDone == false)) && (text.length() != maxChars)) {
			highlightLetter(g);
			drawLetterImages(g);
			scrollToCursor();
			drawCursorActive(this.offGraphics);
		} else {
			drawCursorIdle(this.offGraphics);
		}

		cursorTick = (cursorTick != 10) ? (cursorTick + 1) : 0;

		if (idleTicks >= 0) {
			idleTicks += 1;
		}

		// Auto-commit: run repaints about every frameDelay (100 ms), so a commitDelay of 10 commits a
		// pending letter after roughly one second without another press.
		if (idleTicks == midlet.commitDelay) {
			commitLetter();
			idleTicks = -1;
		}
	}

	// Key index: 0-9 for the digit keys, 10 for '*'

	private void handleKey(int key) {
		// A press on a different key first commits the pending letter, which resets currentKey to
		// -1 so the count restarts. keyCount wraps after maxCount: in Bangla, key 9 cycles 0,1,0
		// and key 2 cycles 0,1,2,3,0; in English, keys 1, 7 and 9 go up to 4. Every press moves
		// the selection back to the first candidate.
		if (this.currentKey != key) {
			commitLetter();
		}

		this.selectionX = textLeft;
		this.imageIndex = 0;

		int maxCount = 3;

		if (inputMode == 0) {
			if (key == 0) {
				maxCount = 2;
			}
			else if (key == 9) {
				maxCount = 1;
			}
			else if (key == 10) {
				maxCount = 3;
			} else if (key == 1) {
				maxCount = 2;
			}
		} else {
			if (key == 0) {
				maxCount = 2;
			} else if ((key == 1) || (key == 7) || (key == 9)) {
				maxCount = 4;
			}
		}

		this.previousKey = this.currentKey;
		this.currentKey = key;

		this.keyCount = ((this.previousKey == this.currentKey) && (this.keyCount < maxCount)) ? this.keyCount + 1 : 0;
	}

	private int imageCount() {
		// Counts the candidate images for the current key and tap count; English modes always have
		// one, and unlisted Bangla cases fall back to two. Example: key 1 gives 4 images on the
		// first tap, 3 on the second and 1 after that.
		int total = 2;

		if ((inputMode == 0) && (currentKey != 0)) {
			if (currentKey == 1) {
				total = keyCount == 0 ? 4 : (keyCount == 1 ? 3 : 1);
			} else if (currentKey == 2) {
				if (keyCount == 3) {
					total = 1;
				} else {
					total = 2;
				}
			} else if (currentKey == 3) {
				if (keyCount == 3) {
					total = 1;
				} else {
					total = 2;
				}
			} else if (currentKey == 4) {
				if ((keyCount == 2) || (keyCount == 3)) {
					total = 1;
				} else {
					total = 2;
				}
			} else if (currentKey == 5) {
				if ((keyCount == 2) || (keyCount == 3)) {
					total = 1;
				} else {
					total = 2;
				}
			} else if (currentKey == 6) {
				if (keyCount == 3) {
					total = 1;
				} else if (keyCount == 1) {
					total = 3;
				} else {
					total = 2;
				}
			} else if (currentKey == 7) {
				if (keyCount == 3) {
					total = 1;
				} else if (keyCount == 1) {
					total = 4;
				} else if (keyCount == 2) {
					total = 3;
				} else {
					total = 2;
				}
			} else if (currentKey == 8) {
				if (keyCount == 3) {
					total = 1;
				} else if (keyCount == 0) {
					total = 3;
				} else {
					total = 2;
				}
			} else if (currentKey == 9) {
				if (keyCount == 1) {
					total = 1;
				} else {
					total = 2;
				}
			}
			else if (currentKey == 10) {
				if (keyCount == 3) {
					total = 5;
				} else {
					total = 3;
				}
			}
			else if (currentKey == 11) {
				if (keyCount == 1) {
					total = 3;
				} else {
					total = 2;
				}
			}
		} else if (inputMode != 0) {
			total = 1;
		}

		return total;
	}

	/**
	 * Bangla names candidates key_count_i.png for each index i, while English ends the name with
	 * the input mode, so variants 1 and 2 load different images for the same tap. An image that
	 * fails to load reports error 402. Setting idleTicks to 0 and composeDone to false starts the
	 * auto-commit timer.
	 */
	private void loadLetterImages() {
		int total = imageCount();
		imagePath = null;

		this.letterImages.removeAllElements();
		System.gc();
		tempImage = null;
		for (int i = 0; i < total; i++) {
			if (inputMode == 0) {
				imagePath = "/data/" + langPath + currentKey + "_" + keyCount + "_" + i + ".png";
			} else {
				imagePath = "/data/" + langPath + currentKey + "_" + keyCount + "_" + inputMode + ".png";
			}

			try {
				tempImage = Image.createImage(imagePath);
				this.letterImages.insertElementAt(tempImage, i);
				tempImage = null;
			} catch (Exception e) {
				midlet.showError(402, null);
			}
		}
		this.idleTicks = 0;
		this.composeDone = false;
	}

	private void drawLetterImages(Graphics g) {
		if (!this.letterImages.isEmpty()) {
			try {
				// Candidates sit 5 pixels in from textLeft, each in a box 10 pixels wider than its
				// image, matching the steps nextLetterImage adds to selectionX.
				int offsetX = textLeft + 5;
				int offsetY = canvasHeight - 16;
				currentImage = null;

				int total = this.letterImages.size();
				for (int i = 0; i < total; i++) {
					currentImage = (Image) this.letterImages.elementAt(i);
					g.setColor(150, 150, 150);
					g.drawRect(offsetX - 5, canvasHeight - 16, currentImage.getWidth() + 10, 15);
					g.drawImage(currentImage, offsetX, offsetY, 0);
					offsetX += currentImage.getWidth() + 10;
					currentImage = null;
				}
				g.setColor(165, 38, 38);
				g.drawRect(this.selectionX, canvasHeight - 16, this.selectionWidth, 15);
			} catch (Exception e) {
				midlet.showError(0, "Exception Occured from canvas ::drawLetterImages" + e);
			}
		}
	}

	private void highlightLetter(Graphics g) {
		if (!this.letterImages.isEmpty()) {
			try {
				// The width follows the selected image, so the white fill and the red frame from
				// drawLetterImages cover exactly that box.
				this.selectionWidth = ((Image) (this.letterImages.elementAt(this.imageIndex))).getWidth() + 10;
				g.setColor(255, 255, 255);
				g.fillRect(this.selectionX, canvasHeight - 16, this.selectionWidth, 15);
			} catch (Exception e) {
				midlet.showError(0, "Exception Occured from canvas ::drawLetterImages POS: " + this.imageIndex + "\n" + e);
			}
		}
	}

	/**
	 * Redraws every glyph into the offscreen buffer in 16-pixel rows starting at x 1. A glyph is
	 * drawn shifted left by frameX and advances by its width minus overlap. frameX 99 forces a line
	 * break; any other frameX of 98 or more draws nothing. A wrap needed on the last buffer row
	 * sets overflow instead.
	 */
	private void layoutText(Graphics g) {
		int x = 1;
		int y = 0;
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, this.canvasWidth, this.bufferHeight);
		int total = glyphs.size();

		for (int i = 0; i < total; i++) {
			this.tempGlyph = (IconFrame) this.glyphs.elementAt(i);
			if (this.tempGlyph.frameX < 98) {
				g.drawImage(this.tempGlyph.image, x - this.tempGlyph.frameX, y, 0);
				x = x + this.tempGlyph.image.getWidth() - this.tempGlyph.overlap;
				if ((x + 16) > this.canvasWidth) {
					if ((y + 16) == bufferHeight) {
						overflow = true;
					} else {
						x = 1;
						y += 16;
					}
				}
			} else if (this.tempGlyph.frameX == 99) {
				if ((y + 16) == bufferHeight) {
					overflow = true;
				} else {
					x = 1;
					y += 16;
				}
			}
			// Records the point just after the glyph before cursorPos, where the cursor line is
			// drawn.
			if (i == this.cursorPos - 1) {

				this.cursorX = x;
				this.cursorY = y;
			}
			this.tempGlyph = null;
		}
		this.contentHeight = y;
		if (this.cursorPos == 0) {
			this.cursorX = 1;
			this.cursorY = 0;
		}
		// While editing, the view follows the cursor; read-only views put the cursor at the end of
		// the text.
		if (this.editing) {
			scrollToCursor();
		} else {
			this.cursorX = x;
			this.cursorY = y;
		}
	}

	/**
	 * Does nothing unless a letter is pending and the buffer has room. With overflow set, the
	 * pending letter is dropped instead and the title warns; either way the multi-tap state
	 * resets, so the next press starts at tap 0.
	 */
	private void commitLetter() {
		if ((this.composeDone == false) && (this.overflow == false)) {
			try {
				insertGlyph();
				this.idleTicks = -1;
				this.composeDone = true;
				this.previousKey = -2;
				this.currentKey = -1;
				System.out.println("addLetter() : smsString " + text);
			} catch (Exception e) {
				midlet.showError(401, null);
			}
		}
		if (this.overflow) {
			this.idleTicks = -1;
			this.composeDone = true;
			this.previousKey = -2;
			this.currentKey = -1;
			setTitle("Excess Height!");
		}
	}

	/**
	 * Keeps English runs bracketed. Example in Bangla mode with the cursor between b and c of
	 * (abcd): hasUnclosedBracket gives 1, so ')' is added and the letter X goes in.
	 * needsCloseBracket then sees a ')' ahead with no '(' before it and returns 1, so '(' is
	 * added, giving (ab)X(cd). English modes 1 and 2 both report as inputMode, so switching
	 * between them adds no brackets.
	 */
	private void insertGlyph() {
		// Special management of pre/post bracket characters:
		if (inputMode != 0) {
			// An English letter typed just after ')' or just before '(' moves inside that run, so
			// it joins the run instead of opening a new one.
			if (this.cursorPos != 0) {
				if (this.text.charAt(this.cursorPos - 1) == ')') {

					this.cursorPos--;
				}
			}
			if (this.cursorPos != this.text.length()) {
				if (this.text.charAt(this.cursorPos) == '(') {

					this.cursorPos++;
				}
			}
		}

		int bracketModeBefore = 0;
		int bracketModeAfter = 0;
		// If we are inserting in a section that needs a bracket opening before it
		if ((bracketModeBefore = hasUnclosedBracket()) != inputMode) {
			// We close any current bracket tag and move the brackets before the new
			// character
			addCloseBracket(bracketModeBefore);
			addOpenBracket(inputMode);
		}

		// Then we can effectively add the new character glyph:
		insertCursorGlyph();

		// If the following text belongs to another section:
		if ((bracketModeAfter = needsCloseBracket(bracketModeBefore)) != inputMode) {
			// We close the current bracket and reopen the following one
			addCloseBracket(inputMode);
			addOpenBracket(bracketModeAfter);
		}
	}

	/**
	 * Loads the selected candidate's image, or the mode variant in English, and inserts it with
	 * its GlyphMap code at cursorPos, then moves past it. English key 0 at tap 2 is built with the
	 * first IconFrame flag set. At the limit nothing is inserted, and a load failure is only
	 * printed.
	 */
	private void insertCursorGlyph() {
		try {
			if (inputMode == 0) {
				imagePath = "/data/" + langPath + currentKey + "_" + keyCount + "_" + imageIndex + ".png";
				this.currentGlyph = new IconFrame(Image.createImage(imagePath), currentKey, keyCount, imageIndex);
			} else {
				imagePath = "/data/" + langPath + currentKey + "_" + keyCount + "_" + inputMode + ".png";
				if ((currentKey == 0) && (keyCount == 2)) {
					this.currentGlyph = new IconFrame(Image.createImage(imagePath), true, false);
				} else {
					this.currentGlyph = new IconFrame(Image.createImage(imagePath), false, false);
				}
			}
			if ((this.glyphs.size() < maxChars) && (text.length() < maxChars)) {
				System.out.println("TextImageSize = " + this.glyphs.size() + "cursorAt = " + this.cursorPos);
				this.glyphs.insertElementAt(this.currentGlyph, this.cursorPos);
				if (inputMode == 0) {
					text.insert(this.cursorPos, this.glyphMap.codeFor(currentKey, keyCount, this.imageIndex, true));
				} else {
					text.insert(this.cursorPos, this.glyphMap.codeFor(currentKey, keyCount, inputMode, false));
				}
				moveCursorRight();
				setTitle("Write  " + (maxChars - text.length()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		imagePath = null;
		this.currentGlyph = null;
	}

	/**
	 * With a letter pending, this only cancels it. Otherwise it deletes the letter before the
	 * cursor together with a ')' just after it and a '(' or '&' just before it, then restores any
	 * bracket still needed. Example: deleting X from (ab)X(cd) leaves (ab)(cd), and the last step
	 * merges that back to (abcd) with the cursor between b and c.
	 */
	private void removeLetter() {
		if (this.idleTicks != -1) {
			this.idleTicks = -1;
			this.composeDone = true;
			this.previousKey = -2;
			this.currentKey = -1;
		} else {
			if (this.cursorPos != 0) {
				boolean endWasDeleted = false;
				boolean beginWasDeleted = false;
				// We check if there is a end bracket to remove before removing the character:
				if (this.text.charAt(this.cursorPos - 1) == ')') {
					System.out.println("*END Character Removed");
					// A ')' before the cursor closes the run holding the letter in front of it, so
					// the marker goes first and that letter is deleted next.
					glyphs.removeElementAt(this.cursorPos - 1);
					text.deleteCharAt(this.cursorPos - 1);
					this.cursorPos--;
					endWasDeleted = true;

				}

				// We remove the actual character glyph:
				glyphs.removeElementAt(this.cursorPos - 1);
				text.deleteCharAt(this.cursorPos - 1);
				this.cursorPos--;

				// We check if there is a preceding start bracket or conjunct escape to remove:
				if (this.cursorPos != 0) {
					if (this.text.charAt(this.cursorPos - 1) == '(') {
						System.out.println("*BEGIN Character Removed");
						glyphs.removeElementAt(this.cursorPos - 1);
						text.deleteCharAt(this.cursorPos - 1);
						this.cursorPos--;

						beginWasDeleted = true;
					} else if (this.text.charAt(this.cursorPos - 1) == '&') {
						System.out.println("*CONJ_ESC Character Removed");
						glyphs.removeElementAt(this.cursorPos - 1);
						text.deleteCharAt(this.cursorPos - 1);
						this.cursorPos--;
					}
				}

				// If we had an end bracket removed, and are not in closed state
				if ((endWasDeleted) && (hasUnclosedBracket() != 0)) {
					// We re-insert an end bracket equivalent to the removed one:
					appendChar(')');
				}

				// If we had a "begin" bracket removed and did not have an end one removed
				if ((beginWasDeleted) && (!endWasDeleted)) {
					// we check if we are not at the end of string:
					if (this.cursorPos != this.text.length()) {
						// If not, we re-insert a bracket before the following character
						appendChar('(');

						// We must move "behind" the inserted bracket to respect cursor position
						// This is done by diminishing the cursor position.
						this.cursorPos--;
					}
				}

				// Drop an adjacent ')(' pair left around the cursor
				if (((this.cursorPos != 0) && (this.text.charAt(this.cursorPos - 1) == ')')) && ((this.cursorPos != this.text.length()) && (this.text.charAt(this.cursorPos) == '('))) {
					glyphs.removeElementAt(this.cursorPos);
					text.deleteCharAt(this.cursorPos);
					glyphs.removeElementAt(this.cursorPos - 1);
					text.deleteCharAt(this.cursorPos - 1);
					this.cursorPos--;
				}

				System.out.println("removeLetter() : smsString " + text);
				// Deleting may free a row, so overflow is cleared and the layoutText call below
				// checks it again.
				this.overflow = false;
				setTitle("Write " + (maxChars - text.length()));
			} else {
				return;
			}
		}
		layoutText(this.offGraphics);
	}

	private void nextLetterImage() {
		// Wraps from the last candidate back to the first, moving the highlight back to textLeft.
		if (this.imageIndex == (this.letterImages.size() - 1)) {
			this.selectionX = textLeft;
			this.imageIndex = 0;
		} else {
			this.selectionX += ((Image) (this.letterImages.elementAt(this.imageIndex))).getWidth() + 10;
			this.imageIndex++;
		}
	}

	private void prevLetterImage() {
		// Stops at the first candidate; subtracts the width of the image it moves onto.
		if (this.imageIndex != 0) {
			this.imageIndex--;
			this.selectionX -= ((Image) (this.letterImages.elementAt(this.imageIndex))).getWidth() + 10;
		}
	}

	/**
	 * Steps over a ')' after the letter and over a '(' or '&' in front of it, so one press passes
	 * one letter with its markers. The relayout updates cursorX and cursorY.
	 */
	private void moveCursorLeft() {
		if (this.cursorPos != 0) {
			if (this.text.charAt(this.cursorPos - 1) == ')') {
				System.out.println("*END Character Skipped");
				this.cursorPos--;
			}
			this.cursorPos--;
			if ((this.cursorPos != 0) && ((this.text.charAt(this.cursorPos - 1) == '(') || (this.text.charAt(this.cursorPos - 1) == '&'))) {
				System.out.println("*BEGIN || CONJ_ESC Character Skipped");
				this.cursorPos--;
			}

			this.layoutText(this.offGraphics);
		}
	}

	/**
	 * Mirrors moveCursorLeft: skips a leading '(' or '&' and a trailing ')' so the cursor never
	 * stops inside a marker pair.
	 */
	private void moveCursorRight() {
		if (this.cursorPos != this.text.length()) {
			if ((this.text.charAt(this.cursorPos) == '(') || (this.text.charAt(this.cursorPos) == '&')) {
				System.out.println("*BEGIN||CONJ_ESC Character Skipped");
				this.cursorPos++;
			}
			this.cursorPos++;
			if ((this.cursorPos != this.text.length()) && (this.text.charAt(this.cursorPos) == ')')) {
				System.out.println("*END Character Skipped");
				this.cursorPos++;
			}
			this.layoutText(this.offGraphics);
		}
	}

	private void scrollUp() {
		int offset = scrollOffset - 16;
		if (offset >= 0) {
			if (canScrollUp()) {
				this.scrollOffset = offset;
			}
		}
	}

	private void scrollDown() {
		int offset = this.scrollOffset + 16;
		if (canScrollDown()) {
			this.scrollOffset = offset;
		}
	}

	private boolean canScrollUp() {
		boolean val = false;

		if (this.scrollOffset - 16 >= 0) {
			val = true;
		}
		return val;
	}

	private boolean canScrollDown() {
		boolean val = false;

		// Example: canvasHeight 160 and contentHeight 256 allow offsets up to 128, so from 112 one
		// more step is allowed and from 128 none.
		if ((this.scrollOffset + 16) <= (this.contentHeight - this.canvasHeight + (16 + 16))) {
			val = true;
		}
		return val;
	}

	private void scrollToCursor() {
		// Puts the cursor row just above the 16-pixel strip: cursorY 192 on a 160-pixel canvas
		// gives 64, so the row spans 128 to 144 on screen. A negative result leaves scrollOffset
		// unchanged.
		int newOffset = (this.cursorY - this.canvasHeight) + (16 + 16);
		if (newOffset >= 0 && newOffset != scrollOffset) {
			this.scrollOffset = newOffset;
		}
	}

	/**
	 * All four icons are placed using scrollUpIcon's width and height.
	 */
	private void drawScrollArrows(Graphics g) {
		if (canScrollUp()) {
			g.drawImage(this.scrollUpIcon, this.canvasWidth - this.scrollUpIcon.getWidth(), this.canvasHeight - 16, 0);
		} else {
			g.drawImage(this.scrollUpInactive, this.canvasWidth - this.scrollUpIcon.getWidth(), this.canvasHeight - 16, 0);
		}
		if (canScrollDown()) {
			g.drawImage(this.scrollDownIcon, this.canvasWidth - this.scrollUpIcon.getWidth(), this.canvasHeight - this.scrollUpIcon.getHeight(), 0);
		} else {
			g.drawImage(this.scrollDownInactive, this.canvasWidth - this.scrollUpIcon.getWidth(), this.canvasHeight - this.scrollUpIcon.getHeight(), 0);
		}
	}

	/**
	 * Only Nokia platforms show the message date, in the small font from initLayout.
	 */
	private void drawFooterText(Graphics g) {
		g.setColor(0, 0, 128);
		g.setFont(font);
		if (this.midlet.platform.startsWith("Nokia")) {
			g.drawString(BSMidlet.formatDate(message.date), this.textLeft, this.canvasHeight - this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawCursorActive(Graphics g) {
		if (editing) {
			// Colour deepens as the auto-commit timer runs: palest for the first third of
			// midlet.commitDelay, then brighter, then pure red for the last third.
			if (idleTicks >= (2 * midlet.commitDelay) / 3) {
				g.setColor(255, 0, 0);
			} else {
				if (idleTicks >= (midlet.commitDelay) / 3) {
					g.setColor(255, 62, 62);
				} else {
					g.setColor(255, 154, 125);
				}
			}

			g.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 16);
		}
	}

	/**
	 * Ticks 0 to 2 draw in white over the white background, so the cursor blinks on an 11-tick
	 * cycle.
	 */
	private void drawCursorIdle(Graphics g) {
		if (editing) {
			if (this.cursorTick > 2)
				g.setColor(0, 0, 128);
			else
				g.setColor(255, 255, 255);

			g.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 16);
		}
	}

	Thread renderThread;

	private String getText() {
		return this.text.toString();
	}

	/**
	 * Status 2 with read false marks a new message, which Back returns to the home menu.
	 */
	public final void startNewMessage() {
		this.message = new SmsMessage("", new Date(), null, false, 2);
		message.address = null;
		startRendering();
	}

	/**
	 * With editable false the message opens read-only. Status 1 is inbox, 0 sent, 2 draft, 3
	 * template, as the delete stores show. needsRender makes the render thread rebuild glyphs from
	 * the body.
	 */
	public final void openMessage(SmsMessage msg, boolean editable, int index) {
		message = msg;
		editing = editable;
		this.messageIndex = index;
		glyphs.removeAllElements();
		text = new StringBuffer(msg.body);
		String from = msg.address;

		// Read-only: send and clear go, a delete command with its Yes/No alert is set up, and Back
		// is recreated as a BACK command. The old Back object is removed first, because
		// removeCommand removes only that object.
		if (!editable) {
			removeCommand(this.cmdSend);
			removeCommand(this.cmdClear);
			addCommand(this.cmdDelete);
			deleteAlert = new Alert("Bangla SMS", "Are you sure you want to delete the message ?", null, AlertType.INFO);
			// The confirmation stays until Yes or No is chosen.
			deleteAlert.setTimeout(Alert.FOREVER);
			deleteAlert.addCommand(cmdYes);
			deleteAlert.addCommand(cmdNo);
			deleteAlert.setCommandListener(this);
			removeCommand(cmdBack);
			removeCommand(cmdClear);
			cmdBack = null;
			cmdBack = new Command("Back", Command.BACK, 2);
			addCommand(cmdBack);
			removeCommand(cmdAdd);
			removeCommand(cmdInsertJuktakkhor);
			removeCommand(cmdEnglish);
			removeCommand(cmdInsertSmiley);
		} else {
			removeCommand(cmdBack);
			removeCommand(cmdClear);
			removeCommand(cmdEdit);
			cmdBack = null;
			cmdBack = new Command("Back", Command.ITEM, 2);
			addCommand(cmdBack);
			addCommand(cmdClear);
			addCommand(cmdAdd);
			addCommand(cmdInsertJuktakkhor);
			addCommand(cmdEnglish);
			addCommand(cmdInsertSmiley);
		}

		// Inbox titles drop the first six characters of the address. The save commands are removed
		// and added again after Reply or Forward.
		if (msg.status == 1) {
			setTitle("From: " + from.substring(6));
			removeCommand(cmdSaveDraft);
			removeCommand(cmdSaveTemplate);
			addCommand(cmdReply);
			addCommand(cmdSaveDraft);
			addCommand(cmdSaveTemplate);
		} else if (msg.status == 0) {
			setTitle("To: " + from);
			removeCommand(cmdSaveDraft);
			removeCommand(cmdSaveTemplate);
			addCommand(cmdForward);
			addCommand(cmdSaveDraft);
			addCommand(cmdSaveTemplate);
		} else if (msg.status == 2) {
			setTitle("Draft");
			addCommand(cmdEdit);
			addCommand(cmdForward);
		} else if (msg.status == 3) {
			setTitle("Template");
			addCommand(cmdEdit);
			addCommand(cmdForward);
		}
		needsRender = true;
	}

	/**
	 * Runs on the first paint. The buffer is canvasWidth by 416 and is laid out before the font
	 * and arrow icons load; a failed icon load is ignored here.
	 */
	private void initLayout() {
		this.textLeft = 1;
		this.sourceX = (this.scrollOffset = 0);
		this.cursorX = 1;
		this.cursorY = (this.cursorPos = this.contentHeight = 0);
		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();
		this.bufferHeight = 416;

		this.offscreen = Image.createImage(this.canvasWidth, this.bufferHeight);
		this.offGraphics = this.offscreen.getGraphics();
		layoutText(this.offGraphics);
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		try {
			this.scrollUpIcon = Image.createImage("/scrollup.png");
			this.scrollDownIcon = Image.createImage("/scrolldown.png");
			this.scrollUpInactive = Image.createImage("/scrollupInactive.png");
			this.scrollDownInactive = Image.createImage("/scrolldownInactive.png");
		} catch (Exception e) {
		}
		this.initialized = true;
	}

	Font font;

	/**
	 * Handles commands from this canvas and from deleteAlert. Yes shows a loading screen and
	 * starts a DeleteWorker on its own thread for the store that matches the message status; No
	 * returns here. The alert's commands are separate objects from the canvas commands, so none of
	 * the branches below match them.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		try {
			System.gc();

			if (displayable == this.deleteAlert) {
				if (command == Alert.DISMISS_COMMAND) {
					return;
				} else if ((command == cmdYes) && (command.getLabel() == cmdYes.getLabel())) {
					DeleteWorker worker;
					Display.getDisplay(this.midlet).setCurrent(this.midlet.showLoading("Deleting.."));
					worker = null;
					if (this.message.status == 1) {
						worker = new DeleteWorker(midlet, this, messageIndex, "inbox");
					} else if (this.message.status == 0) {
						worker = new DeleteWorker(midlet, this, messageIndex, "sent");
					} else if (this.message.status == 3) {
						worker = new DeleteWorker(midlet, this, messageIndex, "template");
					} else if (this.message.status == 2) {
						worker = new DeleteWorker(midlet, this, messageIndex, "draft");
					}
					(new Thread(worker)).start();
				} else {
					Display.getDisplay(midlet).setCurrent(this);
				}
			}
			// Sends the raw text, bracket and '&' markers included, as a read draft.
			if (command == this.cmdSend) {
				message.body = getText();
				message.date = new Date();
				message.read = true;
				message.status = 2;
				midlet.writeScreen = this;
				midlet.sendMsgNow(message);

			} else if (command == this.cmdBack) {
				// Keeps the edited text and the old read flag and status, which choose the screen
				// to return to. A new message (an unread draft) goes back to the home menu.
				message = new SmsMessage(getText(), new Date(), null, message.read, message.status);
				if (message.status == 1) {
					midlet.showInbox();
				} else if (message.status == 0) {
					midlet.showSent();
				} else if (message.status == 2) {
					if (message.read) {
						midlet.showDraft();
					} else {
						midlet.backToHome();
					}
				} else if (message.status == 3) {
					midlet.showTemplate();
				} else {
					midlet.showWriteMsg();
				}
				stopRendering();
			} else if (command == this.cmdClear) {
				removeLetter();
			} else if (command == this.cmdDelete) {
				Display.getDisplay(this.midlet).setCurrent(this.deleteAlert, this);
			} else if (command == this.cmdEdit) {
				// Turns a read-only draft or template into an editable one with the cursor at the
				// end, clearing the address as Forward does.
				message.address = null;
				this.editing = true;
				removeCommand(this.cmdSend);
				removeCommand(this.cmdClear);
				removeCommand(this.cmdForward);
				addCommand(this.cmdClear);
				addCommand(this.cmdSend);
				addCommand(this.cmdDelete);
				cursorPos = text.length();
				scrollToCursor();
				setTitle("Write  " + (maxChars - text.length()));
				addCommand(cmdAdd);
				removeCommand(this.cmdBack);
				removeCommand(this.cmdEdit);
				this.cmdBack = null;
				this.cmdBack = new Command("Back", Command.ITEM, 2);
				addCommand(this.cmdBack);
				addCommand(cmdInsertJuktakkhor);
				addCommand(this.cmdEnglish);
				addCommand(this.cmdInsertSmiley);
			} else if (command == this.cmdForward) {
				message.body = getText();
				message.date = new Date();
				message.read = true;
				message.status = 2;
				message.address = null;

				midlet.writeScreen = this;
				midlet.sendMsgNow(message);
			} else if (command == this.cmdReply) {
				stopRendering();
				midlet.replyTo(message);
			} else if (command == this.cmdSaveDraft) {
				// Saved copies get a new date, no address and read set to false.
				message = new SmsMessage(getText(), new Date(), null, false, 2);

				midlet.saveMessageAs(message, "draft");
				if (this.midlet.platform.startsWith("Nokia")) {
					setTitle("Saved\n" + BSMidlet.formatDate(new Date()));
				} else {
					setTitle("Saved ");
				}
			} else if (command == this.cmdSaveTemplate) {
				message = new SmsMessage(getText(), new Date(), null, false, 3);
				midlet.saveMessageAs(message, "template");
				if (this.midlet.platform.startsWith("Nokia")) {
					setTitle("Saved at" + BSMidlet.formatDate(new Date()));
				} else {
					setTitle("Saved ");
				}
			} else if (command == this.cmdAdd) {
				commitLetter();
			} else if (command == this.cmdEnglish) {
				// English Mode sets mode 1 and the e/ image prefix and hides the conjunct picker;
				// from either English variant, the command returns to Bangla.
				if (inputMode == 0) {
					inputMode = 1;
					langPath = "e/";
					removeCommand(this.cmdEnglish);
					this.cmdEnglish = null;
					this.cmdEnglish = new Command("Bangla Mode", Command.ITEM, 3);
					addCommand(this.cmdEnglish);
					removeCommand(cmdInsertJuktakkhor);
				} else {
					inputMode = 0;
					langPath = "";
					removeCommand(this.cmdEnglish);
					this.cmdEnglish = null;
					this.cmdEnglish = new Command("English Mode", Command.ITEM, 3);
					addCommand(this.cmdEnglish);
					addCommand(cmdInsertJuktakkhor);
					addCommand(cmdInsertSmiley);
				}
			} else if (command == this.cmdInsertJuktakkhor) {
				showConjunctPicker();
			}
			else if (command == this.cmdInsertSmiley) {
				showSmileyPicker();
			}
		} catch (Exception e) {
			e.printStackTrace();
			midlet.showError(403, null);
		}
	}

	/**
	 * Inserts a marker at the cursor with a toggle.png glyph and steps past it; nothing happens at
	 * the maxChars limit.
	 */
	private void appendChar(char marker) {
		try {
			this.currentGlyph = new IconFrame(Image.createImage("/data/toggle.png"), false, true);
			if ((this.glyphs.size() < maxChars) && (text.length() < maxChars)) {
				this.glyphs.insertElementAt(this.currentGlyph, this.cursorPos);
				text.insert(this.cursorPos, marker);
				this.cursorPos++;
				setTitle("Write  " + (maxChars - text.length()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addOpenBracket(int anInputMode) {
		// only non-Bangla sections are bracketed:
		if (anInputMode != 0) {
			this.appendChar('(');
		}
	}

	private void addCloseBracket(int anInputMode) {
		// only non-Bangla sections are bracketed:
		if (anInputMode != 0) {
			this.appendChar(')');
		}
	}

	/**
	 * Decides whether the cursor sits inside a bracketed run by checking whether the last '('
	 * before it comes after the last ')'. Inside a run it returns the current English mode, or 1
	 * in Bangla; outside, it returns 0.
	 */
	private int hasUnclosedBracket() {
		String s = this.text.toString();

		// Check if the character before current position is in an unclosed bracket section:
		s = s.substring(0, this.cursorPos);
		if (s.lastIndexOf('(') > s.lastIndexOf(')')) {
			if (inputMode != 0) {
				return inputMode;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Looks past the cursor: a ')' with no '(' before it means the cursor is inside a run, giving
	 * the English mode or 1, while a '(' first gives 0. At the end of the text it returns
	 * inputMode so no bracket is added, and with no ')' ahead it keeps aBracketMode.
	 */
	private int needsCloseBracket(int aBracketMode) {
		String s = this.text.toString();
		String snew = s.substring(cursorPos);
		int index = snew.indexOf(')');

		if (snew.length() == 0)
			return inputMode;

		// Check if the current position is in an unclosed bracket section:
		if (index != -1) {
			int eIndex = snew.substring(0, index).indexOf('(');
			if (eIndex == -1) {
				if (inputMode != 0) {

					return this.inputMode;
				} else {
					return 1;
				}
			} else {
				return 0;
			}
		} else {
			return aBracketMode;
		}
	}

	/**
	 * Needs two free places, one for the '&' marker and one for the code. Smiley indexes are
	 * offset by 37 into GlyphMap.glyphIds, past the 37 conjunct ids, so smiley 0 loads cdata/_
	 * plus glyphIds[37]. The title is updated even when nothing fits.
	 */
	public final void appendConjunct(int index, boolean conjunct) {
		try {
			int conjID;

			if (conjunct) {
				conjID = index;
			}else {
				conjID = index + 37;
			}
			imagePath = "/data/" + "cdata/" + "_" + GlyphMap.glyphIds[conjID] + ".png";
			System.out.println("ImageString " + imagePath);
			if ((this.glyphs.size() < (maxChars - 1)) && (text.length() < (maxChars - 1))) {
				appendChar('&');
				this.currentGlyph = new IconFrame(Image.createImage(imagePath), false, false);
				this.glyphs.insertElementAt(this.currentGlyph, this.cursorPos);
				text.insert(this.cursorPos, this.glyphMap.conjunctCode(conjID));
				moveCursorRight();
			}
			setTitle("Write  " + (maxChars - text.length()));

			System.out.println("addConjunt() : smsString " + text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showConjunctPicker()
	{
		// Shows the first 37 ids of GlyphMap.glyphIds in a paging grid with true as the last
		// argument; showSmileyPicker passes false for the ten ids from 37.
		String conjunctPath = "/data/" + "cdata/";
		int[] defaultConjuncts = new int[37];
		System.arraycopy(GlyphMap.glyphIds, 0, defaultConjuncts, 0, 37);
		picker = null;
		picker = new PageGridCanvas(this, conjunctPath, defaultConjuncts, 22, 22, 4, 5, true);
		Display.getDisplay(midlet).setCurrent(picker);
	}

	private void showSmileyPicker()
	{
		String conjunctPath = "/data/" + "cdata/";
		int[] defaultConjuncts = new int[10];
		System.arraycopy(GlyphMap.glyphIds, 37, defaultConjuncts, 0, 10);
		picker = null;
		picker = new PageGridCanvas(this, conjunctPath, defaultConjuncts, 22, 22, 4, 5, false);
		Display.getDisplay(midlet).setCurrent(picker);
	}
}
