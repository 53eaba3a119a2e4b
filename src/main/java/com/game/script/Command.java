/*
 * Holds one parsed script line for CommandRunner: its id, a kind and 0-based type derived from the
 * numeric command code, the raw argument text, the ids it waits on, and a handle kept for polling
 * after the arguments are cleared.
 */
package com.game.script;

public final class Command {

    public byte kind;

    public short type;

    public short id;

    /**
     * Null when the line has no second parenthesised list; the command can then start on the first
     * run call.
     */
    public short[] dependencies;

    public String argText;

    public int handle;

    static {
        // 各類別的命令名稱, 依 kind 與 type 排列
        String KIND[][] = { {"bindCameraWith", "setCamera",
                "moveCamera", "cameraQuake", "setMapTileLayerColor","restoreMapTileLayerColor","flushScreen"}, {
                        "createNpc", "delNpc", "setNpcAction", "setNpcLocation",
                        "moveNpc", "setNpcPopFace", "addItem","removeItem","equipItem","unEquipItem","addNpcSkill","addGroup","removeGroup"}, {
                        "startRealWar", "teachInitWar","teachEndWar",
                        "teachAttack","teachBeAttacked","teachUseItem",
                        "teachDefend","teachDie",
                        "teachWarSelectBaseAction", "teachWarSelectSkillAction",
                        "teachWarSelectItemAction", "teachWarSetObject"}, {
                               "wait", "openPopWindow", "openDialogWindow","openSaveWindow", "setFrontColor", 
                               "restoreFrontColor","paintString","openChargeWindow",
                               "playEnd","setLoadingTip","playMusic","setAppear"}};
    }
}
