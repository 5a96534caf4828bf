package com.cytato.livecore.entity;

/**
 * The "startclass" notice (api, room, unixtime). Its observers only need to know that it came.
 */
public class StartClass {
}
