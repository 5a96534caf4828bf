package com.cytato.liveclass.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.cytato.liveclass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreePartsClassRoomActivityTest extends ClassRoomFixture {

    @Test
    public void classAndTeacherStateShowOnScreen() throws Exception {
        final TextView count = view(R.id.fc_member_cout_landscape_tv);
        final TextView hint = view(R.id.text_view_prepare_hint_tv);
        final TextView time = view(R.id.fc_course_time_landscape_tv);
        final WebView chat = view(R.id.web_view_chat);
        teacherJoins();
        idleUntil(() -> "2".equals(count.getText().toString())
                && activity.getString(R.string.fc_course_prapare_text).equals(hint.getText().toString()));

        teacherSends("class", "{\"roomId\":\"c1\",\"cmdtype\":\"start\"}");
        idleUntil(() -> time.getText().toString().matches("\\d\\d : \\d\\d"));
        assertTrue(shadowOf(chat).getLastLoadedUrl().contains("displayClassOperateFromClient('start'"));

        teacherSends("class", "{\"roomId\":\"c1\",\"cmdtype\":\"end\"}");
        idleUntil(() -> shadowOf(chat).getLastLoadedUrl().contains("displayClassOperateFromClient('end'"));

        teacher.disconnect();
        idleUntil(() -> activity.getString(R.string.class_ongoing_left_title).equals(hint.getText().toString()));
        assertEquals("1", count.getText().toString());
    }
}
