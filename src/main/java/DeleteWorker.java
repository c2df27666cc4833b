/**
 * Deletes one block at a given index from the message store of a given type, normally by running
 * on its own thread. If a composer was given, its rendering is stopped, and then the matching box
 * list is reopened. The done flag makes any later run a no-op. Any exception shows error level -1,
 * and dismissing that alert exits the app.
 */
final class DeleteWorker implements Runnable
{

	MessageStore writer=	null;
	boolean done=false;
	BSMidlet midlet=null;
int index;
String type=null;
SmsComposer composer=null;

	public DeleteWorker(BSMidlet midlet,int index,String type)
	{	
		this.writer=new MessageStore(type,midlet);
		this.midlet=midlet;
		this.index=index;
		this.type=type;
	}
	
	public DeleteWorker(BSMidlet midlet,SmsComposer composer,int index,String type)
	{	
		this.writer=new MessageStore(type,midlet);
		this.midlet=midlet;
		this.composer=composer;
		this.index=index;
		this.type=type;
	}

	public final void run()
	{
		    try{
			if(done)
			{	
				return;
			}
									
			writer.deleteBlock(index);
			done=true; // delete only once
				
			if( composer != null)
			{	
				composer.stopRendering();
			}

				// A type other than the four listed deletes the block but reopens no box.
				if(type.equals("inbox")){
					midlet.showInbox();
				}else if (type.equals("sent")){
					midlet.showSent();
				}
				else if (type.equals("template")){
					midlet.showTemplate();
				}
				else if (type.equals("draft")){
					midlet.showDraft();
				}
					
		    }catch (Exception e)
		    {
			    System.out.println("delete thread exception");
				e.printStackTrace();
				
				midlet.showError(-1,"Error in deleting");
				
		    }
	}
}
