/*
 * Buffers network and media quality samples for one reporting period and turns them into reports
 * through ReportManager. Stream callbacks push samples into separate lists. Downstream quality,
 * FPS and bitrate are kept only for the stream id set by setTeacherStreamId, while upstream
 * callbacks also record the last stream id they saw. Each reportQuality call alternates between a
 * channel summary and a per-sample media report, then clears every list so the next period starts
 * empty. Changing the SDK type also clears the samples.
 */
package com.cytato.liveclass.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 网络状态管理
 */
public class QualityStateManager {
    private static QualityStateManager sInstance;

    /**
     * Channel delay samples, used for the average and the maximum in reportChannelQuality.
     */
    private List<Long> mChanelDelayList = new ArrayList<Long>();

    /**
     * Teacher downstream samples. The size of the quality list is also the divisor for the FPS and
     * bitrate sums.
     */
    private List<Integer> mPlayStreamQualityList = new ArrayList<Integer>();
    private List<Double> mPlayVedioFPS = new ArrayList<Double>();
    private List<Double> mPlayVedioBitrate = new ArrayList<Double>();

    /**
     * Upstream samples from this client's own stream; they are not filtered by stream id.
     */
    private List<Integer> mUpPlayStreamQualityList = new ArrayList<Integer>();
    private List<Double> mUpPlayVedioFPS = new ArrayList<Double>();
    private List<Double> mUpPlayVedioBitrate = new ArrayList<Double>();
    private List<Integer> mUpPKtLostRate = new ArrayList<>();
    private List<Integer> mUpRtDelayTime = new ArrayList<>();

    private List<Integer> mDownPKtLostRate = new ArrayList<>();
    private List<Integer> mDownRtDelayTime = new ArrayList<>();


    private String sdkType = "";
    private String teacherStreamId = "";
    private String selfStreamId = "";

    /**
     * Counts reportQuality calls; its parity chooses the channel or the media report.
     */
    private int index = 0;

    /**
     * Double-checked locking: the class lock is taken only while the instance is still unset.
     */
    public static QualityStateManager getInstance() {
        if (sInstance == null) {
            synchronized (QualityStateManager.class) {
                if (sInstance == null) {
                    sInstance = new QualityStateManager();
                }
            }
        }
        return sInstance;
    }

    public void init() {
        reset();
    }

    public void uninit() {
        reset();
    }

    public void addChannelDelayValue(Long delayTime) {
        mChanelDelayList.add(delayTime);
    }

    /**
     * Samples from any stream other than teacherStreamId are dropped, as in the FPS and bitrate
     * adders below.
     */
    public void addDownStreamQualityValue(String streamID, int quality) {
        if (teacherStreamId.equals(streamID)) {
            mPlayStreamQualityList.add(quality);
        }
    }

    public void addDownPlayVedioFPSValue(String streamID, Double vedioFPS) {
        if (teacherStreamId.equals(streamID)) {
            mPlayVedioFPS.add(vedioFPS);
        }
    }

    public void addDownPlayVedioBitrateValue(String streamID, Double vedioBitrate) {
        if (teacherStreamId.equals(streamID)) {
            mPlayVedioBitrate.add(vedioBitrate);
        }
    }

    /**
     * Every upstream adder overwrites selfStreamId, so the mediaupqos report carries the id from
     * the last upstream sample.
     */
    public void addUpStreamQualityValue(String streamID, int quality) {
        this.selfStreamId = streamID;
        mUpPlayStreamQualityList.add(quality);
    }

    public void addUpPlayVedioFPSValue(String streamID, Double vedioFPS) {
        this.selfStreamId = streamID;
        mUpPlayVedioFPS.add(vedioFPS);
    }

    public void addUpPlayVedioBitrateValue(String streamID, Double vedioBitrate) {
        this.selfStreamId = streamID;
        mUpPlayVedioBitrate.add(vedioBitrate);
    }

    public void addUpPktLostRateValue(String streamID, Integer pktLostRate) {
        this.selfStreamId = streamID;
        mUpPKtLostRate.add(pktLostRate);
    }

    public void addUpRttDelayValue(String streamID, Integer rttDelay) {
        this.selfStreamId = streamID;
        mUpRtDelayTime.add(rttDelay);
    }

    /**
     * These downstream loss and delay samples are not filtered by teacher stream.
     */
    public void addDownPktLostRateValue(String streamID, Integer pktLostRate) {
        mDownPKtLostRate.add(pktLostRate);
    }

    public void addDownRttDelayValue(String streamID, Integer rttDelay) {
        mDownRtDelayTime.add(rttDelay);
    }

    /**
     * The same value (or null twice) is a no-op. Any real change clears the samples, so data
     * collected under the old SDK type is not reported under the new one.
     */
    public void setSdkType(String sdkType) {
        if (sdkType == this.sdkType || (sdkType != null && sdkType.equals(this.sdkType))) {
            return;
        }
        this.sdkType = sdkType;
        reset();
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setTeacherStreamId(String streamId) {
        this.teacherStreamId = streamId;
    }

    /**
     * Calls alternate between reports: index 0 gives the channel report, 1 the media report, 2 the
     * channel report again. The lists are cleared after every call, even when the chosen report
     * returns early, so each report sees only the samples since the previous call.
     */
    public void reportQuality() {
        if (index % 2 == 0) {
            reportChannelQuality();
        } else {
            reportMediaQuality();
        }
        index++;
        reset();
    }

    public void reportChannelQuality() {
        // Returns only when both lists are empty; delay samples alone still produce a report with
        // quality, FPS and bitrate of 0.
        if (mChanelDelayList.size() == 0 && mPlayStreamQualityList.size() == 0) {
            return;
        }
        long sum = 0;
        long maxDelay = 0;
        for (Long delayTime : mChanelDelayList) {
            if (maxDelay < delayTime) {
                maxDelay = delayTime;
            }
            sum += delayTime;
        }
        // Integer average: delays 30, 45 and 50 give sum 125, average 41 and maximum 50.
        long averageDelay = 0;
        if (mChanelDelayList.size() > 0) {
            averageDelay = sum / mChanelDelayList.size();
        }


        int streamQuality = 0;
        for (Integer quality : mPlayStreamQualityList) {
            streamQuality += quality;
        }

        double streamFps = 0;
        for (Double fps : mPlayVedioFPS) {
            streamFps += fps;
        }
        double streamBitrate = 0;
        for (Double bitrate : mPlayVedioBitrate) {
            streamBitrate += bitrate;
        }

        if (mPlayStreamQualityList.size() > 0) {
            // Math.rint rounds halves to even: qualities 1 and 2 average 1.5 and become 2, while 2
            // and 3 average 2.5 and also become 2. The FPS and bitrate sums are divided by the
            // quality-sample count.
            streamQuality = (int) Math.rint((streamQuality + 0.0) / mPlayStreamQualityList.size());
            streamFps /= mPlayStreamQualityList.size();
            streamBitrate /= mPlayStreamQualityList.size();
        }

        ReportManager.reportNetstateMessage(String.format(Locale.ENGLISH, "%d", averageDelay),
                String.format(Locale.ENGLISH, "%d", maxDelay),
                "tm",
                streamQuality,
                streamFps,
                streamBitrate);
    }


    public void reportMediaQuality() {
        // Both a teacher quality sample and an upstream loss sample are required; otherwise
        // neither the up report nor the down report is sent.
        if (mPlayStreamQualityList.size() == 0) {
            return;
        }
        if (mUpPKtLostRate.size() == 0) {
            return;
        }

        // Each list becomes its samples in arrival order, joined with dashes.
        String upStremQuality = formatIntergerStr(mUpPlayStreamQualityList);
        String upBitRate = formatDoubleStr(mUpPlayVedioBitrate);
        String upFps = formatDoubleStr(mUpPlayVedioFPS);
        String upRttDelay = formatIntergerStr(mUpRtDelayTime);
        String upPktLostRate = formatIntergerStr(mUpPKtLostRate);

        String selfType = "mediaupqos";
        ReportManager.reportMediaQuality(selfType, selfStreamId, upStremQuality, upBitRate, upFps, upRttDelay, upPktLostRate, sdkType);

        String downStreamQuaity = formatIntergerStr(mPlayStreamQualityList);
        String downBitRate =  formatDoubleStr(mPlayVedioBitrate);
        String downPlayVedioFPS =  formatDoubleStr(mPlayVedioFPS);
        // These two lists keep every stream's samples, because their adders do not check the
        // teacher id.
        String downRttDelay = formatIntergerStr(mDownRtDelayTime);
        String downPktLostRate = formatIntergerStr(mDownPKtLostRate);

        String teacherType = "mediadownqos";
        ReportManager.reportMediaQuality(teacherType,teacherStreamId,downStreamQuaity,downBitRate,downPlayVedioFPS,downRttDelay,downPktLostRate, sdkType);
    }

    /**
     * Clears every sample list, but keeps the stream ids, sdkType and index.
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

    /**
     * Rounds each value with Math.round and joins the results with dashes: [12.4, 15.6] gives
     * "12-16", and an empty list gives an empty string.
     */
    private String formatDoubleStr(List<Double> list){
        String strVal = "";
        for (int i = 0; i < list.size(); i++) {
            Double value = list.get(i);
            strVal += String.format(Locale.ENGLISH, "%d", (int)Math.round(value));
            if (i < list.size() - 1) {
                strVal += "-";
            }
        }
        return strVal;
    }

    /**
     * Joins values in list order with dashes: [3, 1, 2] gives "3-1-2".
     */
    private String formatIntergerStr(List<Integer> list){
        String strVal = "";
        for (int i = 0; i < list.size(); i++) {
            Integer value = list.get(i);
            strVal += String.format(Locale.ENGLISH, "%d", value);
            if (i < list.size() - 1) {
                strVal += "-";
            }
        }
        return strVal;
    }
}
