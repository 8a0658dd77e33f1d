/*
 * Drives a game's main menu, its pop-up sub menus, a paged list, a slot grid and a world-map grid,
 * drawing each through the shared GameView and turning key or tap input into screen changes or
 * request packets sent through PacketSender. Drawing and input handling share state: category,
 * subIndex and selected hold the highlighted entries, labels holds the pop-up list just drawn, and
 * game.frameScreen.kind says which column or pop-up has focus. Taps are hit-tested while drawing
 * and either move the highlight or are replayed as key 5. Map data must be read by readRegionInfo
 * or readMapData before drawMap or onMapKey run, and clearMapData drops it again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class MenuPanel {

    /**
     * Index of the highlighted pop-up entry, wrapped within labels by onKeyAction. The map code
     * reuses it as a countdown: key handling and readRegionInfo set it to 20, each drawMap call
     * lowers it by one, and the selected cell's name bubble shows only while it is above zero.
     */
    byte selected;

    /**
     * Page number for drawScrollList; page p starts at entry p times the number of rows that fit
     * on screen.
     */
    byte scrollIndex = 0;

    /**
     * Distance in pixels from one map cell to the next. drawMap recomputes it from the screen and
     * grid size on every call, so this starting value matters only to drawSegment or drawConnector
     * calls made before the first drawMap.
     */
    byte cellSize = 15;

    /**
     * Side of the square drawn for each map cell, set to half of cellSize by drawMap; the
     * remaining cellSize - halfCell pixels form the gap where link lines are drawn.
     */
    byte halfCell = 10;

    /**
     * Cursor column in the map or item grid; together with cursorRow it indexes mapCells, cellIds,
     * cellTypes and gridCodes.
     */
    byte cursorCol;

    byte cursorRow;

    /**
     * When true, confirming on the map casts the item held by the dialog's item panel instead of
     * walking or entering, type 2 cells become valid targets besides type 1, the auto-walk hint is
     * hidden, and closing uses closeWorldMap(1).
     */
    boolean flightMode;

    /**
     * Chooses how key 7 leaves a map outside flight mode: closeWorldMap(0) when true, otherwise
     * clearing all map arrays and the scene.
     */
    boolean canWarp;
    boolean confirmed;

    /**
     * Every method draws and reads player, dialog and frameScreen state through this GameView, so
     * it must be non-null.
     */
    public MenuPanel(GameView gv) {
        game = gv;
    }

    /**
     * Draws the pop-up sub menu for the selected main menu entry.
     * Selects the appropriate option list based on the current category
     * and sub entry (team, guild, recommendation, shortcuts, riding, settings).
     */
    private void drawPopupMenu() {
        // Each flag marks one sub menu entry that owns a pop-up, by this panel's category and
        // subIndex: category 3 entries 1, 2 and 3 and category 5 entries 0, 1 and 4. At most one
        // can be true, so the chain below picks one list.
        boolean isTeamPanel = category == 3 && subIndex == 1;
        boolean isGuildPanel = category == 3 && subIndex == 2;
        boolean isRecommendPanel = category == 5 && subIndex == 4;
        boolean isShortcutPanel = category == 5 && subIndex == 1;
        boolean isRidePanel = category == 3 && subIndex == 3;
        boolean isSettingsPanel = category == 5 && subIndex == 0;

        // The team pop-up is half as wide as the others; the factor feeds popupCellWidth below.
        int itemColumns = isTeamPanel ? 2 : 4;
        String[] popupOptions = null;
        if (isTeamPanel) {
            popupOptions = teamMenu;
        } else if (isGuildPanel) {
            popupOptions = guildMenu;
        } else if (isRecommendPanel) {
            popupOptions = recommendMenu;
        } else if (isShortcutPanel) {
            popupOptions = shortcutMenu;
        } else if (isRidePanel) {
            popupOptions = new String[] { "\u9a91\u4e58\u6210\u5458", "\u89e3\u9664\u5171\u9a91" }; // 骑乘成员 | 解除共骑
        } else if (isSettingsPanel) {
            popupOptions = settingsMenu;
        }
        // Kept so onKeyAction wraps selected within the list that was actually drawn; onKeyAction
        // depends on this being set by a draw first.
        labels = popupOptions;

        // Example with fontHeight 12: the team pop-up is 12 * 2 + 6 = 30 pixels wide, every other
        // pop-up 12 * 4 + 6 = 54.
        int popupCellWidth = GameView.fontHeight * itemColumns + 6;
        // Anchors the pop-up one cell width in from the left, or further left on a narrow screen.
        // Example with width 54 and screenWidth 240: min(162, 240) - 108 = 54, and the frame below
        // is drawn 57 pixels further right, at 111.
        int popupX = Math.min(popupCellWidth * 3, GameView.screenWidth) - popupCellWidth * 2;
        // Starts the pop-up level with the sub entry that opened it; this is then clamped so the
        // list stays on screen.
        int popupY = subIndex * GameView.fontHeight;
        // Example with screenHeight 320, four options and fontHeight 12: the top may be at most
        // 320 - 48 - 5 = 267, so subIndex 6 (y 72) is kept.
        popupY = Math.min(popupY, (GameView.screenHeight - popupOptions.length * GameView.fontHeight - 5));
        game.drawFrame((byte) 15, popupX + 57, popupY, popupCellWidth, popupOptions.length * GameView.fontHeight + 4, true);
        for (int i = 0; i < popupOptions.length; i++) {
            game.graphics.setColor(GameView.colorTable[2][0]);
            // The highlight shows only while frameScreen.kind is one of the six pop-up kinds, that
            // is while the pop-up has focus; otherwise every row is drawn as plain text.
            if (i == selected) {
                if (game.frameScreen.kind == 56 || game.frameScreen.kind == 55
                        || game.frameScreen.kind == -87 || game.frameScreen.kind == -104
                        || game.frameScreen.kind == -94 || game.frameScreen.kind == -99) {
                    game.drawHighlight(popupX + 61 + 4, popupY + 3 + i * GameView.fontHeight,
                            popupCellWidth - 6 - 8, GameView.fontHeight - 2, 0xea7c01, 0xfcb300);
                    game.graphics.setColor(GameView.colorTable[2][0]);
                }
            }
            String menuLabel = popupOptions[i];
            // Non-team labels are indented 10 pixels more than team labels; each row is fontHeight
            // pixels below the last.
            game.graphics.drawString(menuLabel, popupX + 3 + 60 + (isTeamPanel ? 0 : 10), popupY + 1 + i * GameView.fontHeight, 20);
            // Goes on to the next row unless touch input is on, a positive tap position is pending
            // and it falls inside this row's box.
            if (!GameView.pointerEnabled || game.pointerX <= 0 || game.pointerY <= 0
                    || !GameView.hitTest(game.pointerX, game.pointerY, 1, 1, popupX + 3 + 54 + 4, popupY + 3
                            + i * GameView.fontHeight, popupCellWidth - 6, GameView.fontHeight - 2)) {

                continue;
            }
            // Zeroing the tap consumes it, so no other row or later hit test in the same or next
            // frame reacts to it again.
            game.pointerX = 0;
            game.pointerY = 0;
            // Tapping the highlighted row sends key 5, the code onKeyAction treats as dispatch;
            // tapping any other row only moves the highlight, so choosing by touch takes two taps.
            if (i == selected) {
                game.keyPressed(5);
            } else {
                selected = (byte) i;
            }
        }
    }

    /**
     * Handles the chosen action on a member of the member list:
     * 0 opens a private chat, 1 observes the member, 2 kicks the member
     * when the player is in a team.
     */
    final void onMemberAction(int action) {
        // Action 2 kicks the selected member only while the player is in a team, which matches
        // openMemberList offering the third option only in that case. The packet is a short 3507,
        // the team id, this player's id and the member's name. The name is removed from the local
        // list and the dialog reset even if sending threw, and kind 26 shows the list again.
        if (game.player.inTeam && action == 2) {
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream packet;
                packet = new DataOutputStream(bo);
                packet.writeShort(3507);
                packet.writeInt(game.player.teamId);
                packet.writeInt(PacketSender.playerId);
                packet.writeUTF(game.dialog.selectedName);
                PacketSender.sendPacket(bo.toByteArray());
                // The stream is closed only after its bytes were handed to sendPacket; any
                // exception is swallowed, so a failed send is silent.
                packet.close();
            } catch (Exception e) {
            }
            game.dialog.items.removeElement(game.dialog.selectedName);
            game.dialog.resetState();
            game.frameScreen.kind = 26;
        }
        // Action 2 reaches default here, so kicking is handled only by the block above.
        switch (action) {
            case 0:
                game.dialog.openPrivateChat(game.dialog.selectedName, (byte) 0);
                return;
            case 1:
                // The observe panel is created once on first use and kept on the dialog for later
                // calls.
                if (game.dialog.observePanel == null) {
                    game.dialog.observePanel = new ItemTable(game);
                }
                game.dialog.observePanel.sendName(game.dialog.selectedName, (byte) 26);
                break;
            default:
                break;
        }
    }

    /**
     * Main input handler for the pop-up menus. Handles direction keys,
     * select/back, and dispatches the selected entry for each pop-up
     * (riding, guild, recommendation, settings, shortcuts).
     */
    final void onKeyAction(byte popupKind, int action) {
        // Action codes: 1 up, 2 down, 3 and 7 leave, 5 runs the highlighted entry. popupKind is a
        // frameScreen.kind value and picks which pop-up's entries case 5 maps.
        switch (action) {
            case 1: // Scroll up through menu items
                // selected wraps at both ends. Example with four labels: 0 up becomes -1 and then
                // 3; 3 down becomes 4 and then 0.
                selected--;
                if (selected < 0) {
                    selected = (byte) (labels.length - 1);
                }

                break;
            case 2: // Scroll down through menu items
                selected++;
                if (selected > (byte) (labels.length - 1)) {
                    selected = 0;
                }

                break;
            case 3:
            case 7: { // Leave the pop-up menu
                // With touch input the whole scene closes; with keys focus falls back to the sub
                // menu column (kind 2).
                if (GameView.pointerEnabled) {
                    game.frameScreen.clearScene();
                } else {
                    game.frameScreen.kind = 2;
                }

                break;
            }
            // The code handles the pop-up kinds 56 (team), -99 (riding), 55 (guild),
            // -87 (recommendation), -104 (settings) and -94 (shortcuts).
            case 5: { // Dispatch the selected menu action
                if (popupKind == 56) {
                    switch (selected) {
                        case 0:
                            // Entry 0 opens the member list only for a group member who is not the
                            // leader; openMemberList returns silently otherwise.
                            openMemberList(false);
                            break;
                        case 1:
                            // On scene sub-type 1, or for the group leader, the second team entry
                            // does nothing.
                            if (GameScreen.sceneSubType == 1
                                    || game.player.groupLeader) {
                                break;
                            }
                            // flagBB is cleared before sendRequest, and the scene is cleared last
                            // so the menu closes after the request is made.
                            game.frameScreen.flagBB = false;
                            game.frameScreen.sendRequest();
                            game.frameScreen.clearScene();
                            break;
                    }
                } else if (popupKind == -99) {
                    switch (selected) {
                        case 0:
                            // Riding entry 0 passes true, so the member list opens only for a
                            // group leader.
                            openMemberList(true);
                            break;
                        case 1:
                            // The second riding entry works only in a group, outside scene
                            // sub-type 1.
                            if (GameScreen.sceneSubType == 1 || !game.player.inGroup) {
                                break;
                            }
                            // Besides being in a group, the second riding entry needs the player
                            // to be the group leader, the reverse of the team entry above.
                            if (!game.player.groupLeader) {
                                break;
                            }
                            game.frameScreen.flagBB = false;
                            game.frameScreen.sendRequest();
                            game.frameScreen.clearScene();
                            break;
                    }
                } else if (popupKind == 55) {
                    // A negative guildId means no guild, so every guild entry is refused with a
                    // message and nothing is sent.
                    if (game.player.guildId < 0) {
                        game.frameScreen.showMessage("\u4f60\u8fd8\u672a\u52a0\u5165\u5e2e\u6d3e.", (byte) 0);
                        break;
                    }

                    switch (selected) {

                        case 0:
                            // Entry 0 asks the dialog for request 109 and then sets the result
                            // state, the same pairing entry 1 uses after its packet.
                            game.dialog.sendRequest(109);
                            game.frameScreen.setResultState(true);
                            break;
                        case 1: // Request the guild member list
                            // The options are set before the list is requested, so the member list
                            // that follows offers the same three actions as a team member list;
                            // onMemberAction receives their indices 0, 1 and 2.
                            game.dialog.options = new String[]{"\u79c1\u804a", "\u89c2\u5bdf", "\u8e22\u51fa"};
                            try {
                                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                DataOutputStream packet;
                                packet = new DataOutputStream(bo);

                                // Member list request: a short 3710 followed by the guild id.
                                packet.writeShort(3710);
                                packet.writeInt(game.player.guildId);
                                PacketSender.sendPacket(bo.toByteArray());
                                packet.close();
                            } catch (Exception e) {
                            }
                            game.frameScreen.setResultState(true);
                            break;
                        case 2: // Only the guild leader may set guild relations
                            if (!game.player.isGuildLeader) {
                                game.frameScreen.showMessage("\u5e2e\u6d3e\u957f\u624d\u6709\u6743\u6307\u5b9a\u5e2e\u6d3e\u5173\u7cfb.", (byte) 0);
                                break;
                            }
                            // Request 107 is reached only after the leader check above.
                            game.dialog.sendRequest(107);
                            break;
                        case 3:
                            game.dialog.sendRequest(122);
                            break;
                        case 4:
                            // Entry 4 only shows a notice and sends nothing.
                            game.frameScreen.showMessage("\u66f4\u591a\u5e2e\u6d3e\u529f\u80fd\u5c06\u9646\u7eed\u5f00\u653e.", (byte) 0);
                            break;
                        case 5: // Request to leave the guild
                            // The guild leader cannot leave, so the request is refused locally and
                            // no packet is sent.
                            if (game.player.isGuildLeader == true) {
                                game.frameScreen.showMessage("\u5e2e\u6d3e\u957f\u4e0d\u80fd\u9000\u4f1a.", (byte) 0);
                                break;
                            }

                            try {
                                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                DataOutputStream packet;
                                packet = new DataOutputStream(bo);
                                // Leave request: a short 3706 followed by the guild id. The
                                // confirmation below is shown even if sending threw, since the
                                // exception is swallowed.
                                packet.writeShort(3706);

                                packet.writeInt(game.player.guildId);
                                PacketSender.sendPacket(bo.toByteArray());
                                packet.close();
                            } catch (Exception e) {
                            }
                            game.frameScreen.showMessage("\u5df2\u53d1\u9001\u9000\u4f1a\u7533\u8bf7.", (byte) 0);
                            break;
                        case 6:

                            // Entry 6 only switches frameScreen.kind to 32.
                            game.frameScreen.kind = 32;

                            break;
                    }

                } else if (popupKind == -87) {
                    switch (selected) {

                        case 0: { // Show the player's recommendation code

                            // Resets the text scroll so the message starts at its top, then builds
                            // it around the player's inviteCode and the current serverName; kind
                            // -88 then shows it.
                            GameScreen.scrollOffset = 0;
                            game.frameScreen.chatTitle = ""
                                    + "\u4f60\u7684{\u597d\u53cb\u63a8\u8350\u7801}\u4e3a:{"
                                    + game.player.inviteCode
                                    + "}.\u662f\u5426\u901a\u8fc7\u77ed\u4fe1"
                                    + "\u65b9\u5f0f\u53d1\u9001\u7ed9\u597d\u53cb?(\u82e5\u53d1"
                                    + "\u9001\u5931\u8d25,\u8bf7\u63a8\u8350\u597d\u53cb\u767b"
                                    + "\u9646\u5251\u4fa0OL{\u5b98\u7f51:http://game.example"
                                    + "}\u514d\u8d39\u4e0b\u8f7d\u5ba2\u6237\u7aef,\u5e76\u52a1"
                                    + "\u5fc5\u8ba9\u5176\u5728\u6ce8\u518c\u65f6\u9009\u62e9{"
                                    + game.serverName
                                    + "}(\u548c\u60a8\u76f8\u540c\u7684\u6e38\u620f\u533a),\u5e76"
                                    + "{\u586b\u5165\u597d\u53cb\u63a8\u8350"
                                    + "\u7801})";
                            game.frameScreen.kind = -88;

                        }
                        break;
                        case 1:
                            // Entry 1 asks the dialog for request 126.
                            game.dialog.sendRequest(126);
                            break;
                    }


                } else if (popupKind == -104) {
                    switch (selected) {

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // The settings page is created on first use and kept on the GameView;
                            // selected, 0 to 3, names the page matching the four settingsMenu
                            // entries.
                            if (game.settingsPage == null) {
                                game.settingsPage = new SettingsPage(game);
                            }
                            game.settingsPage.loadPage(selected);
                            break;
                    }
                } else if (popupKind == -94) {
                    switch (selected) {

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // Entries 0 to 3 map to requests 132 to 135; for example selected 2
                            // sends 134.
                            game.dialog.sendRequest(132 + selected);
                            break;
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * flag must equal groupLeader: the team entry passes false (members only) and the riding entry
     * passes true (leader only). Outside a group, or on a mismatch, nothing changes.
     */
    private void openMemberList(boolean flag) {
        if (!game.player.inGroup) {

            return;

        }
        if (flag != game.player.groupLeader) {

            return;

        }
        // The dialog is reset first, and only then are its return kind and options set, so the
        // list opens with this state.
        game.dialog.resetState();
        game.dialog.returnKind = -17;
        // The kick option is offered only in a team, the same condition onMemberAction checks
        // before sending a kick.
        if (game.player.inTeam) {
            game.dialog.options = new String[]{"\u79c1\u804a", "\u89c2\u5bdf", "\u8e22\u51fa"};
        } else {
            game.dialog.options = new String[]{"\u79c1\u804a", "\u89c2\u5bdf"};
        }

        // The list is emptied and refilled from the team names on every call, so repeated opens do
        // not pile up duplicates.
        game.dialog.items.removeAllElements();

        for (byte i = 0; i < game.dialog.team.names.length; i++) {
            game.dialog.items.addElement(game.dialog.team.names[i]);
        }

        // Kind 26 shows the member list; onMemberAction sets the same kind after a kick.
        game.frameScreen.kind = 26;
    }

    /**
     * Draws listItems one page at a time over the whole screen with a back prompt; listItems must
     * be set before this is called.
     */
    final void drawScrollList() {
        game.drawFrame((byte) 15, 0, 0, GameView.screenWidth, GameView.screenHeight, true);

        // Rows per page. Example with screenHeight 320 and fontHeight 12: (320 - 24) / 13 = 22.
        byte itemCount = (byte) ((GameView.screenHeight - GameView.fontHeight * 2) / (GameView.fontHeight + 1));

        // If the list shrank so the current page starts past its end, the page moves back by one
        // each frame. Example: 30 items, 22 per page, page 2 starts at 44, so it drops to page 1.
        if (scrollIndex > 0 && scrollIndex * itemCount >= listItems.length) {
            scrollIndex--;
        }

        // An arrow at the top shows on any page after the first; the lower arrow shows only on
        // page 0 when the list holds more rows than fit. Both shift by one pixel when frameCounter
        // is a multiple of 5.
        if (scrollIndex > 0) {
            game.drawArrow(GameView.screenWidth / 2 - 10,
                    GameScreen.frameCounter % 5 != 0 ? 6 : 5,
                    0);
        } else if (scrollIndex == 0 && listItems.length > itemCount) {
            game.drawArrow(GameView.screenWidth / 2 - 10, GameView.screenHeight - 40
                    + (GameScreen.frameCounter % 5 != 0 ? 6 : 5),
                    2);
        }
        game.graphics.setColor(GameView.colorTable[2][0]);
        // Rows are fontHeight + 1 apart, matching the row count computed above.
        game.drawListBox(listItems, scrollIndex, 5, 15, (GameView.fontHeight + 1),
                itemCount,
                true, 0);
        game.drawNotice("\u8fd4\u56de", "");

    }
    /**
     * Entries of the pop-up drawn last; set by drawPopupMenu and read by onKeyAction for wrapping,
     * so it stays null until a pop-up has been drawn.
     */
    String[] labels = null;

    /**
     * Splits txt into two framed columns of txt.length / 2 rows at the bottom right of the screen.
     * category serves as a flat index: entries 0 to col - 1 fill the left column and col to 2 *
     * col - 1 the right one.
     */
    final void drawTwoColumnMenu(String[] txt) {
        int col = txt.length / 2;
        // Example with fontHeight 12: each column frame is 12 * 4 + 17 = 65 pixels wide.
        int width = GameView.fontHeight * 4 + 17;
        // Places the columns so their frames end 4 pixels above the bottom edge.
        int y = GameView.screenHeight - col * GameView.fontHeight - 4;
        for (int i = 0; i < 2; i++) {
            // The right column sits width - 3 from the right edge and the left one twice that, so
            // the frames overlap by 3 pixels. Example with screenWidth 240 and width 65: x is 116
            // for the left column and 178 for the right.
            int x = GameView.screenWidth - (width - 3) * (2 - i);
            game.drawFrame((byte) 15,
                    x, y,
                    width,
                    col * GameView.fontHeight + 4,
                    true);
            for (int j = i * col; j < (i + 1) * col; j++) {
                // j % col turns the flat index into the row inside the current column, so entry
                // col + 2 is drawn on row 2 of the right column.
                if (j == category) {
                    game.drawHighlight(x + 3 + 4,
                            y + 3 + j % col * GameView.fontHeight,
                            width - 6 - 8,
                            GameView.fontHeight - 1,
                            0xea7c01, 0xfcb300);
                }
                game.graphics.setColor(GameView.colorTable[2][0]);
                game.graphics.drawString(txt[j], x + width / 2, y + 2 + j % col * GameView.fontHeight, 17);
                if (GameView.pointerEnabled && game.pointerX > 0
                        && game.pointerY > 0) {
                    if (GameView.hitTest(game.pointerX, game.pointerY,
                            1, 1,
                            x + 3, y + 3 + j % col * GameView.fontHeight,
                            width - 6, GameView.fontHeight - 1)) {
                        game.pointerX = 0;
                        game.pointerY = 0;
                        // A tap on the highlighted entry sends key 5; any tap inside an entry also
                        // makes it the highlighted one.
                        if (category == j) {
                            game.keyPressed(5);
                        }
                        category = (byte) j;
                    }
                }
            }
        }
    }

    final void drawMainMenu(boolean twoColumn, String[] txt) {
        int y;
        // Example with category 5: -5 / 2 is -2 in integer division, so y becomes -40.
        if (GameView.screenType == 0) {
            // On screen type 0 the column moves up 20 pixels for every two categories. For
            // example, category 5 gives -40.
            y = -category / 2 * 20;
        } else {
            y = 0;
        }
        int xadd = 0;
        // On screen type 0, while the sub menu is active, the columns move 30 pixels left to make
        // room for the pop-up.
        if (GameView.screenType == 0 && game.frameScreen.kind == 2) {
            xadd = -30;
        }
        // screenType / 2 uses integer division, so types 0 and 1 give a left margin of 10 and
        // types 2 and 3 give 13.
        int indexTab = 10 + GameView.screenType / 2 * 3;
        int x = xadd + indexTab;
        // The category column frame is 57 pixels wide; the sub menu frame below starts 56 pixels
        // to its right, overlapping it by one pixel.
        game.drawFrame((byte) 15, x, y, 57,
                txt.length * GameView.fontHeight + 4, true);
        for (int i = 0; i < txt.length; i++) {
            if (i == category) {
                game.drawHighlight(x + 3 + 4, y + 3 + i * GameView.fontHeight,
                        43,
                        GameView.fontHeight - 1, 0xea7c01, 0xfcb300);
            }
            game.graphics.setColor(GameView.colorTable[2][0]);
            game.graphics.drawString(txt[i], x + 28,
                    y + 2 + i * GameView.fontHeight, 17);
            if (GameView.pointerEnabled) {
                // With touch input the sub menu column is marked active on every frame; the pop-up
                // checks further down can then raise kind to a pop-up kind, so touch state follows
                // whatever is drawn this frame.
                game.frameScreen.kind = 2;
                if (game.pointerX > 0 && game.pointerY > 0) {
                    if (GameView.hitTest(game.pointerX, game.pointerY, 1, 1, x + 3,
                            y + 3 + i * GameView.fontHeight,
                            51, GameView.fontHeight - 1)) {
                        game.pointerX = 0;
                        game.pointerY = 0;
                        // Tapping a category also moves the sub highlight back to its first entry.
                        subIndex = 0;
                        category = (byte) i;
                    }
                }
            }
        }
        // Example with fontHeight 12: the sub menu frame is 65 pixels wide, the same width as
        // drawTwoColumnMenu's columns.
        int tabwidth = 4 * GameView.fontHeight + 17;
        game.drawFrame((byte) 15, xadd + indexTab + 56, 0,
                tabwidth, subMenus[category].length * GameView.fontHeight + 4, true);
        for (int i = 0; i < subMenus[category].length; i++) {
            game.graphics.setColor(GameView.colorTable[2][0]);
            // Entries whose action is unavailable are greyed out: team needs a group member who is
            // not the leader, guild needs a guild, riding needs a group leader. These are the same
            // conditions onSubMenuKey checks before opening those pop-ups with key 4.
            if (category == 3 && i == 1) {
                if (!game.player.inGroup || game.player.groupLeader) {
                    game.graphics.setColor(GameView.colorTable[5][1]);
                }
            } else if (category == 3 && i == 3) {
                if (!game.player.inGroup || !game.player.groupLeader) {
                    game.graphics.setColor(GameView.colorTable[5][1]);
                }
            } else if (category == 3 && i == 2) {
                if (game.player.guildId < 0) {
                    game.graphics.setColor(GameView.colorTable[5][1]);
                }
            }
            // The sub highlight is hidden while kind is 1, the state onSubMenuKey sets when focus
            // returns to the category column. The color is reset afterwards, so a highlighted
            // entry is never drawn grey.
            if (i == subIndex && game.frameScreen.kind != 1) {
                game.drawHighlight(xadd + indexTab + 59 + 4,
                        3 + i * GameView.fontHeight,
                        tabwidth - 6 - 8,
                        GameView.fontHeight - 2,
                        0xea7c01, 0xfcb300);
                game.graphics.setColor(GameView.colorTable[2][0]);
            }
            game.graphics.drawString(subMenus[category][i],
                    xadd + indexTab + 55 + tabwidth / 2,
                    1 + i * GameView.fontHeight, 17);
            if (GameView.pointerEnabled && game.pointerX > 0
                    && game.pointerY > 0) {
                if (GameView.hitTest(game.pointerX, game.pointerY, 1, 1,
                        xadd + indexTab + 59,
                        3 + i * GameView.fontHeight,
                        tabwidth - 6, GameView.fontHeight - 2)) {
                    game.pointerX = 0;
                    game.pointerY = 0;
                    // A tap on the highlighted sub entry sends key 5; any other entry becomes
                    // highlighted and the sub column takes focus.
                    if (i == subIndex) {
                        game.keyPressed(5);
                    } else {
                        game.frameScreen.kind = 2;
                        subIndex = (byte) i;
                    }
                }
            }
            // Decides which pop-up is drawn: the entry that owns it is selected on
            // game.dialog.infoPanel and its condition holds, or kind already names that pop-up.
            // The first match wins, and with touch input kind is set to the pop-up's value so
            // onKeyAction receives it as popupKind.
            if ((game.player.inGroup && !game.player.groupLeader && game.dialog.infoPanel.category == 3 && game.dialog.infoPanel.subIndex == 1) || game.frameScreen.kind == 56) {
                if (GameView.pointerEnabled) {
                    game.frameScreen.kind = 56;
                }
                drawPopupMenu();
            } else if ((game.player.guildId >= 0 && game.dialog.infoPanel.category == 3 && game.dialog.infoPanel.subIndex == 2) || game.frameScreen.kind == 55) {
                if (GameView.pointerEnabled) {
                    game.frameScreen.kind = 55;
                }
                drawPopupMenu();
            } else if ((game.player.inGroup && game.player.groupLeader && game.dialog.infoPanel.category == 3 && game.dialog.infoPanel.subIndex == 3) || game.frameScreen.kind == -99) {
                if (GameView.pointerEnabled) {
                    game.frameScreen.kind = -99;
                }
                drawPopupMenu();
            } else if ((game.dialog.infoPanel.category == 5 && game.dialog.infoPanel.subIndex == 4) || game.frameScreen.kind == -87) {
                if (GameView.pointerEnabled) {
                    game.frameScreen.kind = -87;
                }
                drawPopupMenu();
            } else if ((game.dialog.infoPanel.category == 5 && game.dialog.infoPanel.subIndex == 0 && game.frameScreen.kind == 2) || game.frameScreen.kind == -104) {
                if (GameView.pointerEnabled) {
                    game.frameScreen.kind = -104;
                }
                drawPopupMenu();
            } else if ((game.dialog.infoPanel.category == 5 && game.dialog.infoPanel.subIndex == 1 || game.frameScreen.kind == -94)) {
                if (GameView.pointerEnabled) {
                    game.frameScreen.kind = -94;
                }
                drawPopupMenu();
            }
        }
    }

    /**
     * Handles keys in the sub menu column of the main menu.
     */
    final void onSubMenuKey(int action) {
        // Key codes: 1 and 2 move with wrap-around, 3 and 7 leave, 4 opens only entries that own a
        // pop-up, 5 opens any entry.
        switch (action) {
            case 1:
                subIndex--;
                if (subIndex < 0) {
                    // Wraps within the current category's row of subMenus; for example in category
                    // 1, which has five entries, moving up from 0 gives 4.
                    subIndex = (byte) (subMenus[category].length - 1);
                }
                break;
            case 2:
                subIndex++;
                if (subIndex > (byte) (subMenus[category].length - 1)) {
                    subIndex = 0;
                }
                break;
            case 3:
                // With touch input key 3 is ignored; otherwise it falls through and behaves like
                // key 7.
                if (GameView.pointerEnabled) {
                    break;
                }
                // falls through to leave the sub menu
            case 7:
                subIndex = 0;
                // Kind 1 gives focus back to the category column, and subIndex is reset so the
                // next visit starts at the top.
                game.frameScreen.kind = 1;
                if (GameView.pointerEnabled) {
                    game.frameScreen.clearScene();
                }
                break;
            case 4:
                // Key 4 opens a pop-up entry only when its greying condition in drawMainMenu
                // allows it. The codes equal category * 10 + subIndex, as with key 5; for example
                // category 3 entry 2 gives 32.
                if (category == 3) {
                    if (subIndex == 1 && game.player.inGroup && !game.player.groupLeader) {
                        game.dialog.openMenuEntry((byte) 31);
                    } else if (subIndex == 2 && game.player.guildId >= 0) {
                        game.dialog.openMenuEntry((byte) 32);
                    } else if (subIndex == 3 && game.player.inGroup && game.player.groupLeader) {
                        game.dialog.openMenuEntry((byte) 33);
                    }
                } else if (category == 5) {
                    if (subIndex == 1) {
                        game.dialog.openMenuEntry((byte) 51);
                    } else if (subIndex == 0) {
                        game.dialog.openMenuEntry((byte) 50);
                    } else if (subIndex == 4) {
                        game.dialog.openMenuEntry((byte) 54);
                    }
                }
                break;
            case 5:
                // Every entry is opened by the code category * 10 + subIndex; for example category
                // 4 entry 6 gives 46.
                game.dialog.openMenuEntry((byte) (category * 10 + subIndex));
                break;
            default:
                break;
        }
    }

    /**
     * Handles keys in the category column of the main menu.
     */
    final void onCategoryKey(int action) {
        // The sub highlight returns to the first entry on every key here, whatever the key.
        subIndex = 0;
        switch (action) {
            case 1:
                category--;
                // Wraps over the six categories: moving up from 0 gives 5, and moving down from 5
                // gives 0.
                if (category < 0) {
                    category = (byte) (categoryNames.length - 1);
                }
                break;
            case 2:
                category++;
                if (category == categoryNames.length) {
                    category = 0;
                }
                break;
            case 4:
            case 5:
                // All six categories behave alike: keys 4 and 5 give focus to the sub menu column
                // (kind 2).
                switch (category) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        game.frameScreen.kind = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                game.frameScreen.clearScene();
                break;
            default:
                break;
        }
    }

    /**
     * Handles keys in a slot grid of two columns with six entries each.
     */
    final void onSlotKey(int action) {
        // category serves as the slot index into player.slotEntries. Keys 1 and 2 step through
        // every slot with wrap-around, keys 3 and 4 jump between the two columns, 5 activates the
        // slot, and 6 or 7 close the scene.
        switch (action) {
            case 1:
                category--;
                if (category < 0) {
                    category = (byte) (game.player.slotEntries.length - 1);
                }
                break;
            case 2:
                category++;
                if (category == game.player.slotEntries.length) {
                    category = 0;
                }
                break;
            case 3:
                // Left moves from the right column (6 to 11) to the same row on the left, for
                // example 8 becomes 2; on the left column it does nothing.
                if (category >= 6 && category < 12) {
                    category -= 6;
                }
                break;
            case 4:
                // Right moves from the left column (0 to 5) to the same row on the right, for
                // example 3 becomes 9; on the right column it does nothing.
                if (category >= 0 && category < 6) {
                    category += 6;
                }
                break;
            case 5:
                game.player.activateSlot(category);
                break;
            case 6:
            case 7:
                game.frameScreen.clearScene();
                break;
            default:
                break;
        }
    }

    /**
     * category is the highlighted category, or a flat slot or two-column index in onSlotKey and
     * drawTwoColumnMenu; subIndex is the highlighted entry within subMenus[category].
     */
    public byte category, subIndex;

    /**
     * Six categories; each index matches a row of subMenus and the tens digit of the codes passed
     * to openMenuEntry.
     */
    public static final String[] categoryNames = {
        "\u4eba\u7269",
        "\u7269\u54c1",
        "\u4ea4\u6d41",
        "\u793e\u4f1a",
        "\u5546\u57ce",
        "\u7cfb\u7edf",};
    /**
     * Seven entries, one for each case 0 to 6 handled for pop-up kind 55 in onKeyAction.
     */
    public static final String[] guildMenu = {
        "\u5e2e\u6d3e\u516c\u544a",
        "\u5e2e\u6d3e\u6210\u5458",
        "\u5e2e\u6d3e\u5173\u7cfb",
        "\u5e2e\u6d3e\u91d1\u5e93",
        "\u804c\u4f4d\u59d4\u4efb",
        "\u8bf7\u6c42\u9000\u5e2e",
        "\u5f3a\u5236\u9000\u5e2e",
    };
    /**
     * One row of entries per category, with 6, 5, 6, 6, 8 and 7 entries in order; subIndex wraps
     * within the current row's length.
     */
    private static String[][] subMenus = {

        {
            "\u4eba\u7269\u5c5e\u6027", // CHARACTER_INFO
            "\u95e8\u6d3e\u6b66\u529f", // MARTIAL_ARTS
            "\u5947\u7ecf\u516b\u8109", // ACUPOINTS
            "\u88c5\u5907\u4fe1\u606f", // EQUIPMENT
            "\u4efb\u52a1\u4fe1\u606f", // TASKS
            "P K\u6a21\u5f0f" // PK
        },

        {
            "\u80cc\u5305\u884c\u56ca", // BAGS
            "\u6446\u644a\u51fa\u552e", // STALL
            "\u88c5\u5907\u6253\u9020", // EQUIPMENT_FORGE
            "\u4e16\u754c\u5730\u56fe", // WORLD_MAP
            "\u5bfb\u8def\u53f8\u5357" // NAVIGATION
        },
        {

                "\u6211\u8981\u53d1\u8a00",
                "\u804a\u5929\u8bb0\u5f55",
                "\u597d\u53cb\u5217\u8868", // FRIENDS
                "\u5c4f\u853d\u5217\u8868", // EXCLUDE
                "\u6c5f\u6e56\u6d3b\u52a8",
                "\u6c5f\u6e56\u5e03\u544a"
        },
        {

                "\u9644\u8fd1\u73a9\u5bb6",
                "\u961f\u4f0d\u6210\u5458", // TEAM_MATES
                "\u5e2e\u6d3e\u76f8\u5173",
                "\u9a91\u4e58\u76f8\u5173",
                "\u6c5f\u6e56\u6392\u884c", // GLOBAL_RANKINGS
                "\u8bf7\u6c42\u5217\u8868" // REQUESTS
        },
        {

                "\u5151\u6362\u5143\u5b9d", // REDEEM_GOLD
                "\u5947\u73cd\u5f02\u5b9d", // NICHE_ITEMS
                "\u65f6\u88c5\u5546\u57ce", // FASHION_SHOP
                "\u67e5\u8be2\u4e2d\u5fc3",
                "\u968f\u8eab\u5546\u5e97", // SHOP
                "\u968f\u8eab\u90ae\u7bb1", // Mailboxes
                "\u968f\u8eab\u4ed3\u5e93", // CARRIABLE_STORAGE
                "\u5e08\u95e8\u4f20\u9001"
        },
        {

                "\u6e38\u620f\u8bbe\u7f6e", // SETTINGS
                "\u5feb\u6377\u914d\u7f6e", // SHORTCUTS
                "\u5361\u56fe\u590d\u4f4d", // Unsticking
                "\u8054\u7cfb\u5ba2\u670d", // CUSTOMER_SERVICE
                "\u73a9\u5bb6\u63a8\u8350", // RECOMMENDATIONS
                "\u6e38\u620f\u5e2e\u52a9", // HELP
                "\u9000\u51fa\u6e38\u620f" // EXIT_GAME
        },

    };
    /**
     * Two entries, handled as cases 0 and 1 for pop-up kind -87.
     */
    private static String[] recommendMenu = {
        "\u7acb\u523b\u63a8\u8350",
        "\u529f\u80fd\u4ecb\u7ecd"
    };

    /**
     * Two entries for pop-up kind 56: the member list and the second team action.
     */
    public static final String[] teamMenu = {
        "\u6210\u5458", // MEMBERS
        "\u9000\u961f"
    };

    /**
     * Four entries whose indices 0 to 3 are passed to SettingsPage.loadPage.
     */
    public final static String[] settingsMenu = {
        "\u7efc\u5408\u8bbe\u7f6e", // GENERAL
        "\u753b\u9762\u8bbe\u7f6e", // SCREEN
        "\u6d41\u91cf\u8bbe\u7f6e", // TRAFFIC
        "\u804a\u5929\u8bbe\u7f6e",};// CHAT
    /**
     * Four entries whose indices 0 to 3 become requests 132 to 135.
     */
    public final static String[] shortcutMenu = {
        "\u5feb\u6377\u680f1", // ROW_1
        "\u5feb\u6377\u680f2", // ROW_2
        "\u53f3\u5feb\u6377\u680f", // RIGHT_COLUMN
        "\u5176\u4ed6\u5feb\u6377"
    };
    public final static String[] shopMenu = {
        "\u4e70\u5165\u7269\u54c1", // BUY
        "\u5356\u51fa\u7269\u54c1", // SELL
        "\u4fee\u7406\u88c5\u5907", // REPAIR_EQUIPMENT
        "\u533a\u57df\u4f20\u9001"
    };
    private GameView game;

    /**
     * Entries shown by drawScrollList; must be non-null before it draws.
     */
    String[] listItems = null;

    /**
     * Per cell bit field, 0 for an empty cell. Bit 0 marks the player's cell, bits 1 to 4 add link
     * lines around the cell, and bits 5 to 7 hold an exit direction from 1 to 4 that drawMap draws
     * to the screen edge.
     */
    byte[][] mapCells;

    /**
     * Region kind per cell; drawMap gives kinds 1 to 6 their own fill colors, and only kinds 1 and
     * 2 can be travelled to.
     */
    private byte[][] cellTypes;

    /**
     * Map id per region cell; compared with game.currentMap and sent as the destination of a walk
     * request.
     */
    int[][] cellIds;

    /**
     * Cell labels shown in the selection bubble; for item grids they come from
     * PlayerCharacter.getItemName.
     */
    String[][] cellNames;

    String[][] cellDescriptions;

    /**
     * Item code per cell. moveGridCursor skips cells whose code is negative, and the findXByCode
     * lookups search it.
     */
    short[][] gridCodes;

    byte[][] gridFlags;

    int[][] gridValues;

    short[][] gridCosts;

    short[][] gridLevels;

    byte[][] gridMarks;

    /**
     * Target set by requestTarget and -1 until then; the travel branch of onMapKey runs only once
     * it is 0 or more.
     */
    private int targetId = -1;

    /**
     * Last status passed to sendStatus.
     */
    public byte status;

    /**
     * Set by readRegionInfo so that the next drawMap moves the cursor onto the cell with bit 0
     * set, then cleared there.
     */
    private boolean cursorToPlayer;
    /**
     * Shared by all instances and replaced by readRegionInfo; drawMap shows it as the header
     * bubble.
     */
    private static String regionTitle = "\u5f17\u5c3c"
            + "\u65af\u5927\u9646\u4e1c\u90e8";

    // Moves the grid cursor in the given direction to the next cell
    // whose code is not negative; stays put when there is none.
    final void moveGridCursor(int direction) {
        // Unlike onMapKey, this does not wrap: directions 1 to 4 (up, down, left, right) scan
        // toward the grid edge and stop at the first code of 0 or more. Example: moving up from
        // row 3 where row 2 holds -1 and row 1 holds 5 lands on row 1. Vertical moves assume every
        // row is long enough for cursorCol.
        int nextRow;
        int nextCol;
        switch (direction) {
            case 1:
                nextRow = cursorRow;
                while (nextRow > 0) {
                    nextRow--;
                    if (gridCodes[nextRow][cursorCol] >= 0) {
                        cursorRow = (byte) nextRow;

                        break;
                    }
                }

                break;
            case 2:
                nextRow = cursorRow;
                while (nextRow < gridCodes.length - 1) {
                    nextRow++;
                    if (gridCodes[nextRow][cursorCol] >= 0) {
                        cursorRow = (byte) nextRow;
                        break;
                    }
                }
                break;
            case 3:
                nextCol = cursorCol;
                while (nextCol > 0) {
                    nextCol--;
                    if (gridCodes[cursorRow][nextCol] >= 0) {
                        cursorCol = (byte) nextCol;
                        break;
                    }
                }
                break;
            case 4:
                nextCol = cursorCol;
                while (nextCol < gridCodes[cursorRow].length - 1) {
                    nextCol++;
                    if (gridCodes[cursorRow][nextCol] >= 0) {
                        cursorCol = (byte) nextCol;
                        break;
                    }
                }
                break;
        }
    }

    // Returns the flag of the cell holding the given code, or -1.
    final byte findFlagByCode(short n) {
        // Scans row by row and returns the first match, so with duplicate codes the earliest cell
        // wins. It relies on gridCodes having gridFlags' shape, which readMapData gives them when
        // loading an item grid.
        for (byte j = 0; j < gridFlags.length; j++) {
            for (byte k = 0; k < gridFlags[j].length; k++) {
                if (n == gridCodes[j][k]) {
                    return gridFlags[j][k];
                }
            }
        }
        return -1;
    }

    // Returns the level of the cell holding the given code, or -1.
    final short findLevelByCode(short n) {
        for (byte j = 0; j < gridFlags.length; j++) {
            for (byte k = 0; k < gridFlags[j].length; k++) {
                if (n == gridCodes[j][k]) {
                    return gridLevels[j][k];
                }
            }
        }
        return -1;
    }

    // Returns the value of the cell holding the given code, or -1.
    final short findValueByCode(short n) {
        // The stored int value is narrowed to short; a stored -1 cannot be told apart from the
        // not-found result.
        for (byte j = 0; j < gridFlags.length; j++) {
            for (byte k = 0; k < gridFlags[j].length; k++) {
                if (n == gridCodes[j][k]) {
                    return (short) gridValues[j][k];
                }
            }
        }
        return -1;
    }

    // Returns the cost of the cell holding the given code, or -1.
    final short findCostByCode(short n) {
        for (byte j = 0; j < gridFlags.length; j++) {
            for (byte k = 0; k < gridFlags[j].length; k++) {
                if (n == gridCodes[j][k]) {
                    return gridCosts[j][k];
                }
            }
        }
        return -1;
    }

    /**
     * Handles key actions on the world map. Moves the cursor in four
     * directions, travels or teleports to the selected cell, or leaves
     * the map.
     */
    final void onMapKey(int keyCode) {
        // Any map key restarts the 20-frame countdown for the cell name bubble.
        selected = 20;
        switch (keyCode) {
            case 3:
            case 4:
            case 1:
            case 2: // Move the map cursor, skipping empty cells

                int value = keyCode;
                byte index = 0;

                MenuPanel _me = this;
                switch (value) {
                    case 3:// Move the map cursor left and skip empty cells

                        // Steps left with wrap-around until a non-empty cell; at most one full row
                        // is tried. Example: row length 5, cursor at 1, only cells 0 and 4 filled:
                        // one step gives 0. In a row with no filled cell the cursor ends where it
                        // started.
                        for (index = 0; index < _me.mapCells[_me.cursorRow].length; index++) {
                            _me.cursorCol--;
                            if (_me.cursorCol < 0) {
                                _me.cursorCol = (byte) (_me.mapCells[_me.cursorRow].length - 1);
                            }
                            if (_me.mapCells[_me.cursorRow][_me.cursorCol] != 0) {
                                break;
                            }
                        }

                        break;
                    case 4:// Move the map cursor right and skip empty cells

                        for (index = 0; index < _me.mapCells[_me.cursorRow].length; index++) {
                            _me.cursorCol++;
                            if (_me.cursorCol > _me.mapCells[_me.cursorRow].length - 1) {
                                _me.cursorCol = 0;
                            }
                            if (_me.mapCells[_me.cursorRow][_me.cursorCol] != 0) {
                                break;
                            }
                        }

                        break;
                    case 1:// Move the map cursor upward and skip empty cells

                        // Vertical moves scan the current column with wrap-around, at most one
                        // step per row.
                        for (index = 0; index < _me.mapCells.length; index++) {
                            _me.cursorRow--;
                            if (_me.cursorRow < 0) {
                                _me.cursorRow = (byte) (_me.mapCells.length - 1);
                            }
                            if (_me.mapCells[_me.cursorRow][_me.cursorCol] != 0) {
                                break;
                            }
                        }

                        break;
                    case 2:// Move the map cursor downward and skip empty cells

                        for (index = 0; index < _me.mapCells.length; index++) {
                            _me.cursorRow++;
                            if (_me.cursorRow > _me.mapCells.length - 1) {
                                _me.cursorRow = 0;
                            }
                            if (_me.mapCells[_me.cursorRow][_me.cursorCol] != 0) {
                                break;
                            }
                        }

                        break;
                }
                break;
            case 5:// Travel or teleport to the selected cell

                // Travelling or teleporting needs a target set by requestTarget; in flight mode it
                // also needs an item panel holding a positive item id. Otherwise the walk branch
                // further down is tried.
                if (targetId >= 0
                        && (!flightMode || (game.dialog.itemPanel != null
                        && game.dialog.itemPanel.itemId > 0))) {
                    // Refused with an explanation when the cell is the current map, or its type is
                    // not allowed: type 1 only, or types 1 and 2 in flight mode.
                    if (game.currentMap == cellIds[cursorRow][cursorCol] || (cellTypes[cursorRow][cursorCol] != 1 && !(flightMode && cellTypes[cursorRow][cursorCol] == 2))) {
                        String string;
                        if (flightMode) {
                            string = "{\u98de\u884c\u7b26}\u53ef\u4ee5\u5c06\u4f60\u4f20\u9001\u81f3\u5b89\u5168\u533a\u57df(\u4e16\u754c\u5730\u56fe->{\u7eff\u8272\u533a\u57df})\u6216\u5e38\u89c4\u91ce\u5916\u533a\u57df(\u4e16\u754c\u5730\u56fe->{\u84dd\u8272\u533a\u57df}).";
                        } else {
                            string = "{\u533a\u57df\u4f20\u9001}\u53ea\u80fd\u5c06\u4f60\u4f20\u9001\u81f3\u5b89\u5168\u533a\u57df(\u4e16\u754c\u5730\u56fe->{\u7eff\u8272\u533a\u57df}).(\u4e3b\u83dc\u5355->\u5546\u57ce->{\u98de\u884c\u7b26}\u5177\u5907\u66f4\u5f3a\u80fd\u529b,\u53ef\u4f20\u9001\u81f3{\u4efb\u610f}\u975e\u526f\u672c\u533a\u57df)";
                        }

                        game.frameScreen.showMessage(string, (byte) 0);
                        break;
                    }

                    // Flight mode casts the held item with mode 80 or 17 depending on useAltMode,
                    // then drops both map image flags, marks the banner and map message as pending
                    // and clears the frame state before setting the result state.
                    if (flightMode) {
                        if (game.dialog.itemPanel.useAltMode) {
                            game.frameScreen.sendSkillCast(game.dialog.itemPanel.itemId, (byte) 0, (byte) 80,
                                    (byte) 0, false);
                        } else {
                            game.frameScreen.sendSkillCast(game.dialog.itemPanel.itemId, (byte) 0, (byte) 17,
                                    (byte) 0, false);
                        }
                        game.frameScreen.mapImageBundled = false;
                        game.frameScreen.mapImageStored = false;
                        game.bannerPending = true;
                        game.frameScreen.clearState();
                        game.mapMessagePending = true;
                        game.frameScreen.setResultState(false);
                        break;
                    }
                    // Outside flight mode the scene switches to kind 5 and enters the cell's map
                    // by id; enterAtWarp is set after enterMap is called.
                    game.frameScreen.kind = 5;

                    int num = cellIds[cursorRow][cursorCol];
                    game.frameScreen.sceneId = num;

                    game.frameScreen.enterMap(0);
                    game.frameScreen.enterAtWarp = true;
                } else if (game.currentMap != cellIds[cursorRow][cursorCol]
                        && (cellTypes[cursorRow][cursorCol] == 1 || cellTypes[cursorRow][cursorCol] == 2)) {
                    try {
                        // Ask the server to walk to the selected cell.
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        DataOutputStream packet;
                        packet = new DataOutputStream(bo);
                        // Walk packet: short 1005, byte -10, the current map, the player's tile
                        // index, -1 and the destination map id; writeShort keeps only the low 16
                        // bits of each int.
                        packet.writeShort(1005);
                        packet.writeByte(-10);
                        packet.writeShort(game.currentMap);
                        // Tile index is row * tilesPerRow + column at the player's lower edge.
                        // Example: posY 100, frameHeight 32, tileHeight 16 give row 8; posX 50,
                        // tileWidth 16 give column 3; with 20 tiles per row the index is 163.
                        packet.writeShort(((game.player.posY + PlayerCharacter.frameHeight) / GameScreen.tileHeight)
                                * game.frameScreen.tilesPerRow + (game.player.posX / GameScreen.tileWidth));
                        packet.writeShort(-1);
                        packet.writeShort(cellIds[cursorRow][cursorCol]);

                        PacketSender.sendPacket(bo.toByteArray());
                        packet.close();
                    } catch (Exception e) {
                    }

                    game.frameScreen.setResultState(true);
                }
                break;
            case 7: // Closes the map or returns to the previous screen.
                // Key 7 leaves flight mode through closeWorldMap(1) and returns early, so canWarp
                // is not consulted.
                if (flightMode) {
                    game.dialog.closeWorldMap(1);
                    return;
                }
                if (canWarp) {
                    game.dialog.closeWorldMap(0);
                } else {
                    clearMapData();
                    game.frameScreen.clearScene();
                }
                break;
        }
    }

    /**
     * Resets the cursor and selection and drops every grid array; drawMap, onMapKey and the
     * lookups must not run again until readMapData fills them. targetId and the mode flags keep
     * their values.
     */
    final void clearMapData() {
        cursorCol = 0;
        cursorRow = 0;
        selected = 0;
        mapCells = null;
        cellTypes = null;
        cellIds = null;
        cellNames = null;
        gridCodes = null;
        cellDescriptions = null;
        gridFlags = null;
        gridValues = null;
        gridCosts = null;
        gridLevels = null;
        gridMarks = null;
    }

    /**
     * Sends a short 2008 with the id; targetId is stored even if sending threw, since the
     * exception is swallowed.
     */
    final void requestTarget(int n) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream packet;
            packet = new DataOutputStream(bo);
            packet.writeShort(2008);
            packet.writeInt(n);
            PacketSender.sendPacket(bo.toByteArray());
            packet.close();
        } catch (Exception e) {
        }

        targetId = n;
    }

    final void sendStatus(byte status) {
        try {

            // The field is updated before the packet is built, so it holds the new status even if
            // the send fails.
            this.status = status;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream packet;
            packet = new DataOutputStream(bo);
            packet.writeShort(2011);

            packet.writeByte(this.status);
            PacketSender.sendPacket(bo.toByteArray());
            packet.close();
        } catch (Exception e) {
        }
    }

    /**
     * Parses the map grid from the stream. Type 0 reads region cells
     * (ids, names, types); other types read item cells (codes, names,
     * flags, levels, values and costs).
     */
    protected final void readMapData(DataInputStream pkg, byte type) {
        try {
            // Dimensions are signed bytes; a negative count throws when the arrays are created,
            // and the catch below only prints the stack trace, leaving the previous arrays in
            // place.
            byte row_count = pkg.readByte();
            byte col_count = pkg.readByte();

            cellIds = new int[row_count][col_count];
            mapCells = new byte[row_count][col_count];
            cellTypes = new byte[row_count][col_count];
            cellNames = new String[row_count][col_count];

            // The item arrays are created only for type 1; type 0 keeps whatever item arrays were
            // there before.
            if (type == 1) {

                gridCodes = new short[row_count][col_count];
                gridFlags = new byte[row_count][col_count];

                gridMarks = new byte[row_count][col_count];
                cellDescriptions = new String[row_count][col_count];
                gridValues = new int[row_count][col_count];
                gridCosts = new short[row_count][col_count];
                gridLevels = new short[row_count][col_count];
            }

            // The per cell layout must match the sender exactly: a flag byte, then for type 0 an
            // int id, a UTF name and a type byte; otherwise a short code, a UTF description, a
            // flag byte, a short level, an int value and a short cost.
            for (byte k = 0; k < row_count; k++) {
                for (byte j = 0; j < col_count; j++) {
                    mapCells[k][j] = pkg.readByte();
                    if (type == 0) {
                        cellIds[k][j] = pkg.readInt();
                        cellNames[k][j] = pkg.readUTF();

                        cellTypes[k][j] = pkg.readByte();
                    } else {
                        gridCodes[k][j] = pkg.readShort();
                        cellDescriptions[k][j] = pkg.readUTF();
                        gridFlags[k][j] = pkg.readByte();

                        gridLevels[k][j] = pkg.readShort();
                        gridValues[k][j] = pkg.readInt();
                        gridCosts[k][j] = pkg.readShort();
                        gridMarks[k][j] = 0;
                        // A name is looked up only for a non-empty cell or a nonzero code, so
                        // cells with both zero keep a null name.
                        if (mapCells[k][j] != 0 || gridCodes[k][j] != 0) {
                            cellNames[k][j] = PlayerCharacter.getItemName(gridCodes[k][j]);
                        }

                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void readRegionInfo(DataInputStream pkg) {
        try {
            // The title comes before the grid. After the grid is read, cursorToPlayer makes the next
            // drawMap snap the cursor to the player's cell.
            regionTitle = pkg.readUTF();
            // Region grids are parsed as type 0; kind 3 then switches to the map screen, and
            // selected = 20 shows the first cell name for 20 frames.
            readMapData(pkg, (byte) 0);
            cursorToPlayer = true;
            selected = 20;
            game.frameScreen.kind = 3;
        } catch (Exception e) {
        }

    }

    /**
     * Draws one cell at baseX + cellSize * col and baseY + cellSize * row with side halfCell and
     * color value 2. Example: baseX 10, col 3 and cellSize 15 give x 55.
     */
    public final void drawSegment(int screen, int baseX, int col, int ystart, int baseY,
            int row, int flag) {
        int ystart_x = 0;
        int ystart_y = 0;
        int startX = ystart_x + baseX;
        int startY = ystart_y + baseY;
        int cellX = startX + cellSize * col;
        int cellY = startY + cellSize * row;
        drawCell(cellX, cellY, halfCell, 2);
    }

    /**
     * Joins the centers of two cells (origin plus halfCell / 2) with three segments: vertical to
     * the midpoint height, horizontal, then vertical to the end. Each segment is drawn as three
     * lines offset diagonally by 0, 1 and 2 pixels in dark, dark and light. An arrowhead near the
     * start, with a light copy under a dark one offset by a pixel, follows the direction chosen
     * below.
     */
    public final void drawConnector(int screen, int baseX, int col1, int row1, int ystart, int baseY, int col2,
            int row2) {
        int ystart_x = 0;
        int ystart_y = 0;
        int sx = baseX + ystart_x + cellSize * col1 + halfCell / 2;
        int sy = baseY + ystart_y + cellSize * row1 + halfCell / 2;
        int ex = baseX + ystart_x + cellSize * col2 + halfCell / 2;
        int ey = baseY + ystart_y + cellSize * row2 + halfCell / 2;
        int x0 = sx;
        // Midpoint height between the two centers. Example: sy 20 and ey 50 give 20 + 15 = 35.
        int y0 = (sy < ey ? sy : ey) + Math.abs(sy - ey) / 2;
        int x1 = ex;
        game.graphics.setColor(0x4C4840);
        game.graphics.drawLine(sx, sy, x0, y0);
        game.graphics.drawLine(sx + 1, sy + 1, x0 + 1, y0 + 1);
        game.graphics.setColor(0xCBC9B8);
        game.graphics.drawLine(sx + 2, sy + 2, x0 + 2, y0 + 2);
        game.graphics.setColor(0x4C4840);
        game.graphics.drawLine(ex, ey, x1, y0);
        game.graphics.drawLine(ex + 1, ey + 1, x1 + 1, y0 + 1);
        game.graphics.setColor(0xCBC9B8);
        game.graphics.drawLine(ex + 2, ey + 2, x1 + 2, y0 + 2);
        game.graphics.setColor(0x4C4840);
        game.graphics.drawLine(x1, y0, x0, y0);
        game.graphics.drawLine(x1 + 1, y0 + 1, x0 + 1, y0 + 1);
        game.graphics.setColor(0xCBC9B8);
        game.graphics.drawLine(x1 + 2, y0 + 2, x0 + 2, y0 + 2);

        // Same column: the triangle sits 10 pixels above the start, with its apex lowest and its
        // base 5 pixels above the apex.
        if (sx == ex) {
            // upward arrow
            int x3 = sx;
            int y3 = sy - 7 - 3;
            game.graphics.setColor(0xCBC9B8);
            game.graphics.fillTriangle(x3 + 1, y3 + 1, x3 + 1 - 3, y3 + 1 - 5, x3 + 1 + 3,
                    y3 + 1 - 5);
            game.graphics.setColor(0x4C4840);
            game.graphics.fillTriangle(x3 + 2, y3 + 2, x3 + 2 - 3, y3 + 2 - 5, x3 + 2 + 3,
                    y3 + 2 - 5);
        } else if (sx > ex) {
            // left arrow
            int x3 = sx - 7 - 3;
            int y3 = sy;
            game.graphics.setColor(0xCBC9B8);
            game.graphics.fillTriangle(x3 + 1, y3 + 1, x3 + 1 - 5, y3 + 1 - 3, x3 + 1 - 5,
                    y3 + 1 + 3);
            game.graphics.setColor(0x4C4840);
            game.graphics.fillTriangle(x3 + 2, y3 + 2, x3 + 2 - 5, y3 + 2 - 3, x3 + 2 - 5,
                    y3 + 2 + 3);
        } else if (sx < ex) {
            // right arrow
            int x3 = sx + 7 - 0;
            int y3 = sy;
            game.graphics.setColor(0xCBC9B8);
            game.graphics.fillTriangle(x3 + 1, y3 + 1, x3 + 1 + 5, y3 + 1 - 3, x3 + 1 + 5,
                    y3 + 1 + 3);
            game.graphics.setColor(0x4C4840);
            game.graphics.fillTriangle(x3 + 2, y3 + 2, x3 + 2 + 5, y3 + 2 - 3, x3 + 2 + 5,
                    y3 + 2 + 3);
        }
    }

    /**
     * Draws the map overlay with cells, their connections, the region
     * name header and the automatic pathfinding hint.
     */
    public final void drawMap() {
        // Counts down the name bubble timer set by key handling, readRegionInfo and taps.
        if (selected > 0) selected--;
        // Cell pitch is the largest that fits both ways. Example on a 240 by 320 screen with 8
        // rows and 10 columns: min(315 / 8, 235 / 10) = min(39, 23) = 23, so halfCell is 11. Needs
        // at least one row.
        cellSize = (byte) Math.min((GameView.screenHeight - 5) / mapCells.length,
                ((GameView.screenWidth - 5) / mapCells[0].length));
        halfCell = (byte) (cellSize / 2);

        // cols and rows hold the pixel origin of the grid, not counts: it is centred horizontally
        // and placed against the bottom. Continuing the example: x = (240 - 207 - 11) / 2 = 11 and
        // y = 320 - 161 - 11 - 6 = 142.
        int cols = (GameView.screenWidth - cellSize * (mapCells[0].length - 1) - halfCell) / 2;
        int rows = GameView.screenHeight - cellSize * (mapCells.length - 1) - halfCell - 6;

        game.drawFrame((byte) 15, 0, 0, GameView.screenWidth, GameView.screenHeight - 1, true);

        for (byte j = 0; j < mapCells.length; j++) {
            for (byte i = 0; i < mapCells[j].length; i++) {
                byte flag = mapCells[j][i];
                // Bits 5 to 7 give the exit direction; masking with 7 drops the sign bits of the
                // byte.
                int type_id = (flag >> 5) & 7; // exit direction
                if (flag != 0) {
                    int colorMode = 0x181B1E;
                    // The player's cell shows its type color only when (frameCounter / 2) % 3 is
                    // nonzero and stays dark otherwise, which makes it blink.
                    if ((flag & 1) == 1) {
                        // The player's current cell blinks.
                        if ((GameScreen.frameCounter / 2 % 3) != 0) {
                            switch (cellTypes[j][i]) {
                                case 1:
                                    colorMode = 0x5BBD2B;
                                    break;
                                case 2:
                                    colorMode = 0x0044AA;
                                    break;
                                case 3:
                                    colorMode = 0xDF0029;
                                    break;
                                case 4:
                                    colorMode = 0xFF00FF;
                                    break;
                                case 5:
                                    colorMode = 0xFF7200;

                                    break;
                                case 6:
                                    colorMode = 0xFF0000;
                                    break;
                            }
                        }
                        // After readRegionInfo the cursor snaps once to the player's cell.
                        if (cursorToPlayer) {
                            cursorCol = i;
                            cursorRow = j;
                            cursorToPlayer = false;
                        }
                    } else if (cellTypes[j][i] != 0) {
                        switch (cellTypes[j][i]) {
                            case 1:
                                colorMode = 0x5BBD2B;
                                break;
                            case 2:
                                colorMode = 0x0044AA;
                                break;
                            case 3:
                                colorMode = 0xDF0029;
                                break;
                            case 4:
                                colorMode = 0xFF00FF;
                                break;
                            case 5:
                                colorMode = 0xFF7200;

                                break;
                            case 6:
                                colorMode = 0xFF0000;
                                break;
                        }
                    }
                    {
                        // Each cell square has side halfCell at origin + cellSize * index; link
                        // lines run through the gap of cellSize - halfCell pixels.
                        drawCell(cols + cellSize * i, rows + cellSize * j, halfCell, colorMode);

                        // Bit 1 draws a vertical line from the top edge of the cell up through the
                        // gap.
                        if (((flag >> 1) & 1) == 1) {
                            drawEdge(cols + cellSize * i + halfCell / 2, rows + cellSize * j, cols
                                    + cellSize * i + halfCell / 2, rows
                                    + cellSize * j - (cellSize - halfCell), 0);
                        }
                        // Bit 4 draws a horizontal line through the gap to the left of the cell.
                        if (((flag >> 4) & 1) == 1) {
                            drawEdge(cols + cellSize * i - (cellSize - halfCell), rows + cellSize
                                    * j + halfCell / 2, cols + cellSize * i, rows + cellSize * j
                                    + halfCell / 2, 0);
                        }
                        if (((flag >> 3) & 1) == 1) {
                            drawEdge(cols + cellSize * i + halfCell / 2, rows + cellSize * j
                                    + cellSize, cols + cellSize * i + halfCell / 2, (true) ? rows
                                    + cellSize * j + (cellSize - halfCell) : 0, 0);
                        }
                        if (((flag >> 2) & 1) == 1) {
                            drawEdge(((flag >> 4) & 1) == 1 ? cols + cellSize * i
                                    + (cellSize - halfCell) : 0, rows + cellSize * j
                                    + halfCell / 2 + halfCell, cols + cellSize * i, rows
                                    + cellSize * j + halfCell / 2, 0);
                        }
                        // Exit directions 1 to 4 draw a line from the cell to the top, right,
                        // bottom or left screen edge.
                        switch (type_id) {
                            case 1:
                                drawEdge(cols + cellSize * i + halfCell / 2, rows + cellSize * j,
                                        cols + cellSize * i + halfCell / 2, 0, 0);
                                break;
                            case 2:
                                drawEdge(cols + cellSize * i + halfCell, rows + cellSize * j
                                        + halfCell / 2, GameView.screenWidth, rows + cellSize * j
                                        + halfCell / 2, 0);
                                break;
                            case 3:
                                drawEdge(cols + cellSize * i + halfCell / 2, rows + cellSize * j
                                        + halfCell, cols + cellSize * i + halfCell / 2,
                                        GameView.screenHeight, 0);
                                break;
                            case 4:
                                drawEdge(cols + cellSize * i, rows + cellSize * j + halfCell / 2, 0,
                                        rows + cellSize * j + halfCell / 2, 0);
                                break;
                        }
                    }
                    // Only non-empty cells are hit-tested. A tap on the cursor cell sends key 5; a
                    // tap on another cell moves the cursor there and restarts the name countdown.
                    if (GameView.pointerEnabled && game.pointerX > 0
                            && game.pointerY > 0) {
                        if (GameView.hitTest(game.pointerX, game.pointerY,
                                1,
                                1,
                                cols + cellSize * i, rows + cellSize * j,
                                halfCell, halfCell)) {
                            game.pointerX = 0;
                            game.pointerY = 0;
                            if (cursorCol == i && cursorRow == j) {
                                game.keyPressed(5);
                            } else {// selected cell
                                selected = 20;
                                cursorCol = i;
                                cursorRow = j;
                            }
                        }
                    }
                }
            }
        }
        game.graphics.setColor(0xffff00);
        // The cursor frame pulses: (frameCounter / 3) % 2 switches between 0 and 1 and shrinks the
        // rectangle by one pixel on each side. It is drawn only over a non-empty cell.
        if (mapCells[cursorRow][cursorCol] != 0) {
            game.graphics.drawRect(cols + cellSize * cursorCol + ((GameScreen.frameCounter / 3) % 2),
                    rows + cellSize * cursorRow + ((GameScreen.frameCounter / 3) % 2), halfCell
                    - (((GameScreen.frameCounter / 3) % 2) << 1), halfCell
                    - (((GameScreen.frameCounter / 3) % 2) << 1));
            if (selected > 0) {

                // The bubble goes below the cursor cell, or 20 pixels above the cell's top when
                // that spot would fall within 40 pixels of the screen bottom.
                String message = cellNames[cursorRow][cursorCol];

                // name of the selected cell
                game.dialog.showBubble(-1000, (GameView.screenHeight - 40 < rows + cellSize * cursorRow
                        + 2 + halfCell ? rows + cellSize * cursorRow - 40 + 20 : rows
                        + cellSize * cursorRow + 2 + halfCell), game.showTextPanel(message,
                        (GameView.screenWidth - 5 - 5), true), 150, (byte) 0);

            }
        }
        // region-title
        game.dialog.showBubble(-1000, 1, game.showTextPanel(regionTitle,
                (GameView.screenWidth - 5 - 5), true), regionTitle.length() * 20, (byte) 0);
        // The auto-walk hint shows only outside flight mode; like the region title it passes 20
        // per character as the fourth argument.
        if (!flightMode) {
            // Press the confirm key to walk to the destination automatically.
            String msg = "\u6309\u786e\u8ba4\u952e\u53ef\u81ea\u52a8"
                    + "\u884c\u8d70\u81f3\u76ee\u7684\u5730.";
            game.dialog.showBubble(-1000, (GameView.screenHeight
                    - GameView.fontHeight - 2), game.showTextPanel(msg,
                    (GameView.screenWidth - 5 - 5), true), msg.length() * 20, (byte) 0);
        }
    }

    // Draws a three pixel wide horizontal or vertical connection line.
    private void drawEdge(int baseX, int baseY, int endX, int endY, int cellSize) {
        // Draws three one-pixel lines offset across the line's direction: i = 0 gives the dark
        // color, i = 1 gives 0 (black) and i = 2 the light color. Only purely vertical or
        // horizontal edges are drawn; any other pair of points draws nothing, and the last
        // parameter does not affect the drawing.
        for (int i = 0; i < 3; i++) {
            game.graphics.setColor(Math.abs(i - 1) * (i == 0 ? (0x4C4840) : (0xCBC9B8)));
            if (baseX == endX) {
                game.graphics.drawLine(baseX + i, baseY, endX + i, endY);
            } else if (baseY == endY) {
                game.graphics.drawLine(baseX, baseY + i, endX, endY + i);
            }
        }
    }

    /**
     * Draws a dark outline of side size, then a light line over its bottom edge, fills the inside
     * with color and finally a near-black inner outline around that fill.
     */
    public final void drawCell(int posX, int posY, int size, int color) {
        game.graphics.setColor(0x4C4840);
        game.graphics.drawRect(posX, posY, size, size);
        game.graphics.setColor(0xCBC9B8);
        game.graphics.drawLine(posX, posY + size, posX + size, posY + size);
        game.graphics.setColor(color);
        game.graphics.fillRect(posX + 1, posY + 1, size - 2, size - 2);
        game.graphics.setColor(0x020100);
        game.graphics.drawRect(posX + 1, posY + 1, size - 2, size - 2);
    }
}
