import java.util.Date;

/**
 * This class is used as the message data type for messages between various forms
 */
public final class SmsMessage
{

   public int status;
   public Date date;
   public String body;
   public String address;

   /**
    * True if the message has been read by the user
    */
   public boolean read = false;

   public SmsMessage(String body, Date date, String address, boolean read, int status)
   {
      this.body = body;
      this.date = date;
      this.address = address;
      this.read = read;
      this.status = status;
   }

   /**
    * Builds a message from its stored string form. The timestamp is milliseconds in decimal. read
    * is true only for exactly "true". A non-numeric timestamp or status throws
    * NumberFormatException.
    */
   public SmsMessage(String body, String timestamp, String address, String read, String status)
   {
      this.body = body;
      this.date = new Date(Long.parseLong(timestamp));
      this.address = address;
      this.read = read.equals("true");
      this.status = Integer.parseInt(status);
   }
}
