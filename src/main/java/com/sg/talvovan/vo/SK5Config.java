/*
 * Holds the proxy connection settings as public string fields and turns them into a JSON string
 * with fastjson through toJSON.
 */
package com.sg.talvovan.vo;

import com.alibaba.fastjson.JSONObject;

public class SK5Config {

    /**
     * Writes seven of the eight fields, leaving out pingPort, and fastjson's default output drops
     * any field that is null.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        json.put("ip", ip);
        json.put("port", port);
        json.put("userName", userName);
        json.put("userPwd", userPwd);
        json.put("bypassPackage", bypassPackage);
        json.put("authId", authId);
        json.put("cfgTemplate", cfgTemplate);
        return json.toJSONString();
    }

    public String ip;
    public String port;
    public String userName;
    public String bypassPackage;
    public String userPwd;
    public String authId;
    public String pingPort;
    public String cfgTemplate;

    public SK5Config() {
    }

    /**
     * The parameter order differs from the field order: userPwd comes fourth, before
     * bypassPackage.
     */
    public SK5Config(String ip, String port, String userName, String userPwd, String bypassPackage, String authId, String pingPort, String cfgTemplate) {
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.bypassPackage = bypassPackage;
        this.userPwd = userPwd;
        this.authId = authId;
        this.pingPort = pingPort;
        this.cfgTemplate = cfgTemplate;
    }


}
