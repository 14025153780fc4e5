/*
 * Declares seven board modes as plain constants, with no fields or behaviour.
 */
package com.veldavia.checkersonline;

public enum BoardMode {CompVsComp,HumanVsComp,CompVsHuman,WhiteLive,BlackLive,History,Translation};
