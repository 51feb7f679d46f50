package com.mivorio.dev413647.app930516;

/**
 * How tracks are played. STREAM (ordinal 0) is the value the PLAYER_TYPE extras carry.
 */
enum PlayerType {
    STREAM
}
