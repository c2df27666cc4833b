import javax.microedition.lcdui.Image;

final class IconFrame
{
	public Image image;
	public int frameX=0, frameY=0;

	// frame offsets by sprite sheet, row and column
	IconFrame(Image img, int sheet, int rows, int cols)
	{
		this.image = img;

		if(sheet == 10)
		{
			if(rows == 0 && cols == 1)
			{
				frameY = 6;
			}
			else if(rows == 0 && cols == 2)
			{
				frameX=6;
				frameY=6;
			}

			else if(rows == 1 && (cols == 0 || cols == 1))
			{
				frameX=4;
				frameY=5;
			}
			else if(rows == 1 && cols == 2)
			{
				frameX=4;
				frameY=3;
			}

			else if(rows == 2 && cols == 2)
			{
				frameX=5;
				frameY=5;
			}
			
			else if(rows == 3 && cols == 0)
			{
				frameY=3;
			}
			else if(rows == 3 && cols == 1)
			{
				frameX=2;
				frameY=3;
			}
			else if(rows == 3 && cols == 3)
			{
				frameX=8;
				frameY=7;
			}
			else if(rows == 3 && cols == 4)
			{
				frameX=5;
				frameY=4;
			}


		}
		else if(sheet == 1)
		{
			if(rows == 0)
			{
				if(cols == 0)
				{
					frameX=-2;
					frameY=-5;
				}
				if(cols == 1)
				{
					frameX=-1;
					frameY=-2;
				}
				if(cols == 2)
				{
					frameX=-2;
					frameY=-4;
				}
			} 

			else if(rows == 1 && cols == 1)
			{
				frameX=8;
				frameY=9;
			}	
		}		
		else if(sheet == 0 && rows == 2)
		{
			// Row 2 of sheet 0 gets frameX 99 at any column; frameY stays 0.
			frameX=99;
		}
	}
	IconFrame(Image img, boolean checked, boolean posmark)
	{
		this.image = img;
		// posmark takes precedence and gives frameX 98 even when checked is true; with neither
		// flag both offsets stay 0.
		if (posmark)
		{
			this.frameX=98;
		}
		else if (checked)
		{
			this.frameX=99;
		}	
	}

}
