/*
 * Mutable set of role fields, all strings, that the game passes to the plugin on role creation,
 * entering the game, role changes and exit. None of them is checked here.
 */
package com.lorvetor.sdk.api;

public class RoleInfo {
    private String mRoleId;
    private String mRoleName;
    private String mServerId;
    private String mServerName;
    /**
     * The test helper role() never sets this field, so the role reports in the tests carry a null
     * level.
     */
    private String mRoleLevel;
    /**
     * Empty in one test, and that test still expects the role report to succeed.
     */
    private String mRolePower;

    public String getRoleId() { return mRoleId; }
    public void setRoleId(String roleId) { mRoleId = roleId; }
    public String getRoleName() { return mRoleName; }
    public void setRoleName(String roleName) { mRoleName = roleName; }
    public String getServerId() { return mServerId; }
    public void setServerId(String serverId) { mServerId = serverId; }
    public String getServerName() { return mServerName; }
    public void setServerName(String serverName) { mServerName = serverName; }
    public String getRoleLevel() { return mRoleLevel; }
    public void setRoleLevel(String roleLevel) { mRoleLevel = roleLevel; }
    public String getRolePower() { return mRolePower; }
    public void setRolePower(String rolePower) { mRolePower = rolePower; }
}
