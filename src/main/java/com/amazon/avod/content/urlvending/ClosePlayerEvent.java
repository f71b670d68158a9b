package com.amazon.avod.content.urlvending;

/**
 * Posted on the content event bus when a server response tells the player to close.
 */
public class ClosePlayerEvent {
}
