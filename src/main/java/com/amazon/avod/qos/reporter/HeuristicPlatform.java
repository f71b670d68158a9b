package com.amazon.avod.qos.reporter;

/**
 * The heuristics platform that played a title.
 */
public enum HeuristicPlatform {
    Miyagi;
}
