/*
 * Sends one SmsMessage on a background thread and files the result. send stores the message and
 * port in fields and starts a thread. That thread's run opens an sms connection to the message
 * address on that port, sends the body behind BSMidlet.header, records it in the sent store and
 * shows a confirmation alert. A SecurityException returns to the home screen, and any other
 * failure saves the message as a draft and shows a warning.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
   BSMidlet midlet;
   SmsMessage message;
   String port = null;
    /**
     * One alert is reused for every send: it stays up for two minutes while the send blocks and is
     * given a 10 ms timeout once the send finishes or fails.
     */
    Alert sendingAlert = new   Alert("BanglaSMS","Sending,Please wait..",null, AlertType.INFO);
   
   public SmsSender(BSMidlet midlet)
   {
      this.midlet = midlet;
   }

   public final void send(SmsMessage msg, String port)
   {
      message = msg;
      this.port = port;
      (new Thread(this)).start();
   }
   
    public final void run()
    {
        String destination = "sms://" + message.address +":"+port;
        MessageConnection connection = null;
        try
        {
            connection = (MessageConnection) Connector.open(destination);
            TextMessage sms = (TextMessage) connection.newMessage("text");
            sms.setAddress(destination);
            // The header goes in front of the body so that the receiving side can strip it by its
            // length.
            sms.setPayloadText(BSMidlet.header + message.body);
            System.out.println("SENDER TEXT:   " + sms.getPayloadText());
            System.out.println("SENDER LENGTH:   " + sms.getPayloadText().length());

            sendingAlert.setTimeout(120000);
            Display.getDisplay(midlet).setCurrent(sendingAlert,midlet.homeScreen);
            connection.send(sms);
            message.status = 0;
            sendingAlert.setTimeout(10);
            //save message to store..
            MessageStore store = new MessageStore("sent",midlet);
            String address = message.address;
            String time = BSMidlet.timeStamp();
            String body = message.body;
            String flag = "true";
            String status = "0";
            // The five fields are added in the order sender, time, body, read flag, status, which
            // is the layout MessageBoxForm reads back; a sent copy is stored as already read with
            // status 0.
            store.refreshFreeSlot();
            store.addMessage(address);
            store.addMessage(time);
            store.addMessage(body);
            store.addMessage(flag);
            store.addMessage(status);
            store.closeStore();

            System.out.println("Dhur");
            Alert a = new Alert("BanglaSMS","Bangla SMS sent !!",null, AlertType.INFO);
            a.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(a,midlet.homeScreen);
        }
        catch(SecurityException e)
        {
             Display.getDisplay(midlet).setCurrent(midlet.homeScreen);
        }
        catch(Exception e)
        {
            sendingAlert.setTimeout(10);
            midlet.saveMessageAs(message,"draft");
            Alert a = new Alert("BanglaSMS","Message cannot be sent to "+message.address,null,AlertType.WARNING);
            a.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(a);
        }
        // The connection is closed after both the success and the failure paths, and a failure to
        // close shows error 302.
        if (connection != null)
        {
            try
            {
                connection.close();
            }catch(Exception e)
            {
                e.printStackTrace();
                midlet.showError(302,null);
            }
        }
   }
}
