/*
 * Models the user config answer, whose nested data object carries the business server address that
 * room config requests are built on.
 */
package com.cytato.livecore.entity;

/**
 * The user config answer: {"data":{"businessServerUrl":...}}.
 */
public class UserLevelConfigInfo {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String businessServerUrl;

        public String getBusinessServerUrl() {
            return businessServerUrl;
        }
    }
}
