/*
 * Takes the class details sent from the JavaScript side as a JSON string in the "extra_data" extra
 * and reads the fields under its NativeMap object. It builds a WCRClassJoinInfo for a student from
 * them and passes it to CommonClassRoom.joinRoom. After joining, it rewrites the extra to "back";
 * an intent whose extra is "back" makes the activity finish at once.
 */
package com.prirarex.duigou;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.external.CommonClassRoom;
import com.cytato.liveclass.utils.ClassStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassRoomActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_screen);
        String classJson = getIntent().getStringExtra("extra_data");
        // "back" is the marker set on the intent below after a join has been started.
        if ("back".equals(classJson)){
            finish();
        }else {
            JSONObject object = null;
            try {
                // Each getString throws JSONException when its key is missing. The catch below
                // then only prints it, so no join happens and the launch screen stays shown.
                object = new JSONObject(classJson).getJSONObject("NativeMap");
                System.out.println(object.getString("teacherId"));
                System.out.println(object.getString("classId"));
                System.out.println(object.getString("className"));
                System.out.println(object.getString("token"));
                System.out.println(object.getString("userId"));
                System.out.println(object.getString("userName"));
                System.out.println(object.getString("courseId"));
                System.out.println(object.getString("orgId"));
                System.out.println(object.getString("status"));
                System.out.println(getClassStatus(object.getString("status")));
                WCRClassJoinInfo joinInfo = new WCRClassJoinInfo();
                WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
                WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
                classInfo.setTeacherID(object.getString("teacherId"));
                classInfo.setClassState(getClassStatus(object.getString("status")));
                classInfo.setClassID(object.getString("classId"));
                classInfo.setClasstype(2);
                classInfo.setCourseId(object.getString("courseId"));
                classInfo.setClassTitle(object.getString("className"));
                classInfo.setInstitutionID(object.getString("orgId"));
                user.setUserToken(object.getString("token"));
                user.setUserId(object.getString("userId"));
                user.setUserRole("student");
                user.setUserName(object.getString("userName"));
                joinInfo.setUser(user);
                joinInfo.setClassInfo(classInfo);
                // Changes this activity's own intent so that "back" is what onCreate reads from it
                // next time.
                getIntent().putExtra("extra_data", "back");
                CommonClassRoom.joinRoom(this, joinInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Maps "notbegin", "begin" and "end" to the three class states; any other value is treated
     * like "notbegin".
     */
    private ClassStatus getClassStatus(String status){
        if(status.equals("notbegin")){
            return ClassStatus.CLASS_PREPARE;
        }else if (status.equals("begin")){
            return ClassStatus.CLASS_ONGOING;
        }else if (status.equals("end")){
            return ClassStatus.CLASS_OVER;
        }else {
            return ClassStatus.CLASS_PREPARE;
        }
    }
}
