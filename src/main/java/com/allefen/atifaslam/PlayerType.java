/*
 * A single-value enum naming the kind of player, whose only value is STREAM.
 */
package com.allefen.atifaslam;

public enum PlayerType {
    STREAM
}
