import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * This class handles the SMS receiving operation
 */
public final class SmsReceiver implements Runnable, MessageListener, CommandListener
{
   MessageConnection connection;
   Message incoming;

   /**
    * True if the receiver is listening and recieve thread shall be started otherwise
    */
   boolean listening = false;
   BSMidlet midlet;
   boolean destroyed = false;
   ReceiverTask receiverTask;

   Displayable returnScreen;
   Alert alert;
   private final static Command yesCommand = new Command("Yes", Command.OK, 1 );
   private final static Command noCommand = new Command("No", Command.CANCEL, 1 );


   public SmsReceiver(BSMidlet midlet)
   {
      this.midlet = midlet;
      // The alert stays until the user answers. Yes opens the inbox. No returns to the remembered
      // screen, or quits if there is none.
      alert = new Alert("Bangla SMS", "New bangla message received." + "\nDo you want open inbox?", null, AlertType.INFO);
      alert.setTimeout(Alert.FOREVER);
      alert.addCommand(yesCommand);
      alert.addCommand(noCommand);
      alert.setCommandListener(this);
      startReceiver();
   }
   
    public final void commandAction(Command c, Displayable d)
    {
        if(c == yesCommand)
            midlet.showInbox();
        else
        {
            if(returnScreen!= null)
                Display.getDisplay(midlet).setCurrent(returnScreen);
            else
                midlet.quit();
        }
    }
    
   /**
    * Opens the connection and starts the receiver thread
    */
   private void startReceiver()
   {
      try
      {
         // Server connection on midlet.port. If it fails, error 801 is shown and no receiver
         // thread starts.
         connection = (MessageConnection) Connector.open("sms://:" + midlet.port);

         /* Initialize a receiver thread that can keep processing the incoming messages or even discard them */
         receiverTask = new ReceiverTask();
         (new Thread(receiverTask)).start();
      }
      catch (IOException ex)
      {
         midlet.showError(801, null);
      }
   }

   /**
    * Called by the connection when an incoming message arrives
    */
   public final void notifyIncomingMessage(MessageConnection conn)
   {
      // Only signals the task. The receive itself happens on the task thread, so this callback
      // returns quickly.
      if (conn == connection)
      {
         receiverTask.signal();
      }
   }

   public final void run()
   {
   }

   /**
    * Cleanly stop the sms receiver thread(s)
    */
   public final void destroy()
   {
      // The task loop checks this flag before each pass.
      destroyed = true;

      try
      {
         connection.setMessageListener(null);
         connection.close();
         receiverTask.signal(); // wakes the task so it sees destroyed and ends
      }
      catch (Exception e)
      {
         System.out.println("Exception at destry of BSReceiver"+e);
         e.printStackTrace();
      }
   }

   /**
    * Inner class that performs the operations on the recieved message. This is separate so that it can be run as
    * separate thread
    */
   private class ReceiverTask implements Runnable
   {
      String sender;
      Date timestamp;
      String text;
      boolean read;
      int status;
      MessageStore messageStore;

      /**
       * Counter of the pending signals sent by the receiveing thread to the receiving task
       */
      private int pendingSignals = 0;

      public ReceiverTask()
      {
      }

      /**
       * Receiving task function that loops until destroyed and waits for signals from the sms receiving thread Receiving task is
       * thus awakened by the receive thread and synchronizes with it using synch methods
       */
      public final void run()
      {
         while (!destroyed)
         {
            synchronized (this)
            {
               // Counting signals means notifications that arrive while a message is being handled
               // are not lost. Each pass consumes one signal and does one receive.
               if (pendingSignals == 0)
               {
                  try
                  {
                     wait();
                  }
                  catch (Exception e)
                  {
                  }
               }
               pendingSignals--;
            }
            if (destroyed) break;

            /* Proceed when the recieve thread has successfully signalled this thread */

            try
            {
               if (messageStore == null)
               {
                  // The inbox store is opened for each message, then closed and cleared at the end
                  // of the pass.
                  messageStore = new MessageStore("inbox", midlet);
               }
               incoming = connection.receive();
            }
            catch (Exception e)
            {
               incoming = null; // not the message handled before
               midlet.showError(802, null);
            }
            // Only the payload length is checked against the header. A shorter or non-text message
            // is not stored.
            if (incoming instanceof TextMessage && hasHeader(((TextMessage) incoming).getPayloadText()))
            {
               sender = incoming.getAddress();
               timestamp = incoming.getTimestamp();
               String rawText = ((TextMessage) incoming).getPayloadText();

               // Strips the header before storing the body.
               text = (rawText).substring(BSMidlet.header.length());
               read = false;
               // Fields are added in the order MessageBoxForm reads them: address, timestamp in
               // milliseconds, body, read "false" and status "1".
               status = 1;   // fresh message
               messageStore.refreshFreeSlot();
               messageStore.addMessage(sender);
               messageStore.addMessage("" + timestamp.getTime());
               messageStore.addMessage(text);
               messageStore.addMessage("" + read);
               messageStore.addMessage("" + status);

               try
               {
                  // The version is the two characters ending one before the header's end. For
                  // example, a header of length 10 gives characters 7 and 8. A parse failure is
                  // caught after the message is already stored.
                  int receivedVersion = Integer.parseInt(rawText.substring(BSMidlet.header.length() - 3,BSMidlet.header.length()-1));
                  System.out.println("received version string == "+rawText.substring(BSMidlet.header.length() - 3,BSMidlet.header.length()-1));
                  if(receivedVersion > midlet.latestVersion)
                  {
                  System.out.println("received version is >>");
                  RecordStore versionStore = null;
                      // The store is deleted and recreated so it holds a single record. If the
                      // store does not exist, the delete throws and the version is left unchanged.
                      RecordStore.deleteRecordStore("version");
                      versionStore = RecordStore.openRecordStore("version", true);
                      byte[] bytes = (""+receivedVersion).getBytes();
                      try { versionStore.addRecord(bytes, 0, bytes.length); }
                      finally { versionStore.closeRecordStore(); }
                     midlet.latestVersion = receivedVersion;
                  }
               }
               catch(Exception e)
               {
                  System.out.println("Exception is BSReceiver.parsing verion"+e);
               }
            }
            messageStore.closeStore();
            messageStore = null;

            // The message listener is set once, after the first handled message, if it is not set
            // already.
            if (!listening)
            {
               listen();
            }
            if (midlet.soundEnabled)
            {
               midlet.playMidi("/msg.mid");
            }
            
            if (midlet.notifyEnabled)
            {
               // The screen is not remembered while the alert itself is showing, so No returns to
               // the screen from before the first alert.
               if(Display.getDisplay(midlet).getCurrent() != alert)
                     returnScreen = Display.getDisplay(midlet).getCurrent();
               Display.getDisplay(midlet).setCurrent(alert,midlet.homeScreen);
            }
            else	//we are not notifying user ..so open sms automatically
            {                
               midlet.showInbox();
            }
         }
      }

      /**
       * Compares only lengths, not the header's content.
       */
      private boolean hasHeader(String payload)
      {
         return payload != null && payload.length() >= BSMidlet.header.length();
      }

      /**
       * Signal the receiving thread ...called when an sms is received
       */
      public final synchronized void signal()
      {
         pendingSignals++;

         notify();
      }
   }

   /**
    * Start listening for new messages by setting the message listener
    */
   public final void listen()
   {
      // Reopens the connection if it is null. If setting the listener fails, listening stays
      // false.
      String url = "sms://:" + midlet.port;

      if (connection == null)
      {
         try
         {
            connection = (MessageConnection) Connector.open(url);
         }
         catch (Exception e)
         {
            midlet.showError(805, null);
         }
      }
      try
      {
         connection.setMessageListener(this);
         listening = true;
      }
      catch (Exception e)
      {
         midlet.showError(-1, "A problem has occured." + "\n" + "You may not receive Bangla SMS properly," + "but you can send." + "\n" + "Please restart the phone and try again.");
         
      }
   }
}
