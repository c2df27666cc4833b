import javax.microedition.lcdui.Image;

final class IconFrame
{
	public Image image;
	public int frameX=0, overlap=0;

	// frame offsets by key, press count and candidate
	IconFrame(Image img, int key, int count, int index)
	{
		this.image = img;

		if(key == 10)
		{
			if(count == 0 && index == 1)
			{
				overlap = 6;
			}
			else if(count == 0 && index == 2)
			{
				frameX=6;
				overlap=6;
			}

			else if(count == 1 && (index == 0 || index == 1))
			{
				frameX=4;
				overlap=5;
			}
			else if(count == 1 && index == 2)
			{
				frameX=4;
				overlap=3;
			}

			else if(count == 2 && index == 2)
			{
				frameX=5;
				overlap=5;
			}
			
			else if(count == 3 && index == 0)
			{
				overlap=3;
			}
			else if(count == 3 && index == 1)
			{
				frameX=2;
				overlap=3;
			}
			else if(count == 3 && index == 3)
			{
				frameX=8;
				overlap=7;
			}
			else if(count == 3 && index == 4)
			{
				frameX=5;
				overlap=4;
			}


		}
		else if(key == 1)
		{
			if(count == 0)
			{
				if(index == 0)
				{
					frameX=-2;
					overlap=-5;
				}
				if(index == 1)
				{
					frameX=-1;
					overlap=-2;
				}
				if(index == 2)
				{
					frameX=-2;
					overlap=-4;
				}
			} 

			else if(count == 1 && index == 1)
			{
				frameX=8;
				overlap=9;
			}	
		}		
		else if(key == 0 && count == 2)
		{
			// Press count 2 of key 0 gets frameX 99 for any candidate; overlap stays 0.
			frameX=99;
		}
	}
	IconFrame(Image img, boolean lineBreak, boolean marker)
	{
		this.image = img;
		// marker takes precedence and gives frameX 98 even when lineBreak is true; with neither
		// flag both offsets stay 0.
		if (marker)
		{
			this.frameX=98;
		}
		else if (lineBreak)
		{
			this.frameX=99;
		}	
	}

}
