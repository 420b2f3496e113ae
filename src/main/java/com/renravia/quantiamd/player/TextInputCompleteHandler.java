/*
 * Callback that receives the text a user submitted from the dialog.
 */
package com.renravia.quantiamd.player;

public abstract class TextInputCompleteHandler {
	public abstract void onComplete(String text);
}
