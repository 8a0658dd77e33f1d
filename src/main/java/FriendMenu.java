import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Caches the latest friend snapshot and the block list, and turns server replies and menu
 * choices into dialog updates and outgoing packets.
 */
public final class FriendMenu {

    /** Parent screen that owns dialogs and sends friend packets. */
    GameView owner = null;
    /** Total friends returned by the latest server snapshot. */
    private short friendCount = 0;
    /** Total names currently held in blockedNames. */
    short blockedCount = 0;
    /**
     * Staging buffers hold at most 50 entries; incoming counts are clamped to that size so a
     * longer list is read only partly.
     */
    private String[] friendNames = new String[50];
    String[] blockedNames = new String[50];
    private byte[] friendStatuses = new byte[50];
    private byte[] rawFlags = new byte[50];
    private byte[] rawExtras = new byte[50];
    private byte[] rawMarks = new byte[50];
    /**
     * Trimmed copies sized to friendCount, rebuilt on every snapshot, so their length always
     * equals the entry count shown in the dialog.
     */
    private byte[] flags = null;
    byte[] extras = null;
    byte[] marks = null;
    /** When set, the next received name list rebuilds the dialog. */
    boolean pendingRefresh;

    /**
     * Stores the owning view.
     *
     * @param owner parent screen.
     */
    public FriendMenu(GameView owner) {
        this.owner = owner;
    }

    /**
     * Rebuilds the dialog from the cached block list.
     */
    private void refreshMenu() {
        owner.dialog.returnKind = 90;
        owner.dialog.options = new String[]{"解除", "返回"};
        owner.dialog.items.removeAllElements();
        owner.dialog.values.removeAllElements();
        // Only the first blockedCount slots are live; later slots may hold stale names left over from
        // removals.
        for (byte idx = 0; idx < this.blockedCount; idx++) {
            owner.dialog.items.addElement(blockedNames[idx]);
        }
        owner.dialog.refresh();
        owner.frameScreen.kind = 26;
    }

    /**
     * Sends packet 2004 asking for a list: 0 the friend list, 1 the block list.
     *
     * @param action the list asked for.
     */
    static void requestList(int action) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(2004);
            out.writeByte(0);
            out.writeByte(action);
            out.writeByte(0);
            PacketSender.send(buffer.toByteArray());
            // The stream is closed only after send succeeds; any exception is swallowed, so a
            // failed send leaves no trace.
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads server responses for friend snapshots and block lists.
     */
    protected final void handleFriendPacket(String name, int type, DataInputStream stream) {
        try {
            // Type 1 carries only a text to show, and no body is read.
            if (type == 1) {
                owner.frameScreen.showMessage(name, (byte) 0);
                return;
            }
            byte kind = stream.readByte();
            // The count is read as a signed byte, so values above 127 turn negative and the loop
            // then reads no entries.
            short count = (short) stream.readByte();
            if (kind == 0) {
                // Clamped to 50 to fit the staging arrays; entries past the first 50 stay unread
                // in the stream.
                friendCount = (byte) Math.min(count, 50);
                for (short index = 0; index < friendCount; index++) {
                    friendNames[index] = stream.readUTF();
                    this.friendStatuses[index] = stream.readByte();
                    rawFlags[index] = stream.readByte();
                    rawExtras[index] = stream.readByte();
                    rawMarks[index] = stream.readByte();
                }
                int index = 0;
                FriendMenu self = this;
                owner.dialog.refresh();
                self.owner.dialog.returnKind = 28;
                self.owner.dialog.options = new String[]{
                    "私聊", "观察", "邀队", "入队", "删除"
                };
                self.owner.dialog.items.removeAllElements();
                self.owner.dialog.values.removeAllElements();
                // Fresh arrays are allocated each time, so earlier references to flags, extras or
                // marks keep the old snapshot.
                self.flags = new byte[self.friendCount];
                self.extras = new byte[self.friendCount];
                self.marks = new byte[self.friendCount];
                for (byte idx = 0; idx < self.friendCount; idx++) {
                    self.owner.dialog.items.addElement(self.friendNames[idx]);
                    // The status byte is widened to a Short so it can sit in the dialog's values
                    // list in the same row as its name.
                    self.owner.dialog.values.addElement(new Short((short) self.friendStatuses[idx]));
                    self.flags[idx] = self.rawFlags[idx];
                    self.extras[idx] = self.rawExtras[idx];
                    self.marks[idx] = self.rawMarks[idx];
                }
                self.owner.frameScreen.kind = 26;
            } else if (kind == 1) {
                // Same signed-byte clamp as the friend snapshot, at most 50 names.
                this.blockedCount = (byte) Math.min(count, 50);
                for (short index = 0; index < this.blockedCount; index++) {
                    blockedNames[index] = stream.readUTF();
                    // Each blocked entry has two trailing bytes that are read and dropped to keep
                    // the stream aligned with the next name.
                    stream.readByte();
                    stream.readByte();
                }
                // The dialog is rebuilt only when a refresh was requested; otherwise the names are
                // just cached.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    refreshMenu();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an add or removal of a blocked name and shows the result text.
     */
    protected final void handleMessagePacket(String name, int type, DataInputStream stream) {
        try {
            if (type == 0) {
                name = stream.readUTF();
                String groupName = stream.readUTF();
                byte kind = stream.readByte();
                byte mode = stream.readByte();
                if (kind == 1) {
                    // A nonzero mode removes the name and an explicit zero adds it.
                    if (mode != 0) {
                        short index = 0;
                        while (true) {
                            if (index >= blockedCount) {
                                break;
                            }
                            if (blockedNames[index].equals(groupName)) {
                                // Removal swaps the last live name into the freed slot, so order
                                // is not preserved, and only the first match goes.
                                blockedNames[index] = blockedNames[blockedCount - 1];
                                blockedCount--;
                                break;
                            }
                            index++;
                        }
                        owner.frameScreen.showResult(name);
                        return;
                    }
                    // Adds past 50 are dropped silently, but the result text is still shown.
                    if (blockedCount < 50) {
                        blockedNames[blockedCount] = groupName;
                        blockedCount++;
                    }
                }
            }
            owner.frameScreen.showResult(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Executes the social option selected in the main friend menu.
     */
    protected final void handleMenuSelect() {
        switch (owner.dialog.cursorIndex) {
            case 0:
                // A value of 0 in online means the selected friend is offline, and every action
                // except delete then stops with a message.
                if (owner.dialog.online == 0) {
                    owner.frameScreen.showMessage("无法向{离线好友}发送私聊信息.", (byte) 0);
                    return;
                }
                owner.dialog.startChat(owner.dialog.selectedName, (byte) 0);
                return;
            case 1:
                // The item table is created lazily on first use, even if the friend then turns out
                // to be offline.
                if (owner.dialog.itemTable == null) {
                    owner.dialog.itemTable = new ItemTable(owner);
                }
                if (owner.dialog.online == 0) {
                    owner.frameScreen.showMessage("好友目前不在线,无法查看.", (byte) 0);
                    return;
                }
                owner.dialog.itemTable.sendName(owner.dialog.selectedName, (byte) 26);
                return;
            case 2:
                if (owner.dialog.online == 0) {
                    owner.frameScreen.showMessage("好友目前不在线,无法邀请其入队.", (byte) 0);
                    return;
                }
                CommandHandler.sendGroupRequest(1, owner.dialog.selectedName);
                owner.frameScreen.kind = 26;
                return;
            case 3:
                // Joining a team is refused while the player is already in one, and this check
                // comes before the online check.
                if (owner.player.inTeam) {
                    owner.frameScreen.showMessage("你已经处于组队状态.", (byte) 0);
                    return;
                }
                if (owner.dialog.online == 0) {
                    owner.frameScreen.showMessage("好友目前不在线,无法加入其队伍.", (byte) 0);
                    return;
                }
                CommandHandler.sendGroupRequest(0, owner.dialog.selectedName);
                owner.frameScreen.kind = 26;
                return;
            case 4:
                // The delete option removes the player from list 0, the friend list.
                removeFromList(owner.dialog.selectedName, 0);
                owner.dialog.setMode((byte) 22);
                owner.frameScreen.kind = 26;
            // Case 4 falls through to default, which only returns.
            default:
                return;
        }
    }

    /**
     * Sends packet 3003 that removes the player from a list; the byte 1 after the list means remove.
     *
     * @param name target player.
     * @param mode the list: 0 friends, 1 blocked.
     */
    static void removeFromList(String name, int mode) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(3003);
            // The name is trimmed so padding from the dialog never reaches the packet.
            out.writeUTF(name.trim());
            out.writeByte(mode);
            out.writeByte(1);
            PacketSender.send(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }
}
