/**
 * Shows and edits four pages of game options, where each row picks one option index from a fixed
 * set, and writes the chosen indexes back into public static fields that the rest of the game
 * reads. loadPage copies one page's static fields into the shared working array settingValues.
 * handleKeyAction then moves the cursor and steps values, and key codes 5 or 6 copy the array
 * back, save it and send it. On pages 1 and 2, row 0 is a preset, and syncDependentSettings keeps
 * it consistent with the detail rows after loading and after each key-driven value change.
 * drawPage draws the rows and a scrolling tip for the chosen option, and needs loadPage to have
 * run first so that settingValues is filled.
 */
public final class SettingsPage {
    /**
     * Cursor row on the open page, from 0 to itemCount - 1. It belongs to each instance, unlike
     * the count and working array below, which are static and so shared by every SettingsPage.
     */
    private byte selected = 0;
    /**
     * Row count of the open page, taken from labelTable in loadPage; the up and down moves wrap
     * around it.
     */
    private static byte itemCount = 0;
    /**
     * Working copy of the open page's option indexes, one per row. Edits stay here until key code
     * 5 or 6 copies them into the static fields, so leaving with code 7 leaves the static fields
     * unchanged.
     */
    private static byte[] settingValues = null;
    /**
     * Row labels per page. Row r of page p lines up with choiceTable[p][r] and tipTable[p][r], so
     * the three tables must keep equal row counts, because drawPage indexes all of them with the
     * same cursor.
     */
    private static String[][] labelTable = {{"角色名称显示", "PK模式显示", "公会名称显示", "自动行走开关", "朝向提示开关", "请求接受方式", "怪物信息显示", "NPC名称显示", "小地图显示", "信息滚动速度", "战斗辅助线", "界面配色", "速度检测开关", "音乐设置", "音效设置"}, {"推荐配置", "装备显示", "个性颜色显示", "武功效果显示", "辅助特效显示", "玩家显示数量", "NPC形象显示", "怪物形象显示", "坐骑显示", "动态效果开关"}, {"推荐配置", "建筑形象显示", "信息接受速度", "接收聊天信息", "玩家显示数量", "NPC形象显示", "怪物形象显示"}, {"世界信息显示", "私聊信息显示", "队伍信息显示", "帮派信息显示", "门派信息显示", "系统信息显示"}};
    /**
     * Option labels per page and row. A row's length is its option count, which caps the increment
     * step and sets the column width in drawOptions. On pages 1 and 2, row 0 has four entries, and
     * the last one, the custom entry, stands for index 3.
     */
    public static final String[][][] choiceTable = {{{"完全", "仅己", "仅他", "关闭"}, {"显示", "屏蔽"}, {"完全", "仅己", "仅他", "关闭"}, {"开启", "关闭"}, {"显示", "屏蔽"}, {"弹出", "列表"}, {"靠近", "永久"}, {"显示", "关闭"}, {"显示", "关闭"}, {"中", "慢", "快"}, {"关闭", "显示"}, {"宝石蓝", "自然绿", "中国红"}, {"开启", "关闭"}, {"关", "小", "中", "大"}, {"关", "小", "中", "大"}}, {{"高", "中", "低", "自定义"}, {"完全", "仅自己", "关闭"}, {"完全", "仅自己", "简化"}, {"完全", "简化", "关闭"}, {"完全", "简化", "关闭"}, {"完全", "简化", "关闭"}, {"完全", "简化"}, {"完全", "简化"}, {"完全", "仅自己", "关闭"}, {"显示", "屏蔽"}}, {{"高", "中", "低", "自定义"}, {"完全", "关闭"}, {"高速", "低速"}, {"接收", "除公聊", "关闭"}, {"完全", "简化", "关闭"}, {"完全", "简化"}, {"完全", "简化"}}, {{"开", "关"}, {"开", "关"}, {"开", "关"}, {"开", "关"}, {"开", "关"}, {"开", "关"}}};
    /**
     * One tip per option, indexed as [page][row][option index]. Each inner array needs exactly as
     * many strings as the matching choiceTable row, or drawPage fails with an index error on the
     * last options.
     */
    private static final String[][][] tipTable = {{{"显示[附近所有玩家]的昵称和等级.", "仅显示[自己]的昵称.", "仅显示[附近其他玩家]的昵称和等级.", "[屏蔽]所有玩家的昵称和等级."}, {"[显示]其他玩家[名称前方]的[PK模式文字].", "[屏蔽]其他玩家[名称前方]的[PK模式文字]."}, {"显示[所有]玩家的公会名称.", "仅显示[自己]的公会名称.", "仅显示[其他玩家]的公会名称.", "[屏蔽]所有玩家的公会名称."}, {"[双击]同一方向键,角色将会[自动行走].([导航键]控制行走方向)", "[双击]方向键,将[不会]使角色自动行走."}, {"[显示]角色脚下的[朝向提示]图标.", "[屏蔽]角色脚下的[朝向提示]图标."}, {"接收请求信息(组队/交易等)时,[立刻]弹出确认窗口.", "接收请求信息(组队/交易等)时,从[请求列表]中[查看]并[操作]请求.(不立即弹出)"}, {"[靠近]怪物后,才显示其:名称,等级,生命值信息.", "[永久]显示怪物:名称,等级,生命值信息."}, {"[显示]全部NPC的名称.", "[屏蔽]全部NPC的名称."}, {"[开启]位于屏幕角落的[小地图].", "[关闭]位于屏幕角落的[小地图]."}, {"聊天,公告等信息的滚动速度为[中].", "聊天,公告等信息的滚动速度为[慢].", "聊天,公告等信息的滚动速度为[快]."}, {"[关闭]辅助线的显示.", "[受到攻击]时,[敌我]间会出现白色[连线],可精确[分辨]攻击自己的敌人."}, {"将[所有界面]的[配色]变更为优雅的秘蓝宝石色.", "将[所有界面]的[配色]变更为超酷的银灰金属色.", "将[所有界面]的[配色]变更为神秘的炫紫水晶色."}, {"游戏运行[速度]太[低]时,会自动收到[修改]画面设置的建议提示.", "[不显示]画面设置的建议提示."}, {"[关闭]背景音乐.", "使用[小]音量播放背景音乐.", "使用[中]音量播放背景音乐.", "使用[大]音量播放背景音乐."}, {"[关闭]战斗音效.", "使用[小]音量播放战斗音效.", "使用[中]音量播放战斗音效.", "使用[大]音量播放战斗音效."}}, {{"将所有选项设置为[最高]效果,可获得[最绚丽]的游戏画面体验.(对[手机性能]有[较高要求])", "将所有选项设置为[中等]效果,[降低]装备,技能等部分特效以[提高游戏速度].", "将所有选项设置为[最低]效果,[关闭绝大部分]效果,最大幅度[提高游戏速度].", "自定义设置"}, {"[完全显示]所有玩家[装备]和[时装]的[变装效果].", "[仅]显示[自身装备]和[时装]的[变装效果].([中]幅[提高]游戏[速度])", "[屏蔽]所有玩家[装备]和[时装]的[变装效果].([大]幅[提高]游戏[速度])"}, {"[完全显示]所有玩家[装备]的[个性颜色].", "[仅]完全显示[自身装备]的[个性颜色].([中]幅[提高]游戏[速度])", "[简化显示]所有玩家[装备]的[个性颜色].([大]幅[提高]游戏[速度])"}, {"[完全显示]所有玩家的[技能]特效.", "[仅]完全显示[自身]的[技能]特效. ([中]幅[提高游戏速度])", "[屏蔽]所有玩家的[技能]特效. ([大]幅[提高游戏速度])"}, {"[显示]所有玩家的[打击],[蓄力]特效.", "[仅]显示[自身]的[打击],[蓄力]特效. ([中]幅[提高游戏速度])", "[屏蔽]所有玩家的[打击],[蓄力]特效. ([大]幅[提高游戏速度])"}, {"[显示]四周所有玩家的形象.", "仅随机[显示]四周最近[5名]玩家的形象.([优先]显示[队友]及[好友]) ([中]幅[提高]游戏[速度]并降低[通讯流量])", "[屏蔽]四周所有玩家的形象. ([大]幅[提高]游戏[速度]并降低[通讯流量])"}, {"[显示]所有NPC外形及名称.", "[屏蔽]NPC外形,[仅]显示[名称].(切换场景]后生效,[小]幅[提高]游戏[速度]并降低[通讯流量])"}, {"[正常]显示所有怪物外形.", "[简化]显示所有怪物外形.([切换场景]后生效,[中]幅[提高]游戏[速度]并降低[通讯流量])"}, {"[显示]所有坐骑形象.", "[仅]显示[自身]所用的坐骑形象.([小]幅[提高]游戏[速度])", "[屏蔽]所有坐骑形象.([中]幅[提高]游戏[速度])"}, {"[显示]各地图中的[动态效果].", "[屏蔽]各地图中的[动态效果]..([小]幅[提高]游戏[速度],小幅降低[通讯流量])"}}, {{"将所有选项设置为[最高]效果,可获得[最流畅]的同步体验感.([相比]中低配置[流量消耗较高])", "将所有选项设置为[中等]效果,[省略]部分[非必要]信息的通讯.[流量消耗适中].", "将所有选项设置为[最低]效果,[忽略绝大部分]信息的通讯,最大幅度[降低流量消耗].", "自定义设置"}, {"[显示]所有建筑,树木等场景效果.", "[屏蔽]所有建筑,树木等场景效果.([切换场景]后生效.([大]幅降低[通讯流量],但同时会[稍微降低]运行速度)"}, {"[高]频率接收四周[玩家]和[怪物]的信息.( [相比]低速设置[流量消耗较高])", "[低]频率接收四周[玩家]和[怪物]的信息.([中]幅[降低]通讯[流量])"}, {"接收[所有]聊天信息.", "接受[除公聊]外的[所有]聊天信息. ([中]幅[降低]通讯[流量])", "[仅]接收系统公告等[重要信息].([大]幅[降低]通讯[流量])"}, {"[显示]四周所有玩家的形象.", "仅随机[显示]四周最近[5名]玩家的形象.([优先]显示[队友]及[好友]) ([中]幅[提高]游戏[速度]并降低[通讯流量])", "[屏蔽]四周所有玩家的形象. ([大]幅[提高]游戏[速度]并降低[通讯流量])"}, {"[显示]所有NPC外形及名称.", "[屏蔽]NPC外形,[仅]显示[名称].(切换场景]后生效,[小]幅[提高]游戏[速度]并降低[通讯流量])"}, {"[正常]显示所有怪物外形.", "[简化]显示所有怪物外形.([切换场景]后生效,[中]幅[提高]游戏[速度]并降低[通讯流量])"}}, {{"[开启]世界信息在漫游界面的滚动显示.", "[关闭]世界信息在漫游界面的滚动显示."}, {"[开启]私聊信息在漫游界面的滚动显示.", "[关闭]私聊信息在漫游界面的滚动显示."}, {"[开启]队伍信息在漫游界面的滚动显示.", "[关闭]队伍信息在漫游界面的滚动显示."}, {"[开启]帮派信息在漫游界面的滚动显示.", "[关闭]帮派信息在漫游界面的滚动显示."}, {"[开启]门派信息在漫游界面的滚动显示.", "[关闭]门派信息在漫游界面的滚动显示."}, {"[开启]系统信息在漫游界面的滚动显示.", "[关闭]系统信息在漫游界面的滚动显示."}}};
    /**
     * The settings themselves, each an option index into the matching choiceTable row. The player
     * count, NPC figure and monster figure fields appear on both page 1 and page 2, so saving
     * either page changes what the other shows on its next load.
     */
    public static byte roleNameDisplay;
    public static byte pkModeDisplay;
    public static byte guildNameDisplay;
    public static byte autoWalk;
    public static byte facingHint;
    public static byte requestAcceptMode;
    public static byte monsterInfoDisplay;
    public static byte npcNameDisplay;
    public static byte minimapDisplay;
    public static byte infoScrollSpeed;
    public static byte battleAssistLine;
    public static byte uiColor;
    public static byte speedCheck;
    public static byte musicSetting;
    public static byte soundEffectSetting;
    /**
     * Preset index of page 1 (0 high, 1 medium, 2 low, 3 custom), written by applyPreset or by
     * saving page 1.
     */
    public static byte recommendedConfig;
    public static byte equipmentDisplay;
    public static byte personalityColor;
    public static byte martialEffect;
    public static byte assistEffect;
    public static byte playerCountDisplay;
    public static byte npcFigureDisplay;
    public static byte monsterFigureDisplay;
    public static byte mountDisplay;
    public static byte dynamicEffect;
    /**
     * Preset index of page 2, with the same 0 to 3 range; resetDefaults sets it to 0 to match the
     * values it copies from presetTableB row 0.
     */
    public static byte socialRecommendedConfig;
    public static byte buildingFigureDisplay;
    public static byte infoAcceptSpeed;
    public static byte chatReceive;
    public static byte worldScrollDisplay;
    public static byte privateScrollDisplay;
    public static byte teamScrollDisplay;
    public static byte guildScrollDisplay;
    public static byte sectScrollDisplay;
    public static byte systemScrollDisplay;
    // Graphics presets (high / medium / low) for page 1 settings 1..9
    private static byte[][] presetTableA = {{0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 0, 0, 1, 0}, {2, 2, 2, 2, 2, 1, 1, 2, 1}};
    // Network presets (high / medium / low) for page 2 settings 1..6
    private static byte[][] presetTableB = {{0, 0, 0, 0, 0, 0}, {0, 0, 1, 1, 0, 0}, {1, 1, 2, 2, 1, 1}};
    private GameView canvas;
    private byte page;
    /**
     * Each row takes two font heights: the label goes on the first line and the option boxes on
     * the second, which starts rowHeight / 2 below the row top. The value is computed once, from
     * GameView.fontHeight, when the class is initialised.
     */
    private static byte rowHeight = (byte) (2 * GameView.fontHeight);
    /**
     * Horizontal offset of the tip text. It is zero or negative while a long tip scrolls left, and
     * every key code from 1 to 4 resets it to 0 so a new tip starts at its beginning.
     */
    int scrollX;
    /**
     * Calls left before a long tip starts scrolling; key codes 1 to 4 set it to 20, and drawTip
     * counts it down by one per call.
     */
    byte scrollDelay;

    public SettingsPage(GameView canvas) {
        this.canvas = canvas;
    }

    /**
     * Opens page index (0 to 3): it resets the cursor to row 0, sizes settingValues from the
     * page's label count and copies that page's static fields into it in row order.
     */
    final void loadPage(byte index) {
        page = index;
        selected = 0;
        // itemCount is assigned in the array size expression, so the count and the array length
        // always agree for the open page.
        settingValues = new byte[itemCount = (byte) labelTable[page].length];
        switch (page) {
            case 0:
                settingValues[0] = roleNameDisplay;
                settingValues[1] = pkModeDisplay;
                settingValues[2] = guildNameDisplay;
                settingValues[3] = autoWalk;
                settingValues[4] = facingHint;
                settingValues[5] = requestAcceptMode;
                settingValues[6] = monsterInfoDisplay;
                settingValues[7] = npcNameDisplay;
                settingValues[8] = minimapDisplay;
                settingValues[9] = infoScrollSpeed;
                settingValues[10] = battleAssistLine;
                settingValues[11] = uiColor;
                settingValues[12] = speedCheck;
                settingValues[13] = musicSetting;
                settingValues[14] = soundEffectSetting;
                break;
            case 1:
                settingValues[0] = recommendedConfig;
                settingValues[1] = equipmentDisplay;
                settingValues[2] = personalityColor;
                settingValues[3] = martialEffect;
                settingValues[4] = assistEffect;
                settingValues[5] = playerCountDisplay;
                settingValues[6] = npcFigureDisplay;
                settingValues[7] = monsterFigureDisplay;
                settingValues[8] = mountDisplay;
                settingValues[9] = dynamicEffect;
                break;
            case 2:
                settingValues[0] = socialRecommendedConfig;
                settingValues[1] = buildingFigureDisplay;
                settingValues[2] = infoAcceptSpeed;
                settingValues[3] = chatReceive;
                settingValues[4] = playerCountDisplay;
                settingValues[5] = npcFigureDisplay;
                settingValues[6] = monsterFigureDisplay;
                break;
            case 3:
                settingValues[0] = worldScrollDisplay;
                settingValues[1] = privateScrollDisplay;
                settingValues[2] = teamScrollDisplay;
                settingValues[3] = guildScrollDisplay;
                settingValues[4] = sectScrollDisplay;
                settingValues[5] = systemScrollDisplay;
                break;
        }
        // Row 0 is forced to the custom value so that syncDependentSettings, called next with
        // selected at 0, takes its derive branch. That branch replaces the 3 with the preset whose
        // values match the detail rows, or keeps 3 when none does. For example, page 1 details
        // equal to presetTableA row 1 load as preset 1, whatever recommendedConfig held.
        if (page == 1 || page == 2) {
            settingValues[0] = 3;
        }
        syncDependentSettings();
        canvas.frameScreen.kind = 20;
    }

    /**
     * Codes 1 and 2 move the cursor with wrap-around, and 3 and 4 step the cursor row's value
     * within its option range; each of these four also restarts the tip scroll. Codes outside 1 to
     * 7 change nothing.
     */
    final void handleKeyAction(int key) {
        switch (key) {
            case 1:
                scrollX = 0;
                scrollDelay = 20;
                // Wraps from the top row to the last: with itemCount 10, moving up from row 0
                // lands on row 9.
                selected = selected > 0 ? (byte) (selected - 1) : (byte) (itemCount - 1);
                break;
            case 2:
                scrollX = 0;
                scrollDelay = 20;
                selected = selected < itemCount - 1 ? (byte) (selected + 1) : (byte) 0;
                break;
            case 3:
                scrollX = 0;
                scrollDelay = 20;
                // The value is clamped at option 0, so stepping down from the first option leaves
                // it unchanged. The sync still runs, and on row 0 of a preset page it reapplies
                // that preset to the detail rows.
                settingValues[selected] = (byte) Math.max(0, settingValues[selected] - 1);
                syncDependentSettings();
                break;
            case 4:
                scrollX = 0;
                scrollDelay = 20;
                // On preset pages the "custom" entry cannot be picked directly
                if (page == 1 || page == 2) {
                    // Stepping up on row 0 stops at the low preset: at value 2 or 3 both the step
                    // and the sync are skipped, so value 3 is reached only through the derive
                    // branch of syncDependentSettings. Every other row steps up to its last
                    // option.
                    if (selected != 0 || settingValues[selected] != 2 && settingValues[selected] != 3) {
                        settingValues[selected] = (byte) Math.min(choiceTable[page][selected].length - 1, settingValues[selected] + 1);
                    } else {
                        break;
                    }
                } else {
                    settingValues[selected] = (byte) Math.min(choiceTable[page][selected].length - 1, settingValues[selected] + 1);
                }
                syncDependentSettings();
                break;
            case 5:
            case 6:
                // Copies the working array back into the static fields in the same row order
                // loadPage used. Pages 1 and 2 both write playerCountDisplay, npcFigureDisplay and
                // monsterFigureDisplay, each from its own rows.
                switch (page) {
                    case 0:
                        roleNameDisplay = settingValues[0];
                        pkModeDisplay = settingValues[1];
                        guildNameDisplay = settingValues[2];
                        autoWalk = settingValues[3];
                        facingHint = settingValues[4];
                        requestAcceptMode = settingValues[5];
                        monsterInfoDisplay = settingValues[6];
                        npcNameDisplay = settingValues[7];
                        minimapDisplay = settingValues[8];
                        infoScrollSpeed = settingValues[9];
                        battleAssistLine = settingValues[10];
                        uiColor = settingValues[11];
                        speedCheck = settingValues[12];
                        musicSetting = settingValues[13];
                        soundEffectSetting = settingValues[14];
                        // Value 1 turns auto-walk off; turning it off while the player is
                        // auto-walking clears the walk state and stops it.
                        if (autoWalk == 1 && canvas.player.doubleTapFlag) {
                            canvas.player.lastTapButton = -1;
                            canvas.player.lastTapTime = 0L;
                            canvas.player.doubleTapFlag = false;
                            canvas.player.stopAction();
                        }
                        // Music is restarted only while GameScreen.sceneType is 0; otherwise a
                        // nonzero music setting is saved without starting playback here.
                        if (musicSetting == 0) {
                            GameView.stopBgm();
                        } else if (GameScreen.sceneType == 0) {
                            canvas.playBgm();
                        }
                        if (soundEffectSetting == 0) {
                            GameView.stopSounds();
                        } else {
                            canvas.loadSounds();
                        }
                        break;
                    case 1:
                        recommendedConfig = settingValues[0];
                        equipmentDisplay = settingValues[1];
                        personalityColor = settingValues[2];
                        martialEffect = settingValues[3];
                        assistEffect = settingValues[4];
                        playerCountDisplay = settingValues[5];
                        npcFigureDisplay = settingValues[6];
                        monsterFigureDisplay = settingValues[7];
                        mountDisplay = settingValues[8];
                        dynamicEffect = settingValues[9];
                        break;
                    case 2:
                        socialRecommendedConfig = settingValues[0];
                        buildingFigureDisplay = settingValues[1];
                        infoAcceptSpeed = settingValues[2];
                        chatReceive = settingValues[3];
                        playerCountDisplay = settingValues[4];
                        npcFigureDisplay = settingValues[5];
                        monsterFigureDisplay = settingValues[6];
                        break;
                    case 3:
                        worldScrollDisplay = settingValues[0];
                        privateScrollDisplay = settingValues[1];
                        teamScrollDisplay = settingValues[2];
                        guildScrollDisplay = settingValues[3];
                        sectScrollDisplay = settingValues[4];
                        systemScrollDisplay = settingValues[5];
                        break;
                }
                // Saving and sending run for every page, after the copy and before the
                // fall-through refresh.
                canvas.saveSettings();
                GameScreen.sendSettings();
            // Cases 5 and 6 fall through into case 7, so after saving and sending the settings the frame is
            // also refreshed; case 7 alone leaves without writing anything back.
            case 7:
                canvas.frameScreen.refresh();
                break;
        }
    }

    /**
     * Returns the first page 1 preset whose presetTableA row equals the nine static detail fields.
     * It reads the static fields rather than settingValues, so unsaved edits on an open page do
     * not affect the result.
     */
    public static byte findPresetIndex() {
        for (byte index = 0; index < presetTableA.length; index++) {
            if (presetTableA[index][0] == equipmentDisplay && presetTableA[index][1] == personalityColor && presetTableA[index][2] == martialEffect && presetTableA[index][3] == assistEffect && presetTableA[index][4] == playerCountDisplay && presetTableA[index][5] == npcFigureDisplay && presetTableA[index][6] == monsterFigureDisplay && presetTableA[index][7] == mountDisplay && presetTableA[index][8] == dynamicEffect) {
                return (byte) index;
            }
        }
        // No row matched, so the custom index is returned; for example, the high preset values
        // with dynamicEffect changed to 1 match no row and give 3.
        return 3;
    }

    /**
     * Runs the same search for page 2 over presetTableB and its six static fields. Three of those
     * fields are shared with page 1, so a page 1 preset changes this result: applyPreset(2) sets
     * playerCountDisplay to 2, a value only presetTableB row 2 has in that column.
     */
    public static byte findSocialPresetIndex() {
        for (byte index = 0; index < presetTableB.length; index++) {
            if (presetTableB[index][0] == buildingFigureDisplay && presetTableB[index][1] == infoAcceptSpeed && presetTableB[index][2] == chatReceive && presetTableB[index][3] == playerCountDisplay && presetTableB[index][4] == npcFigureDisplay && presetTableB[index][5] == monsterFigureDisplay) {
                return (byte) index;
            }
        }
        return 3;
    }

    /**
     * Sets the page 0 fields and both preset pages to starting values. Auto-walk gets 1, the off
     * option; music and sound get 1, the smallest volume that is not off; and both preset pages
     * get their high preset.
     */
    public static void resetDefaults() {
        roleNameDisplay = 0;
        pkModeDisplay = 0;
        guildNameDisplay = 0;
        autoWalk = 1;
        facingHint = 0;
        requestAcceptMode = 0;
        monsterInfoDisplay = 0;
        npcNameDisplay = 0;
        minimapDisplay = 0;
        infoScrollSpeed = 0;
        battleAssistLine = 0;
        uiColor = 0;
        speedCheck = 0;
        musicSetting = 1;
        soundEffectSetting = 1;
        // applyPreset also writes the three shared fields. The lines below overwrite them from
        // presetTableB row 0, which holds the same zeros, so both pages end up matching preset 0.
        applyPreset((byte) 0);
        socialRecommendedConfig = 0;
        buildingFigureDisplay = presetTableB[0][0];
        infoAcceptSpeed = presetTableB[0][1];
        chatReceive = presetTableB[0][2];
        playerCountDisplay = presetTableB[0][3];
        npcFigureDisplay = presetTableB[0][4];
        monsterFigureDisplay = presetTableB[0][5];
    }

    /**
     * presetIndex must be 0 to 2, the rows of presetTableA. Index 3 has no row, so the lookup
     * fails with an index error after recommendedConfig has already been written.
     */
    public static void applyPreset(byte presetIndex) {
        recommendedConfig = presetIndex;
        equipmentDisplay = presetTableA[presetIndex][0];
        personalityColor = presetTableA[presetIndex][1];
        martialEffect = presetTableA[presetIndex][2];
        assistEffect = presetTableA[presetIndex][3];
        playerCountDisplay = presetTableA[presetIndex][4];
        npcFigureDisplay = presetTableA[presetIndex][5];
        monsterFigureDisplay = presetTableA[presetIndex][6];
        mountDisplay = presetTableA[presetIndex][7];
        dynamicEffect = presetTableA[presetIndex][8];
    }

    // Applies the chosen preset to the detail rows, or derives the preset from the detail rows
    private void syncDependentSettings() {
        if (page == 0) {
            return;
        }
        if (page == 1) {
            // Apply branch, taken only when the cursor is on row 0 and that row holds a real
            // preset. For example, stepping row 0 from 0 to 1 copies presetTableA row 1,
            // {1,1,1,1,1,0,0,1,0}, into rows 1 to 9.
            if (selected == 0 && settingValues[0] != 3) {
                byte presetVal = settingValues[0];
                settingValues[1] = presetTableA[presetVal][0];
                settingValues[2] = presetTableA[presetVal][1];
                settingValues[3] = presetTableA[presetVal][2];
                settingValues[4] = presetTableA[presetVal][3];
                settingValues[5] = presetTableA[presetVal][4];
                settingValues[6] = presetTableA[presetVal][5];
                settingValues[7] = presetTableA[presetVal][6];
                settingValues[8] = presetTableA[presetVal][7];
                settingValues[9] = presetTableA[presetVal][8];
            } else {
                // Derive branch, taken after a detail row edit or on load: it starts at the custom
                // index and takes the first preset row equal to rows 1 to 9. Starting from preset
                // 1, raising row 6 to 1 gives {1,1,1,1,1,1,0,1,0}, which no row matches, so row 0
                // becomes 3.
                byte matchIndex = 3;
                for (byte index = 0; index < presetTableA.length; index++) {
                    if (presetTableA[index][0] == settingValues[1] && presetTableA[index][1] == settingValues[2] && presetTableA[index][2] == settingValues[3] && presetTableA[index][3] == settingValues[4] && presetTableA[index][4] == settingValues[5] && presetTableA[index][5] == settingValues[6] && presetTableA[index][6] == settingValues[7] && presetTableA[index][7] == settingValues[8] && presetTableA[index][8] == settingValues[9]) {
                        matchIndex = (byte) index;
                        break;
                    }
                }
                settingValues[0] = matchIndex;
            }
        } else if (page == 2) {
            // Page 2 uses the same two branches, comparing presetTableB's six columns with rows 1
            // to 6; for example, choosing preset 2 sets rows 1 to 6 to {1,1,2,2,1,1}.
            if (selected == 0 && settingValues[0] != 3) {
                byte presetValB = settingValues[0];
                settingValues[1] = presetTableB[presetValB][0];
                settingValues[2] = presetTableB[presetValB][1];
                settingValues[3] = presetTableB[presetValB][2];
                settingValues[4] = presetTableB[presetValB][3];
                settingValues[5] = presetTableB[presetValB][4];
                settingValues[6] = presetTableB[presetValB][5];
            } else {
                byte matchIndex = 3;
                for (byte index = 0; index < presetTableB.length; index++) {
                    if (presetTableB[index][0] == settingValues[1] && presetTableB[index][1] == settingValues[2] && presetTableB[index][2] == settingValues[3] && presetTableB[index][3] == settingValues[4] && presetTableB[index][4] == settingValues[5] && presetTableB[index][5] == settingValues[6]) {
                        matchIndex = (byte) index;
                        break;
                    }
                }
                settingValues[0] = matchIndex;
            }
        }
    }

    final void drawPage() {
        // Scrolls the frame 90 pixels for each block of 3 + zoomLevel rows, using integer division
        // on the negated cursor: with zoomLevel 0, rows 0 to 2 give 0 and rows 3 to 5 give -90.
        // The highlight and option drawing below reuse this stored value.
        canvas.scrollY = -this.selected / (3 + GameView.zoomLevel) * 90;
        canvas.drawFrame((byte) 15, 0, canvas.scrollY, GameView.screenWidth, labelTable[page].length * rowHeight + 4, true);
        canvas.graphics.setColor(GameView.colorTable[2][1]);
        // The highlight covers only the option line of the cursor row: it starts one font height
        // below the row top and is half a row high.
        canvas.graphics.fillRect(3, canvas.scrollY + selected * rowHeight + GameView.fontHeight, GameView.screenWidth - 6, rowHeight / 2);
        drawOptions(itemCount, labelTable[page], choiceTable[page], settingValues, canvas.scrollY, selected);
        // The tip belongs to the option currently chosen in the cursor row, so it changes as soon
        // as a value is stepped.
        drawTip(tipTable[page][selected][settingValues[selected]]);
    }

    /**
     * Draws each row's label and one checkbox per option, filling the box whose index equals
     * values[row], and turns a pointer tap on an option into a selection or a confirm. Colouring
     * uses the selected parameter, while tap handling reads and writes this.selected or
     * canvas.subPanel.selectedIndex.
     */
    public final void drawOptions(byte itemCount, String[] labels, String[][] options, byte[] values, int scrollY, byte selected) {
        int colWidth = GameView.screenWidth / 4 - 1;
        for (int row = 0; row < itemCount; row++) {
            if (selected == row) {
                canvas.graphics.setColor(GameView.colorTable[0][1]);
            } else {
                canvas.graphics.setColor(GameView.colorTable[2][0]);
            }
            canvas.graphics.drawString(labels[row], 3, scrollY + row * rowHeight, 0);
            // Two-option rows use fixed 60-pixel columns, and three-option rows a third of the
            // screen each; a 240-pixel screen, for example, gives 78-pixel columns for three
            // options.
            switch (options[row].length) {
                case 2:
                    colWidth = 60;
                    break;
                case 3:
                    colWidth = GameView.screenWidth / 3 - 2;
                    break;
            }
            for (int col = 0; col < options[row].length; col++) {
                String optionText = options[row][col];
                boolean isSelected = col == values[row];
                int colY = scrollY + row * rowHeight + rowHeight / 2;
                int colX = 3 + col * colWidth;
                canvas.graphics.setColor(GameView.colorTable[2][0]);
                canvas.graphics.drawRect(colX + 4, colY + 4, 6, 6);
                if (isSelected) {
                    canvas.graphics.setColor(GameView.colorTable[0][1]);
                    canvas.graphics.fillRect(colX + 6, colY + 6, 4, 4);
                }
                canvas.graphics.drawString(optionText, colX + 14, colY, 0);
                // The hit box starts at the option's column and is 40 pixels wide and one font
                // height tall, whatever the column width. A pointer with an x or y of 0 or less
                // never counts.
                if (GameView.pointerEnabled && canvas.pointerX > 0 && canvas.pointerY > 0 && GameView.hitTest(canvas.pointerX, canvas.pointerY, 1, 1, 3 + col * colWidth, scrollY + row * rowHeight + rowHeight / 2, 40, GameView.fontHeight)) {
                    // Clearing the pointer consumes the tap, so it acts on at most one option and
                    // is not applied again on the next frame.
                    canvas.pointerX = 0;
                    canvas.pointerY = 0;
                    // Tapping the already chosen option confirms, otherwise it selects it
                    if (canvas.subPanel == null || canvas.currentScene != canvas.subPanel) {
                        if (col == values[row] && row == this.selected) {
                            canvas.keyPressed(5);
                        } else {
                            values[row] = (byte) col;
                            this.selected = (byte) row;
                        }
                    } else if (col == values[row] && row == canvas.subPanel.selectedIndex) {
                        canvas.keyPressed(5);
                    } else {
                        values[row] = (byte) col;
                        canvas.subPanel.selectedIndex = (byte) row;
                    }
                }
            }
        }
        canvas.drawChoice("返回", "保存");
    }

    /**
     * Draws one tip line near the bottom of the screen. A tip wider than the screen scrolls left,
     * and a blank or whitespace-only tip draws nothing.
     */
    public final void drawTip(String message) {
        if (message.trim().length() == 0) {
            return;
        }
        // The strip sits two font heights plus 4 pixels above the screen bottom and is one font
        // height tall.
        int tipY = GameView.screenHeight - 2 * GameView.fontHeight - 4;
        if (GameView.smallFont.stringWidth(message) > GameView.screenWidth) {
            // Once the text has moved left by more than half its width, it jumps back to 0 and
            // waits again. For a 400-pixel tip this happens when scrollX passes -200, after 67
            // steps of 3 pixels.
            if (this.scrollX < -GameView.smallFont.stringWidth(message) / 2) {
                this.scrollX = 0;
                this.scrollDelay = 20;
            } else if (this.scrollDelay <= 0) {
                this.scrollX -= 3;
            }
            // The countdown runs on every call for a long tip, including the reset call, so after
            // a reset the text stays still for 19 more calls before moving.
            this.scrollDelay = (byte) Math.max(0, this.scrollDelay - 1);
        }
        // The strip background comes from canvas.backBuffer and gets an outline in colour 0 before
        // the text is drawn on top at scrollX.
        canvas.drawRgb(canvas.backBuffer, 0, tipY, GameView.screenWidth, GameView.fontHeight);
        canvas.graphics.setColor(0);
        canvas.graphics.drawRect(0, tipY, GameView.screenWidth, GameView.fontHeight);
        canvas.graphics.setColor(GameView.colorTable[0][1]);
        canvas.graphics.drawString(message, this.scrollX, tipY + 1, 20);
    }

    /**
     * Maps a preset index to another number: 0 gives 3, 1 and 3 give 2, 2 gives 4, and any other
     * value leaves the switch with 0.
     */
    public static byte presetToLevel(byte presetIndex) {
        int level = 0;
        switch (presetIndex) {
            case 0:
                level = 3;
                return (byte) level;
            case 1:
            case 3:
                level = 2;
                return (byte) level;
            case 2:
                level = 4;
        }
        return (byte) level;
    }
}
