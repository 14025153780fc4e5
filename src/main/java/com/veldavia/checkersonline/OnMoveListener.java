/*
 * Callback interface with a single no-argument onMove notification method.
 */
package com.veldavia.checkersonline;

public interface OnMoveListener
{
    void onMove();
}
