/*
 * Abstract callback with a single onComplete hook that receives an action string.
 */
package com.renravia.quantiamd;

public abstract class ReviewingAudioCompleteHandler
{
	public abstract void onComplete(String action);
}
