package com.cytato.liveclass.entity;

/**
 * Answer of the replay-allowed request: status "0" means the replay authorization has expired.
 */
public class JoinRoomResult {
    private String status;

    public String getStatus() {
        return status;
    }
}
