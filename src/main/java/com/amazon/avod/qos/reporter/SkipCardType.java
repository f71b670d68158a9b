package com.amazon.avod.qos.reporter;

/**
 * The kinds of skip card the player shows.
 */
public enum SkipCardType {
    Intro;
}
