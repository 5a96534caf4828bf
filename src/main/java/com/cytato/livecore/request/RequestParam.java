/*
 * Builds the parameter maps sent by the live-class startup requests and signs two of them.
 * getUserInfoParam and getRoomInfoParam fill fixed client fields plus ids taken from the join
 * info, pass the map to generateSign and add the result under "sign". getChatParam sends a fixed
 * "sign" value of "1" instead. generateSign orders the keys, joins them as key=value pairs with
 * '&', hashes that text with MD5, appends the API secret and hashes again.
 */
package com.cytato.livecore.request;

import android.text.TextUtils;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.livecore.utils.MD5Util;
import com.cytato.livecore.utils.UrlConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RequestParam {
    /**
     * 获取UserConfigure参数
     */
    public static Map<String, String> getUserInfoParam(WCRClassJoinInfo joinInfo) {
        Map<String, String> m = new HashMap<>();
        m.put("client_type", "android");
        m.put("app_id", joinInfo.getClassInfo().getInstitutionID());
        m.put("user_id", joinInfo.getUser().getUserId());
        m.put("user_type", "student");
        m.put("lang", "ch");
        // The signature is computed before "sign" is put, so the key never signs itself. An empty
        // result leaves the map without "sign".
        String sig = generateSign(m);
        if (!TextUtils.isEmpty(sig)) {
            m.put("sign", sig);
        }
        return m;
    }

    /**
     * 获取Chart参数
     */
    public static Map<String, String> getChatParam(WCRClassJoinInfo joinInfo) {
        Map<String, String> m = new HashMap<>();
        m.put("i", joinInfo.getClassInfo().getInstitutionID());
        m.put("t", "0");
        m.put("l", joinInfo.getClassInfo().getClassID());
        m.put("sign", "1");
        return m;
    }

    /**
     * 获取RoomInfo参数
     */
    public static Map<String, String> getRoomInfoParam(WCRClassJoinInfo joinInfo) {
        Map<String, String> m = new HashMap<>();
        m.put("client_type", "android");
        m.put("app_id", joinInfo.getClassInfo().getInstitutionID());
        // room_id uses getRealClassID, while getChatParam's "l" uses getClassID.
        m.put("room_id", joinInfo.getClassInfo().getRealClassID());
        m.put("user_id", joinInfo.getUser().getUserId());
        m.put("user_type", "student");
        m.put("lang", "ch");
        // Both values go through String.valueOf so every entry is a String before signing.
        m.put("room_type", String.valueOf(joinInfo.getClassInfo().getClasstype()));
        m.put("teacher_id", String.valueOf(joinInfo.getClassInfo().getTeacherID()));
        String sig = generateSign(m);
        if (!TextUtils.isEmpty(sig)) {
            m.put("sign", sig);
        }
        return m;
    }

    public static String generateSign(Map<String, String> params) {
        // compareTo gives plain lexicographic key order, so "app_id" comes before "client_type",
        // whatever order the HashMap iterates in.
        Map<String, String> sortMap = new TreeMap<>(new Comparator<String>() {
            public int compare(String left, String right) {
                // 升序排序
                return left.compareTo(right);
            }
        });
        for (Map.Entry<String, String> entry : params.entrySet()
        ) {
            sortMap.put(entry.getKey(), entry.getValue());
        }
        String finalString = "";

        List<String> sortList = new ArrayList<>();
        for (Map.Entry<String, String> entry : sortMap.entrySet()
        ) {
            sortList.add(entry.getKey());
        }

        for (int i = 0; i < sortList.size(); i++) {
            finalString += sortList.get(i);
            finalString += "=";
            // Values are read back from the caller's map by key; a null value is appended as the
            // text "null".
            finalString += params.get(sortList.get(i));

            // Every pair except the last gets a separator. With three keys, i = 0 and 1 satisfy i
            // <= 1, giving "a=1&b=2&c=3".
            if (i <= sortList.size() - 2) {
                finalString += "&";
            }
        }
        String md5 = MD5Util.MD5(finalString);
        // The outer hash covers the hex of the first hash followed by the secret, so the secret
        // never appears in the joined parameters.
        String md5_Secret = md5 + UrlConfig.FC_API_SECRET;
        return MD5Util.MD5(md5_Secret);
    }
}
