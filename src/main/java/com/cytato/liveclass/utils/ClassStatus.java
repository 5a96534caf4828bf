package com.cytato.liveclass.utils;

/**
 * State of a class: before it starts, while it runs, and after it ends.
 */
public enum ClassStatus {
    CLASS_PREPARE,
    CLASS_ONGOING,
    CLASS_OVER
}
