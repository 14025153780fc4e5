/*
 * Same shape as OnMoveListener but a distinct, non-interchangeable type.
 */
package com.veldavia.checkersonline;

public interface OnUserMoveListener
{
    void onMove();
}
