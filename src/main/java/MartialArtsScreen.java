/*
 * Drives a two-mode training screen over a shared MenuPanel grid. In mode 0 it shows a skill tree
 * with hotbar shortcuts. In mode 1 it shows a meridian map, walked with the fixed node table below
 * unless pointer input is on. load fills the grid and player totals, and render redraws the screen
 * each frame from board state and frameScreen.kind. Key handlers move the cursor, open menus and
 * mark cells. A confirm step then sends the marked cell codes in one packet. Screen states are
 * distinguished by frameScreen.kind: 7 is browsing, 11 the action menu, 15 the number picker and
 * -93 the confirmation prompt.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class MartialArtsScreen
{
	/**
	 * Owner of the graphics, player, dialog and screen-state fields that every method here reads
	 * or writes.
	 */
	private GameView game;
	/**
	 * The dialog's MenuPanel, shared with the dialog. Its cursorRow and cursorCol select the cell
	 * that the tooltip, description and training act on.
	 */
	private MenuPanel board;
	// Meridian nodes: id, icon frame, x, y, next node for keys 1-4
	private static short layout[][]= {
		{41,1,21,26,1,4,3,5}, {42,2,28,13,1,5,0,2}, {43,0,37,23,1,6,5,2}, 
		{44,1,9,48,3,3,3,4}, {45,1,20,38,0,9,3,5}, {46,2,30,30,1,10,4,6}, {47,0,36,42,2,11,5,7}, 
		{48,0,47,38,7,12,6,12}, {49,1,16,72,9,13,8,15}, {50,1,23,59,4,14,8,10}, {51,2,28,47,5,15,9,11}, {52,0,41,67,6,16,15,11}, {53,0,56,69,7,12,11,12}, 
		{54,1,14,88,8,13,13,14}, {55,1,18,99,9,17,13,16}, {56,2,30,69,10,18,14,16}, {57,0,46,94,11,19,14,16}, 
		{58,1,15,134,14,17,17,19}, {59,2,31,80,15,18,14,16}, {60,0,40,116,16,19,17,19}
	};
	/**
	 * Labels for whichever popup menu is open. They are replaced when the menu opens and set to
	 * null on leaving it, and render reads their length only while kind is 11 or 15.
	 */
	private String menuItems[] =null;
	/**
	 * Row index into layout for the meridian cursor. It starts at row 0, and each arrow key
	 * replaces it with the row stored in that node's key column.
	 */
	private short cursor = 0;
	/**
	 * Top-left corner of the meridian picture, recomputed in each map render and reused for the
	 * cursor's tooltip position.
	 */
	private int originX, originY;
	/**
	 * Text of the confirmation prompt, built by confirmTrain and shown in a bubble while kind is
	 * -93.
	 */
	private String pendingMessage = null;
	/**
	 * Last cursor cell confirmed in each mode: savedCol and savedRow hold mode 1, and the Top pair
	 * holds mode 0. They start at -1 until a confirmation happens.
	 */
	public static byte savedCol = -1, savedRow = -1, savedTopCol = -1, savedTopRow = -1;

	public MartialArtsScreen(GameView game)
	{
		this.game = game;
		board = game.dialog.menu;
	}

	public final void render()
	{
		// Counts down each frame; load and every browse key reset it to 20.
		board.selected--;
		// The cell size is the largest that fits both dimensions with a 5-pixel margin. For
		// example, on a 240x320 screen with 6 rows and 5 columns, min(315/6, 235/5) = min(52, 47)
		// gives 47.
		int scale = Math.min((GameView.screenHeight-5)/board.mapCells.length, (GameView.screenWidth-5)/board.mapCells[0].length);
		board.cellSize = (byte)scale;
		board.halfCell = (byte)(board.cellSize / 2);
		// Centres the grid; continuing the example, offX = (240 - 47*4 - 23) / 2 = 14.
		int offX = (GameView.screenWidth-board.cellSize*(board.mapCells[0].length-1)-board.halfCell) / 2;
		int offY = (GameView.screenHeight-board.cellSize*(board.mapCells.length-1)-board.halfCell) / 2;
		game.drawFrame((byte)15, 0, 0, GameView.screenWidth, GameView.screenHeight-1, true);
		// The header shows two totals in mode 0, and in mode 1 one total plus a right-aligned
		// "D/E" pair.
		if(board.status == 0)
		{
			game.drawImageRegion(10, 4, 22, 11, 22, 0, game.iconImages[18], 0);
			game.drawNumber(32, 5, game.player.statBonusF, 20);
			game.drawImageRegion(GameView.screenWidth-10-40-23, 4, 22, 11, 0, 0, game.iconImages[18], 0);
			game.drawNumber(GameView.screenWidth-10-40, 5, game.player.statBonusG, 20);
		}
		else
		{
			game.drawImageRegion(10, 4, 22, 11, 88, 0, game.iconImages[18], 0);
			game.drawNumber(32, 5, game.player.statBonusC, 20);
			// The pair's x position is its width worked back from the right edge at 5 pixels per
			// character, with one extra character for the separator glyph drawn on the next lines.
			game.drawImageRegion(GameView.screenWidth-10-5*(String.valueOf(game.player.statBonusD).length()+1+String.valueOf(game.player.statBonusE).length())-23, 4, 22, 11, 110, 0, game.iconImages[18], 0);
			game.drawNumber(GameView.screenWidth-10-5*(String.valueOf(game.player.statBonusD).length()+1+String.valueOf(game.player.statBonusE).length()), 5, game.player.statBonusD, 20);
			game.drawImageRegion(GameView.screenWidth-10-5*String.valueOf(game.player.statBonusE).length()-5, 5, 5, 7, 50, 0, game.iconImages[5], 0);
			game.drawNumber(GameView.screenWidth-10-5*String.valueOf(game.player.statBonusE).length(), 5, game.player.statBonusE, 20);
		}
		int panelX = 0, panelY = 0;
		// Only keyboard-driven meridian mode uses the fixed node map; pointer mode and mode 0 fall
		// through to the grid drawing.
		if(board.status == 1 && !GameView.pointerEnabled)
		{
			short refID = layout[cursor][0];
			int boardX, boardY, px, py, x1, y1, x2, y2;
			byte col, row;
			// Finds the grid cell whose code matches the selected node so the tooltip reads the
			// right data. The break only leaves the column loop, so scanning continues into later
			// rows.
			for(row=0; row<board.mapCells.length; row++)
			{
				for(col=0; col<board.mapCells[row].length; col++)
				{
					if(board.mapCells[row][col]!=0)
					{
						if(refID == board.gridCodes[row][col])
						{
							board.cursorCol = col;
							board.cursorRow = row;
							break;
						}
					}
				}
			}
			originX = (GameView.screenWidth-2*game.frameScreen.meridianImage.getWidth())/2;
			originY = (GameView.screenHeight-game.frameScreen.meridianImage.getHeight())/2;
			game.drawImageRegion(originX, originY, game.frameScreen.meridianImage.getWidth(), game.frameScreen.meridianImage.getHeight(), 0, 0, game.frameScreen.meridianImage, 0);
			// The picture is drawn a second time immediately to its right, with transform argument
			// 2, to complete the map.
			game.drawImageRegion(originX+game.frameScreen.meridianImage.getWidth(), originY, game.frameScreen.meridianImage.getWidth(), game.frameScreen.meridianImage.getHeight(), 0, 0, game.frameScreen.meridianImage, 2);
			int i,j,v12;
			for(i=0; i<layout.length; i++)
			{
				boardX = layout[i][0];
				px = originX+layout[i][2];
				py = originY+layout[i][3];
				short orient = layout[i][1];
				// For each node, a line is drawn to each prerequisite that also appears in the
				// node table; the inner break stops at the first matching node.
				for(j=0; j<PlayerCharacter.getPrerequisiteCount() ; j++)
				{
					v12 = PlayerCharacter.getPrerequisite((short)boardX, (byte)j);
					if(v12 != -1)
					{
						for(int k=0; k<layout.length; k++)
						{
							if(v12 == layout[k][0])
							{
								boardY = v12;
								x2 = originX+layout[k][2]+2;
								y2 = originY+layout[k][3]+2;
								x1 = px+2;
								y1 = py+2;
								// A link is coloured when both ends already have a positive stat
								// value or when either end is the selected node; otherwise it is
								// drawn plain grey.
								if((game.player.getStatValue((short)v12) > 0 && game.player.getStatValue((short)boardX) > 0) || refID == boardX || refID == boardY)
								{
									int cFront,cBack;
									if(refID == boardX || refID == boardY)
									{
										cFront = 0x9f9c02;
										cBack = 0xfff844;
									}
									else
									{
										cFront = 0x7297;
										cBack = 0x9ed1;
									}
									game.graphics.setColor(cFront);
									game.graphics.drawLine(x1, y1, x2, y2);
									// A quarter of the link's length. The second colour paints one
									// quarter at a time, stepping every two frames from the
									// prerequisite end. With x1 = 100 and x2 = 60, dx is 10 and
									// phase 2 paints 80 to 90.
									int dx = (x1-x2)/4;
									int dy = (y1-y2)/4;
									game.graphics.setColor(cBack);
									int phase = (GameScreen.frameCounter/2)%4;
									game.graphics.drawLine(x2+phase*dx, y2+phase*dy, x2+(phase+1)*dx, y2+(phase+1)*dy);
									break;
								}
								else
								{
									game.graphics.setColor(0xc0c0c0);
									game.graphics.drawLine(x1, y1, x2, y2);
									break;
								}
							}
						}
					}
				}
				// The node icon is drawn after its links so it sits on top; the table's second
				// column picks a 5-pixel-wide frame.
				game.drawImageRegion(px, py, 5, 5, orient*5, 0, game.frameScreen.nodeImage, 0);
			}
		}
		else
		{
			int m;
			byte phase;
			byte icon;
			boolean flag;
			short code;
			byte row,col;
			// Pass 0 draws all connectors and pass 1 draws the cells, so icons always cover the
			// lines passing under them.
			for(phase=0; phase<2; phase++)
			{
				for(row = 0; row<board.mapCells.length; row++)
				{
					for(col = 0; col<board.mapCells[row].length; col++)
					{
						if((icon=board.mapCells[row][col])!=0)
						{
							if(phase == 1)
							{
								board.drawSegment(0, offX, col, 0, offY, row, 2);
								int cellX = 0, cellY = 0;
								// Remembers the cursor cell's screen position so the mode 1
								// tooltip can follow it when pointer input is on.
								if(row == board.cursorRow && col == board.cursorCol)
								{
									panelX = offX+0+board.cellSize*col+(board.halfCell-15)/2;
									panelY = offY+0+board.cellSize*row+(board.halfCell-15)/2;
								}
								// The fourth argument is true when the cell has neither a level
								// nor a pending mark.
								game.drawCellIcon(offX+0+board.cellSize*col+(board.halfCell-15)/2, offY+0+board.cellSize*row+(board.halfCell-15)/2, board.gridCodes[row][col], board.gridFlags[row][col]+board.gridMarks[row][col] == 0, board.status == 1);
								flag = false;
								// Checks the eight slots of the current hotbar page for this
								// cell's code with a second field of 0. For an unlearned cell
								// (level 0) the slot is emptied to -1 and the table is sent;
								// otherwise a digit badge is drawn left of the cell at frame
								// offset (m%8+1)*5.
								more: for(m=game.hotbarPage; m<game.hotbarPage+8; m++)
								{
									if(game.player.slotTable[m][1] == 0 && game.player.slotTable[m][0] == board.gridCodes[row][col])
									{
										if(board.gridFlags[row][col] == 0)
										{
											flag = true;
											game.player.slotTable[m][1] = -1;
											game.player.slotTable[m][0] = -1;
										}
										else
										{
											cellX = offX+0+board.cellSize*col-8;
											cellY = offY+0+board.cellSize*row;
											game.drawImageRegion(cellX, cellY, 5, 7, (m%8+1)*5, 0, game.iconImages[5], 0);
										}
										break more;
									}
								}
								if(flag)
									game.player.sendSlots();
								// Pointer coordinates are zeroed once used, so one tap acts once.
								// Tapping the cell already under the cursor acts like key 5, and
								// tapping any other cell only moves the cursor.
								if(GameView.pointerEnabled && game.pointerX > 0 && game.pointerY > 0 && GameView.hitTest(game.pointerX, game.pointerY, 1, 1, 0+offX+board.cellSize*col+(board.halfCell-15)/2, 0+offY+board.cellSize*row+(board.halfCell-15)/2, 15, 15))
								{
									game.pointerX = 0;
									game.pointerY = 0;
									if(board.cursorCol == col && board.cursorRow == row)
										game.keyPressed(5);
									else
									{
										board.cursorCol = col;
										board.cursorRow = row;
									}
								}
							}
							else
							{
								// Code that maps a connector-pass prerequisite to its grid cell.
								// Only the column loop breaks on a match, so the same code in
								// several rows gets a connector to each.
								for(m=0; m<PlayerCharacter.getPrerequisiteCount(); m++)
								{
									code = board.gridCodes[row][col];
									if((code = PlayerCharacter.getPrerequisite(code, (byte)m)) != -1)
									{
										for(byte ar=0; ar<board.gridCodes.length; ar++)
										{
											for(byte ac=0; ac<board.gridCodes[ar].length; ac++)
											{
												if(code == board.gridCodes[ar][ac])
												{
													board.drawConnector(0, offX, col, row, 0, offY, ac, ar);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		game.graphics.setColor(GameView.COLOR[5][0]);
		// The shortcut hint, "press digits 1-8 to set shortcuts", appears only in mode 0, with the
		// clip reset to the full screen first.
		if(board.status == 0)
		{
			game.graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			game.graphics.drawString("按数字1-8设快捷键", GameView.screenWidth/2, GameView.screenHeight-20, 33);
		}
		if(board.status == 0)
		{
			// A learned skill gets a four-line panel with level, experience and coin cost; an
			// unlearned one gets a two-line panel saying its manual is needed.
			if(board.gridFlags[board.cursorRow][board.cursorCol] > 0)
			{
				String no = board.cellNames[board.cursorRow][board.cursorCol];
				byte v = board.gridFlags[board.cursorRow][board.cursorCol];
				// Levels are stored as tens and units: a stored 23 prints as "2重3阶", and the cap
				// is shown as whole tens only.
				String l2 = "武功修为:"+(v/10)+"重"+(v%10)+"阶(上限"+(board.gridLevels[board.cursorRow][board.cursorCol]/10)+"重)";
				String l3 = "所需经验:"+board.gridValues[board.cursorRow][board.cursorCol];
				String l4 = "所需铜钱:"+board.gridCosts[board.cursorRow][board.cursorCol];
				int width = Math.max(Math.max(Math.max(GameView.smallFont.stringWidth(no), GameView.smallFont.stringWidth(l2)), GameView.smallFont.stringWidth(l3)), GameView.smallFont.stringWidth(l4))+4;
				int px = offX+0+board.cellSize*board.cursorCol+board.halfCell;
				int py = offY+0+board.cellSize*board.cursorRow+12;
				// Keeps the panel on screen: the top is clamped to 0, and an overflowing right
				// edge is pulled back to leave a 4-pixel margin.
				if(py < 0)
					py = 0;
				if(px+width > GameView.screenWidth)
					px = GameView.screenWidth-width-4;
				game.dialog.drawBox(game.panelBg, px, py, width, 4* GameView.fontHeight);
				game.graphics.setColor(0);
				game.graphics.drawRect(px, py-1, width, 4* GameView.fontHeight);
				game.graphics.setColor(GameView.COLOR[5][0]);
				game.graphics.drawString(no, px+2, py, 20);
				game.graphics.drawString(l2, px+2, py+1* GameView.fontHeight, 20);
				game.graphics.drawString(l3, px+2, py+2* GameView.fontHeight, 20);
				game.graphics.drawString(l4, px+2, py+3* GameView.fontHeight, 20);
				game.graphics.setColor(0xffff00);
				// The highlight box shifts by one pixel and shrinks by two every three frames,
				// which gives a pulsing outline.
				game.graphics.drawRect(offX+0+board.cellSize*board.cursorCol+GameScreen.frameCounter/3%2-2, offY+0+board.cellSize*board.cursorRow+GameScreen.frameCounter/3%2-2, 17-((GameScreen.frameCounter/3%2)<<1), 17-((GameScreen.frameCounter/3%2)<<1));
			}
			else
			{
				String no = board.cellNames[board.cursorRow][board.cursorCol];
				String l2 = "需["+no+"]秘籍";
				int width = Math.max(GameView.smallFont.stringWidth(no), GameView.smallFont.stringWidth(l2))+4;
				int px = offX+0+board.cellSize*board.cursorCol+board.halfCell;
				int py = offY+0+board.cellSize*board.cursorRow+12;
				if(py < 0)
					py = 0;
				if(px+width > GameView.screenWidth)
					px = GameView.screenWidth-width-4;
				game.dialog.drawBox(game.panelBg, px, py, width, 2* GameView.fontHeight);
				game.graphics.setColor(0);
				game.graphics.drawRect(px, py-1, width, 2* GameView.fontHeight);
				game.graphics.setColor(GameView.COLOR[5][0]);
				game.graphics.drawString(no, px+2, py, 20);
				game.graphics.drawString(l2, px+2, py+ GameView.fontHeight, 20);
				game.graphics.setColor(0xffff00);
				game.graphics.drawRect(offX+0+board.cellSize*board.cursorCol+GameScreen.frameCounter/3%2-2, offY+0+board.cellSize*board.cursorRow+GameScreen.frameCounter/3%2-2, 17-((GameScreen.frameCounter/3%2)<<1), 17-((GameScreen.frameCounter/3%2)<<1));
			}
		}
		else
		{
			// Mode 1 tooltip: it sits at the selected node, or at the tapped cell when pointer
			// input is on.
			String no = board.cellNames[board.cursorRow][board.cursorCol];
			String l2 = "穴位等级:"+board.gridFlags[board.cursorRow][board.cursorCol]+"重(最高"+board.gridLevels[board.cursorRow][board.cursorCol]+"重)";
			String l3 = "所需真气:";
			String l4 = "打通成功率:"+board.gridCosts[board.cursorRow][board.cursorCol]+"%";
			int width = Math.max(Math.max(Math.max(GameView.smallFont.stringWidth(no), GameView.smallFont.stringWidth(l2)), GameView.smallFont.stringWidth(l3)), GameView.smallFont.stringWidth(l4))+4;
			int px = originX+layout[cursor][2];
			int py = originY+layout[cursor][3];
			int curX = px, curY = py;
			if(GameView.pointerEnabled)
			{
				px = panelX;
				py = panelY;
			}
			if(py < 0)
				py = 0;
			if(px+width > GameView.screenWidth)
				px = GameView.screenWidth-width-4;
			// When pointer input is on and no cursor cell was drawn this frame, panelX and panelY
			// stay 0 and no panel is drawn.
			if(px > 0 && py > 0)
			{
				game.dialog.drawBox(game.panelBg, px, py, width, 4* GameView.fontHeight);
				game.graphics.setColor(0);
				game.graphics.drawRect(px, py-1, width, 4* GameView.fontHeight);
				game.graphics.setColor(GameView.COLOR[2][0]);
				game.graphics.drawString(no, px+2, py, 20);
				game.graphics.drawString(l2, px+2, py+1* GameView.fontHeight, 20);
				game.graphics.drawString(l3, px+2, py+2* GameView.fontHeight, 20);
				game.graphics.drawString(l4, px+2, py+3* GameView.fontHeight, 20);
				game.graphics.setColor(GameView.COLOR[5][0]);
				// The numbers are redrawn in the highlight colour after the measured label widths,
				// so they overlay the same values in the lines drawn above.
				game.graphics.drawString(String.valueOf(board.gridFlags[board.cursorRow][board.cursorCol]), px+2+GameView.smallFont.stringWidth("穴位等级:"), py+1* GameView.fontHeight, 20);
				game.graphics.drawString(String.valueOf(board.gridValues[board.cursorRow][board.cursorCol]), px+2+GameView.smallFont.stringWidth(l3), py+2* GameView.fontHeight, 20);
				game.graphics.drawString(board.gridCosts[board.cursorRow][board.cursorCol]+"%", px+2+GameView.smallFont.stringWidth("打通成功率:"), py+3* GameView.fontHeight, 20);
				game.graphics.setColor(0xffff00);
				if(!GameView.pointerEnabled)
				{
					// Without a pointer, the node cursor is a circle whose size changes by one
					// pixel on each side every four frames.
					byte wave = (byte)((GameScreen.frameCounter/4)%2);
					game.graphics.drawArc(curX-wave, curY-wave, 5+wave*2, 5+wave*2, 0, 360);
				}
				else
					game.graphics.drawRect(offX+0+board.cellSize*board.cursorCol+GameScreen.frameCounter/3%2-2, offY+0+board.cellSize*board.cursorRow+GameScreen.frameCounter/3%2-2, 12-((GameScreen.frameCounter/3%2)<<1), 12-((GameScreen.frameCounter/3%2)<<1));
			}
		}
		// Popups are drawn last so they cover the board: the action menu for kind 11, and the
		// digit picker with its soft-key labels for kind 15.
		if(game.frameScreen.kind == 11)
			game.dialog.drawMenu(4, GameView.screenHeight-menuItems.length*20-6, game.dialog.cursorIndex, menuItems);
		if(game.frameScreen.kind == 15)
		{
			game.drawNotice("返回", "确定");
			game.dialog.drawMenu(4, GameView.screenHeight-menuItems.length*20-6, game.dialog.cursorIndex, menuItems);
		}
		else
		{
			// Kind -93 shows the wrapped confirmation text centred vertically; other states label
			// only the left soft key, plus the right one while browsing (kind 7).
			if(game.frameScreen.kind == -93)
			{
				game.dialog.showBubble(-1000, GameView.screenHeight / 2 - GameView.fontHeight, game.wrapText(pendingMessage, GameView.screenWidth - 10, true), GameView.screenWidth - 10, (byte)0);
				game.drawNotice("返回", "确定");
			}
			else
				game.drawNotice("返回", game.frameScreen.kind==7?"操作":"");
		}
	}

	protected final void load(DataInputStream dis)
	{
		try
		{
			// Six ints are read in order. The first and second are each stored in two fields, the
			// fourth is discarded, and then the grid follows.
			game.player.statBonusA = dis.readInt();
			game.player.statBonusF = game.player.statBonusA;
			game.player.statBonusB = dis.readInt();
			game.player.statBonusG = game.player.statBonusB;
			game.player.statBonusC = dis.readInt();
			dis.readInt();
			game.player.statBonusD = dis.readInt();
			game.player.statBonusE = dis.readInt();
			// Populates the board arrays that every other method indexes with the cursor.
			board.readMapData(dis, (byte)1);
			board.cursorCol = 0;
			// Puts the cursor on the last non-empty cell of row 0, or on column 0 if that row is
			// empty.
			for(byte v = 0; v<board.mapCells[0].length; v++)
			{
				if(board.mapCells[0][v] != 0)
					board.cursorCol = v;
			}
			board.cursorRow = 0;
			board.selected = 20;
			// Opens the screen in browse state. Any read exception is swallowed, so earlier fields
			// keep whatever was already read.
			game.frameScreen.kind = 7;
		}
		catch(Exception e){}
	}

	/**
	 * Builds the help text for the cursor cell, with "<LF>" line breaks for wrapText. Mode 0
	 * describes a skill and mode 1 a meridian point.
	 */
	private String describeSkill()
	{
		if(board.status == 0)
		{
			short id = board.gridCodes[board.cursorRow][board.cursorCol];
			// Effective level counts pending marks as well, so a cell marked for training no
			// longer shows its prerequisites or costs.
			byte level = (byte)(board.gridFlags[board.cursorRow][board.cursorCol]+board.gridMarks[board.cursorRow][board.cursorCol]);
			String result = PlayerCharacter.getItemName(id)+"<LF>";
			// A three-part tag for the skill: charged or instant, enemy or ally target, and group
			// or single depending on whether the item group is 0.
			String result2 = (PlayerCharacter.isCharged(id) ? "蓄力" : "瞬发")+(PlayerCharacter.targetsEnemy(id)?"敌":"友")+(PlayerCharacter.getItemGroup(id)==0 ? "群":"单");
			result = result+"武功修为:"+(level/10)+"重"+(level%10)+"阶(上限"+(board.findLevelByCode(id)/10)+"重)<LF>";
			if(level == 0)
			{
				result = result+"学习等级:角色{"+PlayerCharacter.getRequiredLevel(id)+"}级<LF>";
				// Lists each prerequisite that exists on the board with the required and current
				// level, both shown in the tens and units form.
				for(byte v4 = 0; v4<PlayerCharacter.getPrerequisiteCount(); v4++)
				{
					short v3 = PlayerCharacter.getPrerequisite(board.gridCodes[board.cursorRow][board.cursorCol], (byte)v4);
					if(v3 != -1)
					{
						for(byte v5 = 0; v5<board.gridCodes.length; v5++)
						{
							for(byte v6 = 0; v6<board.gridCodes[v5].length; v6++)
							{
								if(v3 == board.gridCodes[v5][v6])
								{
									result = result+"前置武功"+(v4+1)+":"+board.cellNames[v5][v6]+"{"+(PlayerCharacter.getPrerequisiteLevel(id, (byte)v4)/10)+"重"+(PlayerCharacter.getPrerequisiteLevel(id, (byte)v4)%10)+"阶}(当前{"+(board.findFlagByCode(board.gridCodes[v5][v6])/10)+"重"+(board.findFlagByCode(board.gridCodes[v5][v6])%10)+"阶})<LF>";
									break;
								}
							}
						}
					}
				}
				// Unlearned skills show the cost at level 1, since their level is 0.
				result = result+"内力消耗:"+game.player.getManaCost(id, (byte)1)+"<LF>";
			}
			else
				result = result+"内力消耗:"+game.player.getManaCost(id, level)+"<LF>";
			// Recovery time is halved and floored at 1: a stored 5 shows 2, and a stored 1 shows
			// 1.
			result = result+"回气时间:"+Math.max(PlayerCharacter.getRecoveryTime(id)/2, 1)+"秒<LF>";
			result = result+"伤害类型:"+(PlayerCharacter.getDamageType(id) == 1 ? "内功" : "外功")+"<LF>";
			result = result+"五行属性:"+PlayerCharacter.elementNames[PlayerCharacter.getElement(id)]+"<LF>";
			result = result+"作用方式:"+result2+"<LF>";
			// Here board.status is already known to be 0, so only the level decides whether costs
			// are shown.
			if(level == 0 && board.status == 0)
			{
				result = result+"所需经验:"+board.findValueByCode(id)+"<LF>";
				result = result+"所需铜钱:"+board.findCostByCode(id)+"<LF>";
			}
			return result+"描述:<LF>"+board.cellDescriptions[board.cursorRow][board.cursorCol];
		}
		short id = board.gridCodes[board.cursorRow][board.cursorCol];
		byte level = (byte)(board.gridFlags[board.cursorRow][board.cursorCol]+board.gridMarks[board.cursorRow][board.cursorCol]);
		String result = PlayerCharacter.getItemName(id)+"<LF>";
		// Meridian levels are plain counts, not split into tens and units.
		result = result+"穴位等级:"+level+"重(最高"+board.findLevelByCode(id)+"重)<LF>";
		if(level == 0)
		{
			result = result+"学习等级:角色{"+PlayerCharacter.getRequiredLevel(id)+"}级<LF>";
			for(byte v4 = 0; v4<PlayerCharacter.getPrerequisiteCount(); v4++)
			{
				short v3 = PlayerCharacter.getPrerequisite(board.gridCodes[board.cursorRow][board.cursorCol], (byte)v4);
				if(v3 != -1)
				{
					for(byte v5 = 0; v5<board.gridCodes.length; v5++)
					{
						for(byte v6 = 0; v6<board.gridCodes[v5].length; v6++)
						{
							if(v3 == board.gridCodes[v5][v6])
							{
								result = result+"前置穴位"+(v4+1)+":"+board.cellNames[v5][v6]+"{"+PlayerCharacter.getPrerequisiteLevel(id, (byte)v4)+"重}(当前{"+board.findFlagByCode(board.gridCodes[v5][v6])+"}重)<LF>";
								break;
							}
						}
					}
				}
			}
		}
		// Costs appear only before the first level; mode 1 shows them as energy and success rate
		// instead.
		if(level == 0)
		{
			if(board.status == 0)
			{
				result = result+"所需经验:"+board.findValueByCode(id)+"<LF>";
				result = result+"所需铜钱:"+board.findCostByCode(id)+"<LF>";
			}
			else
			{
				result = result+"所需真气:{"+board.findValueByCode(id)+"}<LF>";
				result = result+"打通成功率:{"+board.findCostByCode(id)+"}%<LF>";
			}
		}
		return result+"描述:<LF>"+board.cellDescriptions[board.cursorRow][board.cursorCol];
	}

	final void onKeyPressed(byte type, int key)
	{
		// Browse state: keys 1-4 move the cursor, 5 starts training, 6 opens the action menu, 7
		// leaves the screen and 49-56 assign hotbar shortcuts.
		if(type == 7)
		{
			board.selected = 20;
			switch(key)
			{
				case 1:
					// Keyboard meridian mode follows the node table's neighbour for that key; in
					// every other case the grid cursor is moved.
					if(board.status == 1 && !GameView.pointerEnabled)
						cursor = layout[cursor][4];
					else
						board.moveGridCursor(1);
					break;
				case 2:
					if(board.status == 1 && !GameView.pointerEnabled)
						cursor = layout[cursor][5];
					else
						board.moveGridCursor(2);
					break;
				case 3:
					if(board.status == 1 && !GameView.pointerEnabled)
						cursor = layout[cursor][6];
					else
						board.moveGridCursor(3);
					break;
				case 4:
					if(board.status == 1 && !GameView.pointerEnabled)
						cursor = layout[cursor][7];
					else
						board.moveGridCursor(4);
					break;
				case 5:
					confirmTrain();
					break;
				case 6:
				{
					// Opens the action menu only while browsing; both paths end at the break
					// below.
					if(game.frameScreen.kind == 7)
					{
						game.dialog.cursorIndex = 0;
						if(board.status == 0)
							menuItems = new String[] {"武功说明","武功升级","配置快捷"};
						else
							menuItems = new String[] {"经脉说明","打通经脉"};
						game.frameScreen.kind = 11;
						break;
					}
				}
				break;
				case 7:
					// Leaving the screen clears the board data and the menu before clearing the
					// scene.
					board.clearMapData();
					menuItems = null;
					game.frameScreen.clearScene();
					break;
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
					// Key codes 49 to 56 are the characters '1' to '8' and map to slot indexes 0
					// to 7; for example key 51 maps to 2.
					if(canSetShortcut())
					{
						int v4 = 0;
						switch(key)
						{
							case 49:
								v4 = 0;
								break;
							case 50:
								v4 = 1;
								break;
							case 51:
								v4 = 2;
								break;
							case 52:
								v4 = 3;
								break;
							case 53:
								v4 = 4;
								break;
							case 54:
								v4 = 5;
								break;
							case 55:
								v4 = 6;
								break;
							case 56:
								v4 = 7;
								break;
						}
						setShortcut((byte)v4);
					}
					break;
			}
		}
		else if(type == -93)
		{
			// Confirmation prompt: key 6 sends every marked cell, and key 7 takes back the mark
			// that confirmTrain added.
			switch(key)
			{
				case 6:
				{
					try
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos;
						(dos = new DataOutputStream(baos)).writeShort(4207);
						dos.writeByte(board.status);
						byte count = 0;
						byte v3;
						// first pass counts the marked cells, second pass writes their codes
						for(v3 = 0; v3<2; v3++)
						{
							for(byte v4 = 0; v4<board.gridMarks.length; v4++)
							{
								for(byte v5 = 0; v5<board.gridMarks[v4].length; v5++)
								{
									if(board.gridMarks[v4][v5] > 0)
									{
										if(v3 == 0)
											++count;
										else
											dos.writeShort(board.gridCodes[v4][v5]);
									}
								}
							}
							if(v3 == 0)
							{
								dos.writeByte(count);
								if(count == 0)
								{
									game.frameScreen.clearScene();
									return;
								}
							}
						}
						PacketSender.send(baos.toByteArray());
						dos.close();
					}
					catch(Exception e) {}
					// Runs after any send attempt, including one that threw, since exceptions are
					// swallowed above.
					game.frameScreen.setResultState(true);
				}
				break;
				case 7:
					board.gridMarks[board.cursorRow][board.cursorCol]--;
					game.frameScreen.kind = 7;
					break;
			}
		}
		else
		{
			if(type == 11)
			{
				label2: switch(key)
				{
					case 1:
						// Action menu cursor clamps at both ends instead of wrapping.
						game.dialog.cursorIndex--;
						if(game.dialog.cursorIndex < 0)
							game.dialog.cursorIndex = 0;
						break;
					case 2:
						game.dialog.cursorIndex++;
						if(game.dialog.cursorIndex > menuItems.length-1)
							game.dialog.cursorIndex = (byte)(menuItems.length-1);
						break;
					case 5:
						switch(game.dialog.cursorIndex)
						{
							case 0:
								// "Describe" replaces the list with the wrapped help text and
								// opens the reader state at the top.
								board.listItems = game.wrapText(describeSkill(), GameView.screenWidth-10, true);
								game.frameScreen.kind = 80;
								game.dialog.menu.scrollIndex = 0;
								break label2;
							case 1:
								confirmTrain();
								break label2;
							case 2:
								// Shortcut setup is offered only in mode 0; in mode 1 the third
								// entry does nothing.
								if(board.status == 0)
								{
									game.dialog.cursorIndex = 0;
									menuItems = new String[] {"数字1","数字2","数字3","数字4","数字5","数字6","数字7","数字8"};
									game.frameScreen.kind = 15;
								}
								break;
						}
						break;
					case 7:
						menuItems = null;
						game.frameScreen.kind = 7;
						break;
				}
			}
		}
	}

	/**
	 * Digit picker for kind 15: the cursor wraps over the eight entries, so moving up from 0 lands
	 * on 7, and confirm assigns the chosen slot.
	 */
	final void onMenuKey(int key)
	{
		switch(key)
		{
			case 1:
				game.dialog.cursorIndex--;
				if(game.dialog.cursorIndex < 0)
					game.dialog.cursorIndex = 8-1;
				break;
			case 2:
				game.dialog.cursorIndex++;
				if(game.dialog.cursorIndex > 8-1)
					game.dialog.cursorIndex = 0;
				break;
			case 5:
			{
				if(!canSetShortcut())
					break;
				setShortcut(game.dialog.cursorIndex);
				game.frameScreen.kind = 7;
			}
			break;
			case 7:
				game.frameScreen.kind = 7;
				break;
		}
	}

	/**
	 * Marks the cursor cell for training and opens the prompt. The mark is sent if confirmed and
	 * undone if cancelled.
	 */
	private void confirmTrain()
	{
		if(board.status == 1)
		{
			savedCol = board.cursorCol;
			savedRow = board.cursorRow;
		}
		else
		{
			savedTopCol = board.cursorCol;
			savedTopRow = board.cursorRow;
		}
		short id = board.gridCodes[board.cursorRow][board.cursorCol];
		board.gridMarks[board.cursorRow][board.cursorCol]++;
		// Mode 0 asks for experience and coins; mode 1 asks for energy with a success rate, and
		// the text says half the energy is returned on failure.
		if(board.status == 0)
			pendingMessage = "确认修炼{"+board.cellNames[board.cursorRow][board.cursorCol]+"}?(花费角色经验:{"+board.findValueByCode(id)+"};铜币:{"+board.findCostByCode(id)+"})";
		else
			pendingMessage = "确认修炼{"+board.cellNames[board.cursorRow][board.cursorCol]+"}?(耗费真气:{"+board.findValueByCode(id)+"};成功率:{"+board.findCostByCode(id)+"%};若穴位修炼{失败},则返还所需真气的{一半})";
		game.frameScreen.kind = -93;
	}

	/**
	 * In mode 1 it refuses silently; in mode 0 the skill must have a positive level and a name
	 * without the passive suffix, or a message is shown.
	 */
	private boolean canSetShortcut()
	{
		if(board.status == 1)
			return false;
		if(board.gridFlags[board.cursorRow][board.cursorCol] <= 0)
		{
			game.frameScreen.showMessage("1级以上武功才能设置到快捷键.", (byte)7);
			return false;
		}
		if(board.cellNames[board.cursorRow][board.cursorCol].endsWith("(被动)"))
		{
			game.frameScreen.showMessage("被动武功不能设置到快捷键.", (byte)7);
			return false;
		}
		return true;
	}

	/**
	 * Toggles the shortcut. If the page slot already holds this skill with a second field of 0 it
	 * is cleared; otherwise it is overwritten with this skill and its level.
	 */
	private void setShortcut(byte index)
	{
		byte slot = (byte)(index+game.hotbarPage);
		if(game.player.slotTable[slot][1] == 0 && game.player.slotTable[slot][0] == board.gridCodes[board.cursorRow][board.cursorCol])
			game.player.clearSlot(slot, slot);
		else
			game.player.setSlot(slot, board.gridCodes[board.cursorRow][board.cursorCol], (byte)0, board.gridFlags[board.cursorRow][board.cursorCol], (byte)-1, (byte)-1, true);
	}
}
