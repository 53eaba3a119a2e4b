package com.game.script;

/**
 * Command and condition tables for scripts. Every instance field is public and starts as null or
 * zero. Only the operator list gets a fixed value when the class loads.
 */
public final class ScriptTables {

    /** 指令名称列表 */
    public String[][] commandNames;

    /** 指令参数个数配置 */
    public short[][] commandArgs;

    /** 指令参数类型配置 */
    public byte[][] commandArgTypes;

    /** 指令执行标志配置 */
    public short[][] commandFlags;

    /** 条件名称列表 */
    public String[][] conditionNames;

    /** 条件参数配置 */
    public short[][] conditionArgs;

    /** 运算符 */
    public static final String[] operators = {"&&", "!"};

    /** 默认指令 */
    public byte defaultCommand;

    /** 指令数量 */
    public byte commandCount;

    /** 条件数量 */
    public byte conditionCount;

    /** 默认条件 */
    public short defaultCondition;

    static {
        // Condition names. Each one starts with "if".
        String[] conditionNameList = {
                "ifTaskComplete", "ifTaskCompleteInAnotherFile", "ifNpcCollidesMap",
                "ifTeamSize", "ifNpcInTeam", "ifHasItem", "ifNpcTrigger",
                "ifSelectWindow", "ifLatestTask", "ifNpcAction", "ifQueryCharge"
        };
        // Command names, from readScript through setAppear.
        String[] commandNameList = {
                "readScript", "readMap", "createNpc", "setNpcPatrol", "setNpcDialog",
                "playGut", "setNpcAction", "readText", "openSaveWindow",
                "openShopWindow", "openSelectWindow", "playMusic", "openChargeWindow",
                "setLoadingTip", "setFlyingLicence", "setFightShopList", "setAppear"
        };
    }
}
