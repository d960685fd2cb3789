/*
 * Shows a selectable list as an overlay screen in three layouts: a popup placed at a
 * ChoiceListItem, a full-screen titled list built from a string array, and list modes 34, 35 and
 * 36 that paint ListItem rows below the header. Each constructor fills the item data and calls
 * layout(), which sets the box, visibleCount, firstVisible and the scroll bar that drawContents
 * then paints from. Keys, presses and drags move selectedIndex and firstVisible, and confirm or
 * menu commands go through handleCommand, which for full-screen lists dismisses and hands mode to
 * executeSelection. openMenu or activateItem install the list as ReaderCanvas.overlay and lock
 * input, and commands 2 and 179 unlock and dismiss it. The static font is shared by every
 * instance, so the most recent constructor decides which renderer all lists use.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuList extends BaseScreen {
	/**
	 * Stays 0 until openMenu sets it to 124; relayout uses a nonzero value to re-install the soft
	 * keys through showOptions.
	 */
	private int optionsCommand = 0;
	/**
	 * Widget a popup was opened from; null for the other constructors, and the popup branches of
	 * layout, relayout and handleCommand read it without a check.
	 */
	private ChoiceListItem choice = null;
	/**
	 * Index of the first row drawn; every scroll path clamps it to at least 0.
	 */
	private int firstVisible = 0;
	/**
	 * Number of rows that fit in the box; when it is smaller than the item count a scroll bar is
	 * created and painted.
	 */
	private int visibleCount = 1;
	public int selectedIndex = 0;
	/**
	 * Null when all rows fit; handleDrag then returns false and press hit-testing skips the bar.
	 */
	private ScrollBar scrollBar = null;
	/**
	 * True only for the string-array constructor, which selects the title band and full-width body
	 * in layout and drawContents.
	 */
	boolean fullScreen = false;
	/**
	 * Also compared in handleKey, where an empty list titled with string 6 maps the select key to
	 * command 126.
	 */
	private String heading = StringTable.get(58);
	/**
	 * Chooses behaviour: 34, 35 and 36 are list modes, and for a full-screen list the value is
	 * passed to executeSelection on confirm.
	 */
	int mode = 0;
	private String[] items = null;
	/**
	 * Used to measure and draw text whenever font is null.
	 */
	private Codec bitmapFont = null;
	/**
	 * Static, so the choice constructor setting it to null outside media mode switches every list
	 * to the bitmap renderer until the string-array constructor resets it.
	 */
	static Font font = DisplayConstants.defaultFont;
	static Font titleFont = DisplayConstants.boldFont;
	/**
	 * Extra object read by executeSelection: cast to ImageItem for value 4, String for 30 and
	 * AddressList for 148.
	 */
	Object payload = null;
	/**
	 * Screen lines per item; divides the box height in layout and the press offset in handlePress.
	 */
	private int linesPerItem = 1;
	/**
	 * Static row under the finger during a list-mode content drag; -1 means no row has been
	 * recorded yet, and resetDrag restores that.
	 */
	private static int lastDragRow = -1;
	/**
	 * Rows for the list modes; only the first listCount entries are used.
	 */
	private ListItem[] listItems;
	private int listCount;

	/**
	 * mode is stored before setItems because layout branches on it.
	 */
	MenuList(ListItem[] entries, int count, int mode) {
		this.mode = mode;
		setItems(entries, count);
	}
	
	MenuList(ChoiceListItem choice) {
		this.choice = choice;
		// Starts on the widget's current selection so confirming an unchanged choice sends
		// nothing.
		selectedIndex = this.choice.selectedIndex;
		items = new String[this.choice.items.size()];
		this.choice.items.copyInto(items);
		bitmapFont = this.choice.metrics;
		// Media mode draws with the system font; otherwise font becomes null and the widget's
		// metrics render the text.
		if (THJava.inMediaMode)
			font = DisplayConstants.defaultFont;
		else
			font = null;
		// Converts the widget position to screen coordinates by subtracting the frame and canvas
		// scroll offsets, then lifts the popup by one line. Example: y 120, frame offset 40,
		// canvas offset 0, line height 16 gives top 64; layout may still move it to fit.
		left = (short)(this.choice.x - this.choice.frame.getOffsetX() - THJava.instance.getGameCanvas().offsetX);
		top = this.choice.y - this.choice.frame.getOffsetY() - THJava.instance.getGameCanvas().offsetY
				- (THJava.inMediaMode ? font.getHeight() : this.choice.metrics.lineHeight());
		// Layout mode 2 adds the toolbar height plus one pixel, matching relayout.
		if (THJava.instance.getGameCanvas().layoutMode == 2)
			top += THJava.instance.getGameCanvas().toolbarHeight + 1;
		layout();
	}

	MenuList(String[] choices, String title, int selected, int mode) {
		selectedIndex = selected;
		fullScreen = true;
		items = choices;
		this.mode = mode;
		heading = title;
		font = DisplayConstants.defaultFont;
		// mediumLayout is prepared by ensureLayouts before it is taken as the fallback renderer.
		PageLoader.ensureLayouts();
		bitmapFont = PageLoader.mediumLayout;
		String first;
		//download entries use two lines per item
		if (THJava.allowExtra && this.mode == 32 
				&& items.length > 0 && (first = items[0]) != null && !"".equals(first)
				&& first.substring(first.lastIndexOf('\n') + 1) != null)
		{
			linesPerItem = 2;
		}
		layout();
	}
	
	/**
	 * Replaces the rows of a list mode and lays them out again.
	 */
	final void setItems(ListItem[] entries, int count) {
		// no paint while the list is swapped and laid out, as THJava does while it lays out a page
		ReaderCanvas.suppressPaint = true;
		listItems = entries;
		listCount = count;
		// Holds listCount empty slots so that key navigation, which counts items.length, works
		// over the list rows.
		items = new String[listCount];
		// Clamps the selection into 0..listCount-1; with a count of 0 the inner min gives -1 and
		// the outer max raises it to 0.
		selectedIndex = Math.max(0, Math.min(selectedIndex, listCount - 1));
		layout();
		// Painting resumes only after layout has set the new sizes and scroll bar.
		ReaderCanvas.suppressPaint = false;
	}
	
	/**
	 * Replaces the texts without calling layout, so visibleCount and the scroll bar stay as last
	 * computed.
	 */
	final void setTexts(String[] texts) {
		items = texts;
	}

	final int getMode() {
		return mode;
	}

	/**
	 * Restores the list's own soft keys after a popup Menu action (commands 127, 165, 166, 175,
	 * 176, 178).
	 */
	private void showOptions() {
		// Overlay is cleared while soft keys are set and put back afterwards, the same bracket
		// used by command 124 and showSelectedDialog.
		ReaderCanvas.overlay = null;
		// An empty mode-32 list gets a blank left key; otherwise the left key issues
		// optionsCommand and the right key issues 2, which closes the list.
		if (THJava.allowExtra && mode == 32 && items.length == 0)
			InputRouter.softKeys.setKey("", 0, 0);
		else
			InputRouter.softKeys.setKey(StringTable.get(19), optionsCommand, 0);
		InputRouter.softKeys.setKey(StringTable.get(20), 2, 1);
		ReaderCanvas.overlay = this;
		InputRouter.showMenu(null);
		THJava.refreshMenu();
	}
	
	/**
	 * Opens the list with an options soft key; returns at once when any MenuList is already the
	 * overlay.
	 */
	final void openMenu() {
		if (ReaderCanvas.overlay instanceof MenuList)
			return;
		// Remembered so relayout re-installs these keys through showOptions.
		optionsCommand = 124;
		title();
		// Non-empty lists and list modes get 124 (options menu); an empty mode-32 list gets a
		// blank key; other empty lists get 126.
		if (items.length > 0 || isListMode()) {
			InputRouter.softKeys.setKey(StringTable.get(19), 124, 0);
		} else {
			if (mode == 32) {
				InputRouter.softKeys.setKey("", 0, 0);
			} else {
				InputRouter.softKeys.setKey(StringTable.get(5), 126, 0);
			}
		}
		InputRouter.softKeys.setKey(StringTable.get(20), 2, 1);
		THJava.stopTimers();
		// Input stays locked until a close or confirm command clears it.
		ReaderCanvas.inputLocked = true;
		ReaderCanvas.overlay = this;
		// These two device types need the command set rebuilt before repaint.
		if (THJava.hasRimApi || THJava.windowsCeDevice)
			THJava.instance.getGameCanvas().refreshCommands();
		THJava.instance.getGameCanvas().repaint();
	}
	
	/**
	 * Opens the list with a direct select key instead of an options menu, and leaves
	 * optionsCommand at 0 so relayout does not call showOptions.
	 */
	final void activateItem() {
		if (ReaderCanvas.overlay instanceof MenuList)
			return;
		title();
		ReaderCanvas.inputLocked = true;
		// Mode 25 lets showSelectedDialog choose the left label from the selected record's state;
		// other modes get command 117.
		if (mode == 25) 
			showSelectedDialog();
		else {
			InputRouter.softKeys.setKey(StringTable.get(45), 117, 0);
	    	if (THJava.hasRimApi || THJava.windowsCeDevice)
	    		THJava.instance.getGameCanvas().refreshCommands();
		}
		InputRouter.softKeys.setKey(StringTable.get(20), 2, 1);
		THJava.stopTimers();
		ReaderCanvas.overlay = this;
		THJava.instance.getGameCanvas().repaint();
	}
	
	/**
	 * Recomputes the popup position with the constructor's formula, since the frame and canvas
	 * offsets can change after the popup opens.
	 */
	final void relayout()
	{
		if (choice != null) {
			left = (short)(choice.x - choice.frame.getOffsetX() - THJava.instance.getGameCanvas().offsetX);
			top = choice.y - choice.frame.getOffsetY() - THJava.instance.getGameCanvas().offsetY
					- (THJava.inMediaMode ? font.getHeight() : choice.metrics.lineHeight());
			if (THJava.instance.getGameCanvas().layoutMode == 2)
				top += THJava.instance.getGameCanvas().toolbarHeight + 1;
		}
		layout();
		if (optionsCommand != 0)
		{
			showOptions();
		}
	}

	final void drawContents(Graphics g) {

		// List modes paint ListItem rows from the header down, then the scroll bar, then the page
		// renderer and progress view on top.
		if (isListMode()) {
			int y = DisplayInfo.headerHeight;
			int listW = width();
			int listH = height();
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			Crypto.drawBox(g, 0, y, listW, listH,
							13619151, 13619151, 0, 0, 0);
			// Rows are painted until y passes bottom; mode 36 rows are never shown as selected.
			for (int i = firstVisible; i < listCount && y <= bottom; i++) {
				listItems[i].paint(g, y, mode != 36 && i == selectedIndex, mode);
				y += listItems[i].height;
				// Each drawLine is given y twice before the increment applies, so both lines are
				// horizontal and together take the 2 pixels that layout and handlePress add per
				// row.
				if (mode != 36) {
					g.setColor(0x808080);
					g.drawLine(0, y, listW, y++);
					g.setColor(0xe2e2e2);
					g.drawLine(0, y, listW, y++);
				}
			}
			// Thumb position and size are shares of listH. Example: listH 200, listCount 10,
			// visibleCount 4, firstVisible 3 gives a thumb at top+60 that is 80 high.
			if (visibleCount < listCount) {
				g.setClip(left + listW - 6 - 1, top, 7, listH + 1);
				scrollBar.setBounds(left + listW - 6, top + listH * firstVisible / listCount,
								6, listH * visibleCount / listCount);
				scrollBar.paint(g, 0, 0);
			}
			g.setClip(clipX, clipY, clipW, clipH);
			if (THJava.pageRenderer != null && !ProgressView.visible) {
				// originY is switched to the header height only while the page renderer paints,
				// then restored.
				int originYTemp = ReaderCanvas.originY;
				ReaderCanvas.originY = DisplayInfo.headerHeight;
				THJava.pageRenderer.paint(g);
				ReaderCanvas.originY = originYTemp;
			}
			if (ProgressView.visible && THJava.instance.progress != null)
			{
				THJava.instance.progress.paint(g);
			}
			return;
		}
		// nbVert holds the width and nbHorz the height of the box.
		int nbVert = width();
		int nbHorz = height();
		
		if (fullScreen)
		{
			// Title band covers 0..top, and the body runs from top to the view height; width+5
			// offsets left being 5 so both boxes span the whole view.
			Crypto.drawBox(g, 0, 0, nbVert + 5, top, 0x148fc2, 0xd6e4f2, 0, 0, 0);
			Crypto.drawBox(g, 0, top, nbVert + 5,
					THJava.instance.getGameCanvas().getViewHeight() - top, 0xf0b62b, 0xffffff, 0, 0, 0);
			g.setColor(0xffffff);
			int xIcon = 5;
			//indent the title text if a screen icon is present
			if (THJava.instance.getGameCanvas().titleIcon != null)
			{
				g.drawImage(THJava.instance.getGameCanvas().titleIcon, 5, 0, Graphics.LEFT|Graphics.TOP);
				// Title text moves right past the icon plus a 2-pixel gap.
				xIcon = 5 + (THJava.instance.getGameCanvas().titleIcon.getWidth() + 2);
			}
			if (font != null)
			{
				g.setFont(titleFont);
				g.drawString(heading, xIcon, 2, Graphics.LEFT|Graphics.TOP);
			}
			else
			{
	    		PageLoader.largeLayout.draw(g, heading, xIcon, PageLoader.largeLayout.ascent() + 2);
			}
			g.setColor(0);
		}
		else
		{
			// Popup gets a 3-pixel shadow right and below, then a white fill and black border
			// drawn over it.
			g.setColor(0x8fb58b);
			g.fillRect(left + nbVert, top + 3, 3, nbHorz - 2);
			g.fillRect(left + 3, top + nbHorz, nbVert, 3);
			g.setColor(0xffffff);
			g.fillRect(left, top, nbVert, nbHorz);
			g.setColor(0);
			g.drawRect(left, top, nbVert, nbHorz);
		}
		int l = items.length;

		//space on the right to accomodate the scroll bar if necessary...
		int adviseRight = 0;
		
		//draw scroll bar only if more than one page.
		if (visibleCount < l)
			adviseRight = 6;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		//clip the list item text such that it won't overlap the bevel
		g.setClip(left, top, nbVert - adviseRight, nbHorz);
		
		int fontH;
		int dotsW;
		// Line height and ellipsis width come from whichever renderer is active; dotsW lets
		// truncate reserve room for the ellipsis.
		if (font != null) {
			fontH = font.getHeight();
			dotsW = font.stringWidth("...");
		}
		else {
			fontH = bitmapFont.lineHeight();
			dotsW = bitmapFont.measure(Crypto.ellipsis);
		}
		
		int x = left + 1;
		int y = top + 1;
		// Graphics font is saved here and restored after the loop.
		Font defaultFont = g.getFont();
		if (font != null)
			g.setFont(font);
		for (int i = firstVisible; i < l; i++) {
			String s = items[i];
			String t = null;
			// Mode 32 shows the text before the first newline and, as a second line, the text
			// after the last one; "a\nb\nc" shows "a" and "c".
			if (THJava.allowExtra && mode == 32)
			{
				String first = s.substring(0, s.indexOf('\n'));
				t = s.substring(s.lastIndexOf('\n') + 1);
				s = first;
			}
			
			if (s != null) {
				// Selected row gets a highlight bar one line high and white text.
				if (selectedIndex == i)
				{
					g.setColor(0x0f49d4);
					g.fillRect(x, y, nbVert - adviseRight, fontH);
					g.setColor(0xffffff);
				}
				if (font != null) {
					g.drawString(Crypto.truncate(s, nbVert - adviseRight, font, dotsW), x + 1, y, Graphics.LEFT|Graphics.TOP);
				} else {
					String buf = Crypto.truncate(s, nbVert - adviseRight, bitmapFont, dotsW);
					bitmapFont.draw(g, buf, x + 1, y + bitmapFont.ascent());
				}
				// Second line takes another line height, gets its own highlight when selected, and
				// is drawn in titleFont before font is set back.
				if (THJava.allowExtra && t != null)
				{
					y += fontH;
					if (selectedIndex == i)
					{
						g.setColor(0x0f49d4);
						g.fillRect(x, y, nbVert - adviseRight, fontH);
						g.setColor(0xffffff);
					}
					if (font != null) {
						g.setFont(titleFont);
						g.drawString(Crypto.truncate(t, nbVert - adviseRight, font, dotsW), x + 1, y,
								Graphics.LEFT|Graphics.TOP);
						g.setFont(font);
					} else {
						String buf = Crypto.truncate(t, nbVert - adviseRight, bitmapFont, dotsW);
						bitmapFont.draw(g, buf, x + 1, y + bitmapFont.ascent());
					}
				}
				y += fontH;
				// Colour returns to black after a selected row so the next row is drawn normally.
				if (selectedIndex == i) g.setColor(0);
				// Stops once y runs past the box bottom.
				if (y > top + nbHorz)
				{
					break;//cope with a font longer than total screen height!
				}
			}
		}
		// Example: nbHorz 100, 20 items, visibleCount 5, firstVisible 10 gives a bar 25 high
		// placed 50 below the top.
		if (visibleCount < l) {
			//Drawing the scroll bar
			g.setClip(left + nbVert - adviseRight - 1, top, 7, nbHorz + 1);

			//height of the vertical bar that shows how many items we're on...
			int height = nbHorz * visibleCount / l;

			//the position of the vertical bar in the scrollbar
			int pos = nbHorz * firstVisible / l;

			//draw the actual bar
			scrollBar.setBounds(left + nbVert - adviseRight,
			  	top + pos + 1,
			  	adviseRight - 1, 
			  	height);

			scrollBar.paint(g, 0, 0);

		}
		g.setFont(defaultFont);
		g.setClip(clipX, clipY, clipW, clipH);
	}
		
	/**
	 * Sets position, size, visibleCount, firstVisible and the scroll bar for the current mode;
	 * called by every constructor, setItems and relayout.
	 */
	private void layout() {
		if (mode == 36 || mode == 34 ||
				mode == 35) {
			// List modes fill the view below the header at full width.
			int y2 = DisplayInfo.headerHeight;
			int x2 = THJava.instance.getGameCanvas().getViewWidth();
			int y = THJava.instance.getGameCanvas().getViewHeight() - y2;
			top = y2;
			left = 0;
			setWidth(x2);
			setHeight(y);
			int adv;
			// Mode 36 lays out its rows with 2 as the byte argument, the other list modes with 1.
			if (mode == 36) {
				adv = 2;
			} else {
				adv = 1;
			}
			for (int i = 0; i < listCount; ++i) {
				// Each row gets the width less 6 pixels for the scroll bar and a running y that
				// steps by the first row's height plus the 2 separator pixels.
				listItems[i].layout(x2 - 6, y2, (byte)adv, mode);
				y2 += listItems[0].height + 2;
			}
			if (listCount > 0)
				visibleCount = y / listItems[0].height;
			// Keeps one row above the selection visible, then pulls back near the end. Example:
			// selectedIndex 5, visibleCount 4, listCount 7: 4, then 7-4-1 = 2.
			firstVisible = selectedIndex - 1;
			if (firstVisible + visibleCount > listCount)
				firstVisible = listCount - visibleCount - 1;
			firstVisible = Math.max(firstVisible, 0);

			if (visibleCount < listCount) {
				scrollBar = new ScrollBar(left + width() - 6, top + 1, 7, height() - 1);
			}
			else
				scrollBar = null;
			return;
		}
		int x2, y;
		// Full-screen lists start below a title line, or below the title icon if that is taller,
		// and span the view less 5 pixels.
		if (fullScreen) {
			left = 5;
			if (font != null)
				top = font.getHeight() + 1;
	    	else
	    		top = DisplayInfo.headerHeight + 1;
	    		
			if (THJava.instance.getGameCanvas().titleIcon != null
					&& THJava.instance.getGameCanvas().titleIcon.getHeight() > top)
			{
				top = THJava.instance.getGameCanvas().titleIcon.getHeight();
			}
			x2 = THJava.instance.getGameCanvas().getViewWidth() - 5;
			y = DisplayConstants.screenHeight - DisplayInfo.headerHeight - 1;
		} else {
			// Popup stays below the header and at least 5 pixels from the left.
			top = Math.max(top, DisplayInfo.headerHeight);
			left = (short)Math.max(left, 5);
			if (font != null)
				y = items.length * font.getHeight() + 5;
			else
				y = items.length * bitmapFont.lineHeight() + 5;
			// Height is items times line height plus 5, capped; if the bottom overruns, top moves
			// up. Example: screen 320, header 20, 10 items of 16: height 165, top 200 becomes
			// 320-5-165 = 150.
			int maxHeight = DisplayConstants.screenHeight - DisplayInfo.headerHeight - 5;
			y = Math.min(y, maxHeight);
			if (top + y > maxHeight)
				top = DisplayConstants.screenHeight - 5 - y;
	        // Width starts at the widget width less its height, widens to the widest item plus 6,
	        // is capped at the view width less 10, and shifts left so the right edge stays 5
	        // pixels inside.
	        int w = choice.getWidth() - choice.getHeight();
	        for (int i = 0; i < items.length; ++i)
	        	w = Math.max(w, (font != null) ? font.stringWidth(items[i]) + 6 :
	        		choice.metrics.measure(Codec.encode(items[i])) + 6);
	        //extra margin + padding:
	        int maxWidth = THJava.instance.getGameCanvas().getViewWidth() - 10;
	        x2 = Math.min(w, maxWidth);
	        if (left + x2 > maxWidth)
	        	left = (short)(THJava.instance.getGameCanvas().getViewWidth() - 5 - x2);
		}
		setWidth(x2);
		setHeight(y);
		// Example: height 165, line height 16, one line per item gives (165-2)/16 = 10 visible
		// rows.
		if (font != null)
			visibleCount = (y - 2) / (linesPerItem * font.getHeight());
		else
			visibleCount = (y - 2) / (linesPerItem * bitmapFont.lineHeight());
		// Same rule as the list-mode branch: show one row above the selection and pull back near
		// the end.
		firstVisible = selectedIndex - 1;
		if (firstVisible + visibleCount > items.length)
			firstVisible = items.length - visibleCount - 1;
		firstVisible = Math.max(firstVisible, 0);
		if (visibleCount < items.length) {
			scrollBar = new ScrollBar(left + width() - 6, top + 1, 7, height() - 1);
		}
		else
			scrollBar = null;
	}

	
	/**
	 * Dispatches soft-key and menu commands; numbers are command ids set by the soft keys and Menu
	 * items in this class.
	 */
	final void handleCommand(int command) {
		switch (command)
		{
		// Close: input is unlocked first; the Sony path closes through onCommand(3) with
		// expectingFlag set instead of dismiss.
		case 2:
		case 179:
			ReaderCanvas.inputLocked = false;
			if (THJava.sonyPhone)
			{
				THJava.expectingFlag = true;
				THJava.instance.onCommand(3);
			}
			else
			{
				dismiss();
			}
			// Command 179 closes from the options menu without syncing widgets; a plain close
			// syncs with 0 for mode 36 and 1 for mode 35.
			if (command != 179)
			{
				if (mode == 36)
					ListItem.syncWidgets(0, false, null);
				else if (mode == 35)
					ListItem.syncWidgets(1, false, null);
			}
			// Mode 35 clears every widget icon on either close.
			if (mode == 35)
			{
				for (int i = 0; i < ListItem.widgetCount; i++)
					ListItem.widgets[i].icon = null;
			}
			return;
		// Confirm: the Sony path only stores the selected text through executeSelection(31).
		case 25:
		case 117:
			if (THJava.sonyPhone)
			{
				executeSelection(31);
				return;
			}
			if (isListMode())
			{
				listItems[selectedIndex].handleCommand(this);
			}
			else if (fullScreen)
			{
    			ReaderCanvas.inputLocked = false;
				// Mode 32 stays open with input unlocked; other full-screen modes dismiss before
				// the action runs.
				if (mode != 32)
				{
					dismiss();
					executeSelection(mode);
				}
				return;
			}
			else
			{
				//check if user changed choice selection to make sure that the page isn't loaded twice
				if (choice.selectedIndex != selectedIndex)
				{
					choice.selectedIndex = (short)selectedIndex;
					if (choice.owner == null)
					{
						RequestSender.busy = true;
						THJava.sendMarkupWithFlag2(choice.getTag()
								+ (choice.dropDown ? "<dm," : "<lm,")
								+ choice.selectedIndex
								+ ">\r\n");
					}
					else
					{
						choice.owner.handleEvent(choice, 0);
					}
					// Widget redraw is wrapped in the frame's begin and end update calls.
					choice.frame.beginUpdate();
					choice.invalidate();
					choice.frame.endUpdate();
				}
			}
			ReaderCanvas.inputLocked = false;
			dismiss();
			return;
		// Builds the options Menu for the current mode; its soft keys are 101 to pick and 127 to
		// go back through showOptions.
		case 124:
		{
			Menu menu = null;
			int count = 0;
			if (THJava.allowExtra && mode == 32)
			{
				FileTask ft;
				if ((ft = (FileTask)FileTask.tasks.elementAt(selectedIndex)) != null)
				{
					// Menu size matches the items added: with a size label three, without two.
					// Example: label present and state 3 gives 171, 169 and 170.
					int size = ft.sizeLabel == null ? 2 : 3;
					menu = new Menu(size, 0, DisplayConstants.popupBottom, false);
					if (ft.sizeLabel != null)
					{
						if (ft.state != 1 && ft.state != 4)
						{
							if (ft.state != 0 && ft.state != 2)
								menu.addItem(171, StringTable.get(46), count++, null);
							else
								menu.addItem(165, StringTable.get(261), count++, null);
						}
						else
						{
							menu.addItem(166, StringTable.get(262), count++, null);
						}
					}
					if (ft.state != 3 && ft.state != 4)
						menu.addItem(145, StringTable.get(27), count++, null);
					else
						menu.addItem(169, StringTable.get(99), count++, null);
					menu.addItem(170, StringTable.get(79), count, null);
				}
			}
			else if (isListMode())
			{
				menu = new Menu(-1, 0, DisplayConstants.popupBottom, false);
				if (mode == 34)
				{
					menu.addItem(174, StringTable.get(276), count++, null);
					if (listCount > 0)
					{
						menu.addItem(178, StringTable.get(284), count++, null);
						menu.addItem(176, StringTable.get(171), count++, null);
					}
				}
				else if (listCount > 0 && (mode == 35 || mode == 36))
				{
					if (!listItems[selectedIndex].installed)
						menu.addItem(175, StringTable.get(170), count++, null);
					else
						menu.addItem(178, StringTable.get(284), count++, null);
					if (mode == 35)
						menu.addItem(177, StringTable.get(280), count++, null);
				}
				// List-mode menus always end with 179, which closes without syncing widgets.
				menu.addItem(179, StringTable.get(285), count, null);
				menu.layout();
			}
			else
			{
				// Other lists get four fixed items: 117, 129, 125 and 126.
				menu = new Menu(4, 0, DisplayConstants.popupBottom, false);
				menu.addItem(117, StringTable.get(45), 0, null);
				menu.addItem(129, StringTable.get(62), 1, null);
				menu.addItem(125, StringTable.get(46), 2, null);
				menu.addItem(126, StringTable.get(5), 3, null);
			}
			ReaderCanvas.overlay = null;
			InputRouter.softKeys.setKey(StringTable.get(45), 101, 0);
			InputRouter.softKeys.setKey(StringTable.get(20), 127, 1);
			ReaderCanvas.overlay = this;
			InputRouter.showMenu(menu);
			return;
		}
		// Config.books is read in pairs; (selectedIndex << 1) + 1 takes the second entry of the
		// selected pair, e.g. index 2 reads element 5.
		case 125:
			if (THJava.hasFileConnection)
			{
				ReaderCanvas.inputLocked = false;
				dismiss();
				if (items.length > 0)
				{
					FileTask ft = new FileTask(4, (byte)0);
					FileTask.setPath(Config.books.elementAt((selectedIndex << 1) + 1).toString());
					FileTask.selected = selectedIndex;
					new Thread(ft).start();
				}
			}
			return;
		case 126:
			if (THJava.hasFileConnection)
			{
				ReaderCanvas.inputLocked = false;
				dismiss();
				FileTask.busy = true;
				FileTask.setPath(Config.bookPath);
				FileTask.startTask((byte)0);
			}
			return;
		case 127:
			showOptions();
			return;
		case 129:
			if (THJava.hasFileConnection)
			{
				FileTask.selected = selectedIndex;
				new TextEditor(3).start();
				ReaderCanvas.inputLocked = false;
				dismiss();
			}
			return;
		// Sets state 1 on the selected task unless it is in state 3, then returns to the list
		// keys.
		case 165:
			if (THJava.allowExtra)
			{
				FileTask ft;
				if ((ft = (FileTask)FileTask.tasks.elementAt(selectedIndex)) != null && ft.state != 3)
				{
					ft.state = 1;
				}
				showOptions();
			}
			return;
		// A task in state 3 is left alone; otherwise it is set to state 2 and run on a new thread.
		case 166:
			if (THJava.allowExtra)
			{
				FileTask ft;
				if ((ft = (FileTask)FileTask.tasks.elementAt(selectedIndex)) != null)
				{
					if (ft.state == 3)
					{
						showOptions();
						return;
					}
					ft.state = 2;
				}
				new Thread(ft).start();
				showOptions();
			}
			return;
		// Removes the selected task and steps the selection back one so it stays inside the
		// shortened list, then rebuilds the names and soft keys.
		case 169:
			if (THJava.allowExtra)
			{
				FileTask ft;
				if ((ft = (FileTask)FileTask.tasks.elementAt(selectedIndex)) != null)
				{
					FileTask.tasks.removeElement(ft);
					if (selectedIndex > 0)
					{
						selectedIndex--;
					}
				}
				items = FileTask.getTaskNames();
				handleCommand(127);
				THJava.instance.getGameCanvas().repaint();
			}
			return;
		case 170:
			if (THJava.allowExtra)
			{
				// Walks backwards so removing an element does not skip the next one; tasks in
				// state 3 or 4 are removed and the selection moves to the last remaining task.
				for (int i = FileTask.tasks.size() - 1; i >= 0; --i)
				{
					FileTask ft;
					if ((ft = (FileTask)FileTask.tasks.elementAt(i)) != null && (ft.state == 3
							|| ft.state == 4))
					{
						FileTask.tasks.removeElement(ft);
					}
				}
				if (FileTask.tasks.size() > 0)
					selectedIndex = FileTask.tasks.size() - 1;
				items = FileTask.getTaskNames();
				handleCommand(127);
				THJava.instance.getGameCanvas().repaint();
			}
			return;
		// Runs only for a task in state 3, starting a FileTask(4, 2) thread.
		case 171:
		{
			FileTask ft;
			if (THJava.allowExtra && (ft = (FileTask)FileTask.tasks.elementAt(selectedIndex)) != null
					&& ft.state == 3)
			{
				FileTask reader = new FileTask(4, (byte)2);
				new Thread(reader).start();
			}
			return;
		}
		// Commands 174 to 178 act on list-mode widgets: 174 and 177 dismiss and sync, the others
		// log the selected row with a code and return to the list keys.
		case 174:
			dismiss();
			ListItem.syncWidgets(0, true, null);
			return;
		case 175:
			ListItem.logWidget(listItems[selectedIndex], 3);
			showOptions();
			return;
		case 176:
			ListItem.logWidget(listItems[selectedIndex], 2);
			showOptions();
			return;
		case 177:
			dismiss();
			ListItem.syncWidgets(5, true, listItems[selectedIndex]);
			return;
		case 178:
			ListItem.logWidget(listItems[selectedIndex], 4);
			showOptions();
			return;
		default:
		}
	}

	private boolean isListMode() {
		if (mode == 34 ||
			    mode == 35 ||
				mode == 36)
			return true;
		return false;
	}

	/**
	 * Static form of isListMode that checks whatever screen is the overlay, for callers without a
	 * MenuList instance.
	 */
	static boolean isListScreenActive() {//are any of the menus modes lists
		if (ReaderCanvas.overlay != null) {
			int mode = ReaderCanvas.overlay.getMode();
			if (mode == 34 ||
				mode == 35 ||
				mode == 36)
				return true;
		}
		return false;
	}

	/**
	 * Always consumes the key; codes come from normalizeKey.
	 */
	final boolean handleKey(int keyCode, boolean val) {
		int key = normalizeKey(keyCode);
		boolean changed = false;
		boolean okay = false;
		switch (key) {
		// Up: moves the selection up, or wraps to the last item and scrolls so it sits on the
		// bottom visible row.
		case 1:
		case 2:
		case (int) '2':
			if (selectedIndex > 0)
			{
				--selectedIndex;
			}
			else
			{
				selectedIndex = Math.max(items.length - 1, 0);
				firstVisible = Math.max(selectedIndex - visibleCount + 1, 0);
			}
			// Scrolls one row when the selection moves above the first visible row.
			if (selectedIndex < firstVisible && firstVisible > 0)
				--firstVisible;
			if (mode == 25 || 
					(THJava.hasRimApi && THJava.allowExtra && mode == 32)
					|| isListMode())
				showSelectedDialog();
			changed = true;
			okay = true;
			break;
		// Down: wraps to the top from the last item; otherwise scrolls one row once the selection
		// leaves the window. Example: firstVisible 0, visibleCount 4, selection 3 to 4 sets
		// firstVisible 1.
		case 5:
		case 6:
		case (int) '8':
			if (selectedIndex < items.length - 1)
			{
				++selectedIndex;
			}
			else
			{
				selectedIndex = 0;
				firstVisible = 0;
			}
			if (selectedIndex >= firstVisible + visibleCount)
				++firstVisible;
			changed = true;
			okay = true;
			if (mode == 25 || 
					(THJava.hasRimApi && THJava.allowExtra && mode == 32)
					|| isListMode())
				showSelectedDialog();
			break;
		// Select runs the row's own handler in list modes, 126 for an empty list titled with
		// string 6, else 117.
		case 8:
			if (isListMode())
				listItems[selectedIndex].handleCommand(this);
			else if (0 == items.length && heading.equals(StringTable.get(6)))
				handleCommand(126);
			else
				handleCommand(117);
			return true;
		default:
		}
		if (changed)
			 THJava.repaintAndFlush();
		// Movement keys pressed with val false are also passed to the game canvas.
		if (okay && val == false)
			THJava.instance.getGameCanvas().onKey(keyCode);
		return true;
	}
	
	/**
	 * Only non-list modes change anything: mode 25 labels the select key with string 170 or 171 by
	 * the selected record's state, and mode 32 refreshes commands on the two device types.
	 */
	private void showSelectedDialog()
	{
		if (!isListMode())
		{
			if (mode == 25 && selectedIndex < Config.records.size()) {
				BaseScreen prev = ReaderCanvas.overlay;
				ReaderCanvas.overlay = null;
				if (((DataRecord)Config.records.elementAt(selectedIndex)).state != 1) {
					InputRouter.softKeys.setKey(StringTable.get(170), 117, 0);
		    		if (THJava.hasRimApi || THJava.windowsCeDevice)
		    			THJava.instance.getGameCanvas().refreshCommands();
				} else {
					InputRouter.softKeys.setKey(StringTable.get(171), 117, 0);
		    		if (THJava.hasRimApi || THJava.windowsCeDevice)
		    			THJava.instance.getGameCanvas().refreshCommands();
				}
				ReaderCanvas.overlay = prev;
				return;
			}
			if (THJava.allowExtra && mode == 32 
					&& (THJava.hasRimApi || THJava.windowsCeDevice)) {
				THJava.instance.getGameCanvas().refreshCommands();
			}
		}
	}

	/**
	 * Returns false without a scroll bar so the caller can handle the drag. dragStartY 0 means no
	 * drag is active; the first call decides between a thumb drag and a content drag.
	 */
	final boolean handleDrag(int x, int y) {
		if (scrollBar != null)
		{
			if (dragStartY == 0) {
				if (x > scrollBar.left && x < scrollBar.right
						&& y > scrollBar.thumb.start && y < scrollBar.thumb.end) {
					dragContent = false;
					dragStartY = y;
				} else if (x > left && x < right
						&& y > top && y < bottom) {
					dragContent = true;
					dragStartY = y;
				}
			} else {
				int length = 0;
				if (choice != null) {
					length = choice.items.size();
				} else if (items != null) {
					length = items.length;
				}
				// Content drag in list modes scrolls by whole rows: the first move only records
				// the row under the finger, later moves shift firstVisible opposite to the finger
				// and clamp it.
				if (isListMode() && dragContent) {
					int di;
					if (listCount > 0)
						di = (y - top) / listItems[0].height;
					else
						di = 0;
					dragStartY = y;
					if (lastDragRow == -1) {
						lastDragRow = di;
						return false;
					}
					if (di != lastDragRow) {
						int prev = firstVisible;
						firstVisible = Math.max(0, 
							Math.min(firstVisible + lastDragRow - di, length - visibleCount));
						if (firstVisible != prev) {
							lastDragRow = di;
							THJava.instance.getGameCanvas().repaint();
						}
					}
					return true;
				}
				// Acts only once the finger has moved more than one row's share of the box height.
				if (Math.abs(dragStartY - y)
						> (bottom - top)
								/ (length - visibleCount)) {
					int jump;
					if (dragContent) {
						// Rows to scroll are kept in 1/64 units; the fraction collects in
						// dragRemainder and adds a row when it passes 64. Example: thumb drag of
						// 30 pixels, 20 items, box 200: 30*20*64/200 = 192, 3 rows.
						jump = (Math.abs(dragStartY - y) * visibleCount << 6) / (bottom - top);
					} else {
						jump = (Math.abs(dragStartY - y) * length << 6) / (bottom - top);
					}
					dragRemainder += jump & 0x003F;
					jump = jump >> 6;
					if (dragRemainder > 0x0040)
					{
						++jump;
						dragRemainder -= 0x0040;
					}
					// Content drags are negated so the content follows the finger rather than the
					// thumb.
					if (dragContent)
						jump = -jump;
					if (y < dragStartY)
						firstVisible -= jump;
					else
						firstVisible += jump;
					firstVisible = Math.min(firstVisible, length - visibleCount);
					firstVisible = Math.max(firstVisible, 0);
					dragStartY = y;
					THJava.instance.getGameCanvas().repaint();
				}
			}
			return true;
		}
		return false;
	}

	final void resetDrag() {
		lastDragRow = -1;
	}

	/**
	 * A press that ends a drag only clears dragStartY.
	 */
	final void handlePress(int x, int y) {
		if (dragStartY != 0) {
			dragStartY = 0;
			return;
		}
		if (scrollBar != null && (x > scrollBar.left)
				&& x < scrollBar.right && (y > top)
				&& y < bottom) {
			int length = 0;
			if (choice != null) {
				length = choice.items.size();
			} else if (items != null) {
				length = items.length;
			}
			// Press on the track below or above the thumb pages by visibleCount-1 rows.
			if (y > scrollBar.thumb.end) {
				firstVisible += visibleCount - 1;
			} else if (y < scrollBar.thumb.start) {
				firstVisible -= visibleCount - 1;
			}
			firstVisible = Math.min(firstVisible, length - visibleCount);
			firstVisible = Math.max(firstVisible, 0);
			return;
		}
		if (contains(x, y)) {
			int i;
			// Row under the press; list rows add 2 separator pixels except in mode 36. Example:
			// top 40, y 90, line height 16, firstVisible 2 gives row 5.
			if (isListMode()) {
				if (listCount > 0)
					i = firstVisible + (y - top) / (listItems[0].height + (mode != 36 ? 2 : 0));
				else
					i = 0;
			} else if (font != null) {
				i = firstVisible + (y - top) / (linesPerItem * font.getHeight());
			} else {
				i = firstVisible + (y - top) / (linesPerItem * bitmapFont.lineHeight());
			}
			if (i >= items.length) {
				i = items.length - 1;
			}
			// Pressing the selected row activates it; pressing another row only selects it.
			if (selectedIndex == i) {
				if (isListMode()) {
					listItems[selectedIndex].handleCommand(this);
					return;
				}
				handleCommand(117);
				return;
			}
			selectedIndex = i;
			if (mode == 25 || 
					(THJava.hasRimApi && THJava.allowExtra && mode == 32)
					|| isListMode())
				showSelectedDialog();
			THJava.repaintAndFlush();
		}
	}

	/**
	 * Runs the action for the confirmed item; v is the list's mode, and selectedIndex picks the
	 * entry within it.
	 */
	private void executeSelection(int v) {
		switch (v)
		{
			case 4:
				if (payload != null) {
					// Index 1 sends both canvas sizes, 2 only width, 3 only height, others zeros.
					// The tag is cut after "<mc" and its last 3 characters dropped: "<mc,7>\r\n"
					// gives "<mp,7,w,h>\r\n".
					ImageItem item = (ImageItem)payload;
					int id = selectedIndex;
					int w = 0;
					int h = 0;
					if (1 == id) {w = THJava.instance.getGameCanvas().getWidth(); h = THJava.instance.getGameCanvas().getHeight();}
					else if (2 == id) {w = THJava.instance.getGameCanvas().getWidth();}
					else if (3 == id) {h = THJava.instance.getGameCanvas().getHeight();}
					String markup = item.getTag();
					String newCmd = markup.substring(markup.indexOf("<mc,") + 3);
					THJava.sendMarkupDefault("<mp" + newCmd.substring(0, newCmd.length() - 3) + "," + w + "," + h + ">\r\n");
					return;
				}
				break;
			case 11:
			case 16:
			case 17:
				return;
			case 19:
				// Entries 2 to 4 apply the font size first when a file connection exists and the
				// panel is open, then request a page and show the canvas.
				switch (selectedIndex)
				{
				case 0:
					ReaderCanvas.display(new ReportForm(5, null, this, 0).getForm());
					return;
				case 1:
					ReaderCanvas.display(new ReportForm(3, null, this, 0).getForm());
					return;
				case 2:
					if (THJava.hasFileConnection
							&& THJava.panelOpen)
					{
						THJava.instance.applyFontSize();
					}
					THJava.sendMarkupDefault(RequestSender.wrapUrl("http://vendor.example/license-agreement.html"));
					ReaderCanvas.display(THJava.instance.getGameCanvas());
					return;
				case 3:
					if (THJava.hasFileConnection
							&& THJava.panelOpen)
					{
						THJava.instance.applyFontSize();
					}
					THJava.sendMarkupDefault(RequestSender.wrapUrl("http://vendor.example/faq.html"));
					ReaderCanvas.display(THJava.instance.getGameCanvas());
					return;
				case 4:
					if (THJava.hasFileConnection
							&& THJava.panelOpen)
					{
						THJava.instance.applyFontSize();
					}
					THJava.sendMarkupDefault(RequestSender.wrapUrl("http://vendor.example/support.html"));
					ReaderCanvas.display(THJava.instance.getGameCanvas());
					return;
				case 5:
					ReportForm.errorType = 3;
					ReaderCanvas.display(new ReportForm(0, null, this, 0).getForm());
					return;
				case 6:
					ReaderCanvas.display(new ReportForm(4, null, this, 0).getForm());
					return;
				// Shows page and traffic sizes in an alert, only when extra help is enabled.
				case 7:
					if (THJava.showExtraHelp)
					{
						String t = Crypto.formatSize(PageLoader.currentPage.length);
						String size = Crypto.formatSize(RequestSender.totalBytes);
						String total = Crypto.formatSize(RequestSender.sessionBytes);
						if (THJava.panelOpen)
							t += StringTable.get(228);
						String title = PageLoader.currentPage.title == null ? StringTable.get(227) : PageLoader.currentPage.title;
						String caption = PageLoader.currentPage.url == null || PageLoader.currentPage.type == 2 ? StringTable.get(227) : PageLoader.currentPage.url;
		
						String msg = StringTable.get(223) + " : " + title + '\n'
								+ StringTable.get(229) + " : " + caption + '\n'
								+ StringTable.get(224) + " : " + t + '\n'
								+ StringTable.get(225) + size + '\n'
								+ StringTable.get(226) + total;
		
						AlertBox.show(StringTable.get(172), msg, 1, 0, 0);
					}
					break;
				default:
				}
				return;
			case 20:
				if (THJava.hasFileConnection)
				{
					FileTask.selected = selectedIndex;
					// At the root every entry opens; elsewhere entry 2 starts a TextEditor(1),
					// entry 0 depends on the FileTask and RequestSender busy flags, and the rest
					// open.
					if (FileTask.getPath().equals("/"))
					{
						FileTask.openEntry();
						return;
					}
					if (selectedIndex != 0)
					{
						if (selectedIndex == 2)
						{
							new TextEditor(1).start();
							return;
						}
						FileTask.openEntry();
						return;
					}
					if (FileTask.busy)
					{
						FileTask ft = new FileTask(1, (byte)0);
						new Thread(ft).start();
						return;
					}
					if (!RequestSender.busy)
					{
						new TextEditor(2).start();
						return;
					}
				}
				break;
			case 21:
				if (THJava.hasFileConnection && items.length > 0)
				{
					FileTask ft = new FileTask(2, (byte)0);
					FileTask.setPath(Config.books.elementAt((selectedIndex << 1) + 1).toString());
					FileTask.selected = selectedIndex;
					new Thread(ft).start();
					return;
				}
				break;
			case 22:
				FileTask.selected = selectedIndex;
				FileTask.openEntry();
				break;
			case 23:
				THJava.applyFilter();
				return;
			case 24:
				THJava.sendMarkupDefault(PageLoader.getPositionTag()
						+ RequestSender.wrapUrl(PageLoader.config.values[selectedIndex]));
				return;
			case 25:
				if (selectedIndex < Config.records.size())
				{
					DataRecord dr;
					// A record not in state 1 is requested with markup, prefixed by device data
					// when not connected and ending differently in the browse panel; state 1 is
					// loaded locally.
					if ((dr = (DataRecord)Config.records.elementAt(selectedIndex)).state != 1)
					{
						int[][] ranges = Codec.fontTable();
						String data = THJava.buildFrameCommand(Settings.fontSize, ranges[0]);
						if (!RequestSender.connected)
							data = "<DFC " + PageLoader.readDeviceData() + ">\r\n" + data;
						String markup;
						if (THJava.inBrowsePanel)
							markup = data + "<LP 1 " + dr.type + " 0>\r\n" + "<FO>\r\n";
						else
							markup = data + "<LP 1 " + dr.type + " 0>\r\n" + "<RF>\r\n";
						THJava.sendMarkupDefault(markup);
						return;
					}
					Codec.load(dr.type);
					if (!THJava.inBrowsePanel)
						THJava.instance.getGameCanvas().refreshPage();
					return;
				}
				break;
			case 27:
				try
				{
					DataRecord dr;
					// Sends a language change only when the chosen one differs from the current,
					// closing the settings form first when a type-2 page is showing; any
					// exception, such as an index out of range, just returns.
					if ((dr = (DataRecord)Config.devices.elementAt(selectedIndex)).type != StringTable.languageId)
					{
						if (PageLoader.currentPage != null
								&& PageLoader.currentPage.type == 2
								&& SettingsForm.current != null)
						{
							SettingsForm.current.requestClose();
						}
						THJava.sendMarkupDefault("<LN 1 3 " + dr.type + ">\r\n");
					}
					return;
				}
				catch (Exception e)
				{
					return;
				}
			case 28:
				if (THJava.hasFileConnection && THJava.allowExtra)
				{
					FileTask.selected = selectedIndex;
					// Entry 0 starts a download task at the download path, entry 1 shows the last
					// error, entry 2 browses the download path.
					if (selectedIndex == 0)
					{
						FileTask.setPath(Config.downloadPath);
						if (Config.downloadPath.equals("/"))
						{
							FileTask.startTask((byte)2);
							return;
						}
						FileTask ft = new FileTask(6, (byte)2);
						FileTask.tasks.addElement(ft);
						ft.fileName = FileTask.sanitizeName(ft.fileName);
						new Thread(ft).start();
						return;
					}
					if (selectedIndex == 1)
					{
						AlertBox.show(StringTable.get(58),
		            			StringTable.get(218) + ": " + PageLoader.errorMessage
		            			+ "\n" + StringTable.get(100),  
		            			3, 109, 0).leftLabel = StringTable.get(222);
						return;
					}
					if (selectedIndex == 2)
					{
						FileTask.busy = true;
						FileTask.setPath(Config.downloadPath);
						FileTask.startTask((byte)2);
						return;
					}
				}
				break;
			case 29:
				if (THJava.hasFileConnection && THJava.allowExtra)
				{
					// Same flow as value 20, with the download variants of each action.
					FileTask.selected = selectedIndex;
					if (FileTask.getPath().equals("/"))
					{
						FileTask.openEntry();
						return;
					}
					if (selectedIndex != 0)
					{
						if (selectedIndex == 2)
						{
							new TextEditor(8).start();
							return;
						}
						FileTask.openEntry();
						return;
					}
					if (FileTask.busy)
					{
						FileTask ft = new FileTask(1, (byte)2);
						new Thread(ft).start();
						return;
					}
					if (!RequestSender.busy)
					{
						FileTask ft = new FileTask(6, (byte)2);
						FileTask.tasks.addElement(ft);
						ft.fileName = FileTask.sanitizeName(ft.fileName);
						new Thread(ft).start();
						return;
					}
				}
				break;
			case 30:
				if (payload != null)
				{
					// Second argument is true only for entry 1.
					PhoneRequest.open((String)payload, selectedIndex == 1);
					return;
				}
				break;
			case 31:
				// Stores the selected text for TextEditor; the Sony path then closes through
				// onCommand(3).
				TextEditor.pendingText = items[selectedIndex];
				if (THJava.sonyPhone)
				{
					THJava.expectingFlag = true;
					THJava.instance.onCommand(3);
					return;
				}
				break;
			case 148:
				AddressList cb = (AddressList)payload;
				cb.onSelect(selectedIndex, null);
				return;
			default:
		}
	}
}
