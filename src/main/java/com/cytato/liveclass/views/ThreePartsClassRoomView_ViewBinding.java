/*
 * Fills a ThreePartsClassRoomView's view fields from a layout source and connects its click
 * handlers, then tears both down again. The constructor looks up each view by resource id through
 * the Finder, casts it to the field's declared type and assigns it to the target. Seven of those
 * views also get a debouncing click listener that forwards to a no-argument method on the target.
 * Those seven views are kept in fields here so that unbind can detach their listeners. unbind
 * works once after construction: it nulls each field the constructor set, removes the seven
 * listeners and drops the target.
 */
package com.cytato.liveclass.views;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.cytato.liveclass.R;
import com.cytato.liveclass.widget.CustomWebView;
import com.cytato.liveclass.widget.LoadingView;

public class ThreePartsClassRoomView_ViewBinding<T extends ThreePartsClassRoomView> implements Unbinder {
  /**
   * Set in the constructor and nulled only by unbind; a null value marks the bindings as cleared,
   * so a second unbind call throws.
   */
  protected T target;

  /**
   * Each of the seven click fields holds the view that received a listener, so unbind can reset
   * that listener without a new lookup; all seven are non-null between construction and unbind.
   */
  private View layoutAllClickView;
  private View flLocalVideoAreaClickView;
  private View hangUpClickView;
  private View backBtnClickView;
  private View chatTagClickView;
  private View selectLinesClickView;
  private View handUpClickView;

  /**
   * The quoted description strings name the field, and for clickable views the handler method, so
   * a lookup or cast failure can report which binding broke; any new layout id added here must
   * exist in the source.
   */
  public ThreePartsClassRoomView_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    // Clickable views are fetched once as a plain View and then cast with castView, so the same
    // instance serves both as the typed field and as the listener's host.
    View view;
    view = finder.findRequiredView(source, R.id.constraint_layout_all, "field 'mLayoutAll' and method 'screenOnClicked'");
    target.mLayoutAll = finder.castView(view, R.id.constraint_layout_all, "field 'mLayoutAll'", LinearLayout.class);
    layoutAllClickView = view;
    // The listener captures the final target, so a click calls screenOnClicked on the view this
    // binding was built for; the debouncing base class filters rapid repeat clicks before doClick
    // runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.screenOnClicked();
      }
    });
    target.mFlPPtArea = finder.findRequiredViewAsType(source, R.id.fl_ppt_area_all, "field 'mFlPPtArea'", FrameLayout.class);
    target.mWebViewQuestion = finder.findRequiredViewAsType(source, R.id.web_view_question, "field 'mWebViewQuestion'", CustomWebView.class);
    target.mWebViewChat = finder.findRequiredViewAsType(source, R.id.web_view_chat, "field 'mWebViewChat'", CustomWebView.class);
    // mQuestionAll is taken as a plain View with no cast, so any view type at this id satisfies
    // it; mLayoutTitleBar below works the same way.
    target.mQuestionAll = finder.findRequiredView(source, R.id.view_question_layout_all, "field 'mQuestionAll'");
    target.mSurfaceViewMainArea = finder.findRequiredViewAsType(source, R.id.surface_view_ppt_area, "field 'mSurfaceViewMainArea'", SurfaceView.class);
    // The requested class must match the field's declared type on the target: this id and the two
    // after it are read as TextureView, while the main area just above is a SurfaceView, so
    // changing the layout element needs the class here changed too.
    target.mSurfaceViewPPTZego = finder.findRequiredViewAsType(source, R.id.surface_view_ppt_area_zego, "field 'mSurfaceViewPPTZego'", TextureView.class);
    target.mSurfaceViewLocalVideo = finder.findRequiredViewAsType(source, R.id.surface_view_student_local_video, "field 'mSurfaceViewLocalVideo'", TextureView.class);
    // Tapping the local video frame calls showHideHangUpTag, while the hang-up image bound next
    // has its own listener for hangUpVideoCall; the two ids are separate, so each click reaches
    // only its own handler.
    view = finder.findRequiredView(source, R.id.fl_local_video_area, "field 'mFLLocalVideoArea' and method 'showHideHangUpTag'");
    target.mFLLocalVideoArea = finder.castView(view, R.id.fl_local_video_area, "field 'mFLLocalVideoArea'", FrameLayout.class);
    flLocalVideoAreaClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showHideHangUpTag();
      }
    });
    target.mFLRemoteTeacherVideeo = finder.findRequiredViewAsType(source, R.id.fl_remote_teacher_video_area, "field 'mFLRemoteTeacherVideeo'", FrameLayout.class);
    target.mImageViewSoundLevelTeacher = finder.findRequiredViewAsType(source, R.id.img_teacher_sound_level, "field 'mImageViewSoundLevelTeacher'", ImageView.class);
    target.mImageViewSoundLevelStudent = finder.findRequiredViewAsType(source, R.id.img_student_sound_level, "field 'mImageViewSoundLevelStudent'", ImageView.class);
    view = finder.findRequiredView(source, R.id.img_hang_up, "field 'mImageViewHangUp' and method 'hangUpVideoCall'");
    target.mImageViewHangUp = finder.castView(view, R.id.img_hang_up, "field 'mImageViewHangUp'", ImageView.class);
    hangUpClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.hangUpVideoCall();
      }
    });
    target.mSurfaceViewTeacher = finder.findRequiredViewAsType(source, R.id.teacher_surface_view, "field 'mSurfaceViewTeacher'", TextureView.class);
    target.mLayoutTitleBar = finder.findRequiredView(source, R.id.view_title_bar_layout, "field 'mLayoutTitleBar'");
    // The back button is both stored as backBtn and wired to titleBarBackClicked through the same
    // looked-up view.
    view = finder.findRequiredView(source, R.id.fc_back_landscape_button, "field 'backBtn' and method 'titleBarBackClicked'");
    target.backBtn = finder.castView(view, R.id.fc_back_landscape_button, "field 'backBtn'", ImageView.class);
    backBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.titleBarBackClicked();
      }
    });
    target.courseTitleTV = finder.findRequiredViewAsType(source, R.id.fc_course_title_landscape_tv, "field 'courseTitleTV'", TextView.class);
    target.courseTimeTV = finder.findRequiredViewAsType(source, R.id.fc_course_time_landscape_tv, "field 'courseTimeTV'", TextView.class);
    target.mFlFullScreenLoading = finder.findRequiredViewAsType(source, R.id.fl_full_screen_loading, "field 'mFlFullScreenLoading'", LinearLayout.class);
    target.mTextViewTeacherName = finder.findRequiredViewAsType(source, R.id.text_view_teacher_name, "field 'mTextViewTeacherName'", TextView.class);
    target.mChronometerTime = finder.findRequiredViewAsType(source, R.id.chronometer_time, "field 'mChronometerTime'", Chronometer.class);
    target.memberCountTV = finder.findRequiredViewAsType(source, R.id.fc_member_cout_landscape_tv, "field 'memberCountTV'", TextView.class);
    target.imageViewHook = finder.findRequiredViewAsType(source, R.id.image_view_chat_hook, "field 'imageViewHook'", ImageView.class);
    // The chat tag image sends its click to sendMessage; like every clickable view here, its view
    // is kept in a field only so unbind can later clear the listener.
    view = finder.findRequiredView(source, R.id.img_chat_input_tag, "field 'mImageViewChatTag' and method 'sendMessage'");
    target.mImageViewChatTag = finder.castView(view, R.id.img_chat_input_tag, "field 'mImageViewChatTag'", ImageView.class);
    chatTagClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendMessage();
      }
    });
    target.mTextViewOnlineNum = finder.findRequiredViewAsType(source, R.id.text_view_online_num, "field 'mTextViewOnlineNum'", TextView.class);
    target.mTextViewNoticeBar = finder.findRequiredViewAsType(source, R.id.text_view_notice_bar, "field 'mTextViewNoticeBar'", TextView.class);
    target.mChatAreaLayout = finder.findRequiredViewAsType(source, R.id.fl_chat_area, "field 'mChatAreaLayout'", FrameLayout.class);

    target.textViewSelectLines = finder.findRequiredViewAsType(source, R.id.text_view_select_lines, "field 'textViewSelectLines'", TextView.class);
    // rlSelectLines is cast to LinearLayout, and textViewSelectLines, bound just before it, is a
    // separate TextView.
    view = finder.findRequiredView(source, R.id.ll_landscape_select_lines, "field 'rlSelectLines' and method 'showSelectLinesPrompt'");
    target.rlSelectLines = finder.castView(view, R.id.ll_landscape_select_lines, "field 'rlSelectLines'", LinearLayout.class);
    selectLinesClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showSelectLinesPrompt();
      }
    });
    target.mTextViewPrepareHint = finder.findRequiredViewAsType(source, R.id.text_view_prepare_hint_tv, "field 'mTextViewPrepareHint'", TextView.class);
    view = finder.findRequiredView(source, R.id.img_hand_up, "field 'mImageHandUp' and method 'startHandUp'");
    // The hand-up view is cast to the project's LoadingView, so the layout element at this id must
    // be that widget or a subclass of it.
    target.mImageHandUp = finder.castView(view, R.id.img_hand_up, "field 'mImageHandUp'", LoadingView.class);
    handUpClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startHandUp();
      }
    });
    target.mFlHandupParentLayout = finder.findRequiredViewAsType(source, R.id.fl_hand_up_parent_layout, "field 'mFlHandupParentLayout'", FrameLayout.class);
    target.frameLayoutPlayLoading = finder.findRequiredViewAsType(source, R.id.fl_video_play_loading, "field 'frameLayoutPlayLoading'", FrameLayout.class);
    target.mStreamDeviceStatusImg = finder.findRequiredViewAsType(source, R.id.image_stream_device_status, "field 'mStreamDeviceStatusImg'", ImageView.class);
  }

  /**
   * Clears everything the constructor set up; calling it twice, or with no target, throws instead
   * of failing silently.
   */
  @Override
  public void unbind() {
    T target = this.target;
    // Reading target once into a local and checking it first means a second call stops here,
    // before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling each target field lets the views be garbage-collected even if the target itself
    // stays alive; the order of these assignments does not matter.
    target.mLayoutAll = null;
    target.mFlPPtArea = null;
    target.mWebViewQuestion = null;
    target.mWebViewChat = null;
    target.mQuestionAll = null;
    target.mSurfaceViewMainArea = null;
    target.mSurfaceViewPPTZego = null;
    target.mSurfaceViewLocalVideo = null;
    target.mFLLocalVideoArea = null;
    target.mFLRemoteTeacherVideeo = null;
    target.mImageViewSoundLevelTeacher = null;
    target.mImageViewSoundLevelStudent = null;
    target.mImageViewHangUp = null;
    target.mSurfaceViewTeacher = null;
    target.mLayoutTitleBar = null;
    target.backBtn = null;
    target.courseTitleTV = null;
    target.courseTimeTV = null;
    target.mFlFullScreenLoading = null;
    target.mTextViewTeacherName = null;
    target.mChronometerTime = null;
    target.memberCountTV = null;
    target.imageViewHook = null;
    target.mImageViewChatTag = null;
    target.mTextViewOnlineNum = null;
    target.mTextViewNoticeBar = null;
    target.mChatAreaLayout = null;
    target.textViewSelectLines = null;
    target.rlSelectLines = null;
    target.mTextViewPrepareHint = null;
    target.mImageHandUp = null;
    target.mFlHandupParentLayout = null;
    target.frameLayoutPlayLoading = null;
    target.mStreamDeviceStatusImg = null;

    // Removing the listeners matters because each anonymous listener holds the target; without
    // this, a view outliving the binding would keep the target reachable and could still call its
    // handlers.
    layoutAllClickView.setOnClickListener(null);
    layoutAllClickView = null;
    flLocalVideoAreaClickView.setOnClickListener(null);
    flLocalVideoAreaClickView = null;
    hangUpClickView.setOnClickListener(null);
    hangUpClickView = null;
    backBtnClickView.setOnClickListener(null);
    backBtnClickView = null;
    chatTagClickView.setOnClickListener(null);
    chatTagClickView = null;
    selectLinesClickView.setOnClickListener(null);
    selectLinesClickView = null;
    handUpClickView.setOnClickListener(null);
    handUpClickView = null;


    // Done last, so that if any step above throws, target stays set and the binding is not marked
    // as cleared.
    this.target = null;
  }
}
