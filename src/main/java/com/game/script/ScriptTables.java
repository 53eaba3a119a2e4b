package com.game.script;

/**
 * Command and condition tables for scripts. Every instance field is public and starts as null or
 * zero. Only the operator list gets a fixed value when the class loads.
 */
public final class ScriptTables {

    /** Argument text of each command, per branch. */
    public String[][] commandArgs;

    /** Command codes, per branch. */
    public short[][] commandCodes;

    /** Operator of each condition (0 plain, 1 negated), per branch. */
    public byte[][] conditionOperators;

    /** State of each command (0 not started, 1 started, 2 done), per branch. */
    public short[][] commandStates;

    /** Argument text of each condition, per branch. */
    public String[][] conditionArgs;

    /** Condition codes, per branch. */
    public short[][] conditionCodes;

    /** 运算符 */
    public static final String[] operators = {"&&", "!"};

    /** Branch being run while runState is 1. */
    public byte activeBranch;

    /** 0 while looking for a branch whose conditions hold, 1 while running activeBranch. */
    public byte runState;

    /** 0 runs once at load, 1 runs once, 2 runs again after each finish. */
    public byte repeatMode;

    /** Id of the task, also its key in the saved state table. */
    public short taskId;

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
