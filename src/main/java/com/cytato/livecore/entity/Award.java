package com.cytato.livecore.entity;

/**
 * The award answer for the room; the room only keeps it.
 */
public class Award {
}
