/*
 * Shows a six-channel chat history and the screens hung off it: a per-message action menu, a paged
 * full-text view, a compose form and a 5 by 5 emoticon picker. Each channel keeps up to 20 lines,
 * with four parallel attribute rows, filled by addMessage. drawChat renders the selected channel
 * each frame and also applies taps, auto-scroll and follow-the-newest scrolling. handleCommand
 * moves the selection, switches tabs or picks a line, which copies its sender into game.dialog and
 * sets frameScreen.kind to 89. onKey then runs the chosen action, several of which send packets
 * through PacketSender. Composing goes openInput, then commandAction (Send), with handleGridKey
 * and drawEmojiGrid inserting emoticon codes in between; the screens hand over to each other
 * through frameScreen.kind and the current Display.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MenuScreen
        implements CommandListener {

    /**
     * Shared game object; its dialog, player, frameScreen and graphics hold most of the state
     * these methods read and write.
     */
    private GameView game;
    /**
     * Tab labels, indexed by the same channel number (0 to 5) as messages, counts and unread;
     * drawChat draws them 20 pixels apart and handleCommand cycles through them.
     */
    private static String[] channelNames =
            {"全", "私", "队", "帮", "派", "系"};
    /**
     * Action labels for the menu reached from a picked message; game.dialog.cursorIndex indexes
     * this array, and onKey case 5 handles indices 0 to 9 in this order.
     */
    String[] menuItems =
            {"查看", "私聊", "观察", "好友", "看摊", "入队", "邀队", "入帮", "邀帮", "屏蔽"};
    /**
     * Channel whose history is currently shown and navigated.
     */
    private byte channel;
    /**
     * Row index of the highlighted message in the current channel; kept between scrollTop and
     * bottom by the move methods.
     */
    private byte selected = 0;
    /**
     * First visible row; after most updates it equals max(bottom - rowCount + 1, 0), so the window
     * ends at bottom.
     */
    private byte scrollTop;
    /**
     * Last visible row; drawChat draws from here upward to scrollTop.
     */
    private byte bottom;
    /**
     * Full text of the picked message, copied in handleCommand case 5 and wrapped by onKey case 0
     * for the full-text view.
     */
    private String selectedText;
    /**
     * Wrapped lines of selectedText that drawOptions pages through.
     */
    private String[] lines;
    /**
     * Icon index of the picked message, or -1 for none; it selects a 15 by 15 cell in
     * iconImages[13].
     */
    private byte icon;
    /**
     * Color index into ChatMenuListener.colorTable taken from the picked message's kind attribute.
     */
    private byte iconColor;
    /**
     * Pixel offset of the marker tile for the picked message, or -1 when it has none.
     */
    private short iconOffset;
    /**
     * Set by handleCommand 1 and 2; while true, drawChat keeps stepping the selection in the last
     * direction.
     */
    boolean autoScroll = false;
    /**
     * Frames since auto-scroll was started; drawChat uses it to pace the repeated steps.
     */
    private short tick;
    /**
     * 1 means auto-scroll moves up, any other value moves down.
     */
    private byte direction;
    /**
     * Page of the full-text view; drawOptions clamps it to the last page when drawing.
     */
    byte page;
    /**
     * Text wider than this scrolls horizontally when its row is selected.
     */
    private short textWidth = (short) (GameView.screenWidth - 15);
    /**
     * Number of history rows that fit on screen after reserving two font heights. For example, a
     * height of 208 with a 16-pixel font gives 10 (rows are fontHeight+1 apart).
     */
    private byte rowCount = (byte) ((GameView.screenHeight - 2 * GameView.fontHeight) / (GameView.fontHeight + 1));
    /**
     * X where message text starts; the sender icon is drawn 13 pixels to its left.
     */
    private short leftX = 14;
    /**
     * Current x of the selected row's text while it scrolls; each selection change resets it to
     * leftX.
     */
    private short scrollX;
    /**
     * Frames to wait before a wide selected line starts scrolling; each selection change sets it
     * to 8.
     */
    private short pauseTicks;
    /**
     * Y of the first history row, just under the tab strip.
     */
    private short baseY = 0;
    /**
     * Y of the row being drawn; starts at the bottom and moves up one row pitch per message.
     */
    private short drawY;
    /**
     * Y at which the selected row was last drawn.
     */
    short selectedY;
    /**
     * Per-channel flag set by addMessage and cleared when that tab is drawn as current; unread
     * tabs blink.
     */
    private boolean[] unread = new boolean[6];
    /**
     * Up to 20 lines per channel, oldest at index 0; counts gives how many are in use.
     */
    private String[][] messages = new String[6][20];
    /**
     * Number of used slots per channel, never above 20 once addMessage returns.
     */
    private int[] counts = new int[6];
    /**
     * Per channel, four rows parallel to messages: [0] icon index, [1] color kind, [2] marker
     * offset, [3] flag, all as shorts.
     */
    private short[][][] attributes = new short[6][4][20];
    /**
     * Frame counter captured by enter; handleCommand case 48 turns it into the number of frames
     * elapsed since then.
     */
    private int startTick;
    /**
     * Item id passed to sendSkillCast when a shout or horn message is sent.
     */
    short shoutItemId;
    /**
     * True when openInput got a non-empty target name, which limits the channel list to the
     * private label.
     */
    private boolean isPrivate;
    /**
     * Target name for private chat; null or empty for public chat, sent as an empty string when
     * null.
     */
    private String target;
    /**
     * frameScreen.kind to return to after the compose form is sent or cancelled.
     */
    private byte returnScreen;
    /**
     * Chat type that decides the compose options and the packet route; commandAction overwrites it
     * from the chosen label.
     */
    byte chatType;
    /**
     * Trimmed text of the last message sent; an identical repeat is not resent except for types 3,
     * 5 and 19.
     */
    private String lastSent = "";
    /**
     * Channel selector on the compose form, rebuilt on each openInput.
     */
    private ChoiceGroup channelChoice = null;
    /**
     * Label of the last public channel used, preselected the next time the form opens; shout and
     * horn labels are never stored here.
     */
    private String channelName = "世界";
    /**
     * Emoticon grid cursor column, 0 to 4, starting at the centre cell.
     */
    private byte gridX = 2;
    /**
     * Emoticon grid cursor row, 0 to 4, starting at the centre cell.
     */
    private byte gridY = 2;
    /**
     * Back command of the compose form; commandAction compares by identity to recognise it.
     */
    private Command backCommand;

    public MenuScreen(GameView game) {
        this.game = game;
    }

    /**
     * Opens the history on channel 0 at its newest line, clears every unread flag and the whisper
     * badge, and records the start frame for handleCommand case 48.
     */
    protected final void enter() {
        this.setChannel(0);
        this.game.frameScreen.whisperBadge = false;
        this.unread = new boolean[6];
        this.startTick = GameScreen.frameCounter;
        this.game.frameScreen.kind = 88;
    }

    /**
     * Keys 1 and 2 move the action cursor with wrap-around, 3 and 4 jump by 8 between the two
     * columns, 5 runs the highlighted action on game.dialog.selectedName, and 7 goes back to the
     * history (kind 88).
     */
    final void onKey(int key) {
        switch (key) {
            case 1:
                this.game.dialog.cursorIndex--;
                if (this.game.dialog.cursorIndex < 0) {
                    this.game.dialog.cursorIndex = (byte) (this.menuItems.length - 1);
                    return;
                }
                break;
            case 2:
                this.game.dialog.cursorIndex++;
                if (this.game.dialog.cursorIndex > this.menuItems.length - 1) {
                    this.game.dialog.cursorIndex = 0;
                    return;
                }
                break;
            case 3:
                // With ten items, only indices 8 and 9 can jump left, to 0 and 1.
                if (this.game.dialog.cursorIndex - 8 >= 0) {
                    if ((this.game.dialog.cursorIndex >= 8) && (this.game.dialog.cursorIndex <= 14)) {
                        this.game.dialog.cursorIndex = (byte) (this.game.dialog.cursorIndex - 8);
                        return;
                    }
                }
                break;
            case 4:
                // Only indices 0 and 1 can jump right, to 8 and 9; from 2 the target 10 is out of
                // range.
                if ((this.game.dialog.cursorIndex + 8 < this.menuItems.length)
                        && (this.game.dialog.cursorIndex >= 0) && (this.game.dialog.cursorIndex <= 6)) {
                    this.game.dialog.cursorIndex = (byte) (this.game.dialog.cursorIndex + 8);
                    return;
                }
                break;
            case 5:
                // Created on first use because case 4 calls into it.
                if (this.game.dialog.commandHandler == null) {
                    this.game.dialog.commandHandler = new CommandHandler(this.game);
                }
                switch (this.game.dialog.cursorIndex) {
                    case 0:
                        this.page = 0;
                        // Wraps the picked line to the screen width less 14 pixels and switches to
                        // kind 91, starting at page 0, for drawOptions.
                        this.lines = this.game.wrapText(this.selectedText,
                                GameView.screenWidth - 14, false);
                        this.game.frameScreen.kind = 91;
                        return;
                    case 1:
                        // Actions aimed at another player skip names that, once trimmed, equal the
                        // player's own name or the system sender label; nothing happens in that
                        // case.
                        if ((!this.game.dialog.selectedName.trim().equals(this.game.player.name))
                                && (!this.game.dialog.selectedName.trim().equals("系统"))) {
                            this.game.dialog.openPanel(this.game.dialog.selectedName, (byte) 88);
                            return;
                        }
                        break;
                    case 2:
                        // Unlike the other actions, this one only excludes the system sender, so
                        // the player may pick their own name.
                        if (!this.game.dialog.selectedName.trim().equals("系统")) {
                            if (this.game.dialog.itemTable == null) {
                                this.game.dialog.itemTable = new ItemTable(this.game);
                            }
                            this.game.dialog.itemTable.sendName(this.game.dialog.selectedName, (byte) 88);
                            return;
                        }
                        break;
                    case 3:
                        if ((!this.game.dialog.selectedName.trim().equals(this.game.player.name))
                                && (!this.game.dialog.selectedName.trim().equals("系统"))) {
                            // Adds the friend, then shows a confirmation that returns to the
                            // history screen (kind 88).
                            GameScreen.addFriend(this.game.dialog.selectedName);
                            this.game.frameScreen.showMessage("成功将{"
                                    + this.game.dialog.selectedName.trim() + "}添加到好友列表.",
                                    (byte) 88);
                            return;
                        }
                        break;
                    case 4:
                        if ((!this.game.dialog.selectedName.trim().equals(this.game.player.name))
                                && (!this.game.dialog.selectedName.trim().equals("系统"))) {
                            this.game.dialog.commandHandler.targetIsSelf = false;
                            this.game.dialog.commandHandler.viewStall(this.game.dialog.selectedName.trim(), false);
                            return;
                        }
                        break;
                    case 5:
                        if ((!this.game.dialog.selectedName.trim().equals(this.game.player.name))
                                && (!this.game.dialog.selectedName.trim().equals("系统"))) {
                            // A player already in a team gets a notice instead of a request.
                            if (this.game.player.inTeam) {
                                this.game.frameScreen.showMessage("你已经处于组队状态.", (byte) 0);
                                return;
                            }
                            CommandHandler.sendGroupRequest(0, this.game.dialog.selectedName);
                            this.game.frameScreen.clearScene();
                            return;
                        }
                        break;
                    case 6:
                        if ((!this.game.dialog.selectedName.trim().equals(this.game.player.name))
                                && (!this.game.dialog.selectedName.trim().equals("系统"))) {
                            CommandHandler.sendGroupRequest(1, this.game.dialog.selectedName.trim());
                            this.game.frameScreen.clearScene();
                            return;
                        }
                        break;
                    case 7:
                        if ((!this.game.dialog.selectedName.trim().equals(this.game.player.name))
                                && (!this.game.dialog.selectedName.trim().equals("系统"))) {
                            // A non-empty guildName means the player already has a guild, so the
                            // request is refused with a notice naming it.
                            if (this.game.player.guildName.length() > 0) {
                                this.game.frameScreen.showMessage("你已经加入" + this.game.player.guildName + ".", (byte) 0);
                                return;
                            }
                            // The leader check reads targetName, the untrimmed sender text kept
                            // before the bracket suffix was cut off.
                            if (!ChatMenuListener.hasGuildLeaderTag(this.game.dialog.targetName)) {
                                this.game.frameScreen.showMessage("对方不是帮派首领,不能请求入帮.", (byte) 0);
                                return;
                            }
                            try {
                                // Packet 3702 with sub-code 0: target name and dialog.targetId,
                                // which handleCommand case 5 sets to -1 when a line is picked.
                                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                DataOutputStream dos;
                                (dos = new DataOutputStream(bao)).writeShort(3702);
                                dos.writeByte(0);
                                dos.writeUTF(this.game.dialog.selectedName);
                                dos.writeInt(this.game.dialog.targetId);
                                PacketSender.send(bao.toByteArray());
                                dos.close();
                            } catch (Exception e) {
                            }
                            // Any exception while sending is swallowed, so the confirmation is
                            // shown either way.
                            this.game.frameScreen.showMessage("已发送入帮派请求.", (byte) 0);
                            return;
                        }
                        break;
                    case 8:
                        if ((!this.game.dialog.selectedName.trim().equals(this.game.player.name))
                                && (!this.game.dialog.selectedName.trim().equals("系统"))) {
                            // Only a guild leader (guildId >= 0, isGuildLeader) may send an invite.
                            if ((this.game.player.guildId < 0) || (!this.game.player.isGuildLeader)) {
                                this.game.frameScreen.showMessage("帮派首领才可以邀请其他玩家入帮.", (byte) 0);
                                return;
                            }
                            try {
                                // Packet 3702 with sub-code 1 carries the player's own guildId
                                // instead of a target id.
                                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                DataOutputStream dos;
                                (dos = new DataOutputStream(bao)).writeShort(3702);
                                dos.writeByte(1);
                                dos.writeUTF(this.game.dialog.selectedName);
                                dos.writeInt(this.game.player.guildId);
                                PacketSender.send(bao.toByteArray());
                                dos.close();
                            } catch (Exception e) {
                            }
                            this.game.frameScreen.showMessage("已发送入帮派邀请.", (byte) 0);
                            return;
                        }
                        break;
                    case 9:
                        if ((!this.game.dialog.selectedName.trim().equals(this.game.player.name))
                                && (!this.game.dialog.selectedName.trim().equals("系统"))) {
                            String blockName = this.game.dialog.selectedName;
                            try {
                                // Packet 3003: trimmed name followed by the bytes 1 and 0; the
                                // notice then points to the block list for undoing it.
                                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                DataOutputStream dos;
                                (dos = new DataOutputStream(bao)).writeShort(3003);
                                dos.writeUTF(blockName.trim());
                                dos.writeByte(1);
                                dos.writeByte(0);
                                PacketSender.send(bao.toByteArray());
                                dos.close();
                            } catch (Exception e) {
                            }
                            this.game.frameScreen.showMessage("已将[" + this.game.dialog.selectedName.trim()
                                    + "]屏蔽.您可从屏蔽列表中进行解除操作..", (byte) 88);
                            return;
                        }
                        break;
                }
                break;
            case 7:
                this.game.frameScreen.kind = 88;
                break;
        }
    }

    /**
     * Selects the newest line of the given channel and places the window so it ends there.
     * Example: 15 lines and rowCount 10 give selected and bottom 14 and scrollTop 5; an empty
     * channel gives 0, 0, 0.
     */
    private void setChannel(int index) {
        this.channel = (byte) index;
        this.selected = ((byte) (this.counts[index] - 1));
        if (this.selected < 0) {
            this.selected = 0;
        }
        this.bottom = this.selected;
        this.scrollTop = 0;
        // Starts any horizontal scrolling of the new selection from the left edge after an 8-frame
        // pause.
        this.scrollX = this.leftX;
        this.pauseTicks = 8;
        this.scrollTop = ((byte) Math.max(this.bottom - this.rowCount + 1, 0));
    }

    /**
     * Moves the selection up one row; at the window top the window slides up with it and bottom is
     * recomputed. Example: scrollTop 5, selected 5 gives scrollTop 4, selected 4, bottom
     * min(count-1, 13). At row 0 it stays at 0 rather than wrapping.
     */
    private void moveUp() {
        if (this.counts[this.channel] == 0) {
            return;
        }
        this.selected = ((byte) (this.selected - 1));
        if (this.selected < this.scrollTop) {
            this.scrollTop = ((byte) (this.scrollTop - 1));
            if (this.scrollTop < 0) {
                this.scrollTop = 0;
            }
            this.selected = this.scrollTop;
            this.bottom = ((byte) Math.min(this.counts[this.channel] - 1,
                    this.scrollTop + this.rowCount - 1));
        }
        this.scrollX = this.leftX;
        this.pauseTicks = 8;
    }

    /**
     * Moves the selection down; past bottom the window follows, and at the last line it clamps.
     * Example: 15 lines, rowCount 10, bottom 9, selected 9 gives bottom 10 and scrollTop 1; from
     * 14 the step returns to 14.
     */
    private void moveDown() {
        if (this.counts[this.channel] == 0) {
            return;
        }
        this.selected = ((byte) (this.selected + 1));
        if (this.selected >= this.bottom) {
            if (this.selected > this.bottom) {
                this.bottom = ((byte) (this.bottom + 1));
            }
            if (this.bottom > this.counts[this.channel] - 1) {
                this.bottom = ((byte) (this.counts[this.channel] - 1));
                this.selected = this.bottom;
            }
            this.scrollTop = ((byte) Math.max(this.bottom - this.rowCount + 1, 0));
        }
        this.scrollX = this.leftX;
        this.pauseTicks = 8;
    }

    /**
     * Appends a line with its attributes to a channel and marks it unread. When the channel is
     * full, the oldest line is dropped by shifting everything left one slot, and the new line goes
     * into slot 19.
     */
    public final void addMessage(int channelIndex, String text, byte kind, byte iconIndex, short offsetX, byte flag) {
        if ((kind == 3) || (kind == 16)) {
            // Pass 0 replaces '<LF>' tags and '{' with spaces, pass 1 repeats the tag replacement
            // and replaces '}'.
            for (int pass = 0; pass < 2; pass++) {
                text = GameView.replaceTag(text, "<LF>", " ");
                text = text.replace(pass == 0 ? '{' : '}', ' ');
            }
        }
        this.unread[channelIndex] = true;
        this.counts[channelIndex] += 1;
        // Example: 20 stored lines plus one raise the count to 21; all arrays shift left, the
        // count goes back to 20 and the new line is written at index 19.
        if (this.counts[channelIndex] > 20) {
            System.arraycopy(this.messages[channelIndex], 1, this.messages[channelIndex], 0,
                    this.messages[channelIndex].length - 1);
            for (byte attrIndex = 0; attrIndex < 4; attrIndex = (byte) (attrIndex + 1)) {
                System.arraycopy(
                        this.attributes[channelIndex][attrIndex], 1,
                        this.attributes[channelIndex][attrIndex], 0,
                        this.attributes[channelIndex][attrIndex].length - 1);
            }
            this.counts[channelIndex] = 20;
            // While one of these chat screens shows this channel, the selection moves up one index
            // so it stays on the same message after the shift; if that leaves the window top, the
            // window moves with it.
            if (((this.game.frameScreen.kind == 88) || (this.game.frameScreen.kind == 89))
                    || ((this.game.frameScreen.kind == 91) || (this.game.frameScreen.kind == 86))) {
                if (channelIndex == this.channel) {
                    this.selected = ((byte) (this.selected - 1));
                    if (this.selected < this.scrollTop) {
                        this.scrollTop = ((byte) (this.scrollTop - 1));
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                        this.selected = this.scrollTop;
                        this.bottom = ((byte) Math.min(this.counts[channelIndex] - 1,
                                this.scrollTop + this.rowCount - 1));
                    }
                }
            }
        }
        // If the slot just below the new last one is still empty, the line fills that gap and the
        // count is taken back. Example: count 3 becomes 4, messages[2] is null, so the text goes
        // to index 2 and the count returns to 3.
        if ((this.counts[channelIndex] != 1)
                && (this.messages[channelIndex][(this.counts[channelIndex] - 2)] == null)) {
            this.messages[channelIndex][(this.counts[channelIndex] - 2)] = text;
            this.attributes[channelIndex][0][(this.counts[channelIndex] - 2)] = ((short) iconIndex);
            this.attributes[channelIndex][1][(this.counts[channelIndex] - 2)] = ((short) kind);
            this.attributes[channelIndex][2][(this.counts[channelIndex] - 2)] = offsetX;
            this.attributes[channelIndex][3][(this.counts[channelIndex] - 2)] = ((short) flag);
            this.counts[channelIndex] -= 1;
        } else {
            this.messages[channelIndex][(this.counts[channelIndex] - 1)] = text;
            this.attributes[channelIndex][0][(this.counts[channelIndex] - 1)] = ((short) iconIndex);
            this.attributes[channelIndex][1][(this.counts[channelIndex] - 1)] = ((short) kind);
            this.attributes[channelIndex][2][(this.counts[channelIndex] - 1)] = offsetX;
            this.attributes[channelIndex][3][(this.counts[channelIndex] - 1)] = ((short) flag);
        }
    }

    /**
     * Clears the screen and draws a full-screen frame of style 15, used as the background for the
     * history and full-text screens.
     */
    private void drawFrame() {
        this.game.clearScreen();

        this.game.drawFrame((byte) 15, 0, 0, GameView.screenWidth,
                GameView.screenHeight - 1,
                true);
    }

    /**
     * Draws the selected channel's history bottom-up, then the tab strip and scroll arrows. It
     * also consumes pointer taps and may move the selection or switch channel, so it changes state
     * as it draws.
     */
    public final void drawChat() {
        if (this.autoScroll) {
            this.tick = ((short) (this.tick + 1));
            boolean scroll = false;
            // After a 9-frame delay, a step is taken on ticks 10, 15 and 20, then every even tick
            // from 22 on; 25 and 30 also match the first rule.
            if ((this.tick >= 10) && (this.tick <= 30) && (this.tick % 5 == 0)) {
                scroll = true;
            } else if ((this.tick > 20) && (this.tick % 2 == 0)) {
                scroll = true;
            }
            if (scroll) {
                if (this.direction == 1) {
                    moveUp();
                } else {
                    moveDown();
                }
            }
        }
        this.drawFrame();
        this.baseY = ((short) (GameView.fontHeight + 4));
        this.drawY = 0;
        // Shows a placeholder line when the channel has no messages; the loop below then draws
        // nothing.
        if (this.counts[this.channel] == 0) {
            this.game.graphics.setColor(GameView.colorTable[2][0]);
            this.game.graphics.drawString("无聊天记录", this.leftX, this.baseY, 0);
        }
        // Rows are laid out from the bottom up, fontHeight+1 apart. Example: fontHeight 16 and
        // rowCount 10 give baseY 20 and a first drawY of 20 + 9*17 + 8 = 181, then 164, and so on.
        this.drawY = ((short) (this.baseY + (this.rowCount - 1) * (GameView.fontHeight + 1) + 8));
        for (byte row = this.bottom; (row >= this.scrollTop) && (this.counts[this.channel] != 0); row = (byte) (row - 1)) {
            this.game.graphics.setColor(ChatMenuListener.colorTable[this.attributes[this.channel][1][row]]);
            if (row == this.selected) {
                // Stores the row's y and paints the highlight bar behind the text before the text
                // color is set again.
                this.selectedY = this.drawY;
                this.game.graphics.setColor(GameView.colorTable[2][1]);
                this.game.graphics.fillRect(3, this.drawY - 1, GameView.screenWidth - 5,
                        GameView.fontHeight + 2);
            }
            this.game.graphics.setColor(ChatMenuListener.colorTable[this.attributes[this.channel][1][row]]);
            int stringWidth = 0;
            if (row == this.selected) {
                // Only the selected row is measured, and only it can scroll horizontally.
                stringWidth = GameView.smallFont.stringWidth(this.messages[this.channel][row]);
                if (stringWidth > this.textWidth) {
                    // the selected line is too wide: scroll it horizontally after a short pause
                    if (this.pauseTicks > 0) {
                        this.pauseTicks = ((short) (this.pauseTicks - 1));
                    } else {
                        if (GameScreen.frameCounter % 4 == 3) {
                            // Every fourth frame, moves left by (level + 1) * 5 pixels, where
                            // level comes from SettingsPage.presetToLevel(infoScrollSpeed); a
                            // level of 1 moves 10 pixels.
                            this.scrollX = ((short) (this.scrollX - (SettingsPage.presetToLevel(SettingsPage.infoScrollSpeed) + 1) * 5));
                        }
                        // Once the text has fully left past the left edge, it re-enters from leftX
                        // + textWidth.
                        if (this.scrollX < this.leftX - stringWidth) {
                            this.scrollX = ((short) (this.leftX + this.textWidth));
                        }
                    }
                    this.game.graphics.drawString(
                            this.messages[this.channel][row], this.scrollX, this.drawY, 0);
                    // A marker offset other than -1 draws a 12 by 12 tile from iconImages[8]
                    // (source x 216) that many pixels after the text start, so it moves with
                    // scrolled text.
                    if (this.attributes[this.channel][2][row] != -1) {
                        this.game.drawTile(this.scrollX + this.attributes[this.channel][2][row],
                                this.drawY + 2, 12, 12, 216, 0, this.game.iconImages[8], 0);
                    }
                    if (this.attributes[this.channel][0][row] != -1) {
                        // Icons come from a sheet five 15-pixel cells wide, centred vertically on
                        // the row. Example: index 7 reads source x 30, y 15.
                        this.game.drawTile(this.scrollX - 13,
                                this.drawY + (GameView.fontHeight - 15) / 2, 15, 15,
                                this.attributes[this.channel][0][row] % 5 * 15,
                                this.attributes[this.channel][0][row] / 5 * 15,
                                this.game.iconImages[13], 0);
                    }
                } else {
                    this.game.graphics.drawString(
                            this.messages[this.channel][row], this.leftX, this.drawY, 0);
                    if (this.attributes[this.channel][2][row] != -1) {
                        this.game.drawTile(this.leftX + this.attributes[this.channel][2][row],
                                this.drawY + 2, 12, 12, 216, 0, this.game.iconImages[8], 0);
                    }
                    if (this.attributes[this.channel][0][row] != -1) {
                        this.game.drawTile(this.leftX - 13,
                                this.drawY + (GameView.fontHeight - 15) / 2, 15, 15,
                                this.attributes[this.channel][0][row] % 5 * 15,
                                this.attributes[this.channel][0][row] / 5 * 15,
                                this.game.iconImages[13], 0);
                    }
                }
            } else {
                this.game.graphics.drawString(
                        this.messages[this.channel][row], this.leftX, this.drawY, 0);
                if (this.attributes[this.channel][2][row] != -1) {
                    this.game.drawTile(this.leftX + this.attributes[this.channel][2][row],
                            this.drawY + 2, 12, 12, 216, 0, this.game.iconImages[8], 0);
                }
                if (this.attributes[this.channel][0][row] != -1) {
                    this.game.drawTile(this.leftX - 13,
                            this.drawY + (GameView.fontHeight - 15) / 2, 15, 15,
                            this.attributes[this.channel][0][row] % 5 * 15,
                            this.attributes[this.channel][0][row] / 5 * 15,
                            this.game.iconImages[13], 0);
                }
            }
            // On the history screen (kind 88), a tap on a row selects it, and a tap on the already
            // selected row acts as key 5. The pointer is zeroed so a tap is handled once.
            if (GameView.pointerEnabled)
                if ((this.game.pointerX > 0) && (this.game.pointerY > 0)) {
                    if ((this.game.frameScreen.kind == 88)
                            && (GameView.hitTest(this.game.pointerX, this.game.pointerY, 1, 1, 3,
                            this.drawY - 1, GameView.screenWidth - 50, GameView.fontHeight + 2))) {
                        this.game.pointerX = 0;
                        this.game.pointerY = 0;
                        if (this.selected != row) {
                            this.selected = row;
                        } else {
                            this.game.keyPressed(5);
                        }
                    }
                }
            this.drawY = ((short) (this.drawY - (GameView.fontHeight + 1)));
        }
        // Separator line under the tab strip, two pixels above the first row.
        this.game.graphics.setColor(GameView.colorTable[0][0]);
        this.game.graphics.drawLine(3, this.baseY - 2, GameView.screenWidth - 6, this.baseY - 2);
        for (byte tab = 0; tab < channelNames.length; tab = (byte) (tab + 1)) {
            // The current tab is drawn plain and has its unread flag cleared; being on channel 1
            // also clears the whisper badge.
            if (tab == this.channel) {
                if (tab == 1) {
                    this.game.frameScreen.whisperBadge = false;
                }
                this.game.graphics.setColor(GameView.colorTable[0][0]);
                this.unread[tab] = false;
            } else if ((this.unread[tab]) && (GameScreen.frameCounter / 6 % 2 == 0)) {
                this.game.graphics.setColor(GameView.colorTable[2][0]);
            } else {
                this.game.graphics.setColor(GameView.colorTable[5][1]);
            }
            // Tabs are 20 pixels apart, starting at x 23. A tap on a tab switches to that channel and
            // ends this frame's drawing early.
            this.game.graphics.drawString(channelNames[tab], 23 + tab * 20, 2, 0);
            if (GameView.pointerEnabled)
                if ((this.game.pointerX > 0) && (this.game.pointerY > 0)) {
                    if (GameView.hitTest(this.game.pointerX, this.game.pointerY, 1, 1, 23
                            + tab * 20, 2, GameView.fontHeight, GameView.fontHeight)) {
                        this.game.pointerX = 0;
                        this.game.pointerY = 0;
                        this.setChannel(tab);
                        return;
                    }
                }
        }
        // Up arrow when rows are hidden above; it bobs by one pixel on every fifth frame.
        if (this.scrollTop > 0) {
            this.game.drawArrow((GameView.screenWidth - 14) / 2, this.baseY - 10
                    + (GameScreen.frameCounter % 5 == 0 ? 1 : 0), 0);
        }
        // When rows exist below the window: if the selection is above bottom, a down arrow is
        // drawn. If the selection sits on bottom, the window and selection advance one line per
        // frame until they reach the newest line.
        if (this.bottom < this.counts[this.channel] - 1) {
            if (this.selected < this.bottom) {
                this.game.drawArrow((GameView.screenWidth - 14) / 2, GameView.screenHeight - 8
                        - (GameScreen.frameCounter % 5 == 0 ? 1 : 0), 2);
            } else {
                byte oldBottom = this.bottom;
                // Example: 16 lines with bottom and selected at 14 give bottom 15, scrollTop 6
                // (rowCount 10), selected 15.
                this.bottom = ((byte) (oldBottom + 1));
                if (this.bottom > this.counts[this.channel] - 1) {
                    this.bottom = ((byte) (this.counts[this.channel] - 1));
                }
                this.scrollTop = ((byte) Math.max(this.bottom - this.rowCount + 1, 0));
                this.selected = this.bottom;
            }
        }
    }

    /**
     * Draws the wrapped text of the picked message one page at a time, with its icon, color,
     * marker and paging arrows.
     */
    public final void drawOptions() {
        this.drawFrame();
        if (this.icon != -1) {
            this.game.drawTile(1, GameView.fontHeight + 4, 15, 15, this.icon % 5 * 15,
                    this.icon / 5 * 15, this.game.iconImages[13], 0);
        }
        this.game.graphics.setColor(ChatMenuListener.colorTable[this.iconColor]);
        byte count = (byte) this.lines.length;
        // perPage uses a row pitch of fontHeight+1, as rowCount on the history screen does.
        byte perPage = (byte) ((GameView.screenHeight - 2 * GameView.fontHeight) / (GameView.fontHeight + 1));
        short pages;
        // Page count is the ceiling of lines over rows per page. Example: 23 lines and 10 per page
        // give 2*10 = 20 < 23, so 3 pages.
        if ((pages = (short) (count / perPage)) * perPage < count) {
            pages = ((short) (pages + 1));
        }
        byte pageIndex;
        // Clamps only the local copy, so a page past the end is drawn as the last page without
        // changing page.
        if ((pageIndex = this.page) >= pages) {
            pageIndex = (byte) (pages - 1);
        }
        // Text is indented to 13 pixels when an icon is drawn to its left, otherwise to 5.
        this.game.drawList(this.lines, pageIndex, this.icon != -1 ? 13 : 5, 20,
                GameView.fontHeight + 1, perPage, false, 0);
        if (pageIndex > 0) {
            this.game.drawArrow(GameView.screenWidth - 16, 15
                    + (GameScreen.frameCounter % 6 == 0 ? -1 : 1), 0);
        }
        if (pageIndex < pages - 1) {
            this.game.drawArrow(GameView.screenWidth - 16, GameView.screenHeight - 40
                    + (GameScreen.frameCounter % 6 == 0 ? 1 : -1), 2);
        }
        if (this.iconOffset != -1) {
            this.game.drawTile(4 + this.iconOffset, GameView.fontHeight + 4, 12, 12, 216, 0,
                    this.game.iconImages[8], 0);
        }
        this.game.drawNotice("返回", "");
    }

    /**
     * Commands 1 and 2 step the selection and start auto-scroll, 3 and 4 cycle the tabs with
     * wrap-around, and 5 picks the selected line for the action menu. Command 48 opens the dialog
     * panel with return kind 88, and command 7 clears the scene.
     */
    protected final void handleCommand(int command) {
        switch (command) {
            case 1:
                this.autoScroll = true;
                this.tick = 0;
                this.direction = 1;
                this.moveUp();
                return;
            case 2:
                this.autoScroll = true;
                this.tick = 0;
                this.direction = 2;
                this.moveDown();
                return;
            case 3:
                // The decremented value is passed to setChannel, which stores it again and resets
                // the window. Example: channel 0 wraps to 5.
                this.channel = ((byte) (this.channel - 1));
                if (this.channel < 0) {
                    this.channel = ((byte) (channelNames.length - 1));
                }
                this.setChannel(this.channel);
                return;
            case 4:
                this.channel = ((byte) (this.channel + 1));
                if (this.channel > channelNames.length - 1) {
                    this.channel = 0;
                }
                this.setChannel(this.channel);
                return;
            case 5:
                // An empty channel has nothing to pick.
                if (this.counts[this.channel] <= 0) {
                    return;
                }
                this.selectedText = this.messages[this.channel][this.selected];
                // sender name sits between the channel tag and the colon
                String name = this.selectedText.substring(4, this.selectedText.indexOf(":"));
                this.game.dialog.targetName = name;
                this.game.dialog.targetId = -1;
                if (!name.startsWith("系统")) {
                    // Except for system lines, the name is cut before its first '[', so targetName
                    // keeps the full sender text while selectedName holds the bare name.
                    name = name.substring(0, name.indexOf("["));
                }
                this.game.dialog.selectedName = name;
                // The player's own lines, and names that begin with 你对 and end with 说 (at least
                // four characters), do not open the action menu.
                if (name.equals(this.game.player.name)) {
                    return;
                }
                if ((name.length() >= 4) && (name.substring(0, 2).equals("你对"))
                        && (name.substring(name.length() - 1, name.length()).equals("说"))) {
                    return;
                }
                // The menu starts at its first item and returns to the history; the line's icon,
                // color and marker are kept for the full-text view.
                this.game.dialog.returnKind = 88;
                this.game.dialog.cursorIndex = 0;

                this.icon = ((byte) this.attributes[this.channel][0][this.selected]);
                this.iconColor = ((byte) this.attributes[this.channel][1][this.selected]);
                this.iconOffset = this.attributes[this.channel][2][this.selected];
                this.game.frameScreen.kind = 89;
                return;
            case 48:
                // Converts the start frame stored by enter into the number of frames elapsed since
                // then.
                this.startTick = (GameScreen.frameCounter - this.startTick);
                this.game.dialog.openPanel(null, (byte) 88);
                return;
            case 7:
                this.game.frameScreen.clearScene();
        }
    }

    /**
     * Builds and shows the compose form: a 30-character text field, labelled with the target for
     * private chat, and a single-choice channel list. The list's options depend on private mode,
     * chatType and the player's guild and team state.
     */
    public final void openInput(String name, byte returnTo) {
        this.isPrivate = ((name != null) && (!name.equals("")));
        this.returnScreen = returnTo;
        this.game.frameScreen.formMenu = new Form("输写聊天信息");
        this.game.frameScreen.inputField = new TextField(
                this.isPrivate ? "你对[" + name + "]说" : "", "", 30, 0);
        String[] options =
                {"世界", "区域"};
        String[] options2 = {"私聊"};
        String[] options3 = {"喊话"};
        String[] options4 = {"喇叭"};


        this.target = name;
        if (this.isPrivate) {
            options = options2;
        } else if (this.chatType == 5) {
            options = options3;
        } else if (this.chatType == 19) {
            options = options4;
        } else {
            // Public chat offers World and Area, then guild if guildId >= 0 and team if inTeam,
            // and always ends with the sect entry. Example: in a guild but not a team gives four
            // options.
            if (this.game.player.guildId >= 0) {
                if (this.game.player.inTeam) {
                    options = new String[]{"世界", "区域", "帮派", "队伍"};
                } else {
                    options = new String[]{"世界", "区域", "帮派"};
                }
            } else if (this.game.player.inTeam) {
                options = new String[]{"世界", "区域", "队伍"};
            }
            String[] options5 = options;
            options = new String[options.length + 1];
            System.arraycopy(options5, 0, options, 0, options5.length);
            options[options5.length] = "门派";
        }
        // Preselects the last public channel used, if present; with a single option, index 0 is
        // used.
        byte defaultIndex = 0;
        if (options.length > 1) {
            for (byte ci = 0; ci < options.length; ci = (byte) (ci + 1)) {
                if (this.channelName.equals(options[ci])) {
                    defaultIndex = ci;
                }
            }
        }
        // Choice type 1 is Choice.EXCLUSIVE, so exactly one channel is selected.
        this.channelChoice = new ChoiceGroup("", 1, options, null);
        this.channelChoice.setSelectedIndex(defaultIndex, true);

        // Command types 3 and 4 are Command.CANCEL and Command.OK; commandAction tells these
        // commands apart by identity, not by type.
        this.game.insertCommand = new Command("插入表情", 3, 0);
        this.game.sendCommand = new Command("发送", 4, 0);
        this.backCommand = new Command("返回", 3, 1);
        this.game.frameScreen.formMenu.append(this.game.frameScreen.inputField);
        this.game.frameScreen.formMenu.append(this.channelChoice);

        this.game.frameScreen.formMenu.addCommand(this.game.insertCommand);
        this.game.frameScreen.formMenu.addCommand(this.game.sendCommand);
        this.game.frameScreen.formMenu.addCommand(this.backCommand);
        // Routes the form's commands to commandAction before it is made current.
        this.game.frameScreen.formMenu.setCommandListener(this);
        Display.getDisplay(this.game.midlet).setCurrent(this.game.frameScreen.formMenu);
    }

    /**
     * Moves the emoticon cursor with wrap-around on a 5 by 5 grid. Key 5 appends the chosen code
     * to the compose field and key 7 returns without inserting; both show the form again.
     */
    public final void handleGridKey(int key) {
        switch (key) {
            case 1:
                this.gridY = ((byte) (this.gridY - 1));
                if (this.gridY < 0) {
                    this.gridY = 4;
                    return;
                }
                break;
            case 2:
                this.gridY = ((byte) (this.gridY + 1));
                if (this.gridY > 4) {
                    this.gridY = 0;
                    return;
                }
                break;
            case 3:
                this.gridX = ((byte) (this.gridX - 1));
                if (this.gridX < 0) {
                    this.gridX = 4;
                    return;
                }
                break;
            case 4:
                this.gridX = ((byte) (this.gridX + 1));
                if (this.gridX > 4) {
                    this.gridX = 0;
                    return;
                }
                break;
            case 5:
                try {
                    // Cuts the text to 28 characters so the two-character code still fits in the
                    // 30-character field; delete takes an offset and a length.
                    if (this.game.frameScreen.inputField.size() > 28) {
                        this.game.frameScreen.inputField
                                .delete(28, this.game.frameScreen.inputField.size() - 28);
                    }
                    // emoticon code: '/' followed by a letter picked from the grid position
                    this.game.frameScreen.inputField.insert(
                            "/"
                                    + (char) (97 + this.gridY * 5 + this.gridX),
                            this.game.frameScreen.inputField.getString().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Display.getDisplay(this.game.midlet).setCurrent(this.game.frameScreen.formMenu);
                return;
            case 7:
                Display.getDisplay(this.game.midlet).setCurrent(this.game.frameScreen.formMenu);
                return;
        }
    }

    /**
     * Draws the emoticon grid on black: 15-pixel icons 23 pixels apart, with the same sheet cells
     * that addMessage icons use, and a pulsing cursor. A first tap on a cell moves the cursor
     * there and a second tap inserts it.
     */
    final void drawEmojiGrid() {
        this.game.graphics.setColor(0);
        this.game.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        int originX = GameView.screenWidth / 2 - 46;
        int originY = GameView.screenHeight / 2 - 46;
        for (byte col = 0; col < 5; col = (byte) (col + 1)) {
            for (byte row = 0; row < 5; row = (byte) (row + 1)) {
                this.game.drawTile(originX + col * 23, originY + row * 23, 15, 15, col * 15,
                        row * 15, this.game.iconImages[13], 0);
                if (GameView.pointerEnabled) {
                    if ((this.game.pointerX > 0) && (this.game.pointerY > 0)) {
                        if (GameView.hitTest(this.game.pointerX, this.game.pointerY, 1, 1, originX
                                + col * 23, originY + row * 23, 15, 15)) {
                            this.game.pointerX = 0;
                            this.game.pointerY = 0;
                            if ((this.gridX == col) && (this.gridY == row)) {
                                this.handleGridKey(5);
                            } else {
                                this.gridX = col;
                                this.gridY = row;
                            }
                        }
                    }
                }
            }
        }
        this.game.graphics.setColor(GameView.colorTable[5][0]);
        // The cursor frame alternates every 2 frames between 21 pixels at offset -4 and 19 pixels
        // at offset -3.
        this.game.graphics.drawRect(originX + this.gridX * 23 - 4 + GameScreen.frameCounter / 2 % 2,
                originY + this.gridY * 23 - 4 + GameScreen.frameCounter / 2 % 2, 21 - 2
                        * (GameScreen.frameCounter / 2 % 2), 21 - 2 * (GameScreen.frameCounter / 2 % 2));
        this.game.drawNotice("返回", "");
    }

    /**
     * Handles the compose form's commands: Insert switches to kind 116 on the game canvas, Back
     * returns to returnScreen, and Send validates, echoes the line locally and transmits it.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.game.insertCommand) {
            this.game.frameScreen.kind = 116;
            Display.getDisplay(this.game.midlet).setCurrent(this.game);
            return;
        }
        if (command == this.backCommand) {
            this.game.frameScreen.kind = this.returnScreen;
            Display.getDisplay(this.game.midlet).setCurrent(this.game);
            return;
        }
        if (command == this.game.sendCommand) {
            // Blank or over-long input leaves the form on screen without sending.
            if (this.game.frameScreen.inputField.getString().trim().length() == 0) {
                return;
            }
            if (this.game.frameScreen.inputField.getString().trim().length() > 30) {
                this.game.showErrorAlert("内容过长,最多输入30个字.");
                return;
            }
            String message = null;
            if (!this.isPrivate) {
                // For public chat, chatType becomes the index of the chosen label in labelTable.
                // Shout and horn labels set the type but are not remembered as the default
                // channel.
                for (byte idx = 0; idx < ChatMenuListener.labelTable.length; idx = (byte) (idx + 1)) {
                    if (this.channelChoice.getString(this.channelChoice.getSelectedIndex())
                            .equals(ChatMenuListener.labelTable[idx])) {
                        if ((!ChatMenuListener.labelTable[idx].equals("喊话"))
                                && (!ChatMenuListener.labelTable[idx].equals("喇叭"))) {
                            this.channelName = ChatMenuListener.labelTable[idx];
                        }
                        this.chatType = idx;
                    }
                }
            } else if (this.target.toUpperCase().equals("系统")) {
                this.chatType = 3;
            } else {
                this.chatType = 4;
            }
            // Last two digits of stat 14, zero-padded. Example: 7 gives "07" and 123 gives "23".
            String padded = "00" + this.game.player.getStat((byte) 14);
            String code = padded.substring(padded.length() - 2);
            String zeroCode = "00";
            switch (this.chatType) {
                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 17:
                case 19:
                    // For types 0 and 6, the local echo uses another label index chosen by sexCode
                    // and roleCode: 9/10, 11/12 or 13/14. The packet below still carries the
                    // unchanged chatType.
                    byte type = this.chatType;
                    if (this.game.player.sexCode == 0) {
                        if (type == 0) {
                            type = 9;
                        } else if (type == 6) {
                            type = 10;
                        }
                    } else if (this.game.player.sexCode == 1) {
                        if (this.game.player.roleCode == 0) {
                            if (type == 0) {
                                type = 11;
                            } else if (type == 6) {
                                type = 12;
                            }
                        } else if (type == 0) {
                            type = 13;
                        } else if (type == 6) {
                            type = 14;
                        }
                    }
                    // Echo format: "[label]" + name + "1" or "0" from genderFlag + ":" + two-digit
                    // code + trimmed text.
                    message = "[" + ChatMenuListener.labelTable[type] + "]" + this.game.player.name
                            + (this.game.player.genderFlag ? "1" : "0") + ":" + code
                            + this.game.frameScreen.inputField.getString().trim();
                    break;
                case 3:
                    message = "[" + ChatMenuListener.labelTable[4] + "]" + "你对系统说0:"
                            + zeroCode
                            + this.game.frameScreen.inputField.getString().trim();
                    break;
                case 4:
                    message = "[" + ChatMenuListener.labelTable[this.chatType] + "]" + "你对"
                            + this.target + "说0:" + zeroCode
                            + this.game.frameScreen.inputField.getString().trim();
            }


            // Repeating the last sent text is suppressed, except for types 3, 5 and 19; lastSent
            // changes only when a message actually goes out.
            if ((this.chatType == 3)
                    || (this.chatType == 5)
                    || (this.chatType == 19)
                    || (!this.lastSent.equals(this.game.frameScreen.inputField.getString()
                    .trim()))) {
                this.lastSent = this.game.frameScreen.inputField.getString().trim();
                // The local echo of a line that is sent goes into the shared message list under its
                // lock. Once the list holds more than two entries, it is inserted at position 1.
                synchronized (this.game.messages) {
                    if (this.game.messages.size() > 2) {
                        this.game.messages.insertElementAt(message, 1);
                    } else {
                        this.game.messages.addElement(message);
                    }
                }
                // Type 19 (horn) and type 5 (shout) go out through sendSkillCast at shoutItemId. All
                // other types send packet 3001.
                if (this.chatType == 19) {
                    this.game.frameScreen.sendSkillCast(this.shoutItemId, (byte) 0, (byte) 107,
                            (byte) 0, true);
                } else if (this.chatType == 5) {
                    this.game.frameScreen.sendSkillCast(this.shoutItemId, (byte) 0, (byte) 18, (byte) 0,
                            true);
                } else {
                    try {
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        DataOutputStream dos;
                        (dos = new DataOutputStream(bao)).writeShort(3001);
                        dos.writeByte(this.chatType);
                        dos.writeUTF(this.target == null ? "" : this.target.trim());
                        dos.writeUTF(this.game.frameScreen.inputField.getString().trim());
                        PacketSender.send(bao.toByteArray());
                        dos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Whether sent or suppressed, the form closes back to returnScreen and the field is
            // cleared for next time.
            this.game.frameScreen.kind = this.returnScreen;
            Display.getDisplay(this.game.midlet).setCurrent(this.game);
            this.game.frameScreen.inputField.setString("");
        }
    }
}
