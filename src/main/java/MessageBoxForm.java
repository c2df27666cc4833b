/*
 * Lists the stored messages of one folder as a Form of ImageButtonItem rows and lets the user open
 * or delete one. run builds the screen once. It saves sample templates on first use, opens a
 * MessageStore for the folder, and has loadMessages turn each five-entry record of the flat
 * message Vector into a row whose body is drawn by renderText. itemStateChanged keeps the chosen
 * row in selectedIndex, which openSelected and the Delete command map back to the record's start
 * offset in the same Vector. Deletion itself runs on a separate DeleteWorker thread behind a wait
 * screen.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This class handles the operations of a message box ( both inbox & outbox)
 * 
 */
public final class MessageBoxForm extends Form
   implements CommandListener, ItemStateListener,
              Runnable
{
   /**
    * Flat list holding five strings per message in the order sender, timestamp, body, read flag,
    * status, so a record starts at every multiple of five.
    */
   Vector messages;
   BSMidlet midlet;
   String folder;
   MessageStore messageStore;

   Image readIcon = null;
   Image unreadIcon = null;
   Image draftIcon = null;

   Command backCommand = new Command("Back", Command.EXIT, 2);
   Command openCommand = new Command("Open", Command.OK, 1);
   Command deleteCommand = new Command("Delete", Command.ITEM, 3);
   /**
    * Set at the end of run so that later calls to run leave the built screen untouched.
    */
   public boolean running=false;
   /**
    * Display row last reported by itemStateChanged; it stays -1 until a row is chosen, and while
    * it is -1 Open and Delete do nothing.
    */
   private int selectedIndex=-1;

   public MessageBoxForm(BSMidlet midlet, String folder)
   {
      // The folder name becomes the form title; run replaces it when the folder holds no message.
      super(folder);

      try
      {
         System.gc();
      }
      catch (Exception e)
      {
         System.out.println("Exception while System.gc() at BSBox constructor");
      }

      this.midlet = midlet;
      this.folder = folder;
      // If an icon cannot be loaded, the error is reported and the icons not yet loaded stay null.
      try
      {
         readIcon = Image.createImage("/read.png");
         unreadIcon = Image.createImage("/unread.png");
         draftIcon = Image.createImage("/read.png");
      }
      catch (Exception e)
      {
         midlet.showError(201, null);
      }
   }
   public final void run()
   {
      try
      {
         // Guards against building the list twice, which would append every row again.
         if(!running)
         {
            ensureTemplates();
            // Opened after the samples are saved: the emulator's record stores keep no open
            // count, so saveMessage closing the template store would close this one too.
            this.messageStore = new MessageStore(folder, midlet);
            loadMessages();
            this.addCommand(backCommand);
            // Open and Delete are offered only when there is at least one record to act on.
            if (messages.size() > 0)
            {
               this.addCommand(openCommand);
               this.addCommand(deleteCommand);
            }
            else
            {
               this.setTitle(folder + " (No Message)");
            }
            this.setCommandListener(this);
            this.setItemStateListener(this);
            running=true;
            // The form is made current only after rows, commands and listeners are in place.
            Display.getDisplay(midlet).setCurrent(this);
         }
      }catch(Exception e)
      {
         System.out.println("BSBOX run"+e);
      }
   }

   /**
    * Loads the messages from the recordstore and displays in the box
    */
   private void loadMessages()
   {
      String from, body;
      messageStore.padLastBlock();

      messages = messageStore.getAllMessages();
      ImageButtonItem item;
      int index = 0;
      // Records are walked from the last one back to the first, so the last stored message is
      // shown at the top. For example, with 15 entries (three messages) i takes 10, 5 and 0, and
      // those records get rows 0, 1 and 2. With an empty Vector, limit is -5 and no row is added.
      int limit = messages.size() - 5;
      for (int i = limit; i >= 0; i -= 5)
      {
         body = (String)messages.elementAt(i+2);
         // The preview is cut to about one character per ten pixels of form width: with a width of
         // 176, maxChars is 17, and a body of 17 or more characters keeps its first 16.
         int maxChars = getWidth()/10;
         if(body.length() >= maxChars)
            body = body.substring(0,maxChars-1);
         if (folder == "inbox" || folder == "sent")
         {
            from = (String)messages.elementAt(i);
            if (folder != "sent")
            {
               // drop the six character address prefix of received messages
               from = from.substring(6);
            }
            // Only the text before the first colon is shown as the sender, so "abc:5000" becomes
            // "abc".
            int pos = from.indexOf(":");
            if(pos != -1)
               from = from.substring(0,pos);
            // The read flag is stored as text, so the string "false" selects the unread icon.
            if (((String)messages.elementAt(i+3)).equals("false"))
            {
               item = new ImageButtonItem(this, toImage(body), unreadIcon, from, index, getWidth());
               append(item);
            }
            else
            {
               item = new ImageButtonItem(this, toImage(body), readIcon, from, index, getWidth());
               append(item);
            }
         }
         else
         {
            item = new ImageButtonItem(this, toImage(body), draftIcon, null, index, getWidth());
            append(item);
         }
         index++;
      }
      // The store is closed once listing is done; openSelected opens its own store when it needs
      // to write.
      messageStore.closeStore();
   }

   /**
    * Handles the Open, Back and Delete commands
    * @param  command  the selected command
    * @param  screen   this screen
    */
   public final void commandAction(Command command, Displayable screen)
   {
      try
      {
         if (command == openCommand)
         {
            openSelected();
         }
         else if (command == backCommand)
         {
            Display.getDisplay(midlet).setCurrent(midlet.homeScreen);
         }
         else if (command == deleteCommand)
         {
            try
            {
               int index = selectedIndex;
               if(index == -1)
                  return;
               // Same mapping from display row to record start as in openSelected: with 15
               // entries, row 0 gives key 10, the last record.
               final int key = messages.size() - 5*(index+1);
               Form form = new Form("Deleting");
               Gauge waitGauge = new Gauge("Please wait..", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
               form.append(waitGauge);
               
               // The wait form is shown first and the deletion runs on its own thread, so
               // commandAction returns at once while DeleteWorker works.
               Display.getDisplay(midlet).setCurrent(form);
               Runnable task = new DeleteWorker(midlet,key,folder);
               new Thread(task).start();
            }
            catch (Exception e)
            {
                    System.out.println("delete thread exception");
                    e.printStackTrace();
                    midlet.showError(-1,"Error in deleting..");
            }

         }
         return;
      }
      catch (Exception e)
      {
         midlet.showError(202, null);
      }
   }

   /**
    * The sample templates are saved only when the "templateLoaded" store does not exist yet;
    * midlet.templatesLoaded is 1 once that is settled.
    */
   private void ensureTemplates()
   {
      // templatesLoaded is set to 1 before anything else, so later calls return at once even if
      // this one fails.
      if(midlet.templatesLoaded == 1)
         return;
      else
         midlet.templatesLoaded = 1;
      RecordStore templateStore = null;
      try
      {
		try
		{
			// Opening without create succeeds only when the marker store already exists, meaning
			// the samples were saved before, and the flag stays 1.
			templateStore = RecordStore.openRecordStore("templateLoaded", false);
			//agaigeo to load otherwise ekhon to khali nei
		}
		catch (RecordStoreNotFoundException e)
		{
			//load the templates.. may be damaged
			midlet.templatesLoaded = 0;
		   try
		   {
		      // The marker store is created now so that the next start finds it and skips the
		      // samples.
		      templateStore = RecordStore.openRecordStore("templateLoaded", true);
		   }
		   catch(Exception ex)
		   {
		      midlet.showError(0, "Failed to start template");
		   }
		}
		catch (Exception e)
		{
		    midlet.showError(0, "Failed to start template2");
		}
            templateStore.closeRecordStore();
      }
      catch(Exception e)
      {
         midlet.showError(0, "Failed to create template3");
      }
      
      // Only the not-found branch resets the flag to 0, so every other outcome skips saving the
      // samples.
      if(midlet.templatesLoaded == 1)
      {
         return;
      }
      String[] sampleMessages =
      {
         "9Jhs v5qX Fv0&n\"(SORRY","vJNP /v3p%&l\"(SMS) JvXp Pp vJP%" ,
         "1rcQ 0\u00e0&d#\"VvX( CALL )JvXp$\"(PLEASE DONT MIND","K0X qJ%&q"
      };
      SmsMessage sms;
      for (int i = 0; i < sampleMessages.length; i++ )
      {
         // Each sample is saved to the template folder with status 3, stamped with the current
         // time.
         sms = new SmsMessage(sampleMessages[i],new Date(),null,false,3);
         midlet.saveMessage(sms, "template",false);
      }

      midlet.templatesLoaded = 1;
   }

//<editor-fold defaultstate="collapsed" desc=" Custom Code ">

/////////////////////////////////////////////////////
////// L I B R A R Y PORTION
/////////////////////////////////////////////////////
   private Image toImage(String text)
   {
      // A value of -1 for the colour components means no background fill, leaving the white
      // background that a new mutable image starts with.
      return (renderText(text, -1, -1, -1));
   }
   private Image renderText(String text, int bgR, int bgG, int bgB)
   {
      System.out.println("converting" + text);

      String dataPath = "/data/";
      int arraySize = text.length();
      Vector frames = new Vector(arraySize);
      // Allows 16 pixels per input character. For example, 23 characters give an image 368 pixels
      // wide; an empty body gives 1, as an image cannot be 0 wide.
      Image canvasImage = Image.createImage(Math.max(16 * arraySize, 1), 16);
      try
      {

         boolean lf = true;
         boolean nuktar = false;
         GlyphMap map = null;

         IconFrame currentFrame;
         Image toggle = null;
         char ch = 65;
         map = new GlyphMap(dataPath);
         // '&', '(' and ')' are markers, and each adds a toggle.png frame instead of a glyph. '('
         // and ')' switch lf off and on for all following characters, while '&' sets nuktar for
         // the next glyph only.
         for (int x = 0; x < arraySize; x++)
         {
            ch = text.charAt(x);

            if (ch == '&')
            {
               nuktar = true;
               toggle = Image.createImage(dataPath + "toggle.png");
               currentFrame = new IconFrame(toggle, false,true);
               frames.addElement(currentFrame);
            }
            else if (ch == '(')
            {
               lf = false;
               toggle = Image.createImage(dataPath + "toggle.png");
               currentFrame = new IconFrame(toggle, false,true);
               frames.addElement(currentFrame);
            }
            else if (ch == ')')
            {
               lf = true;
               toggle = Image.createImage(dataPath + "toggle.png");
               currentFrame = new IconFrame(toggle, false,true);
               frames.addElement(currentFrame);
            }
            else
            {
               // Every other character is looked up in the GlyphMap with the current lf and nuktar
               // states.
               currentFrame = map.glyphFor(ch, lf, nuktar);
               if (nuktar)
               {
                  nuktar = false;
               }
               // Glyph frames are dropped once the list holds SmsComposer.maxChars frames, while
               // marker frames are added regardless.
               if(frames.size() < SmsComposer.maxChars)
                  frames.addElement(currentFrame);
            }
         }

         // Drawing starts one pixel in from the left edge.
         int pen = 1;
         Graphics g = canvasImage.getGraphics();
         // The background is filled only when all three colour components are given.
         if (bgR != -1 && bgG != -1 && bgB != -1)
         {
            g.setColor(bgR, bgG, bgB);
            g.fillRect(0, 0, canvasImage.getWidth(), canvasImage.getHeight());
         }
         int frameSize = frames.size();
         for (int y = 0; y < frameSize; y++)
         {
            currentFrame = (IconFrame)frames.elementAt(y);
            // Frames whose frameX is 98 or more are skipped and do not move the pen.
            if (currentFrame.frameX < 98)
            {
               // frameX shifts a glyph left and overlap shortens its advance, so glyphs can
               // overlap. For example, a width of 12 and overlap 2 move the pen by 10.
               g.drawImage(currentFrame.image, pen - currentFrame.frameX, 0, 0);
               pen = pen + currentFrame.image.getWidth() - currentFrame.overlap;
            }
         }
         return (canvasImage);
      }
      catch (Exception e)
      {
         // On any failure the error is reported and the image drawn so far is still returned, so a
         // row is built even for text that could not be fully rendered.
         midlet.showError(-1, "Exception in getImageFromString");
         e.printStackTrace();
      }
      return (canvasImage);
   } // </editor-fold>

   public final void itemStateChanged(Item item)
   {
      // A null item is ignored, which keeps the previous selection.
      if(item== null)
         return;
System.out.println(""+((ImageButtonItem)item).index);      
       // Every item appended by loadMessages is an ImageButtonItem, so the cast holds; its index
       // is the display row given there.
       selectedIndex = ((ImageButtonItem)item).index;
   }
   public final void openSelected()
   {
      String from,time,body,read,status;
      SmsMessage message;
      int index = selectedIndex ;
      if(index == -1)
         return;
         
      int key = messages.size() - 5*(index+1);
      from = (String)messages.elementAt(key);
      time = (String)messages.elementAt(key + 1);
      body = (String)messages.elementAt(key + 2);
      read = (String)messages.elementAt(key + 3);
      status = (String)messages.elementAt(key + 4);
      // An unread message gets a new MessageStore to rewrite its stored flag, because the store
      // used for listing was closed in loadMessages. The local read value passed on below is still
      // "false".
      if(read.equals("false"))//unread
      {
         messageStore= new MessageStore(folder, midlet);
         messageStore.replaceMessage("true",key+4);
         messageStore.closeStore();
      }

      // This SmsMessage constructor parses the timestamp and status strings, and the record offset
      // key goes with the message to showMsgCanvas.
      message = new SmsMessage(body,time,from, read, status);
      midlet.showMsgCanvas(message, false, key);

   }
}
