/*
 * Draws a selectable row in a message box form: a left image, a bold underlined label to its right
 * and a preview image below the label. Traversing into the item marks it as focused and stores the
 * visible rectangle, which paint uses to shade the area behind the left image. The FIRE key asks
 * the owning form to open the selected entry, while a pointer press only reports a state change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageButtonItem extends CustomItem {
	
	private  MessageBoxForm owner = null;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
	public int index = 0;
	private Image preview;
	private int width = 0;
	private Image leftImage = null;
	private String label = null;
	private boolean focused = false;
	private int[] traverseRect = null;
	
	public ImageButtonItem(MessageBoxForm owner, Image preview, Image leftImage, String label, int index, int width) {
		super(" ");
		
		this.owner = owner;
		this.index = index;
		this.width = width;
		this.preview = preview;
		this.leftImage = leftImage;
		
		this.label = label; 		
		
		
		this.setLayout(CustomItem.LAYOUT_LEFT | CustomItem.LAYOUT_VCENTER
				| CustomItem.LAYOUT_NEWLINE_BEFORE
				| CustomItem.LAYOUT_NEWLINE_AFTER);
	}
	
	/**
	 * The minimum width is 10 pixels less than the width given to the constructor, and the
	 * preferred width 2 less; a width of 240 gives 230 and 238.
	 */
	public final int getMinContentWidth()	{
		return width - 10;
	}
	
	/**
	 * Font height, a 2-pixel gap, a 16-pixel preview row and 2 more; a 14-pixel font gives 34.
	 */
	public final int getMinContentHeight()	{
		return font.getHeight() 
				+ 2 
				+ 16 + 2;
	}
	
	public final int getPrefContentWidth(int height)	{
		return width - 2;
	}
	
	public final int getPrefContentHeight(int width)	{
		return getMinContentHeight();
	}

	public final void paint(Graphics g, int w, int h) {
		
		try {
			// traverseRect is filled by traverse before focused becomes true, and the shading uses
			// only the left image's width.
			if (this.focused) {
				g.setColor(220, 220, 220);
				g.fillRect(traverseRect[0], traverseRect[1], leftImage.getWidth(), traverseRect[3]);
			}
			
			if (label != null)	{
				
				if (font != null) {
					g.setFont(font);
				}
				
				g.setColor(0, 0, 0);
				
				g.drawString(label, 2 + leftImage.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
			}
						
			g.drawImage(leftImage,  0, 0, Graphics.TOP|Graphics.LEFT);
			
			int X, Y;
			// The preview sits below the label line, 5 pixels right of the left image.
			X = leftImage.getWidth() + 5 ;
			// This uses the bold font set above when there is a label, and otherwise the font the
			// Graphics already has.
			Y = g.getFont().getHeight() + 2;
			 
			g.drawImage(preview,  X, Y, Graphics.TOP|Graphics.LEFT);
					
		} catch (Exception e) {
			System.out.println("paint in ImageItem" + e);
		}
	}
	
	protected final void keyPressed(int keyCode) {
		if (this.getGameAction(keyCode) == Canvas.FIRE) {
			owner.openSelected();
		}
	}
	
	protected final void keyReleased(int keyCode) {
	
	}
	
	protected final void pointerPressed(int x, int y) {
		notifyStateChanged();
	}
	
	/**
	 * Returning false means the item has no internal traversal, so the next move in any direction
	 * leaves it and traverseOut clears the focus.
	 */
	protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		focused = true;
		notifyStateChanged();
		traverseRect = visRect_inout;
		
		return false;
	}
	
	protected final void traverseOut() {
		focused = false;
	}
}
