/*
 * Composes one bitmap of fixed size by drawing other bitmaps onto it at pixel offsets through a
 * filtering Paint, then hands out the result. Bitmaps it decodes itself from resources are kept
 * and freed together with the result in recycle. Bitmaps passed to add directly stay with the
 * caller.
 */
package de.velravik.gui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class MultiBitmap {
	
	private Bitmap m_Bitmap;
	private Canvas m_Canvas;
	private Paint m_Paint;
	private List<Bitmap> bitmapsToRecycle = new ArrayList<Bitmap>();
	
	public MultiBitmap(int width, int height, Bitmap.Config format) {
		m_Bitmap = Bitmap.createBitmap(width, height, format);

		m_Canvas = new Canvas(m_Bitmap);
		m_Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}
	
	public void addResource(Resources res, int resId, int dx, int dy) {
		Bitmap bm = BitmapFactory.decodeResource(res, resId);
		add(bm, dx, dy);
		// The decoded bitmap is never handed out, so recycle is the only place it is freed.
		bitmapsToRecycle.add(bm);
	}

	public void add(Bitmap bitmap, int dx, int dy) {
		m_Canvas.drawBitmap(bitmap, dx, dy, m_Paint);
	}
	
	public Bitmap getBitmap() {
		return m_Bitmap;
	}
	
	/**
	 * After this, getBitmap returns null, and the composed bitmap and every decoded resource
	 * bitmap are recycled.
	 */
	public void recycle() {
		if (m_Bitmap != null) {
			m_Bitmap.recycle();
			m_Bitmap = null;
		}
		
		for(Bitmap b : bitmapsToRecycle){
			b.recycle();
		}
	}
	
	

}
