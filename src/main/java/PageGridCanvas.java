/*
 * Shows a paged grid of images loaded as resources named prefix_id.png, sized to fit the screen up
 * to maxRows by maxCols cells, and lets the user pick one. `selected` is an absolute index into
 * imageIds, moved by keys within the current page; moving past a page edge switches page.
 * `refreshPage` sets needsReload, and the next paint recomputes pageStart and pageEnd and rebuilds
 * the image array for that page only. Add hands the selected index and the conjuncts flag to the
 * composer and shows the composer again; Cancel only shows it again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageGridCanvas extends Canvas implements CommandListener {

	private int maxRows = 0;
	private int maxCols = 0;
	private String imagePrefix = "";
    private SmsComposer composer;
    
    private static final Command addCommand = new Command("Add", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private static final Command nextPageCommand = new Command("Next Page", Command.ITEM, 1);
    private static final Command prevPageCommand = new Command("Prev Page", Command.ITEM, 1);
    
    private int page = 0;
    private int selected = 0;
    private int rows=0;
    private int cols=0;
    private int[] imageIds=null;
    int cellWidth=0;
    int cellHeight=0;
    int pageCount=0;
    int pageStart=0;
    int pageEnd=0;
    private Image[] images = null;
    private boolean needsReload = true;
    boolean conjuncts = false;

    public PageGridCanvas(SmsComposer sc, String pImagePrefix, int[] pImageIds, int pCellWidth, int pCellHeight, int pMaxRows, int pMaxCols, boolean pConjuncts) { 	
    	imagePrefix = pImagePrefix;
    	
    	imageIds = pImageIds;
    	cellWidth = pCellWidth;
    	cellHeight = pCellHeight;
    	maxRows = pMaxRows;
    	maxCols = pMaxCols;
    	conjuncts = pConjuncts;
    	
        addCommand(addCommand);
        addCommand(cancelCommand);
        addCommand(nextPageCommand);
        addCommand(prevPageCommand);
        
        setCommandListener(this);
        
        composer = sc;
		
		layout();
    }
	
	private void layout(){
		
		selected = 0;
		page = 0;
		// The 8 pixels leave a 4-pixel margin plus room for the 4-pixel shadow, e.g. height 208
		// and cellHeight 40 give 5 rows.
		rows=(getHeight()-8)/cellHeight;
		if(rows>maxRows) rows = maxRows;
		
		cols=(getWidth()-8)/cellWidth;
		if(cols>maxCols) cols = maxCols;
		
		
		
		// Ceiling division, e.g. 23 ids at 3 by 4 cells per page give 1 full page plus a
		// remainder, so 2 pages.
		pageCount=imageIds.length/(rows*cols);
		if(imageIds.length%(rows*cols)!=0) {
			pageCount++;
		}
		pageStart=page*rows*cols;
		pageEnd=page==pageCount-1?imageIds.length-1:pageStart+rows*cols;
		
		refreshPage();
		// With one page the paging commands are removed, but keys can still call nextPage, which
		// wraps back to page 0.
		if(pageCount==1){
			this.removeCommand(nextPageCommand);
			this.removeCommand(prevPageCommand);
			
		}
		
					
		
	}

    protected final void paint(Graphics g) {
    	int i=0;
    	try{
    	g.setColor(255, 255, 255);
    	g.fillRect(0,0,getWidth(),getHeight());
    	
		pageStart=page*rows*cols;
		// pageEnd is the inclusive index of the last real image on this page, e.g. page 1 of 23
		// ids at 12 per page gives pageStart 12 and pageEnd 22.
		pageEnd=(page==pageCount-1?imageIds.length:pageStart+rows*cols)-1;
		
    	int cellX=4;
    	// The grid is anchored to the bottom of the screen, so spare height is left above it.
    	int cellY=getHeight()-rows*cellHeight-4;

    	
    	g.setColor(50,50,50);
    	g.fillRect(8,cellY+rows*cellHeight,cols*cellWidth,4);
    	g.fillRect(4+cols*cellWidth,cellY+4,4,rows*cellHeight);

    	
    	int imgOffsetX = cellWidth/2;
    	int imgOffsetY = cellHeight/2;
    	
    	
    	// The array holds only the current page, indexed by i minus pageStart.
    	if(needsReload){
    		images=null;
    		images=new Image[rows*cols];
    	}
    	
    	// Every cell slot of the page is filled, including empty slots past pageEnd, which get
    	// only the background.
    	for(i=pageStart;i<=pageStart+rows*cols-1;i++){
          	g.setColor(220,220,220);
			g.fillRect(cellX, cellY, cellWidth, cellHeight);
			
			if(i==selected){
	       		g.setColor(255,255,255);
	    		g.fillRect(cellX, cellY, cellWidth, cellHeight);
			}

			if(needsReload){
				if(i<=pageEnd) images[i-pageStart] = Image.createImage(imagePrefix + "_" + imageIds[i] + ".png");
			}

			
			if(i<=pageEnd) g.drawImage(images[i-pageStart], cellX+imgOffsetX, cellY+imgOffsetY, Graphics.HCENTER|Graphics.VCENTER);

			// A row ends when the absolute index plus one is a multiple of cols; this works
			// because pageStart is always a multiple of rows times cols.
			if((i+1)%cols == 0){
				cellX = 4;
				cellY += cellHeight;
				
			}else{
				cellX += cellWidth;
			}
			
			
         }

    	// Separate out the grid border line drawing to cover over possibly overlapping images
		g.setColor(100,100,100);
		cellX = 4;
    	cellY=getHeight()-rows*cellHeight-4;
        // Borders are drawn only around cells that hold an image.
        for(i=pageStart;i<=pageEnd;i++){
        	g.drawRect(cellX, cellY, cellWidth, cellHeight);
			if((i+1)%cols == 0){
				cellX = 4;
				cellY += cellHeight;
				
			}else{
				cellX += cellWidth;
			}
			
		}
        // Cleared only after the whole page painted, so if an image load throws, the next paint
        // tries again.
        if(needsReload) needsReload = false;
    	}catch(Exception e){
    		System.out.println(i+"Painting "+pageStart+imagePrefix+imageIds[i]+".png"+"GridBox paint exception "+e);
    		e.printStackTrace();
    	}
    }

    public final void commandAction(Command c, Displayable s) {
        if (s == this) {
        	if(c == addCommand){
        		// Passes the absolute grid index, not the image id it maps to.
        		composer.appendConjunct(selected, conjuncts);
        		Display.getDisplay(composer.midlet).setCurrent(composer);
    			
        	}else if(c == cancelCommand){
        		Display.getDisplay(composer.midlet).setCurrent(composer);
        	}else if(c == nextPageCommand){
        		nextPage();
        	}else if(c == prevPageCommand){
        		previousPage();
        	}
        }
    }

    protected final void keyPressed(int type) {

    	if ((getGameAction(type) == Canvas.LEFT ||	type == Canvas.KEY_NUM4)) {
    		// Moving left from the first cell of the page goes to the previous page and puts the
    		// selection on that page's first cell.
    		if(selected-1>=pageStart){
    			selected--;
    			repaint();
    		}else{
    			previousPage();
    		}
    	}else if ((getGameAction(type) == Canvas.RIGHT ||	type == Canvas.KEY_NUM6)) {
    		if(selected+1<=pageEnd){
    			selected++;
    			repaint();
    		}else{
    			nextPage();
    		}
    	}else if ((getGameAction(type) == Canvas.UP ||	type == Canvas.KEY_NUM2)) {
    		if(selected-cols>=pageStart){
    			selected-=cols;
    			repaint();
    		}else{
    			previousPage();
    		}
    	}else if ((getGameAction(type) == Canvas.DOWN ||	type == Canvas.KEY_NUM8)) {
    		if(selected+cols<=pageEnd){
    			selected+=cols;
	    		repaint();	    			
    		}else{
    			nextPage();
    		}
    	}else if ((type == Canvas.KEY_POUND)) {
    		nextPage();
    	}
    	
    	// FIRE adds the selection unless it came from key 5.
    	if ((getGameAction(type) == Canvas.FIRE && type != Canvas.KEY_NUM5)) {
    		commandAction(addCommand, this);
		}
    	
		repaint();
		// Forces the pending paint to finish before the key handler returns.
		serviceRepaints();
	}

	private void previousPage() {
		// Wraps from page 0 to the last page; nextPage wraps the other way.
		page=page-1>=0?page-1:pageCount-1;
		selected = page*rows*cols;
		refreshPage();
	}

	private void nextPage() {
		page=page+1<=pageCount -1 ?page+1:0;
		selected = page*rows*cols;
		refreshPage();
	}
	
	private void refreshPage(){
		// Forces the next paint to load images for the new page.
		needsReload = true;
		this.setTitle("Page " + (page+1) +  " of " + pageCount);
		System.out.println("REBUILDINGGG");
		repaint();
	}

}
