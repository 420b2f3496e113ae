/*
 * Callback that receives the whole-star rating a user submitted.
 */
package com.renravia.quantiamd.player;

public abstract class RatingInputCompleteHandler {
	public abstract void onComplete(int ratingValue);
}
