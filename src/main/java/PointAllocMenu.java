/*
 * Shows a character sheet for the player or for another character, and lets the player try out
 * attribute point allocations before sending them. setup stores the panel's values, resets the
 * shared dialog cursor and switches the frame screen to kind 13. draw then paints either the
 * status list (subMode 1) or the main sheet, and drawAttributes paints the four attribute rows
 * with the trial points. onKey moves the cursor, moves single points between remaining and
 * allocated, and on the left soft key either sends a level-up command or calls submitAllocation.
 * Each trial point move changes allocated and remaining together, so their sum stays fixed between
 * key presses.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class PointAllocMenu {
	private GameView game;              // GameView实例
	/**
	 * Per row, [0] is always drawn and [1] is drawn after a slash only when it is larger and the
	 * panel is not in allocation mode; setup replaces the array by reference.
	 */
	private int[][] ranges = new int[4][2]; // 属性点分配范围
	/**
	 * Indexed by row and drawn only in the right column.
	 */
	private int[] extraValues = new int[4];

	private boolean isOwn;       // 是否是玩家自己
	private String label,desc;              // 左上角标签
	private String factionName = null;           // 门派名称
	private int valueA;     // 数值A
	private int valueB;     // 数值B
	private byte factionIndex; // 门派索引
	private byte sex;         // 角色性别
	private int[] curValues = new int[2]; // 当前气血/内力
	private int[] maxValues = new int[2]; // 最大气血/内力
	/**
	 * A count above zero adds an icon and its number beside the matching health or inner power
	 * row.
	 */
	private int[] extraCounts = new int[2]; // 额外点数统计
	/**
	 * Only the own panel can reach 1, through the down key; draw ignores it for other characters.
	 */
	private byte subMode = 0;    // 子模式: 0=分配属性, 1=查看状态
	private short rowY;        // 属性行Y坐标起点
	private short rowHeight;   // 每行高度
	private String tip;        // 提示文本
	private int pointsA, pointsB; // 各点数值
	private byte pointsC;
	/**
	 * Trial points per attribute row; onKey's right and left keys move one point at a time between
	 * here and remaining.
	 */
	private byte[] allocated = new byte[4];       // 四个属性的已分配点数
	/**
	 * Starts from player stat 36; draw copies stat 36 in again only while that stat is zero or
	 * less.
	 */
	private short remaining;          // 剩余可用属性点
	/**
	 * Eight names for two columns: the left column takes index row (0-3) and the right column
	 * takes 4 + row.
	 */
	private static final String[] attrNames = { "外功","内功","筋骨","元气", "威望", "善恶", "身法", "精气"  };

	// ================================================================
	//  构造
	// ================================================================

	public PointAllocMenu(GameView game) {
		this.game = game;
	}

	// ================================================================
	//  初始化菜单
	// ================================================================

	/**
	 * 设置属性分配面板数据
	 * @param own 是否是玩家自己
	 * @param label 左上角标签
	 * @param attr1 第一属性值
	 * @param faction 门派索引
	 * @param desc 描述文本
	 * @param sex 性别
	 * @param attr2 第二属性值
	 * @param ext1 额外值1
	 * @param ext2 额外值2
	 * @param ranges 属性范围数组 [index][0=min,1=max]
	 * @param extraValues 额外属性值
	 * @param hp 当前气血
	 * @param mp 当前内力
	 * @param hpMax 最大气血
	 * @param mpMax 最大内力
	 * @param tip 提示文本
	 * @param pointAll 点数值1
	 * @param pointA 点数值2
	 * @param pointB 点数值3
	 */
	public final void setup(boolean own, String label, int attr1, byte faction, String desc,
							byte sex, int attr2, int ext1, int ext2,
							int[][] ranges, int[] extraValues,
							int hp, int mp, int hpMax, int mpMax, String tip,
							int pointAll, int pointA, byte pointB) {
		this.isOwn = own;
		this.label = label;
		this.valueA = attr1;
		this.factionIndex = faction;
		this.sex = sex;
		// The faction byte indexes factionNames directly, so it must be a valid index into that
		// array.
		this.factionName = PlayerCharacter.factionNames[faction];
		this.desc = desc;
		this.valueB = attr2;
		this.extraCounts[0] = ext1;
		this.extraCounts[1] = ext2;
		this.ranges = ranges;
		this.extraValues = extraValues;
		this.curValues[0] = hp;
		this.curValues[1] = mp;
		this.maxValues[0] = hpMax;
		this.maxValues[1] = mpMax;
		this.tip = tip;
		// The shared dialog cursor restarts at row 0 and the frame screen switches to kind 13,
		// which the cursor and key logic below depend on.
		game.dialog.cursorIndex = 0;
		game.dialogOpen = true;
		game.zOrder = 0;
		game.modeTick = 0;
		game.frameScreen.kind = 13;

		this.pointsA = pointAll;
		this.pointsB = pointA;
		this.pointsC = pointB;

		// remaining is loaded only for the own panel; every later read of it also sits behind an
		// isOwn check.
		if (isOwn) {
			this.remaining = (short)game.player.getStat((byte)36); // 剩余可用属性点
			// The allocation hint turns on by itself whenever player stat 14 is below 5.
			if (game.player.getStat((byte)14) < 5)
				hintShown = true;
		}
	}

	// ================================================================
	//  绘制
	// ================================================================

	public final void draw(int destX, int destY) {
		// 前置条件
		boolean hasRemaining = isOwn && ((short)game.player.getStat((byte)36)) > 0;

		// 计算面板高度
		rowY = 70;
		// Panel height is 70 + 6 rows + 10; for example, a font height of 12 gives rowHeight 15
		// and a total of 70 + 90 + 10 = 170.
		rowHeight = (short)(GameView.fontHeight + 3);
		int totalHeight = rowY + 6 * rowHeight + 10; // +10 底部差量

		// 绘制底层面板框
		game.drawFrame((byte)0x0F, destX, destY, 176, totalHeight, true);

		// Other characters always get the main sheet, even if subMode is not 0.
		if (subMode != 0 && isOwn) {
			if (subMode == 1) {
				// 查看当前状态模式
				drawStatusList(destX, destY);
				game.drawSprite(0x52, 4 + (GameScreen.frameCounter / 3) %2, 0); // 翻页三角
			}
		} else {

			// 刷新剩余点数
			if(isOwn && !hasRemaining){
				// While stat 36 is positive, remaining keeps its trial value so placed points
				// survive redraws; otherwise it is copied from stat 36.
				remaining = (short)game.player.getStat((byte)36);
			}

			// 绘制头像
			if (isOwn) {
				// 自己的头像
				if (game.ownPortrait != null) {
					// The anchor sits just right of the portrait and moves one pixel back and
					// forth every 3 frames.
					game.drawAnchor(destX + 8 + (GameScreen.frameCounter / 3)%2 + game.ownPortrait.getWidth(),
							destY + 5 + game.ownPortrait.getHeight() / 2, 3);
					game.graphics.drawImage(game.ownPortrait, 8+destX, 8+destY, 0);
				} else {
					game.frameScreen.drawStatusIcon(12 + destX+8, destY + 10);
				}
			} else if (game.infoImage != null) {
				// 他人的头像
				game.drawAnchor(destX + 8 + (GameScreen.frameCounter / 3)%2 + game.infoImage.getWidth(),
						destY + 5 + game.infoImage.getHeight() / 2, 3);
				game.graphics.drawImage(game.infoImage, 8+destX, 8+destY, 0);
			} else {
				// Without an image, the figure comes from showDetail at a fixed 20,10, which is
				// not offset by destX/destY.
				showDetail(20, 10);
			}

			// 数值行
			int barX = destX + 8;
			int barY = destY + 50 + 11;

			// Two icons and the values valueA and valueB sit on the row 61 pixels below the panel
			// top.
			game.drawClip(barX, barY, 22, 11, 66, 0, game.images[18], 0);
			game.drawClip(barX + 56, barY, 12, 12, 12, 0, game.images[8], 0);

			game.drawNumber(30 + destX, barY + 2, valueA, 20);

			game.drawNumber(72 + 8 + destX, barY + 2, valueB, 20);

			if (isOwn) {
				// 门派名称
				game.graphics.setColor(GameView.colorTable[2][0]);
				game.graphics.drawString(factionName, destX + 66 + 8, destY + 3, 0);

				// 右侧状态文字
				if (game.player.canLevelUp()) {
					game.graphics.setColor(GameView.colorTable[4][0]);
					// Every fifth frame the text is drawn one pixel higher, which makes it
					// flicker.
					int flash = (GameScreen.frameCounter % 5 == 0) ? -1 : 0;
					game.graphics.drawString("左软键升级", destX + 74, destY + 22 + flash, Graphics.TOP | Graphics.LEFT);
					game.graphics.setColor(GameView.colorTable[2][0]);
				} else if (remaining > 0){
					// 剩余属性点
					int level_num = 0;
					game.drawText(remaining + "", destX + 87, destY + 20 + 2, 0x18, 4);
					game.graphics.setColor(GameView.colorTable[2][0]);
					game.graphics.drawString("点", destX + 90, destY + 22, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// 他人显示统计
				game.graphics.setColor(GameView.colorTable[2][0]);
				game.graphics.drawString(label, destX + 88, destY + 3, Graphics.HCENTER | Graphics.TOP);
				game.graphics.drawString(factionName, destX + 88, destY + 22, Graphics.HCENTER | Graphics.TOP);
			}

			// 描述
			game.graphics.drawString(desc, 88 + destX, destY + 20 + 20, Graphics.HCENTER | Graphics.TOP);

			// 提示文本
			if (tip != null && tip.trim().length() > 0) {
				// The tip icon's x is clamped so it stays at least 45 pixels from the right screen
				// edge, and the tip text is wrapped to 45 pixels under it.
				int iconX = Math.min(destX + 42 + 88, GameView.screenWidth - 45);
				game.drawClip(iconX, destY + 3, 15, 15, 360, 0, game.images[2], 0);
				game.dialog.drawTextAt(iconX, destY + 3 + 17, game.wrapText(tip, 45, false), 45, (byte)1);
			}

			// -- 气血/内力 --
			rowY += 5;
			// Health and inner power rows start at rowY 75, and each row is rowHeight lower than
			// the one before.
			for (int stat = 0; stat < 2; stat++) {
				String statName = (stat == 0) ? "气血" : "内力";
				game.drawText(statName, destX + 5, destY + rowY + rowHeight * stat, 0, 2);

				// 当前值+最大值+进度条
				game.drawNumber(destX + 88 + 19, destY + rowY + rowHeight * stat + 4, curValues[stat], 0x18);
				// 绘制 斜线字符 ("/")
				game.drawClip(destX + 88 + 20, destY + rowY + rowHeight * stat + 4, 5, 7, 50, 0, game.images[5], 0);
				// The gauge that follows uses colorTable[4] for health and colorTable[3] for inner
				// power (index 4 - stat).
				game.drawNumber(destX + 88 + 24, destY + rowY + rowHeight * stat + 4, maxValues[stat], 20);

				// 进度条 (线性)
				game.frameScreen.drawGauge(destX + 53 - 8, destY + rowY + rowHeight * stat + 5, 35, 4,
						GameView.colorTable[5][1], GameView.colorTable[4 - stat][0],
						maxValues[stat], curValues[stat], true);

				// 额外点数
				if (extraCounts[stat] > 0) {
					// The icon clip x is 0 for health and 15 for inner power, so each row shows
					// its own icon.
					game.drawClip(destX + 100 + 25, destY + rowY + rowHeight * stat - 3, 15, 15, 0 + 15 * stat, 0, game.images[2], 0);
					game.drawNumber(destX + 100 + 40, destY + rowY + rowHeight * stat + 4, extraCounts[stat], 20);
				}
			}

			// Moves past the two stat rows, so the attribute rows start at 75 + 2 * rowHeight.
			rowY += rowHeight<<1;

			// 绘制四个属性
			drawAttributes(destX, destY, (byte)(hasRemaining ? 1 : 0));

			// 底部操作提示
			if (isOwn) {
				// The hint needs three things: no pending level-up, at least one trial point left,
				// and hintShown. The wording depends on whether the stored stat 36 is still
				// positive.
				if (!game.player.canLevelUp() && remaining > 0 && hintShown) {
					// 分配操作提示面板
					String tipMsg = hasRemaining
							? "按数字键-4/6或导航键左/右分配点数,左软键保存设置"
							: "按数字5或确认键开始加点，数字4、6或左右方向键分配点数";
					int wrapWidth = GameView.screenWidth - 10;
					game.dialog.drawTextAt(-1000, GameView.screenHeight / 2 - GameView.fontHeight,
							game.wrapText(tipMsg, wrapWidth, true), wrapWidth, (byte)0);
				}

				// 状态提示 (有状态时)
				if (game.player.statusCount > 0) {
					game.drawSprite(0x52, 191 - (GameScreen.frameCounter / 3) % 2, 2); // 箭头
				}
			} else {
				// 他人面板: 闪烁指示
				game.drawSprite(0xa3 + (GameScreen.frameCounter / 3) %2, 110, 1); // 闪烁符号
			}
		}

		// 底部通知栏
		boolean low = isOwn && game.player.canLevelUp();
		if (!low) {
			// "保存" appears only after a point has been placed; for example, stat 36 = 5 with two
			// points placed leaves remaining 3 < 5.
			String rightHint = (isOwn && remaining < (short)game.player.getStat((byte)36)) ? "保存" : "";
			game.drawNotice("返回", rightHint);
		} else {
			game.drawNotice("返回", "升级");
		}
	}

	/**
	 * 绘制角色形象及点数面板
	 */
	public final void showDetail(int x, int y) {
		// factionIndex is passed twice, once as the second argument and once after sex.
		game.drawPointPanel(x, y, factionIndex, game.dialog.itemTable.rarities[0], (byte)0x02,
							game.frameScreen.profileAnim, GameScreen.frameCounter,
							sex, this.factionIndex, game.dialog.itemTable.partIds,
							game.dialog.itemTable.partLevels, true, game.frameScreen.profileExtra, false,
							pointsA, pointsB, pointsC);
	}

	/**
	 * 绘制当前状态列表
	 *
	 * 显示角色当前的状态效果
	 */
	private void drawStatusList(int x, int y) {
		game.graphics.setColor(0xffffff);
		game.graphics.drawString("角色状态", x + 88, y + 10, Graphics.TOP | Graphics.HCENTER);

		if (game.player.statusCount > 0) {
			int index = 0;
			for (int i = 0; i < game.player.statusCount; i++) {
				if (game.player.statusIds[i] > 0) {
					// Positions come from a count of the entries actually shown, so empty slots
					// leave no gaps; for example, the third shown entry has index 2, which is
					// column 0, row 1.
					int col = index % 2;
					int row = index / 2;
					// Entries in statusIds are 1-based ids, so the name index is id - 1, and a value
					// of 0 leaves a slot empty; the names fill two columns, each half of the
					// 176-pixel panel wide, with rows 20 pixels apart.
					game.graphics.drawString(ChatMenuListener.buffNames[game.player.statusIds[i] - 1], x + 8 + col * 176 / 2, y + 25 + row * 20, 0x14);
					index++;
				}
			}
		}
	}

	/**
	 * 属性分配绘制
	 *
	 * 绘制4个属性条的当前值/最小值/加点数
	 * @param x 面板X坐标
	 * @param y 面板Y坐标
	 * @param canRemain 是否有剩余点数 (为1时显示加点)
	 */
	private void drawAttributes(int x, int y, byte canRemain) {
		// Maps each row to an equipment slot. The switch below then maps slots 2, 4, 3, 5 to stats
		// 28, 32, 30, 34 for rows 0 to 3.
		byte[] equipSlots = {2, 4, 3, 5}; // 装备栏位映射

		// Ranges, allocation and equipment values are looked up by row only, so both columns read
		// the same row entries.
		for (int col = 0; col < 2; col++) { // 左列+右列
			for (int row = 0; row < 4; row++) { // 4个属性
				// Example: column 1, row 2 gives 2 + 4 = 6, which is "身法".
				int attrIdx = row + (col << 2);
				// 属性名称
				game.drawText(attrNames[attrIdx], x + 5 + col * 88, y + rowY + rowHeight * row, 0,
						(col == 0 && allocated[row] > 0) ? 1 : 2);

				// 加点范围
				if (this.ranges[row][1] > this.ranges[row][0] && canRemain == 0) {
					game.drawNumber(x + 78 - 23, y + rowY + 5 + rowHeight * row, this.ranges[row][0], 0x18);
					game.drawClip(x + 83 - 23, y + rowY + 5 + rowHeight * row, 5, 7, 75, 0, game.images[5], 0);
					game.drawNumber(x + 88 - 18, y + rowY + 5 + rowHeight * row, this.ranges[row][1], 20);
				} else {
					game.drawNumber(x + 78 - 23, y + rowY + 5 + rowHeight * row, this.ranges[row][0], 0x18);
				}

				// 额外属性值 (仅右列)
				if (col == 1) {
					game.drawNumber(x + 78 + 65, y + rowY + 5 + rowHeight * row, extraValues[row], 0x18);
				}

				// 装备激活检查 (查询该栏位是否已装备)
				if (isOwn && game.frameScreen.isSlotOwned(equipSlots[row])) {
					int brAttr = -1;
					switch (equipSlots[row]) {
						case 2: brAttr = 28; break;
						case 3: brAttr = 30; break;
						case 4: brAttr = 32; break;
						case 5: brAttr = 34; break;
					}
					// Shows stat * 2 / 10 with integer division; for example, 27 gives 54 / 10 =
					// 5.
					int val = (game.player.getStat((byte)brAttr) << 1) / 10;
					// 栏位图标
					game.drawClip(x + 45 + 20 + col * 88 + 2, y + rowY + 5 + rowHeight * row, 5, 7, 85, 0, game.images[5], 0);
					game.drawNumber(x + 45 + 20 + col * 88 + 2 + 7, y + rowY + 5 + rowHeight * row, val, 20);
				}

				// 加点模式显示
				if (canRemain == 1 && !game.player.canLevelUp()) {
					// A row's count shows whenever it is positive; a zero count blinks on the
					// cursor row every 3 frames while points remain.
					boolean show = (allocated[row] > 0) ||
							(allocated[row] == 0 && remaining > 0 && row == game.dialog.cursorIndex
							 && ((GameScreen.frameCounter / 3) %2 == 0));
					if (show) {
						game.drawClip(x + 64, y + rowY + 5 + rowHeight * row, 5, 7, 85, 0, game.images[5], 0);
						game.drawNumber(x + 75, y+rowY+5+rowHeight*row, allocated[row],0x14);
					}
				}
			}
		}

		// 光标框 (仅加点模式)
		if (canRemain == 1 && !game.player.canLevelUp()) {
			// The cursor box marks the left column row at cursorIndex and shrinks by one pixel on
			// each side every 4 frames.
			game.graphics.setColor(0xffff00);
			int pulse = (GameScreen.frameCounter / 4) % 2;
			game.graphics.drawRect(x + 1 + pulse, y - 2 + pulse + rowY + rowHeight * game.dialog.cursorIndex,
							85-pulse*2, 20 - pulse * 2);
		}
	}

	// ================================================================
	//  按键处理
	// ================================================================

	/**
	 * 按键处理
	 *
	 * 功能: 属性分配加点/减点/切换行/保存
	 */
	protected final void onKey(int keyCode) {
		ItemTable itemTable = game.dialog.itemTable;

		// 非自己时, 特殊按键处理
		if (!isOwn) {
			// For another character, key 5 opens the menu for accountName only when an info image
			// exists, and key 7 switches to returnKind.
			switch (keyCode) {
				case 5: // 确认键
					if (itemTable.game.infoImage != null) {
						itemTable.game.frameScreen.openMenu(itemTable.accountName);
					}
					break;

				case 7: // 返回
					itemTable.game.frameScreen.kind = itemTable.returnKind;
					break;
			}

			// Key 4 deactivates the dialog and switches the frame screen to kind 14.
			if (keyCode == 4) { // 右键: 关闭并切换界面
				game.dialog.active = false;
				game.frameScreen.kind = 14;
				return;
			} else if (keyCode == 7) { // 返回
				if (game.dialog.itemTable.returnKind != 0) {
					game.frameScreen.kind = game.dialog.itemTable.returnKind;
					return;
				}
				game.frameScreen.goBack();
			}
			return;
		}

		// -- 自己属性分配模式 --

		// 除确认键外, 任何按键都会关闭提示
		if (keyCode != 5) {
			hintShown = false;
		}

		switch (keyCode) {
			case 1: // 上键 (切换行)
				// Cursor keys do nothing while a level-up is available; the cursor wraps within
				// rows 0 to 3.
				if(!game.player.canLevelUp()){
					game.dialog.cursorIndex--;
					if (game.dialog.cursorIndex < 0) game.dialog.cursorIndex = 3;
					// Pressing up in the status view moves the cursor and also returns to the
					// allocation view.
					if (subMode == 1) {
						subMode = 0; // 切回加点模式
						return;
					}
				}
				break;

			case 2: // 下键 (切换行)
				if(!game.player.canLevelUp()){
					game.dialog.cursorIndex++;
					if (game.dialog.cursorIndex > 3) game.dialog.cursorIndex = 0;
					// 剩余点=0且有状态 → 切换到状态查看
					if (subMode == 0 && game.player.statusCount > 0 && game.player.getStat((byte)36) == 0) {
						subMode = 1;
						return;
					} else {
						subMode = 0;
						return;
					}
				}
				break;

			case 3: // 左 (减少试分配点)
				// Gives one trial point from the cursor row back to remaining; a row never goes
				// below 0.
				if(!game.player.canLevelUp() && allocated[game.dialog.cursorIndex] > 0){
					allocated[game.dialog.cursorIndex]--;
					remaining++;
					return;
				}
				break;

			case 4: // 右 (增加试分配点)
				if(!game.player.canLevelUp() && remaining > 0 && allocated[game.dialog.cursorIndex] < Byte.MAX_VALUE){
					// allocated is a byte array (sent as a byte), so a single row holds at most
					// 127 points.
					allocated[game.dialog.cursorIndex]++;
					remaining--;
					return;
				}
				break;

			case 5: // 确认键
				// With an own portrait and no stored points left, key 5 opens the menu for the
				// player's label instead of toggling the hint.
				if(game.ownPortrait != null && game.player.getStat((byte)36) == 0){
					game.frameScreen.openMenu(game.player.label);
					return;
				}

				hintShown = !hintShown;
				break;

			case 6: // 左软键 (升级/保存)
				if (isOwn) {
					if (game.player.canLevelUp()) {
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							// Command 1014 followed by a zero byte is sent when the player can
							// level up; any exception is ignored and the root screen is shown anyway.
							dos.writeShort(1014);
							dos.writeByte(0);
							PacketSender.send(baos.toByteArray());
							dos.close();
						} catch (Exception ex) {}

						game.frameScreen.showRoot(true);
						return;
					}

					// 有已分配的点 → 提交加点
					if (remaining < game.player.getStat((byte)36)) {
						submitAllocation();
						return;
					}
				}
				break;

			case 7: // 返回
				{
					// Leaving discards every trial point and restores remaining from stat 36.
					game.dialog.cursorIndex = 0;
					for (int i = 0; i < 4; i++) allocated[i] = 0;
					remaining = (short)game.player.getStat((byte)36);

					// The reopen flag is used once: it reopens the dialog at returnTo instead of
					// going back.
					if (game.frameScreen.reopen) {
						game.frameScreen.reopen = false;
						game.dialog.open(game.frameScreen.returnTo);
						return;
					}
					game.frameScreen.goBack();
				}
				return;
		}
	}

	// ================================================================
	//  快捷键方法
	// ================================================================

	/**
	 * 提交属性分配
	 *
	 * 发送加点结果到服务器
	 */
	public final void submitAllocation() {
		// The packet is a short 1015 followed by four signed bytes in row order. allocated is
		// cleared as it is written, but remaining is not changed here. Exceptions are ignored, and
		// the root screen is shown in either case.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(1015);//点分配提交指令
			for (int i = 0; i < 4; i++) {
				dos.writeByte(allocated[i]);
				allocated[i] = 0; // 本地重置
			}
			PacketSender.send(baos.toByteArray());
			dos.close();
		} catch (Exception ex) {}

		game.frameScreen.showRoot(true);
	}

	/**
	 * Toggled by key 5, cleared by any other own-panel key, and set by setup when stat 14 is below
	 * 5.
	 */
	private boolean hintShown;    // 是否显示提示
}
