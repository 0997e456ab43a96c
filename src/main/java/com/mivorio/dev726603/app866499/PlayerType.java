package com.mivorio.dev726603.app866499;

/**
 * How the screens have their tracks played. The ordinal travels as the PLAYER_TYPE extra of the
 * AudioService intents, where 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
