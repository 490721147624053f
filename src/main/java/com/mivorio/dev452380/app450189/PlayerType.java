/*
 * Declares the two play sources; keep the constant order, because the ordinal is what gets sent.
 */
package com.mivorio.dev452380.app450189;

/**
 * How a track reaches the player: streamed from its URI, or played from a downloaded copy.
 * STREAM is ordinal 0, the value the play intents send as PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
