package com.mivorio.dev519044.app753594;

/** How the player is used; the app only streams. */
enum PlayerType {
    /**
     * This is the only value, so a switch over it needs no other case.
     */
    STREAM
}
