/*
 * Enumerates three notation kinds that game code can select between.
 */
package com.veldavia.checkersonline;

public enum NotationType
{
    Russian,
    Brazilian,
    Checkers
}
