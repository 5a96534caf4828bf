/*
 * Holds the settings for the chat page as fields with setters only. Nothing in the class reads
 * them back, so they are used only when the object is turned into JSON.
 */
package com.cytato.liveclass.entity;

/**
 * Config handed to the chat page (window.ENTRY.setConfigInfo) as JSON; the field names are the
 * keys.
 */
public class ChatConfigInfo {
    /**
     * The field names are the JSON keys, lowercase included, so renaming one changes what the page
     * receives.
     */
    private String address;
    private int channeltype;
    private int logmode;
    private int language;
    private UserInfo user;

    public ChatConfigInfo() {
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setChanneltype(int channeltype) {
        this.channeltype = channeltype;
    }

    public void setLogmode(int logmode) {
        this.logmode = logmode;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    /**
     * Becomes the nested "user" object. It also has setters only, so its values leave only through
     * serialization.
     */
    public static class UserInfo {
        private String userid;
        private String username;
        private String role;
        private String avatar;
        private String code;
        private String token;

        public UserInfo() {
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
