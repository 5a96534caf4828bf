package com.cytato.liveclass.ui.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Each call creates a new binding, whose unbind() must be called exactly once. Subclasses such as
 * FCClassRoomActivity bind through this one.
 */
public final class LiveClassActivity_ViewBinder implements ViewBinder<LiveClassActivity> {
  @Override
  public Unbinder bind(Finder finder, LiveClassActivity target, Object source) {
    return new LiveClassActivity_ViewBinding<>(target, finder, source);
  }
}
