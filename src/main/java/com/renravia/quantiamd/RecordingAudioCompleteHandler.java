/*
 * Abstract callback with two hooks: onComplete takes an audio file name, and onDialogCancel takes
 * no arguments.
 */
package com.renravia.quantiamd;

public abstract class RecordingAudioCompleteHandler
{
	public abstract void onComplete(String audioFileName);
	public abstract void onDialogCancel();
}
