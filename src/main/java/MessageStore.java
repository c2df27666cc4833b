import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Wraps one record store. Cleared messages are overwritten with "~" instead of deleted, so record
 * IDs stay put and messages are handled in blocks of 5.
 */
public final class MessageStore
{
   //references
	private RecordStore recordStore;
	private BSMidlet midlet;	
	private String emptyMarker = "~";
	/**
	 * -1 means new messages are appended. Otherwise it holds the record ID to overwrite next.
	 */
	private int freeSlot;

	public MessageStore(String s, BSMidlet m){
		recordStore = null;
		freeSlot = -1;
		midlet = m;

		openStore(s);

	}
	
	private void openStore(String s)
	{
		try{
			recordStore = RecordStore.openRecordStore(s, true);//open record with create if necessary
		}
		catch(Exception ex){

			midlet.showError(901, null);

		}
	}

	final void addMessage(String s)
	{
		try
		{
			byte[] data = (s).getBytes();//retrieve the message bytes from the string

           // use the known empty slot, if there is one
            
            if(freeSlot == -1) // if freeslot == -1 that means no extra slot
            {
            	recordStore.addRecord(data, 0, data.length);// write new message
            }
            else
            {
            	replaceMessage(s,freeSlot);
            	// The next add goes to the following record ID, or is appended past the last one.
            	freeSlot++;
            	if(freeSlot > countMessages()) freeSlot = -1;
            }
			
		}//try

		catch(Exception ex)
		{
			ex.printStackTrace();
			midlet.showError(902,null);
		}//catch

	}//add method
	
	final void replaceMessage(String s, int index)
	{
		try
		{
			byte[] data = (s).getBytes();//retrieve the message bytes from the string
	        recordStore.setRecord(index,data, 0, data.length);// overwrite the record
		}//try
		catch(RecordStoreFullException ex){
			Alert ra = new Alert("Warning from BanglaSMS","Your mobile seems to have low record Store.\n\nCould not save last Msg.Please delete some messages from inbox",null,AlertType.WARNING);
			ra.setTimeout(Alert.FOREVER);
			Display.getDisplay(midlet).setCurrent(ra, midlet.homeScreen);

		}
		
		catch(Exception ex){
			midlet.showError(902,null);

		}//catch

	}//replace method

	final Vector getAllMessages()
	{
		Vector v = new Vector();
		try
		{
			byte[] data= new byte[1];
			String tmp = null;
			for (int i = 1; i <= recordStore.getNumRecords(); i++)
			{
					if (recordStore.getRecordSize(i) > data.length)//set data array to size of record if required
						{ data = new byte[recordStore.getRecordSize(i)] ;}
						
					
					
					int len = recordStore.getRecord(i, data, 0);//get the record and hold the length of the record
					
					tmp = new String(data, 0, len);//create a string from record bytes
					
					// Records holding the marker are skipped, so the vector has only real
					// messages, in record ID order.
					if(tmp.equals(emptyMarker)==false) v.addElement(tmp);
					tmp = null;
			}
			return v;

		}//try

		catch(Exception ex)
		{
			midlet.showError(904,null);
		}//catch

		return v;

	}//method

	private String readMessage(int index)
	{
		String tmp = null;
	      try
	      {
	         byte data[] = recordStore.getRecord(index);
	         tmp = new String(data, 0, data.length);
	      } 
	      catch (Exception ex)
	      {
	    	  midlet.showError(908,null);
	      }
	      return tmp;
	}
	
	final void closeStore(){
		try
		{
			recordStore.closeRecordStore();//close the record store
		}
		catch(RecordStoreNotOpenException ex)
		{
		}
		catch(Exception ex)
		{
			midlet.showError(905,null);
		}
		
	}//closestore
	
	private int countMessages()
	{
		int numRecords = -1; 

		try 
		{
		   numRecords = recordStore.getNumRecords();
		}
		catch (Exception e) 
		{
			midlet.showError(906,null); 
		} 
		
		return numRecords;

	}
	
	/**
	 * Removes the five records after firstRecord by moving later records down by 5, then marks the
	 * last five IDs empty. Example: with 15 records and firstRecord 5, records 11–15 move to 6–10,
	 * and 11–15 become "~".
	 */
	final void deleteBlock (int firstRecord)
	{    
		try 
		{
		  int numRecords = recordStore.getNumRecords();
		  
		  int firstMove = firstRecord + 6;
		  
		  if(firstMove <= numRecords)
		  {
			  for(int i = firstMove;i <= numRecords; i++)
			  {
				  byte data [] = recordStore.getRecord(i);
				  recordStore.setRecord(i-5,data,0,data.length);
			  } 
   		   }
		   // now blank last 5 messages
		  for(int i = 0;i<5;i++)
		  {
			  // The record count is unchanged; only contents are overwritten.
			  replaceMessage(emptyMarker,(numRecords - i));
		  }
		   
		}
		catch (Exception ex) 
		{
		 	midlet.showError(907, null);
		} // catch
    } // deleteBlock
	
	/**
	 * Returns -1 when the store is empty or its last record holds a real message. Otherwise it
	 * returns the first marker ID.
	 */
	private int findEmptySlot()
	{
		// returns the record num of the first empty message
		// empty is defined according to emptyMarker
		int result = -1;
		String str;
		// only if the last record is empty, search from the first
		// record for the first emptyMarker.
		
		int lastRecord = countMessages();
		
		try 
		{
			// first take a look at the last record
			if(lastRecord == 0) return result;
			
			str = readMessage(lastRecord);
			if(str.equals(emptyMarker)==false) return result;
			else
			{
				for(int i =1;i<=lastRecord;i++)
				{
					str = readMessage(i);
					
					if(str.equals(emptyMarker)) 
					{
						result = i;
						break;
					}
					
				} // loop end   
			}
		}
		
		catch (Exception ex) 
		{
		 		midlet.showError(909, null);
		} // catch
		
		return result;
	}
	
	final void refreshFreeSlot()
	{
		freeSlot = findEmptySlot();
	}
	
	/**
	 * Fills the last partial block with markers. Example: with 12 records and no marker, records
	 * 12 and 11 become "~" and 10 stays.
	 */
	final void padLastBlock()
	{
		int emptySlot = findEmptySlot();
		int lastRecord;
		if(emptySlot == -1)
		{
			lastRecord = countMessages();
			if((lastRecord%5) == 0) return; // this means there's no need to pad
			blankDownTo(lastRecord);
		}
		else
		{
			// The record just before the first marker is taken as the end of the used records.
			lastRecord = emptySlot -1; // empty slot really the last record of the last block
			if((lastRecord%5)==0) return; // there's no last block
			
			blankDownTo(lastRecord);
			
		}// else
		
	}//method
	
	/**
	 * Overwrites from lastRecord downward and stops at 0 or at a multiple of 5, which itself is left
	 * untouched.
	 */
	private void blankDownTo(int lastRecord)
	{
		int i = lastRecord;
		while(true)
		{
			if(i==0) break;
			if((i%5)==0) break;
			
			replaceMessage(emptyMarker,i);
			
			i--;
		}
	}

}// class
