package com.pelvitia.app;

/** How the player gets a track: streamed from its address. */
public enum PlayerType {
    /**
     * The only player type, so PlayerType.valueOf accepts no other name.
     */
    STREAM
}
