/*
 * Shows help as one Form that switches between two views: an intro of bold key labels, plain notes
 * and a hyperlink, and a key-layout view of headings followed by image strips. showingIntro
 * records which view is present, so Back either rebuilds the intro or asks the midlet to go home.
 * Selecting the link runs showKeyLayouts through the item listener. That method passes each key's
 * image names to appendImageRows, which has getImageFromFileNames draw each row of PNGs from /data
 * into one framed strip.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

final class HelpForm extends Form implements CommandListener,ItemCommandListener
{

	//references
	private BSMidlet midlet;
	/**
	 * backCommand is added to the form, but goCommand is only the link's default command, so it
	 * reaches commandAction(Command, Item) rather than the Displayable version.
	 */
	private Command backCommand,goCommand;
	/**
	 * boldFont is for the intro labels, plainFont for the notes and the link, and smallBoldFont
	 * for the key-layout headings.
	 */
	final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	final Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);

//index

	private boolean showingIntro;
	
	StringItem key29Label = new StringItem (null,"Key '2-9'",Item.LAYOUT_DEFAULT);
	StringItem key29Note = new StringItem(null,"\nare used for representing Bangla alpha-numerical characters, Characters are mapped according to their phonetic English equivalent.\n");
	StringItem key1Label = new StringItem (null,"Key '1'",Item.LAYOUT_DEFAULT);
	StringItem key1Note = new StringItem(null,"\nhas punctuation marks & additional Bangla characters.\n");
	StringItem keyStarLabel = new StringItem (null,"Key '*'",Item.LAYOUT_DEFAULT);
	StringItem keyStarNote = new StringItem(null,"\nis used to represent auxiliary Bangla characters.\n");
	StringItem keyHashLabel = new StringItem (null,"Key '#'",Item.LAYOUT_DEFAULT);
	StringItem keyHashNote = new StringItem(null,"\nis used to represent Juktakkhors.\n\n");
	/**
	 * The HYPERLINK appearance makes this item selectable; its default command is set in the
	 * constructor.
	 */
	StringItem viewLayoutLink = new StringItem(null,"View Key-Layout",Item.LAYOUT_DEFAULT|Item.HYPERLINK);
	
//key layouts

	StringItem key1Layout = new StringItem (null,"Key '1'",Item.LAYOUT_DEFAULT);
	StringItem key2Layout = new StringItem (null,"Key '2'",Item.LAYOUT_DEFAULT);
	StringItem key3Layout = new StringItem (null,"Key '3'",Item.LAYOUT_DEFAULT);
	StringItem key4Layout = new StringItem (null,"Key '4'",Item.LAYOUT_DEFAULT);
	StringItem key5Layout = new StringItem (null,"Key '5'",Item.LAYOUT_DEFAULT);
	StringItem key6Layout = new StringItem (null,"Key '6'",Item.LAYOUT_DEFAULT);
	StringItem key7Layout = new StringItem (null,"Key '7'",Item.LAYOUT_DEFAULT);
	StringItem key8Layout = new StringItem (null,"Key '8'",Item.LAYOUT_DEFAULT);
	StringItem key9Layout = new StringItem (null,"Key '9'",Item.LAYOUT_DEFAULT);
	StringItem key0Layout = new StringItem (null,"Key '0'",Item.LAYOUT_DEFAULT);
	StringItem keyStarLayout = new StringItem (null,"Key '*'",Item.LAYOUT_DEFAULT);

	HelpForm(BSMidlet midletRef)
	{

		super("Help");  // set title

		midlet = midletRef;

		// showing index ------------------------------ //
		key29Label.setFont(boldFont);
		key1Label.setFont(boldFont);
		keyStarLabel.setFont(boldFont);
		keyHashLabel.setFont(boldFont);
		key29Note.setFont(plainFont);
		key1Note.setFont(plainFont);
		keyStarNote.setFont(plainFont);
		keyHashNote.setFont(plainFont);
		viewLayoutLink.setFont(plainFont);
		
		// The new form is empty, so the intro can be appended here without a deleteAll first.
		showIntro();

		
		goCommand = new Command("Go",Command.OK,1);

		backCommand = new Command("Back", Command.OK, 1);  // back command

		addCommand(backCommand); 
		setCommandListener(this); //to listen for events
		
		
		// key press listeners
		viewLayoutLink.setDefaultCommand(goCommand);
        // Item commands go to an ItemCommandListener, not the form's CommandListener, so without
        // this the link would do nothing.
        viewLayoutLink.setItemCommandListener(this);
	}

	public final void commandAction(Command c, Displayable s)
	{
		if(c == backCommand)
		{
			// Back depends on the view: from the intro it leaves the form, and from the layouts it
			// returns to the intro.
			if(showingIntro)
			{
				midlet.backToHome();
			}
			else
			{
				// deleteAll has to come before showIntro because showIntro only appends, and MIDP
				// throws IllegalStateException if an Item already owned by a form is appended
				// again.
				deleteAll();
				showIntro();
			}
		}
		

	}

	
	public final void commandAction(Command c, Item s)
	{
		
		// Only the link reacts, whichever command arrives.
		if(s == viewLayoutLink)
			showKeyLayouts();

	}

    private void showIntro()
    {
		// Assumes the form is empty, as it is in the constructor and after deleteAll.
		showingIntro=true;
		append(key29Label);
		append(key29Note);
		append(key1Label);
		append(key1Note);
	    append(keyStarLabel);
		append(keyStarNote);
		append(keyHashLabel);
		append(keyHashNote);
		append(viewLayoutLink);
	}


 	private void showKeyLayouts()
    {
    	showingIntro=false;
    	// Clears the intro items so the headings and strips replace them rather than being added
    	// after them.
    	deleteAll();
    	
    	//key 1
		key1Layout.setFont(smallBoldFont);
		append(key1Layout);
		// Each inner array becomes one strip, and each name loads /data/<name>.png; for example
		// {"1_1_0","1_1_1","1_1_2"} turns into a 16-pixel-high strip holding three framed images.
		appendImageRows(new String [][] {{"1_0_0","1_0_1","1_0_2","1_0_3"},{"1_1_0","1_1_1","1_1_2"},{"1_2_0"}});

    	//key 2
		key2Layout.setFont(smallBoldFont);
		append(key2Layout);
		appendImageRows(new String [][] {{"2_0_0","2_0_1"},{"2_1_0","2_1_1"},{"2_2_0","2_2_1"},{"2_3_0"}});
    	//key 3
		key3Layout.setFont(smallBoldFont);
		append(key3Layout);
		appendImageRows(new String [][] {{"3_0_0","3_0_1"},{"3_1_0","3_1_1"},{"3_2_0","3_2_1"},{"3_3_0"}});

    	//key 4
		key4Layout.setFont(smallBoldFont);
		append(key4Layout);
		appendImageRows(new String [][] {{"4_0_0","4_0_1"},{"4_1_0","4_1_1"},{"4_2_0"},{"4_3_0"}});
    	//key 5
		key5Layout.setFont(smallBoldFont);
		append(key5Layout);
		appendImageRows(new String [][] {{"5_0_0","5_0_1"},{"5_1_0","5_1_1"},{"5_2_0"},{"5_3_0"}});
    	//key 6
		key6Layout.setFont(smallBoldFont);
		append(key6Layout);
		appendImageRows(new String [][] {{"6_0_0","6_0_1"},{"6_1_0","6_1_1","6_1_2"},{"6_2_0","6_2_1"},{"6_3_0"}});
    	//key 7
		key7Layout.setFont(smallBoldFont);
		append(key7Layout);
		appendImageRows(new String [][] {{"7_0_0","7_0_1"},{"7_1_0","7_1_1","7_1_2","7_1_3"},{"7_2_0","7_2_1","7_2_2"},{"7_3_0"}});
    	//key 8
		key8Layout.setFont(smallBoldFont);
		append(key8Layout);
		appendImageRows(new String [][] {{"8_0_0","8_0_1","8_0_2"},{"8_1_0","8_1_1"},{"8_2_0","8_2_1"},{"8_3_0"}});

    	//key 9
		key9Layout.setFont(smallBoldFont);
		append(key9Layout);
		appendImageRows(new String [][] {{"9_0_0","9_0_1"},{"9_1_0"}});
		
    	//key 0
		key0Layout.setFont(smallBoldFont);
		append(key0Layout);
		appendImageRows(new String [][] {{"0_0_0"},{"0_1_0"},{"0_2_0"}});
		
    	//key *
		keyStarLayout.setFont(smallBoldFont);
		append(keyStarLayout);
		// The '*' key's images use the prefix 10.
		appendImageRows(new String [][] {{"10_0_0","10_0_1","10_0_2"},{"10_1_0","10_1_1","10_1_2"},{"10_2_0","10_2_1","10_2_2"},{"10_3_0","10_3_1","10_3_2","10_3_3","10_3_4"}});

	}

	/**
	 * Builds one ImageItem per inner array, in order, and appends it after whatever the form
	 * already holds.
	 */
	private void appendImageRows (String [][] arrayRows)
	{
		int lenRows = arrayRows.length;
		Image tmpImg;
		ImageItem tmpImgItem;
		
		for(int rows=0; rows<lenRows; rows++)
		{
			tmpImg =  getImageFromFileNames(arrayRows[rows]);
			
			// each row of images on a line of its own
			tmpImgItem = new ImageItem(null, tmpImg,ImageItem.LAYOUT_LEFT, null);
			// The newline layout hints keep each strip on its own line instead of letting strips
			// flow side by side.
			tmpImgItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER );
			// append this ImageItem
			append(tmpImgItem);
   		}

	}

    private Image getImageFromFileNames(String [] img_file_name_array)  {

    	String img_name = null;
		Image img_in_array = null;

	// The strip is a mutable image as wide as the form and 16 pixels high; MIDP fills it with
	// white, and drawing past the width is clipped.
	img_in_array = Image.createImage(this.getWidth(), 16);
	Graphics g = img_in_array.getGraphics();
	// x starts at 5 to leave room for the frame's left margin.
	int y_point = 0, x_point = 5;
	Image tmp_img_container = null;

	for(int img_int = 0; img_int<img_file_name_array.length; img_int++)
		{
		try
			{
			img_name = img_file_name_array[img_int];  // image title
			img_name = "/data/"+img_name+".png";      // image file name
			// If a file is missing, this throws before x_point advances, so the next image takes
			// the missing one's place in the strip.
			tmp_img_container = Image.createImage(img_name);
			
			g.setColor(150,150,150);
			
			// Each frame starts 5 pixels left of its image and is 10 pixels wider. For a 12-pixel
			// image at x=5, the frame spans 0 to 22 and the next image starts at 27, so the frames
			// meet. Height 15 gives a 16-pixel outline.
			g.drawRect(x_point-5, y_point, tmp_img_container.getWidth()+ 10 , 15);
			
			// Anchor 0 behaves as TOP|LEFT.
			g.drawImage(tmp_img_container , x_point, y_point, 0);
			
			x_point +=tmp_img_container.getWidth() + 10;

			}catch (Exception e) { System.out.println( "Error in Help.getImageFromFileNames()"); }

		}// for

        return img_in_array;

   }// getImageFromFileNames

}//class ends here
