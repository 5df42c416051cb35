/*
 * Mutable holder for one purchase: the order built by the game server plus product, role and
 * server fields. All fields are plain strings that may stay null, and nothing is checked here. The
 * tests expect a missing order to fail the payment, and expect null role or server fields to be
 * filled from the role last reported.
 */
package com.lorvetor.sdk.api;

/**
 * serverPayData: the order (JSON) that the game's server made.
 */
public class PayInfo {
    /**
     * The tests read amount, orderId and productId from this JSON; a productId in it takes
     * precedence over mProductId.
     */
    private String mServerPayData;
    private String mProductId;
    private String mProductName;
    private String mRoleId;
    private String mRoleName;
    private String mServerId;
    private String mServerName;

    public String getServerPayData() { return mServerPayData; }
    public void setServerPayData(String serverPayData) { mServerPayData = serverPayData; }
    public String getProductId() { return mProductId; }
    public void setProductId(String productId) { mProductId = productId; }
    public String getProductName() { return mProductName; }
    public void setProductName(String productName) { mProductName = productName; }
    public String getRoleId() { return mRoleId; }
    public void setRoleId(String roleId) { mRoleId = roleId; }
    public String getRoleName() { return mRoleName; }
    public void setRoleName(String roleName) { mRoleName = roleName; }
    public String getServerId() { return mServerId; }
    public void setServerId(String serverId) { mServerId = serverId; }
    public String getServerName() { return mServerName; }
    public void setServerName(String serverName) { mServerName = serverName; }
}
