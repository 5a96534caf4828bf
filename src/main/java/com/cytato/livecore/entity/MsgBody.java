package com.cytato.livecore.entity;

/**
 * Base of a message body sent through MsgSendManager; it is sent as its JSON.
 */
public class MsgBody {
}
