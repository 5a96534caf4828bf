/*
 * Collects network and media quality samples into lists, one per metric. Each reportQuality call
 * sends one aggregated report through ReportManager and then clears all samples. Calls alternate
 * on the index counter: even calls send channel averages (delay average and max, plus downstream
 * quality, FPS and bitrate), and odd calls send dash-joined per-sample strings for upstream and
 * downstream. Upstream add methods also record their streamId as the upstream report's id, while
 * downstream add methods ignore theirs. A change of SDK type drops all samples collected so far.
 */
package com.cytato.livecore.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QualityStateManager {
    private List<Long> mChanelDelayList;
    private List<Integer> mPlayStreamQualityList;
    private List<Double> mPlayVedioFPS;
    private List<Double> mPlayVedioBitrate;
    private List<Integer> mUpPlayStreamQualityList;
    private List<Double> mUpPlayVedioFPS;
    private List<Double> mUpPlayVedioBitrate;
    private List<Integer> mUpPKtLostRate;
    private List<Integer> mUpRtDelayTime;
    private List<Integer> mDownPKtLostRate;
    private List<Integer> mDownRtDelayTime;

    private String sdkType = "";
    private String teacherStreamId = "";
    private String selfStreamId = "";
    /**
     * Its parity picks the report type, and reset, init and uninit leave it untouched, so the
     * alternation carries on across sessions.
     */
    private int index = 0;

    private static QualityStateManager sInstance;

    /**
     * The constructor is public, so instances made with new have their own lists apart from the
     * shared getInstance one.
     */
    public QualityStateManager() {
        this.mChanelDelayList = new ArrayList<>();
        this.mPlayStreamQualityList = new ArrayList<>();
        this.mPlayVedioFPS = new ArrayList<>();
        this.mPlayVedioBitrate = new ArrayList<>();
        this.mUpPlayStreamQualityList = new ArrayList<>();
        this.mUpPlayVedioFPS = new ArrayList<>();
        this.mUpPlayVedioBitrate = new ArrayList<>();
        this.mUpPKtLostRate = new ArrayList<>();
        this.mUpRtDelayTime = new ArrayList<>();
        this.mDownPKtLostRate = new ArrayList<>();
        this.mDownRtDelayTime = new ArrayList<>();
    }

    public static QualityStateManager getInstance() {
        if (sInstance == null) {
            synchronized (QualityStateManager.class) {
                if (sInstance == null)
                    sInstance = new QualityStateManager();
            }
        }
        return sInstance;
    }

    /**
     * 初始化
     */
    public void init() {
        // Both init and uninit only clear the sample lists; index, sdkType and both stream ids
        // stay as they were.
        reset();
    }

    /**
     * 反初始化
     */
    public void uninit() {

        reset();
    }

    public void addChannelDelayValue(final Long avgDelayvalue) {
        mChanelDelayList.add(avgDelayvalue);
    }

    public void addDownStreamQualityValue(final String streamId, final int value) {
        mPlayStreamQualityList.add(value);
    }

    public void addDownPlayVedioFPSValue(final String streamId, final Double value) {
        mPlayVedioFPS.add(value);
    }

    public void addDownPlayVedioBitrateValue(final String streamId, final Double value) {
        mPlayVedioBitrate.add(value);
    }


    public void addUpStreamQualityValue(String streamId,int qurailty) {
        selfStreamId = streamId;
        mUpPlayStreamQualityList.add(qurailty);
    }

    public void addUpPlayVedioFPSValue(String streamId, final Double fps) {
        selfStreamId = streamId;
        mUpPlayVedioFPS.add(fps);
    }

    public void addUpPlayVedioBitrateValue(String streamId, final Double bitrate) {
        selfStreamId = streamId;
        mUpPlayVedioBitrate.add(bitrate);
    }

    public void addUpPktLostRateValue(String streamId, final Integer value) {
        selfStreamId = streamId;
        mUpPKtLostRate.add(value);
    }

    public void addUpRttDelayValue(String streamId, final Integer value) {
        selfStreamId = streamId;
        mUpRtDelayTime.add(value);
    }

    public void addDownPktLostRateValue(final String streamId, final Integer value) {
        mDownPKtLostRate.add(value);
    }

    public void addDownRttDelayValue(final String streamId, final Integer value) {
        mDownRtDelayTime.add(value);
    }


    public void setSdkType(String type) {
        // The reference check handles both values being null and equals handles equal strings. Any
        // other change, including to null, clears the samples, so values recorded under the old
        // type are not reported under the new one.
        if(type==sdkType || (type != null && type.equals(sdkType))){
            return;
        }

        sdkType = type;
        reset();
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setTeacherStreamId(String teacherStreamId) {
        this.teacherStreamId = teacherStreamId;
    }

    public void setStudentStreamId(String selfStreamId){
        this.selfStreamId = selfStreamId;
    }


    /**
     * 上报一次质量报告
     */
    public void reportQuality(Context context) {
        // index 0 sends the channel report, 1 the media report, 2 the channel report again, and so
        // on.
        if(index % 2 == 0) {
            reportChannelQuality(context);
        }
        else{
            reportMediaQuality(context);
        }
        index++;
        // reset runs even when the chosen report returned early, so samples from a skipped report
        // are lost.
        reset();
    }

    public void reportChannelQuality(Context context){
        // Skips only when both delay and downstream quality lists are empty; delays alone still
        // produce a report with quality 0.
        if (mChanelDelayList.size() == 0 && mPlayStreamQualityList.size() == 0)
            return;

        long totalDelay = 0;
        long maxDelay = 0;

        for (Long value : mChanelDelayList) {

            if (maxDelay < value) {
                maxDelay = value;
            }

            totalDelay += value;
        }

        long avgDelay = 0;
        // Integer division truncates: delays 10 and 15 give total 25, avg 12 and max 15.
        if (mChanelDelayList.size() > 0)
            avgDelay = totalDelay / mChanelDelayList.size();


        int streamQuality = 0;
        for (int value : mPlayStreamQualityList) {
            streamQuality += value;
        }

        double videoFPS = 0.0;
        for (double fps : mPlayVedioFPS){
            videoFPS += fps;
        }

        double videoBitrate = 0.0;
        for(double bitrate : mPlayVedioBitrate){
            videoBitrate += bitrate;
        }

        if (mPlayStreamQualityList.size() > 0){
            // FPS and bitrate are divided by the quality sample count, not by their own list
            // sizes. Math.rint rounds halves to even: qualities 3 and 4 give 3.5, which becomes 4,
            // and 2 and 3 give 2.5, which becomes 2.
            streamQuality = (int) (Math.rint((streamQuality * 1.0) / (mPlayStreamQualityList.size())));
            videoFPS /= mPlayStreamQualityList.size();
            videoBitrate /= mPlayStreamQualityList.size();
        }
        ReportManager.reportNetstateMessage(context, String.format(Locale.ENGLISH, "%d", avgDelay),
                String.format(Locale.ENGLISH, "%d", maxDelay),
                sdkType, streamQuality, videoFPS, videoBitrate);
    }

    public void reportMediaQuality(Context context){
        // The media report needs at least one downstream quality sample and one upstream loss
        // sample, or nothing is sent for either direction.
        if(mPlayStreamQualityList.size() == 0)
            return;

        if(mUpPKtLostRate.size() == 0)
            return;

        String qualityStr = formatIntergerStr(mUpPlayStreamQualityList);
        String bitrateStr = formatDoubleStr(mUpPlayVedioBitrate);
        String fpsStr = formatDoubleStr(mUpPlayVedioFPS);
        String rttStr = formatIntergerStr(mUpRtDelayTime);
        String pktStr = formatIntergerStr(mUpPKtLostRate);
        // Uses selfStreamId, last set by an upstream add method or by setStudentStreamId.
        ReportManager.reportMediaQuality(context, "mediaupqos", selfStreamId,
                qualityStr, bitrateStr, fpsStr, rttStr, pktStr, sdkType);

        qualityStr = formatIntergerStr(mPlayStreamQualityList);
        bitrateStr = formatDoubleStr(mPlayVedioBitrate);
        fpsStr = formatDoubleStr(mPlayVedioFPS);
        rttStr = formatIntergerStr(mDownRtDelayTime);
        pktStr = formatIntergerStr(mDownPKtLostRate);
        // The downstream report is tagged with teacherStreamId, which only setTeacherStreamId
        // sets.
        ReportManager.reportMediaQuality(context, "mediadownqos", teacherStreamId,
                qualityStr, bitrateStr, fpsStr, rttStr, pktStr, sdkType);
    }

    /**
     * Clears only the lists; index, sdkType and the stream ids are kept.
     */
    private void reset() {
        mChanelDelayList.clear();
        mPlayStreamQualityList.clear();
        mPlayVedioFPS.clear();
        mPlayVedioBitrate.clear();
        mUpPlayStreamQualityList.clear();
        mUpPlayVedioFPS.clear();
        mUpPlayVedioBitrate.clear();
        mDownRtDelayTime.clear();
        mUpRtDelayTime.clear();
        mUpPKtLostRate.clear();
        mDownPKtLostRate.clear();
    }

    private String formatDoubleStr(List<Double> list){
        String doubleStr = "";
        for (int j = 0; j < list.size(); j++) {
            // Each value is rounded with Math.round and cast to int, and values are joined by '-':
            // 24.6 and 25.4 give "25-25", and an empty list gives "".
            doubleStr += String.format(Locale.ENGLISH, "%d", (int)Math.round(list.get(j)));
            if (j < list.size() - 1) {
                doubleStr += "-";
            }
        }
        return doubleStr;
    }

    private String formatIntergerStr(List<Integer> list){
        String intStr = "";
        for (int j = 0; j < list.size(); j++) {
            // Values are joined by '-' in insertion order: 120, 85 and 90 give "120-85-90".
            intStr += String.format(Locale.ENGLISH, "%d", list.get(j));
            if (j < list.size() - 1) {
                intStr += "-";
            }
        }
        return intStr;
    }
}
