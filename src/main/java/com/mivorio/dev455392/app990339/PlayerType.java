package com.mivorio.dev455392.app990339;

/** How the screens' tracks are played: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
