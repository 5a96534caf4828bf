/*
 * Binds the views of a PlayBackVideoActivity layout to the activity's fields through ButterKnife's
 * Finder. It routes five views' clicks to the activity's handler methods. All work happens in the
 * constructor, in layout-id order, and each lookup throws if its id is absent or has the wrong
 * view type. unbind reverses everything: it nulls each bound field, removes the five listeners
 * through views saved in private fields, and clears the target. That makes a second unbind call
 * throw.
 */
package com.cytato.liveclass.ui.activity;

import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.cytato.liveclass.R;
import com.cytato.liveclass.widget.CustomExoPlayerView;
import com.cytato.liveclass.widget.CustomWebView;

public class PlayBackVideoActivity_ViewBinding<T extends PlayBackVideoActivity> implements Unbinder {
  /**
   * Set for the whole bound period; a null value means unbind has already run.
   */
  protected T target;

  /**
   * These are the five views that receive click listeners. They are held here so unbind can detach
   * the listeners independently of the activity's fields.
   */
  private View clickedReplayOld;
  private View clickedChatTag;
  private View clickedBack;
  private View clickedSelectLines;
  private View clickedAreaAll;

  /**
   * Every field is bound in sequence, and the first missing or mistyped view aborts the whole
   * binding with an exception.
   */
  public PlayBackVideoActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    target.mTVTeacherName = finder.findRequiredViewAsType(source, R.id.text_view_teacher_name, "field 'mTVTeacherName'", TextView.class);
    target.mChatWebView = finder.findRequiredViewAsType(source, R.id.web_view_chat, "field 'mChatWebView'", CustomWebView.class);
    target.mImgHookv = finder.findRequiredViewAsType(source, R.id.image_view_chat_hook, "field 'mImgHookv'", ImageView.class);
    // Clicks on the old replay player run screenAllOnClicked, and the debouncing listener
    // collapses a fast double tap into one call.
    view = finder.findRequiredView(source, R.id.replay_vedio_view_old, "field 'replayVideoViewOld' and method 'screenAllOnClicked'");
    target.replayVideoViewOld = finder.castView(view, R.id.replay_vedio_view_old, "field 'replayVideoViewOld'", CustomExoPlayerView.class);
    clickedReplayOld = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.screenAllOnClicked();
      }
    });
    // The new replay player is bound without a click listener, so taps on it don't reach
    // screenAllOnClicked.
    target.replayVideoViewNew = finder.findRequiredViewAsType(source, R.id.replay_vedio_view_new, "field 'replayVideoViewNew'", CustomExoPlayerView.class);
    // Tapping the chat input tag image runs the activity's sendMessage method.
    view = finder.findRequiredView(source, R.id.img_chat_input_tag, "field 'mImageViewChatTag' and method 'sendMessage'");
    target.mImageViewChatTag = finder.castView(view, R.id.img_chat_input_tag, "field 'mImageViewChatTag'", ImageView.class);
    clickedChatTag = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.sendMessage();
      }
    });
    target.mTVNoticeBar = finder.findRequiredViewAsType(source, R.id.text_view_notice_bar, "field 'mTVNoticeBar'", TextView.class);
    target.prepareIconIV = finder.findRequiredViewAsType(source, R.id.prapare_icon_iv, "field 'prepareIconIV'", ImageView.class);
    target.prepareHintTV = finder.findRequiredViewAsType(source, R.id.prepare_hint_tv, "field 'prepareHintTV'", TextView.class);
    target.prepareReplayIV = finder.findRequiredViewAsType(source, R.id.prapare_replay_icon_iv, "field 'prepareReplayIV'", ImageView.class);
    target.coursePrepareLayout = finder.findRequiredViewAsType(source, R.id.fc_course_prapare_layout, "field 'coursePrepareLayout'", FrameLayout.class);
    target.replayBarContainer = finder.findRequiredViewAsType(source, R.id.replay_controlbar_container, "field 'replayBarContainer'", FrameLayout.class);
    target.replayBarLayout = finder.findRequiredViewAsType(source, R.id.replay_controlbar_layout, "field 'replayBarLayout'", LinearLayout.class);
    // The element fc_replay_hint_tv is cast to TextView, because the field replayHintIV is
    // declared with that type.
    target.replayHintIV = finder.findRequiredViewAsType(source, R.id.fc_replay_hint_tv, "field 'replayHintIV'", TextView.class);
    target.replayStartIV = finder.findRequiredViewAsType(source, R.id.fc_replay_start_iv, "field 'replayStartIV'", ImageView.class);
    target.replayTimeTV = finder.findRequiredViewAsType(source, R.id.fc_replay_time_tv, "field 'replayTimeTV'", TextView.class);
    target.replayProcessSeekBar = finder.findRequiredViewAsType(source, R.id.replay_process_seekbar, "field 'replayProcessSeekBar'", SeekBar.class);
    target.replayTimeTotalTV = finder.findRequiredViewAsType(source, R.id.fc_replay_timetotal_tv, "field 'replayTimeTotalTV'", TextView.class);
    target.mTvNumber = finder.findRequiredViewAsType(source, R.id.text_view_online_num, "field 'mTvNumber'", TextView.class);
    // This field is bound with the untyped lookup, so the title bar layout may be any kind of
    // View.
    target.mLayoutTitleBar = finder.findRequiredView(source, R.id.view_title_bar_layout, "field 'mLayoutTitleBar'");
    // The landscape back button forwards its clicks to titleBarBackClicked.
    view = finder.findRequiredView(source, R.id.fc_back_landscape_button, "field 'backBtn' and method 'titleBarBackClicked'");
    target.backBtn = finder.castView(view, R.id.fc_back_landscape_button, "field 'backBtn'", ImageView.class);
    clickedBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.titleBarBackClicked();
      }
    });
    target.courseTitleTV = finder.findRequiredViewAsType(source, R.id.fc_course_title_landscape_tv, "field 'courseTitleTV'", TextView.class);
    target.courseTimeTV = finder.findRequiredViewAsType(source, R.id.fc_course_time_landscape_tv, "field 'courseTimeTV'", TextView.class);
    target.mImageViewNoTeacherTag = finder.findRequiredViewAsType(source, R.id.img_no_teacher_tag_prepare, "field 'mImageViewNoTeacherTag'", ImageView.class);
    target.textViewSelectLines = finder.findRequiredViewAsType(source, R.id.text_view_select_lines, "field 'textViewSelectLines'", TextView.class);
    // The select-lines container is cast to LinearLayout, and a click on it runs
    // showSelectLinesPrompt.
    view = finder.findRequiredView(source, R.id.ll_landscape_select_lines, "field 'rlSelectLines' and method 'showSelectLinesPrompt'");
    target.rlSelectLines = finder.castView(view, R.id.ll_landscape_select_lines, "field 'rlSelectLines'", LinearLayout.class);
    clickedSelectLines = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showSelectLinesPrompt();
      }
    });
    target.mChronometerTime = finder.findRequiredViewAsType(source, R.id.chronometer_time, "field 'mChronometerTime'", Chronometer.class);
    // fl_area_all runs screenOnClicked, which is a different handler from the screenAllOnClicked
    // used by the old replay view.
    view = finder.findRequiredView(source, R.id.fl_area_all, "field 'mFlAreaAll' and method 'screenOnClicked'");
    target.mFlAreaAll = finder.castView(view, R.id.fl_area_all, "field 'mFlAreaAll'", FrameLayout.class);
    clickedAreaAll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.screenOnClicked();
      }
    });
    target.mTextViewPrepare = finder.findRequiredViewAsType(source, R.id.text_view_prepare_hint_tv, "field 'mTextViewPrepare'", TextView.class);
  }

  /**
   * Clears the bindings in the same order they were made. The activity must not touch these fields
   * afterwards, because they are null.
   */
  @Override
  public void unbind() {
    T target = this.target;
    // Calling unbind twice throws here instead of failing later with a null dereference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTVTeacherName = null;
    target.mChatWebView = null;
    target.mImgHookv = null;
    target.replayVideoViewOld = null;
    target.replayVideoViewNew = null;
    target.mImageViewChatTag = null;
    target.mTVNoticeBar = null;
    target.prepareIconIV = null;
    target.prepareHintTV = null;
    target.prepareReplayIV = null;
    target.coursePrepareLayout = null;
    target.replayBarContainer = null;
    target.replayBarLayout = null;
    target.replayHintIV = null;
    target.replayStartIV = null;
    target.replayTimeTV = null;
    target.replayProcessSeekBar = null;
    target.replayTimeTotalTV = null;
    target.mTvNumber = null;
    target.mLayoutTitleBar = null;
    target.backBtn = null;
    target.courseTitleTV = null;
    target.courseTimeTV = null;
    target.mImageViewNoTeacherTag = null;
    target.textViewSelectLines = null;
    target.rlSelectLines = null;
    target.mChronometerTime = null;
    target.mFlAreaAll = null;
    target.mTextViewPrepare = null;

    // The listeners are detached through the saved views, because the target fields were all
    // nulled above.
    clickedReplayOld.setOnClickListener(null);
    clickedReplayOld = null;
    clickedChatTag.setOnClickListener(null);
    clickedChatTag = null;
    clickedBack.setOnClickListener(null);
    clickedBack = null;
    clickedSelectLines.setOnClickListener(null);
    clickedSelectLines = null;
    clickedAreaAll.setOnClickListener(null);
    clickedAreaAll = null;

    // The target is released last, and from then on the guard above rejects further calls.
    this.target = null;
  }
}
