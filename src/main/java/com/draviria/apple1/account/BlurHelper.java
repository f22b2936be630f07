/*
 * Blurs a bitmap with the RenderScript intrinsic blur, optionally first drawing it downscaled into
 * a bitmap sized from a view. The constructor sets up RenderScript once; if that setup throws,
 * blur and blurView return null instead of failing, and isAvailable reports which case applies.
 */
package com.draviria.apple1.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;

public class BlurHelper {
	private RenderScript renderScript;
	private ScriptIntrinsicBlur blurScript;
	/**
	 * Static fields: the radius and scale passed to the most recently constructed helper apply to
	 * every helper.
	 */
	private static float blurRadius;
	private static float scale;

	private boolean renderScriptReady = false;

	/**
	 * A RuntimeException or NoClassDefFoundError during setup leaves renderScriptReady false.
	 */
	public BlurHelper(Context context, float blurRadius, float scale) {
		try {
			renderScript = RenderScript.create(context);
			blurScript = ScriptIntrinsicBlur.create(renderScript,
					Element.U8_4(renderScript));
			renderScriptReady = true;
		} catch (RuntimeException e) {
			renderScriptReady = false;
		} catch (NoClassDefFoundError e) {
			renderScriptReady = false;
		}
		this.blurRadius = blurRadius;
		this.scale = scale;
	}

	/**
	 * The bitmap is the view's measured size divided by scale, so a 400x200 view with scale 4
	 * gives 100x50; the canvas is shifted by the view's left and top offset and shrunk by the same
	 * factor, so the source bitmap lands scaled into it.
	 */
	private Bitmap captureViewBitmap(Context context, Bitmap bmp, View viewToCapture) {
		int width = (int) (viewToCapture.getMeasuredWidth() / scale);
		int height = (int) (viewToCapture.getMeasuredHeight() / scale);
		Bitmap input = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(input);
		c.translate(-viewToCapture.getLeft() / scale,
				-viewToCapture.getTop() / scale);
		c.scale(1 / scale, 1 / scale);

		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		c.drawBitmap(bmp, 0, 0, paint);
		return input;
	}

	public Bitmap blurView(Context context, Bitmap bmp, View viewToCapture) {
		if (bmp != null) {
			return blur(captureViewBitmap(context, bmp, viewToCapture));
		} else {
			return null;
		}
	}

	public Bitmap blur(Bitmap bmp) {
		if (bmp == null || renderScriptReady == false) return null;
		Allocation input, output;

		// A mutable copy in the same config receives the blurred pixels, leaving the input bitmap
		// as it was.
		Bitmap output_bmp = bmp.copy(bmp.getConfig(), true);

		input = Allocation.createFromBitmap(renderScript, bmp);
		output = Allocation.createFromBitmap(renderScript, output_bmp);
		blurScript.setRadius(blurRadius);
		blurScript.setInput(input);
		blurScript.forEach(output);
		output.copyTo(output_bmp);

		return output_bmp;
	}

	public boolean isAvailable() {
		return renderScriptReady;
	}
}
