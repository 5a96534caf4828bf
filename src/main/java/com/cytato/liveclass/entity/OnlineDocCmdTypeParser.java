/*
 * Extracts only the top-level api and the nested command.cmd from an online-document JSON message,
 * leaving the rest unread.
 */
package com.cytato.liveclass.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDocCmdTypeParser {

   private String api;
   private String cmd;

    public void parseType(String message) {
        try {
            JSONObject object = new JSONObject(message);
            api = object.optString("api");
            JSONObject commandObject = object.optJSONObject("command");
            // If command is missing or not an object, cmd keeps its earlier value, which is null
            // on a fresh instance.
            if (commandObject != null) {
                cmd = commandObject.optString("cmd");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd){
        this.cmd = cmd;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }
}
