import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Settings form. Its values persist as three records in the store "BanglaSMS_Op".
 */
public final class OptionsForm extends Form implements CommandListener{
	


	public ChoiceGroup soundAlertChoice;
	public ChoiceGroup displayAlertChoice;
	
	private BSMidlet midlet;
	private static final Command okCommand = new Command("Ok", Command.BACK, 1);
	
	/**
	 * applySettings treats index 0 as on, so "On" must stay first.
	 */
	final String [] displayAlertChoices ={"On ","Off"};
	final String [] soundAlertChoices = {"On ","Off"};
	/**
	 * Interactive gauge, range 0 to 10, starting at 0.
	 */
	final Gauge speedGauge = new Gauge("Speed in message writing", true, 10, 0);
	static {
		String [] levels = {"Easy","Normal","Hard"};
	}
	//-----------------------------
	RecordStore recordStore;
	//-----------------------------

	public OptionsForm(BSMidlet m){
		super("Options");
		
		midlet = m;
		buildForm();
	}

	private void buildForm(){
	
		displayAlertChoice = new ChoiceGroup("Display own alert for incoming Bangla SMS",Choice.EXCLUSIVE,displayAlertChoices,null);
		this.append(displayAlertChoice);
		
		soundAlertChoice = new ChoiceGroup("Sound Alert for incoming Bangla SMS",Choice.EXCLUSIVE,soundAlertChoices,null);
		this.append(soundAlertChoice);

		this.append(speedGauge);
		
		this.addCommand(okCommand);
		
		this.setCommandListener(this);
		
	}

	public final void commandAction(Command c, Displayable s){
		if(c == okCommand){
			applySettings();
			// saveOptions calls applySettings again, so the settings are applied twice with the
			// same result.
			saveOptions();
			midlet.backToHome();
		}
	}
	
	private void applySettings(){
		//applying soundChoice
		int temp = soundAlertChoice.getSelectedIndex();
		if(temp==0) midlet.soundEnabled = true; else midlet.soundEnabled = false;
		//applying displayChoice
		temp = displayAlertChoice.getSelectedIndex();
		if(temp==0) midlet.notifyEnabled = true; else midlet.notifyEnabled = false;
		
		// higher speed gives a shorter delay while writing
		temp = speedGauge.getValue();
		// The delay runs from 50 at speed 0 down to 10 at speed 10. For example, speed 5 gives 30.
		midlet.commitDelay = 50 - (4*temp);
		System.out.println(midlet.commitDelay);

	}//applySettings
	
	
	private void saveOptions(){
		
	
		// Record order is 1 display, 2 sound, 3 speed. readOptionRecords depends on this order.
		writeOptionRecords(new int [] {displayAlertChoice.getSelectedIndex(), soundAlertChoice.getSelectedIndex(), speedGauge.getValue()});

		
		applySettings();
	}
	public final void loadOptions()
	{
		//load the saved options and apply them
		readOptionRecords();
		applySettings();

	}

	private void writeOptionRecords(int [] oInts){
		try{
			//delete all other options records
			RecordStore.deleteRecordStore("BanglaSMS_Op");
			int len;
			byte [] data;
			recordStore = RecordStore.openRecordStore("BanglaSMS_Op",true);
				if((len = oInts.length)<1) return;
					for(int i=0;i<len;i++)
					{
						// Each value is stored as decimal text, for example 7 becomes "7".
						data = ("" + oInts[i]).getBytes();
						recordStore.addRecord(data, 0, data.length);
					}
					recordStore.closeRecordStore();
		}

		catch(RecordStoreFullException e){
			try{recordStore.closeRecordStore();}catch(Exception ex){}
			midlet.showError(-1, "Your mobile seems to have low record Store.\n\nCould not save Best Scores");

		}
		catch(Exception e){
			try{recordStore.closeRecordStore();}catch(Exception ex){}
			midlet.showError(1001, null);
		}

	}
	//read records from RMS
	private void readOptionRecords(){
		try{
			recordStore = RecordStore.openRecordStore("BanglaSMS_Op", true); //open record with create if necessary settings
			byte [] recData= new byte[2];
			String recString;//string to hold each transformed record
			int len;//length of each record
			//for each record
			for (int i = 1; i <= recordStore.getNumRecords(); i++)
				{
				// The buffer only grows, and len marks how much of it holds the current record.
				if (recordStore.getRecordSize(i) > recData.length)//set recData array to size of record if required

					{ recData = new byte[recordStore.getRecordSize(i)] ; }// if required


				len = recordStore.getRecord(i, recData, 0);//get the record and hold the length of the record

				recString = new String(recData, 0, len);//create a string from record byte array

				if(i==1)// display Alert choice
				{
					// Loaded values go into midlet.settingsScreen's items. loadOptions then
					// applies them from this form's items.
					midlet.settingsScreen.displayAlertChoice.setSelectedIndex(Integer.parseInt(recString), true);
				} // if ends
				else if(i==2)// sound alert choice
				{
					midlet.settingsScreen.soundAlertChoice.setSelectedIndex(Integer.parseInt(recString), true);
				} // if ends

				else if(i==3)// speed Gauge
				{
					midlet.settingsScreen.speedGauge.setValue(Integer.parseInt(recString));
				} // if ends
				

				} // for

			recordStore.closeRecordStore();//close the record store

		}
		catch(Exception e){
			// Failures while closing after an error are ignored.
			try{recordStore.closeRecordStore();}catch(Exception ex){}
		}
	}

}
