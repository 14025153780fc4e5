/*
 * Callback interface with one method receiving a game's GameResult.
 */
package com.veldavia.checkersonline;

public interface OnGameOverListener
{
	void onGameOver(GameResult code);
}
