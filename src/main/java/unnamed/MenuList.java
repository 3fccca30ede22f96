/*
 * Shows a grid of text items in columns inside a frame of 12-pixel tiles, with a window of
 * visibleRows rows starting at topRow and one selected index. The constructor sets the layout,
 * builds the frame layer, resets the selection and makes the menu current. paintItems draws the
 * frame, title, items, pulsing highlight, hint box and scroll arrows. handleKey moves the
 * selection with wrap-around and reports confirm through the listener. current, listener, tick,
 * tileImage and boxLayer are static, so every menu shares them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class MenuList {
	public String[] items;
	public String[] hints;

	public int originX;
	public int originY;
	public int visibleRows;
	public int columns;
	public static GameEventListener listener;
	public int cellWidth;
	public int cellHeight;
	int selected = -1;
	int topRow;
	int rowCount;
	public boolean enabled = true;
	public boolean visible = true;
	public boolean dirty = false;
	public boolean ready;
	public String title = null;
	public int indent;
	public boolean autoScroll;
	int scrollOffset;
	int scrollStep;
	public int itemCount;
	static MenuList current;
	public byte centered;
	int reserved = 0;
	private byte state;
	public static int tick = 0;
	public byte style;
	public static Image tileImage;
	public TiledLayer tileLayer;
	public static TiledLayer boxLayer;

	private int[][] cells;
	private int tileRows;
	private int tileCols;

	/**
	 * Styles 1, 3 and 6 get four visible rows, yet the frame is built from the visibleRows
	 * argument, and cellWidth ends at the argument after setLayout set 53.
	 */
	public MenuList(String title, String[] items, int originX, int originY, int visibleRows, int columns, int cellWidth, byte style) {
		this.title = title;
		this.items  = items;
		this.style = style;
		if(this.items == null)
			itemCount = 0;
		else
			itemCount = this.items.length;

		if(style == 1 || style == 6 || style == 3)
			setLayout(itemCount, originX, originY, 4, columns);
		else
			setLayout(itemCount, originX, originY, visibleRows, columns);

		buildLayer(visibleRows, cellWidth);

		this.cellWidth = cellWidth;
		reset();
		makeCurrent();
	}

	/**
	 * A width of 53 gives 53/12 + 2 = 6 tile columns; three rows give 6 tile rows, and an empty
	 * menu gets 2 rows and a stored state of 25.
	 */
	private void buildLayer(int rows, int width) {
		if(GameCanvas.verifyEntry12()) return;

		tileCols = width/12 + 2;

		if(this.items == null || this.items.length == 0) {
			tileRows = 2;
			state = 25;
		}
		else tileRows = 2*rows;

		cells = new int[tileRows][tileCols];
		if(tileImage == null) try {tileImage = Image.createImage("/logo/manu.l");} catch (IOException e) {}
		tileLayer = new TiledLayer(tileCols, tileRows, tileImage, 12, 12);

		// ramka: narozniki, krawedzie i wypelnienie
		for(int a=0; a<tileRows; a++) {
			for(int i=0; i<tileCols; i++) {
				// Corners take tiles 1 to 4, top and bottom edges 7 and 8, side edges 9 and 10
				// with 5 and 6 on the middle row, and the inside 11.
				if (a == 0) {
					if(i == 0) cells[a][i] = 1;
					else if(i == tileCols-1) cells[a][i] = 2;
					else cells[a][i] = 7;
				}
				else if(a == tileRows-1) {
					if(i == 0) cells[a][i] = 3;
					else if(i == tileCols-1) cells[a][i] = 4;
					else cells[a][i] = 8;
				}
				else {
					if(i == 0) {
						if(a == tileRows/2) cells[a][i] = 5;
						else cells[a][i] = 9;
					}
					else if(i == tileCols-1) {
						if(a == tileRows/2) cells[a][i] = 6;
						else cells[a][i] = 10;
					}
					else cells[a][i] = 11;
				}
			}
		}
		for(int a=0; a<tileRows; a++) {
			for(int i=0; i<tileCols; i++) {
				tileLayer.setCell(i, a, cells[a][i]);
			}
		}
	}

	public void paintTiles(Graphics g, int frame, byte state) {
		// A changed title offset rebuilds the frame one row taller or shorter, once per change
		// whatever its size, and remembers the new offset.
		if(state != this.state) {
			if(state > this.state) {
				buildLayer(this.visibleRows+1, this.cellWidth);
			}
			else {
				buildLayer(this.visibleRows-1, this.cellWidth);
			}
			this.state = state;
		}
		if(tileLayer == null) return;
		// Styles 1 and 3 shift the frame left by half the slack between cellWidth and the widest
		// item, or the title when there are no items: cellWidth 53 and text 33 wide move it 10
		// pixels.
		if(style == 1 || style == 3) {
			if(this.items.length > 0)
				tileLayer.setPosition(this.originX-(cellWidth-GameCanvas.maxTextWidth(items))/2, this.originY);
			else if(title != null)
				tileLayer.setPosition(this.originX-(cellWidth-GameCanvas.textWidth(title))/2, this.originY);
		}
		else tileLayer.setPosition(this.originX, this.originY);

		if(tileLayer != null) tileLayer.paint(g);
	}

	/**
	 * Built once for all menus as 14 by 4 tiles from tileImage, which buildLayer loads, so a frame
	 * layer must be built first.
	 */
	private void buildBox() {
		if(boxLayer != null) return;

		int boxCells[] = { 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 2,
						9, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 10,
						9, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 10,
						3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4,
					};
		boxLayer = new TiledLayer(14, 4, tileImage, 12, 12);

		for (int a=0; a<56; a++)
			boxLayer.setCell(a%14, a/14, boxCells[a]);
	}

	public void paintBox(Graphics g) {
		boxLayer.setPosition(iApp.screenWidth/2-81, (iApp.screenHeight-96)/2+100);
		boxLayer.paint(g);
	}

	// Layout helper, set items rectangle
	protected void setLayout(int itemCount, int originX, int originY, int visibleRows, int columns) {
		this.originX = originX;
		this.originY = originY;
		this.visibleRows = visibleRows;
		this.columns = columns;
		this.cellWidth = 53;
		this.cellHeight = 23;
		this.ready = true;
		this.itemCount = itemCount;
		// rowCount is itemCount divided by columns, rounded up: 7 items in 3 columns give 2, then
		// 3.
		rowCount = itemCount/this.columns;

		if(rowCount*this.columns < itemCount) rowCount++;
	}

	public void reset() {
		this.topRow = 0;
		this.selected = 0;
		buildBox();
	}

	// event listeners
	protected final void fireEvent(int eventId, int index) {
		if(listener != null)
			listener.onEvent(this, eventId, index);
	}

	public void setListener(GameEventListener listener) {
		MenuList.listener = listener;
	}

	public void makeCurrent() {
		current = this;
	}

	/**
	 * Style 2 draws no frame; other styles pass the title offset as the frame state.
	 */
	private void paintHint(Graphics g, byte titleOffset, int style) {
		switch(style) {
			case 2:
				break;

			default:
				paintTiles(g, tick, titleOffset);
				return;
		}
	}

	public void paintItems(Graphics g) {
		g.setFont(GameCanvas.textFont);

		if(++tick > 10000) tick = 0;

		int titleOffset;
		if(title == null) titleOffset = 0;
		else titleOffset = 25;

		if(visible && this.items != null) paintHint(g, (byte)titleOffset, style);

		int inset = 0;

		for (int a = topRow; a < topRow + visibleRows; a++) {
			for (int i = 0; i < columns; i++) {
				int cellX = originX + cellWidth * i + inset;

				if(style == 1 || style == 3) cellX -= 3;

				int cellY = originY + cellHeight * (a - topRow) + inset;

				if(current == this) {
					// Only the current, enabled menu with hints shows the hint box, and only for
					// its selected cell.
					if(selected == a * columns + i && enabled && hints != null) {
						if(items.length != 0) {
							g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
							paintBox(g);
							g.setColor(0xFFFFFF);
							g.drawString(hints[a * columns + i], iApp.screenWidth/2-25, (iApp.screenHeight-96)/2+110, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				if(title != null && i == 0) {
					g.setColor(GameCanvas.colorHighlight);
					GameCanvas.drawOutlinedText(g, title, cellX + inset + indent + 8, originY + 3, 0, 16776960);
				}

				if(this.items != null) {
					int centerShift = 0;
					g.setColor(0x808080);
					// Centring spreads over the whole row: cellWidth 53, one column and text 33
					// wide give (53 - 33)/2 - 5 = 5.
					if(centered == 1 && a * columns + i < itemCount) centerShift = (cellWidth * columns - GameCanvas.textWidth(this.items[a * columns + i])) / 2 - 5;

					if(a * columns + i < itemCount)
						g.drawString(this.items[a * columns + i], cellX + inset + indent + 9 + centerShift + 1, cellY + titleOffset - scrollOffset + 6, Graphics.TOP | Graphics.LEFT);

					if(centered == 1 && a * columns + i < itemCount) centerShift = (cellWidth * columns - GameCanvas.textWidth(this.items[a * columns + i])) / 2 - 5;
					if(a * columns + i < itemCount) {
						if(style != 4 && style != 7 && selected == a * columns + i) {
							// pulsujacy kolor zaznaczenia
							int offX = 0;
							// Green runs 155 + |tick%10 - 5|*20, from 155 at tick%10 = 5 up to 255
							// at 0, with red fixed, so the highlight pulses between orange and
							// yellow.
							GameCanvas.drawOutlinedText(g, this.items[a * columns + i], cellX + inset + indent + 9 + centerShift-1, cellY + titleOffset - scrollOffset + 5-2, 0, 0xFF0000+(155+Math.abs((tick % 10)-5)*20)*256);
						} else {
							GameCanvas.drawOutlinedText(g, this.items[a * columns + i], cellX + inset + indent + 9 + centerShift, cellY + titleOffset - scrollOffset + 5, 0, 16777215);
						}
					}
				}
			}
		}

		if(this.items != null && this.items.length > 3)
			switch(style) {
				case 1:
					paintArrows(g, originX + cellWidth / 2 - 3 - 12, originY);
					break;

				case 3:
					paintArrows(g, originX + cellWidth / 2 - 3 - 20, originY);
					break;

				case 4:
				case 7:
					break;

				case 5:
					paintArrows(g, originX + cellWidth / 2 - 3, originY);
					break;

				default:
					paintArrows(g, originX + cellWidth / 2 - 3, originY);
			}
	}

	/** Returns index of the selected item or -1 */
	public int selectedIndex() {
		if(itemCount > 0 && selected < itemCount) {
			return selected;
		} else {
			return -1;
		}
	}

	public void handleKey(int keyCode) {
		if(!enabled) return;

		// Confirm fires event 0 with the selection but does not return, so the same key still goes
		// through the switch below.
		if(GameCanvas.isSoftKeyConfirm(keyCode)) {
			if(selectedIndex() < 0 || selectedIndex() >= itemCount);
			else
				fireEvent(0, selectedIndex());
		}

		// The keypad keys 2, 8, 4 and 6 share the cases with -1..-4.
		switch (keyCode) {
			case -1:
			case Canvas.KEY_NUM2:
				if (rowCount > 1) {
					// The window scrolls up when selected minus topRow is at most half the window.
					// The first row wraps to the last item and last window: rowCount 5 and
					// visibleRows 3 give topRow 2.
					if(topRow > 0 && selected - topRow <= visibleRows / 2) topRow--;
					if(selected >= columns) selected -= columns;
					else
					{
						selected = itemCount - 1;
						if (visibleRows > rowCount)
						{
							topRow = 0;
						}
						else
							topRow = rowCount - visibleRows;
					}
				}
			break;
			case -2:
			case Canvas.KEY_NUM8:
				if (rowCount > 1) {
					// Down scrolls once the selection reaches the lower half of the window and
					// wraps from the last row to item 0 at the top.
					if (rowCount - topRow > visibleRows && selected - topRow >= visibleRows / 2) topRow++;
					if (selected < (rowCount - 1) * columns) selected += columns;
					else {
						selected = 0;
						topRow = 0;
					}
				}
			break;

			case -3:
			case Canvas.KEY_NUM4:
			if (columns > 1)
				if (selected >= 1)
				{
					selected--;
					if(selected / columns < topRow) topRow--;
				}
				else
				{
					selected = itemCount - 1;
					topRow = Math.max(rowCount - visibleRows, 0);
				}
			break;

			case -4:
			case Canvas.KEY_NUM6:
				if (columns > 1) {
					if(selected < itemCount - 1) {
						selected++;
						if(selected / columns >= topRow + visibleRows) topRow++;
					}
					else {
						selected = 0;
						topRow = 0;
					}
				}
		}
	}

	/** Removes the item at the given index */
	public void removeItem(int num) {
		for(int i = num; i < this.itemCount - 1; i++) {
			this.items[i] = this.items[i + 1];
		}

		this.itemCount--;
		rowCount = this.itemCount / columns;

		if(rowCount * columns < itemCount) rowCount++;

		if(visibleRows > rowCount) {
			visibleRows = rowCount;
			if(selected >= rowCount) selected--;
		}
		if(rowCount - topRow < visibleRows && topRow > 0) {
			topRow--;
			selected--;
		}
	}

	/**
	 * Each call moves 2 pixels, so with cellHeight 23 the twelfth call reaches 24, resets the
	 * offset and advances topRow, stopping at the last full window.
	 */
	public void updateScroll() {
		// Skrolowanie powolne po 2
		if(autoScroll && topRow < rowCount - visibleRows) {
			scrollOffset += 2;
			if(scrollOffset >= cellHeight) {
				scrollOffset = 0;
				topRow++;
				scrollStep = 0;
			}
		}
	}

	/** Center the menu by x coordinate */
	public void centerX() {
		originX = (iApp.screenWidth - computeWidth()) / 2;
	}

	/** Center the menu by y coordinate */
	public void centerY() {
		originY = (iApp.screenHeight - computeHeight()) / 2;
	}

	/** Return whole menu width */
	public int computeWidth() {
		return cellWidth*columns + 8;
	}

	/** Return whole menu height */
	public int computeHeight() {
		int titleHeight = 0;
		// A title is one line, drawn 25 pixels above the items as paintItems does.
		if(title != null) titleHeight = 25;
		// Four rows with a title give 23*4 + 25 + 16 = 133.
		return cellHeight*visibleRows + titleHeight + 16;
	}

	private void paintArrows(Graphics g, int x, int y) {
		int y2 = 0;
		if(title != null) y2 = 1;
		// The colour scales selected over the last index into 0 to 255 in both green and blue, so
		// the last item gives 0x00FFFF; the down arrow uses 65535 minus that.
		int color = 255*selected/(this.items.length-1) + 255*selected/(this.items.length-1)*256;

		// strzalka w gore gdy jest po co
		if(selected != 0) {
			// Each arrow bobs by tick%3 pixels over a dark red copy shifted 2 pixels.
			int atZero = y-tick % 3;
			g.setColor(0x790000);
			g.fillTriangle(x+2, atZero+2, x+14, atZero+2, x+8, atZero-4);
			g.setColor(color);
			g.fillTriangle(x, atZero, x+12, atZero, x+6, atZero-6);
		}
		if(selected != this.items.length-1) {
			int atZero = y+tick % 3+cellHeight*(visibleRows+y2);
			g.setColor(0x790000);
			g.fillTriangle(x+2, atZero+2, x+14, atZero+2, x+8, atZero+8);
			g.setColor(65535-color);
			g.fillTriangle(x, atZero, x+12, atZero, x+6, atZero+6);
		}
	}
}
