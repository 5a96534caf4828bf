/*
 * Holds room-level configuration: a status, a time string and a Data object whose fields are
 * server addresses, recording and streaming settings, SDK credentials and a list of pull entries.
 * Every field is set and read through plain accessors with no parsing, checks or conversion, and
 * flags and numbers that arrive as text stay strings. initData returns an instance whose data is
 * already non-null, while the constructor leaves data null. Each nested NewPullListBean describes
 * one entry of the pull list.
 */
package com.cytato.liveclass.entity;

import java.util.List;

public class RoomLevelConfigInfo {
    /**
     * Package-private, like data, so classes in this package can read it without the getter.
     */
    int status;
    /**
     * Kept as the raw string; no date parsing happens here.
     */
    private String time;
    Data data;


    /**
     * Returns a config with an empty Data so getData() is not null; status is 0, time is null and
     * every Data field is at its declared default.
     */
    public static RoomLevelConfigInfo initData() {
        RoomLevelConfigInfo roomLevelConfigInfo = new RoomLevelConfigInfo();
        roomLevelConfigInfo.setData(new Data());
        return roomLevelConfigInfo;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is stored; this class gives status no meaning of its own.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Data getData() {
        return data;
    }

    /**
     * Accepts null, after which getData returns null again.
     */
    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Flat set of configuration values; the nested classes are static, so a Data or
     * NewPullListBean can be built without an outer instance.
     */
    public static class Data {
        private String imPageUrl;
        private String evaluateUrl;
        private String cloudboxUrl;
        private String vodUrls;
        private String publishDocumentByVideo;
        /**
         * Null until setNew_pull_list is called, even after initData.
         */
        private  List<NewPullListBean> new_pull_list;

        /**
         * Reads the same field as getLianMaiStreamSdkSingKey, so either name returns the value
         * stored by either setter.
         */
        public String getLianMaiStreamSdkSignKey() {
            return lianMaiStreamSdkSignKey;
        }

        /**
         * Writes the same field as setLianMaiStreamSdkSingKey; the later of the two calls wins.
         */
        public void setLianMaiStreamSdkSignKey(String lianMaiStreamSdkSignKey) {
            this.lianMaiStreamSdkSignKey = lianMaiStreamSdkSignKey;
        }

        /**
         * One pull-list entry: three strings and three ints, with the ints at 0 until set.
         */
        public static class NewPullListBean {

            private String url;
            private String name;
            private String type;
            private int weight;
            private int supplier;
            private int lineid;

            public String getUrl() {
                return url;
            }

            /**
             * Stores whatever string is given; no URL validation happens.
             */
            public void setUrl(String url) {
                this.url = url;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getWeight() {
                return weight;
            }

            /**
             * Weight is any int; nothing here sorts or normalises entries by it.
             */
            public void setWeight(int weight) {
                this.weight = weight;
            }

            public int getSupplier() {
                return supplier;
            }

            public void setSupplier(int supplier) {
                this.supplier = supplier;
            }

            public int getLineid() {
                return lineid;
            }

            public void setLineid(int lineid) {
                this.lineid = lineid;
            }
        }


        /**
         * Returns the stored list itself, so adding to it changes this Data.
         */
        public List<NewPullListBean> getNew_pull_list() {
            return new_pull_list;
        }

        public void setNew_pull_list(List<NewPullListBean> new_pull_list) {
            this.new_pull_list = new_pull_list;
        }

        public String getVodUrls() {
            return vodUrls;
        }

        /**
         * Kept as one string even though the name is plural; any splitting is left to callers.
         */
        public void setVodUrls(String vodUrls) {
            this.vodUrls = vodUrls;
        }

        /**
         * These address and setting strings start null, so a getter that returns null means the
         * value was never set.
         */
        private String streamServerUrl;
        private String recordServerUrl;
        private String replayServerUrl;
        private String scribbleServerUrl;
        private String userListPageUrl;
        private String onlinetestUrl;
        private String onlinetestAnswerUrl;
        private String ossBucketName;
        /**
         * Resolutions are stored as text, and this class does not check their format.
         */
        private String encodedResolution;
        private String previewResolution;
        // 录课码率，可配置
        private String captureBitrate;
        // 录课帧率，可配置
        private String captureFps;
        // 录课场景，可配置
        private String scenario;
        // 大班课状态，可配置
        private String largeClassSubMode;
        // 客户端录课，可配置
        private String enableClientRecord;
        // 服务端录课，可配置
        private String enableServerRecord;
        private String normalLargeClassReplayUrl;
        /**
         * Stored as text although it reads like a flag; this class does not compare it with
         * anything.
         */
        private String streamSessionEnabledAfterJoinClass;
        private String streamCDNs;
        private String replayReadyTime;
        // 视频云业务线标识
        private String streamService;
        private String streamSdkAppId;
        /**
         * An int, so it reads 0 rather than null when it was never set.
         */
        private int streamSdkBusinessType;
        private String streamSdkSignKey;
        /**
         * Starts as "" rather than null, so getInnerInstId does not return null unless
         * setInnerInstId(null) is called.
         */
        private String innerInstId = "";
        private String lightLevel;

        /**
         * Starts with a fixed service name, so the getter returns it even when the config never
         * supplies one.
         */
        private String lianMaiStreamService = "zego";
        private String lianMaiStreamSdkAppId;
        private String lianMaiStreamSdkSignKey;
        /**
         * These three ints start at 3, 60 and 10 and keep those values, including after initData,
         * unless their setters are called.
         */
        private int lianMaiConnectingTime = 3;
        private int lianMaiHandupKeepTime = 60;
        private int lianMaiPromptTime = 10;

        /**
         * Returned as stored text, or null if it was never set.
         */
        public String getPublishDocumentByVideo() {
            return publishDocumentByVideo;
        }

        public void setPublishDocumentByVideo(String publishDocumentByVideo) {
            this.publishDocumentByVideo = publishDocumentByVideo;
        }

        public String getStreamServerUrl() {
            return streamServerUrl;
        }

        /**
         * Each setter below simply overwrites its field, with no notification or listener.
         */
        public void setStreamServerUrl(String streamServerUrl) {
            this.streamServerUrl = streamServerUrl;
        }

        public String getLightLevel() {
            return lightLevel;
        }

        public void setLightLevel(String lightLevel) {
            this.lightLevel = lightLevel;
        }

        public String getImPageUrl() {
            return imPageUrl;
        }

        public void setImPageUrl(String imPageUrl) {
            this.imPageUrl = imPageUrl;
        }

        public String getEvaluateUrl() {
            return evaluateUrl;
        }

        public void setEvaluateUrl(String evaluateUrl) {
            this.evaluateUrl = evaluateUrl;
        }

        public String getRecordServerUrl() {
            return recordServerUrl;
        }

        public void setRecordServerUrl(String recordServerUrl) {
            this.recordServerUrl = recordServerUrl;
        }

        public String getReplayServerUrl() {
            return replayServerUrl;
        }

        public void setReplayServerUrl(String replayServerUrl) {
            this.replayServerUrl = replayServerUrl;
        }

        public String getCloudboxUrl() {
            return cloudboxUrl;
        }

        public void setCloudboxUrl(String cloudboxUrl) {
            this.cloudboxUrl = cloudboxUrl;
        }

        public String getScribbleServerUrl() {
            return scribbleServerUrl;
        }

        public void setScribbleServerUrl(String scribbleServerUrl) {
            this.scribbleServerUrl = scribbleServerUrl;
        }

        public String getOnlinetestUrl() {
            return onlinetestUrl;
        }

        public void setOnlinetestUrl(String onlinetestUrl) {
            this.onlinetestUrl = onlinetestUrl;
        }

        public String getOnlinetestAnswerUrl() {
            return onlinetestAnswerUrl;
        }

        public void setOnlinetestAnswerUrl(String onlinetestAnswerUrl) {
            this.onlinetestAnswerUrl = onlinetestAnswerUrl;
        }

        public String getUserListPageUrl() {
            return userListPageUrl;
        }

        public void setUserListPageUrl(String userListPageUrl) {
            this.userListPageUrl = userListPageUrl;
        }

        public String getOssBucketName() {
            return ossBucketName;
        }

        public void setOssBucketName(String ossBucketName) {
            this.ossBucketName = ossBucketName;
        }

        /**
         * Bitrate and frame rate are strings too, so callers must convert them before numeric use;
         * null means not configured.
         */
        public String getCaptureBitrate() {
            return captureBitrate;
        }

        public void setCaptureBitrate(String captureBitrate) {
            this.captureBitrate = captureBitrate;
        }

        public String getCaptureFps() {
            return captureFps;
        }

        public void setCaptureFps(String captureFps) {
            this.captureFps = captureFps;
        }

        public String getScenario() {
            return scenario;
        }

        /**
         * Scenario and largeClassSubMode are opaque strings here.
         */
        public void setScenario(String scenario) {
            this.scenario = scenario;
        }

        public String getLargeClassSubMode() {
            return largeClassSubMode;
        }

        public void setLargeClassSubMode(String largeClassSubMode) {
            this.largeClassSubMode = largeClassSubMode;
        }

        public String getEnableClientRecord() {
            return enableClientRecord;
        }

        /**
         * The two record switches are independent strings; setting one leaves the other unchanged.
         */
        public void setEnableClientRecord(String enableClientRecord) {
            this.enableClientRecord = enableClientRecord;
        }

        public String getEnableServerRecord() {
            return enableServerRecord;
        }

        public void setEnableServerRecord(String enableServerRecord) {
            this.enableServerRecord = enableServerRecord;
        }

        public String getNormalLargeClassReplayUrl() {
            return normalLargeClassReplayUrl;
        }

        public void setNormalLargeClassReplayUrl(String normalLargeClassReplayUrl) {
            this.normalLargeClassReplayUrl = normalLargeClassReplayUrl;
        }

        public String getStreamSessionEnabledAfterJoinClass() {
            return streamSessionEnabledAfterJoinClass;
        }

        public void setStreamSessionEnabledAfterJoinClass(String streamSessionEnabledAfterJoinClass) {
            this.streamSessionEnabledAfterJoinClass = streamSessionEnabledAfterJoinClass;
        }

        /**
         * Returned exactly as stored; this class does not split or trim it.
         */
        public String getStreamCDNs() {
            return streamCDNs;
        }

        public void setStreamCDNs(String streamCDNs) {
            this.streamCDNs = streamCDNs;
        }

        public String getReplayReadyTime() {
            return replayReadyTime;
        }

        /**
         * Stored as a string, not as a number or time type.
         */
        public void setReplayReadyTime(String replayReadyTime) {
            this.replayReadyTime = replayReadyTime;
        }

        public String getStreamSdkAppId() {
            return streamSdkAppId;
        }

        public void setStreamSdkAppId(String streamSdkAppId) {
            this.streamSdkAppId = streamSdkAppId;
        }

        public int getStreamSdkBusinessType() {
            return streamSdkBusinessType;
        }

        /**
         * No range check is made: any int is stored as given.
         */
        public void setStreamSdkBusinessType(int streamSdkBusinessType) {
            this.streamSdkBusinessType = streamSdkBusinessType;
        }

        public String getStreamSdkSignKey() {
            return streamSdkSignKey;
        }

        /**
         * Overwrites only this key; the lianMai key has its own field and is unaffected.
         */
        public void setStreamSdkSignKey(String streamSdkSignKey) {
            this.streamSdkSignKey = streamSdkSignKey;
        }

        public String getInnerInstId() {
            return innerInstId;
        }

        public void setInnerInstId(String innerInstId) {
            this.innerInstId = innerInstId;
        }

        public String getStreamService() {
            return streamService;
        }

        /**
         * Separate from lianMaiStreamService; setting one does not touch the other.
         */
        public void setStreamService(String streamService) {
            this.streamService = streamService;
        }

        public String getLianMaiStreamService() {
            return lianMaiStreamService;
        }

        public void setLianMaiStreamService(String lianMaiStreamService) {
            this.lianMaiStreamService = lianMaiStreamService;
        }

        public String getLianMaiStreamSdkAppId() {
            return lianMaiStreamSdkAppId;
        }

        public void setLianMaiStreamSdkAppId(String lianMaiStreamSdkAppId) {
            this.lianMaiStreamSdkAppId = lianMaiStreamSdkAppId;
        }

        /**
         * Despite the spelling, this pair reads and writes lianMaiStreamSdkSignKey.
         */
        public String getLianMaiStreamSdkSingKey() {
            return lianMaiStreamSdkSignKey;
        }

        /**
         * The parameter name differs, but the target field is the same as in
         * setLianMaiStreamSdkSignKey.
         */
        public void setLianMaiStreamSdkSingKey(String lianMaiSdkSingKey) {
            this.lianMaiStreamSdkSignKey = lianMaiSdkSingKey;
        }

        public int getLianMaiConnectingTime() {
            return lianMaiConnectingTime;
        }

        /**
         * Accepts any int, including zero or negatives, without checks.
         */
        public void setLianMaiConnectingTime(int lianMaiConnectingTime) {
            this.lianMaiConnectingTime = lianMaiConnectingTime;
        }

        public int getLianMaiHandupKeepTime() {
            return lianMaiHandupKeepTime;
        }

        public void setLianMaiHandupKeepTime(int lianMaiHandupKeepTime) {
            this.lianMaiHandupKeepTime = lianMaiHandupKeepTime;
        }

        public int getLianMaiPromptTime() {
            return lianMaiPromptTime;
        }

        public void setLianMaiPromptTime(int lianMaiPromptTime) {
            this.lianMaiPromptTime = lianMaiPromptTime;
        }

        public String getEncodedResolution() {
            return encodedResolution;
        }

        public void setEncodedResolution(String encodedResolution) {
            this.encodedResolution = encodedResolution;
        }

        public String getPreviewResolution() {
            return previewResolution;
        }

        public void setPreviewResolution(String previewResolution) {
            this.previewResolution = previewResolution;
        }

        // livecore: whether the scribble layer uses the new scribble server, and its address
        private boolean newScribbleServer;
        /**
         * No setter exists for this field or for newScribbleServer, so through this class's
         * methods they stay false and null.
         */
        private String newScribbleServerUrl;

        /**
         * Reports false on a new Data.
         */
        public boolean isNewScribbleServer() {
            return newScribbleServer;
        }

        public String getNewScribbleServerUrl() {
            return newScribbleServerUrl;
        }
    }
}
