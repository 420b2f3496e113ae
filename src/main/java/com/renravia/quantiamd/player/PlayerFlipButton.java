/*
 * Image button whose picture comes from a URL: the constructor starts a download that buffers the
 * bytes, and when it finishes a runnable posted to the view decodes them into one bitmap shared by
 * two drawables, a faded one for the resting state and an opaque one for pressed or selected.
 * Attaching, each drawable-state change and the arrival of the image all reapply the background
 * and ask the Player to reorganize its buttons. Until the image arrives the button measures like a
 * plain ImageButton, and afterwards it takes the scaled bitmap size.
 */
package com.renravia.quantiamd.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import com.renravia.network.DownloadRequest;

public class PlayerFlipButton extends ImageButton
{
    private BitmapDrawable transparentBitmapDrawable;
    private BitmapDrawable opaqueBitmapDrawable;
    private float scaledDensity;
    private Player player;
    
    public PlayerFlipButton(Player player, String url, float scaledDensity)
    {
        super(player);
        this.player = player;
        this.scaledDensity = scaledDensity;
        
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setClickable(true);
        
        this.downloadRequest = new FlipButtonDownloadRequest(url);
        this.downloadRequest.start();
    }
    
    public int getBitmapWidth()
    {
        // Bitmap size times scaledDensity: a 40 pixel bitmap at 1.5 gives 60. It is 0 until the
        // image has arrived.
        return this.opaqueBitmapDrawable != null ? (int) (this.opaqueBitmapDrawable.getBitmap().getWidth()*this.scaledDensity) : 0;
    }
    
    public int getBitmapHeight()
    {
        return this.opaqueBitmapDrawable != null ? (int) (this.opaqueBitmapDrawable.getBitmap().getHeight()*this.scaledDensity) : 0;
    }
    
    /**
     * Does nothing until the image is decoded; after that every call also triggers
     * player.reorganizeButtons, since the button's measured size has switched to the bitmap size.
     * This no-argument overload is private and separate from View.setBackgroundDrawable(Drawable),
     * which it calls.
     */
    private void setBackgroundDrawable()
    {
        if(this.transparentBitmapDrawable != null)
        {
            if(this.isPressed() || this.isSelected())
            {
                this.setBackgroundDrawable(this.opaqueBitmapDrawable);
            }
            else
            {
                this.setBackgroundDrawable(this.transparentBitmapDrawable);
            }
            
            this.player.reorganizeButtons();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Once the image has arrived the measure specs are ignored, so parent constraints do not
        // change the button from its scaled bitmap size.
        if(this.transparentBitmapDrawable != null)
        {
            this.setMeasuredDimension(this.getBitmapWidth(), this.getBitmapHeight());
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    /**
     * The framework calls this when pressed or selected state changes, so the background flips
     * between faded and opaque as the user touches the button.
     */
    @Override
    public void drawableStateChanged()
    {
        this.setBackgroundDrawable();
        super.drawableStateChanged();
    }

    private FlipButtonDownloadRequest downloadRequest;
    
    @Override
    protected void onAttachedToWindow() 
    {
        super.onAttachedToWindow();
        this.setBackgroundDrawable();
    }
    
    /**
     * Dropping the drawables' callbacks keeps them from holding a reference back to this view
     * after it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow ()
    {
        super.onDetachedFromWindow();
        if(this.transparentBitmapDrawable != null)
            this.transparentBitmapDrawable.setCallback(null);
        if(this.opaqueBitmapDrawable != null)
            this.opaqueBitmapDrawable.setCallback(null);
    }
    
    private class FlipButtonDownloadRequest extends DownloadRequest
    {
        FlipButtonDownloadRequest(String url)
        {
            this.initialize(url);
        }
        
        private byte[] buffer;
        private int bufferPosition;
        
        @Override
        public void receivedHeaders(String mimeType, int length, String resolvedKey, long expires)
        {
            // The buffer is sized once from the header length, so the chunks that handleNewData
            // receives must total no more than that length.
            this.buffer = new byte[length];
            super.receivedHeaders(mimeType, length, resolvedKey, expires);
        }
        
        @Override
        protected boolean handleNewData(byte[] newData)
        {
            System.arraycopy(newData, 0, this.buffer, this.bufferPosition, newData.length);
            // Chunks of 1000 and 500 bytes fill positions 0 to 1499, leaving bufferPosition at
            // 1500.
            this.bufferPosition += newData.length;
            
            return true;
        }
        
        @Override
        public void finished()
        {
            super.finished();
            
            PlayerFlipButton.this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(FlipButtonDownloadRequest.this.buffer, 0, FlipButtonDownloadRequest.this.buffer.length);
                    // Data that is no image leaves the button without one.
                    if(bitmap == null)
                        return;
                    PlayerFlipButton.this.transparentBitmapDrawable = new BitmapDrawable(bitmap);
                    // 150 of 255 leaves the resting state at about 59% opacity.
                    PlayerFlipButton.this.transparentBitmapDrawable.setAlpha(150);
                    PlayerFlipButton.this.opaqueBitmapDrawable = new BitmapDrawable(bitmap);
                    PlayerFlipButton.this.setBackgroundDrawable();
                }
            });
        }
    }
}
