/*
 * Lists player kinds; STREAM is the only one.
 */
package com.valtavel.riad.asalehen;

public enum PlayerType {
    STREAM
}
