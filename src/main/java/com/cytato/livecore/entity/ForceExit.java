package com.cytato.livecore.entity;

/**
 * The "forceexit" notice (api, type "exitnow"). Its observers only need to know that it came.
 */
public class ForceExit {
}
