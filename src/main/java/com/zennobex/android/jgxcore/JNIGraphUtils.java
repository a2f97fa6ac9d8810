/*
 * Draws text and decodes images into int ARGB arrays that callers read back through public width,
 * height, pitch and alpha fields. Text is drawn into a fixed 64x64 bitmap: drawText and drawTextEx
 * try the custom font first, scaled by mFontSizeScale, and fall back to the system font when the
 * result has zero width or height. Image loading uses a byte array from fillImageFileData that is
 * filled before loadImage or loadImageAsTexture is called. Either load method consumes those
 * bytes, fills aImageData and the iImage fields, and returns 0 on success or -1 on failure.
 */
package com.zennobex.android.jgxcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/** Utils: Font, Graphic, etc. */
public class JNIGraphUtils {
	private Paint 	mSystemFont		= new Paint();
	public Paint	mCustomFont		= null;
	/**
	 * Scratch surface for text; anything larger than 64x64 is clipped when it is copied out.
	 */
	public Bitmap   fontImage       = null;
	public Canvas   fontCanvas      = null;
	public byte[]   aImageFileData  = null;
	public int      iImageWidth     = 0;
	public int      iImageHeight    = 0;
	/**
	 * Bytes per row: width times 4.
	 */
	public int      iImagePitch     = 0;
	public int      iImageAlpha     = 0;
	public int[]    aImageData      = null;
	public int      iTextWidth      = 0;
	public int      iTextHeight     = 0;
	public int      iTextPitch      = 0;
	public int      iTextAlpha      = 0;
	public int[]    aTextData       = null;
	/**
	 * Applied only to the custom font; the system fallback uses the requested size.
	 */
	private float   mFontSizeScale  = 1.0f;
	private Rect    mTextRect       = new Rect();

	/**
	 * -1 means no limit for either argument. For a 4000x3000 image with maxNumOfPixels 1000000 and
	 * minSideLength -1: lowerBound = ceil(sqrt(12)) = 4, upperBound = 128, so the result is 4.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		int initialSize;
		if (upperBound < lowerBound) {
			// use the larger one when there is no overlapping zone.
			initialSize = lowerBound;
		} else if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			initialSize = 1;
		} else if (minSideLength != -1) {
			initialSize = upperBound;
		} else {
			initialSize = lowerBound;
		}

		// round up to a power of two, or to a multiple of 8 above 8
		if (initialSize <= 8) {
			int roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
			return roundedSize;
		} else {
			return (initialSize + 7) / 8 * 8;
		}
	}

	/** Draw Text with font */
	private void drawTextWithFont(Paint font, String text, float size) {
		font.setTextSize(size);
		fontImage.eraseColor(Color.TRANSPARENT);
		font.setColor(Color.WHITE);
		iTextWidth = (int) font.measureText(text);
		iTextHeight = Math.max(0,(int) (-font.ascent() + font.descent()));

		if(iTextWidth > 0) {
			fontCanvas.drawText(text, 0, -font.ascent(), font);
			fontImage.getPixels(aTextData, 0, fontImage.getWidth(), 0, 0, Math.min(iTextWidth, fontImage.getWidth()), Math.min(iTextHeight, fontImage.getHeight()));
		}
		iTextPitch = fontImage.getWidth() << 2;
	}

	/** Get text width with font */
	private int getTextWidthWithFont(Paint font, String text, float size) {
		font.setTextSize(size);
		font.getTextBounds(text, 0, text.length(), mTextRect);
		return mTextRect.width() >=0 ? mTextRect.width() : 0;
	}
	
	/**
	 * Spreads the highest set bit downward and adds 1: 100 becomes 99 (0b1100011), then 127, then
	 * 128; 64 stays 64, and 0 gives 0.
	 */
	static int nextPOT(int x) {
		x = x - 1;
		x = x | (x >> 1);
		x = x | (x >> 2);
		x = x | (x >> 4);
		x = x | (x >> 8);
		x = x | (x >>16);
		return x + 1;
	}

	/**
	 * Constructor
	 */
	JNIGraphUtils() {
		fontImage = Bitmap.createBitmap( 64, 64, Bitmap.Config.ARGB_8888 );
		fontCanvas = new Canvas( fontImage );
		fontImage.eraseColor( Color.TRANSPARENT );
		aTextData = new int[64*64];
		mSystemFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		mSystemFont.setAntiAlias(true);
	}

	/** Draw single character */
	public void drawText(char c, int nSize) {
		String s = String.format("%c", c);
		iTextHeight = 0;
		iTextWidth = 0;

		if (mCustomFont != null) {
			drawTextWithFont(mCustomFont, s, nSize * mFontSizeScale);
		} 

		// Falls back to the system font when there is no custom font or it drew nothing.
		if (iTextWidth == 0 || iTextHeight == 0) {
			drawTextWithFont(mSystemFont, s, nSize);
		}
	}

	/** Draw Text */
	public void drawTextEx(String text, int size) {
		iTextHeight = 0;
		iTextWidth = 0;

		if (mCustomFont != null) {
			drawTextWithFont(mCustomFont, text, size * mFontSizeScale);
		}

		if (iTextWidth == 0 || iTextHeight == 0) {
			drawTextWithFont(mSystemFont, text, size);
		}
	}

	/** Fill Image file data from memory */
	public void fillImageFileData(int length) {
		// Only allocates the array; the image bytes are filled in afterwards.
		aImageFileData = new byte[length];
	}
	
	/** Get Text Width */
	public int getTextWidth(String s, int nSize) {
		int width = 0;
		if (mCustomFont != null) {
			width = getTextWidthWithFont(mCustomFont, s, nSize * mFontSizeScale);
		} 
		if (width == 0) {
			width = getTextWidthWithFont(mSystemFont, s, nSize);
		}
		return width;
	}

	/** Load Image */
	public int loadImage() {
		Bitmap bmp	= BitmapFactory.decodeByteArray( aImageFileData, 0, aImageFileData.length );
		int iRet 	= 0;
		// The file bytes are cleared whatever the outcome, so every load needs a new fill.
		aImageFileData = null;

		if( bmp != null ) {
			iImageWidth 			= bmp.getWidth();
			iImageHeight 			= bmp.getHeight();
			iImagePitch 			= (iImageWidth<<2);
			iImageAlpha             = bmp.hasAlpha() ? 1:0;
			aImageData 				= new int[iImageWidth * iImageHeight];
			bmp.getPixels( aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight );
			bmp.recycle();
		}
		else
		{
			iRet = -1;
		}

		return iRet;
	}

	/** Load Image as Texture */
	public int loadImageAsTexture() {
		Bitmap bmp	= BitmapFactory.decodeByteArray(aImageFileData, 0, aImageFileData.length);
		int iRet 	= 0;
		aImageFileData = null;

		if(bmp == null) {
			//failed to load image
			iRet = -1;
		} else {
			Bitmap pot_bmp = null;

			int width = bmp.getWidth();
			int height = bmp.getHeight();
			int width_pot = JNIGraphUtils.nextPOT(width);
			int height_pot = JNIGraphUtils.nextPOT(height);
			// An image whose sides are already powers of two is used as decoded.
			if (width_pot == width && height_pot == height) {
				pot_bmp = bmp;
			} else {
				pot_bmp = Bitmap.createBitmap(width_pot, height_pot, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(pot_bmp);
				Rect src = new Rect(0, 0, width, height);
				Rect dst = new Rect(0, 0, width_pot, height_pot);
				canvas.drawBitmap(bmp, src, dst, null);
				bmp.recycle();
			}

			if(pot_bmp != null) {
				iImageWidth = pot_bmp.getWidth();
				iImageHeight = pot_bmp.getHeight();
				iImagePitch = (iImageWidth<<2);
				iImageAlpha = pot_bmp.hasAlpha() ? 1 : 0;
				aImageData = new int[iImageWidth * iImageHeight];
				pot_bmp.getPixels(aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight);
				pot_bmp.recycle();
			} else {
				iRet = -1;
			}
		}
		return iRet;
	}

	/** Release Image Data */
	public void releaseImageData() {
		aImageFileData = null;
		aImageData = null;
	}

	/**
	 * Set Font Face
	 */
	public void setFontFace( Typeface face )
	{
		// A null face removes the custom font, so all later drawing uses the system font.
		if( face != null )
		{
			mCustomFont = new Paint();
			mCustomFont.setTypeface( face );
			mCustomFont.setAntiAlias( true );
		}
		else
		{
			mCustomFont = null;
		}
	}

	/**
	 * Set font size scale
	 */
	public void setFontSizeScale( float scale )
	{
		mFontSizeScale = scale;
	}
}
