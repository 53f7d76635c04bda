/*
 * Video view that reads the video's width-to-height ratio before handing the Uri to
 * FrameVideoView, and measures itself as a square. Each dimension takes a fixed layout size if
 * set, otherwise the size offered by the parent. The smaller of the two becomes both sides.
 */
package de.velravik.gui;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;

import java.io.IOException;

import renvibex.framevideoview.FrameVideoView;

public class SquareFrameVideoView extends FrameVideoView {

	public SquareFrameVideoView(Context context) {
		super(context);
	}

	public SquareFrameVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Width divided by height of the last video passed to setup, and -1 before that; for example,
	 * 1920 by 1080 gives about 1.78.
	 */
	double factorVideo = -1;

	@Override
	public void setup(Uri videoUri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// A missing width or height entry comes back as null, which makes Integer.valueOf throw,
		// so setup stops before super.setup runs.
		retriever.setDataSource(getContext(), videoUri);

		int videoWidth = Integer.valueOf(retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		int videoHeight = Integer.valueOf(retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		// The cast to double keeps the fraction; integer division would give 1 for 1920 by 1080.
		factorVideo = (double) videoWidth / videoHeight;
		try {
			retriever.release();
		} catch (IOException e) {
			// releasing a retriever that has read its metadata does not fail in practice
		}

		super.setup(videoUri);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		// A fixed layout size wins, and every other case takes the size offered in the spec; for
		// example, match_parent under a 500 wide spec gives 500.
		if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else if (getLayoutParams().width == LayoutParams.MATCH_PARENT
				|| getLayoutParams().width == LayoutParams.FILL_PARENT) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else if (getLayoutParams().width == 0) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			width = getLayoutParams().width;
		}

		if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (getLayoutParams().height == LayoutParams.MATCH_PARENT
				|| getLayoutParams().height == LayoutParams.FILL_PARENT) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (getLayoutParams().height == 0) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			height = getLayoutParams().height;
		}

		// smallest size for square
		int newSize = Math.min(height, width);
		setMeasuredDimension(newSize | MeasureSpec.EXACTLY, newSize
				| MeasureSpec.EXACTLY);
		// Passing the square as exact specs makes FrameVideoView lay out its content in that
		// square rather than the offered area.
		super.onMeasure(newSize | MeasureSpec.EXACTLY, newSize
				| MeasureSpec.EXACTLY);

	}

}
