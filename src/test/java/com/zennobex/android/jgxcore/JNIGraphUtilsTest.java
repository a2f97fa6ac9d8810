package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/** Text and images for the engine; fonts/clock8.ttf (test assets) is a one-glyph ("8") cut of Android's clock font. */
public class JNIGraphUtilsTest extends EngineCase
{
	JNIGraphUtils g;

	@Override
	void start(String... properties) throws Exception
	{
		super.start(properties);
		g = (JNIGraphUtils)app.getGraphUtils();
	}

	/** drawText's width and height; its pixels are white ink in a 64 pixel wide bitmap. */
	int[] draw(char c, int size)
	{
		g.drawText(c, size);
		assertEquals(256, g.iTextPitch);
		boolean ink = false;
		for(int pixel : g.aTextData){
			ink |= pixel==0xFFFFFFFF;
		}
		assertTrue(ink);
		return new int[]{g.iTextWidth, g.iTextHeight};
	}

	/** The system font; a custom font from setFontFile with its size scale; no ink or a missing font falls back. */
	@Test
	public void drawsText() throws Exception
	{
		int[] system = draw('8', 40);
		g.drawTextEx("88", 40);
		assertTrue(g.iTextWidth >= 2 * system[0] - 1 && g.iTextHeight == system[1]);
		assertTrue(app.mGraphUtils.getTextWidth("88", 40) > system[0]);

		app.setFontFile("fonts/clock8.ttf");
		int[] custom = draw('8', 40);
		assertNotEquals(system[1], custom[1]);
		int width = app.mGraphUtils.getTextWidth("8", 40);
		app.setFontSizeScale(0.5f);
		assertArrayEquals(custom, draw('8', 80));
		assertEquals(width, app.mGraphUtils.getTextWidth("8", 80));

		app.setFontSizeScale(0);
		assertEquals(system[1], draw('8', 40)[1]);
		app.setFontSizeScale(1);
		app.setFontFile("fonts/none.ttf");
		assertEquals(system[1], draw('8', 40)[1]);
	}

	/** The FontName and FontSizeScale properties set the font at the start. */
	@Test
	public void fontProperties() throws Exception
	{
		start("FontName", "fonts/clock8.ttf", "FontSizeScale", "2");
		int[] started = draw('8', 20);
		app.setFontSizeScale(1);
		assertArrayEquals(started, draw('8', 40));
		app.setFontFile(null);
		assertNotEquals(started[1], draw('8', 40)[1]);
	}

	static byte[] image(int width, int height, Bitmap.CompressFormat format)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		bitmap.setPixel(0, 0, Color.TRANSPARENT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	/** Hands the engine's file data over; after loading, the image's size, pitch and alpha. */
	void fill(byte[] data)
	{
		g.fillImageFileData(data.length);
		System.arraycopy(data, 0, g.aImageFileData, 0, data.length);
	}

	String loaded()
	{
		return g.iImageWidth + "x" + g.iImageHeight + " " + g.iImagePitch + " " + g.iImageAlpha;
	}

	/** loadImage gives pixels, size, pitch and alpha, -1 for bad data; a texture is stretched to powers of two. */
	@Test
	public void loadsImages() throws Exception
	{
		fill(image(3, 2, Bitmap.CompressFormat.PNG));
		assertEquals(0, g.loadImage());
		assertEquals("3x2 12 1", loaded());
		assertEquals(Color.TRANSPARENT, g.aImageData[0]);
		assertEquals(Color.RED, g.aImageData[5]);
		fill(image(3, 2, Bitmap.CompressFormat.JPEG));
		assertEquals(0, g.loadImage());
		assertEquals("3x2 12 0", loaded());
		fill(new byte[]{1, 2, 3});
		assertEquals(-1, g.loadImage());

		fill(image(100, 60, Bitmap.CompressFormat.PNG));
		assertEquals(0, g.loadImageAsTexture());
		assertEquals("128x64 512 1", loaded());
		assertEquals(Color.RED, g.aImageData[128 * 64 - 1]);
	}

	/** computeSampleSize and nextPOT, with their comments' examples. */
	@Test
	public void sampleSizeAndPowersOfTwo()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 4000;
		options.outHeight = 3000;
		assertEquals(4, JNIGraphUtils.computeSampleSize(options, -1, 1000000));
		assertEquals(1, JNIGraphUtils.computeSampleSize(options, -1, -1));
		assertEquals(16, JNIGraphUtils.computeSampleSize(options, 300, -1));
		assertEquals(128, JNIGraphUtils.nextPOT(100));
		assertEquals(64, JNIGraphUtils.nextPOT(64));
		assertEquals(0, JNIGraphUtils.nextPOT(0));
	}
}
