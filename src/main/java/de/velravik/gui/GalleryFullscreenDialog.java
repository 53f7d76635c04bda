/*
 * Shows a full-screen dialog fragment that pages through drawable ids with a ViewPager and a dot
 * indicator. The list and start page live in fields, not in arguments, and the instance is
 * retained across re-creation. If the fragment is rebuilt through the empty constructor, the list
 * is null and the dialog dismisses itself at once.
 */
package de.velravik.gui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;

import de.velravik.maptripapplib.R;

import java.util.ArrayList;

/**
 * Full-screen pager over the images of a GalleryScrollView (drawable resource ids), opened on
 * the tapped image; the button or back closes it.
 */
public class GalleryFullscreenDialog extends DialogFragment {

	private ArrayList<Integer> imageResIds;
	private int startPos;

	/**
	 * Empty constructor required for re-creation by the framework.
	 */
	public GalleryFullscreenDialog() {
	}

	/**
	 * startPos is meant to index into imageResIds; the list is stored as given, not copied.
	 */
	public GalleryFullscreenDialog(ArrayList<Integer> imageResIds, int startPos) {
		this.imageResIds = imageResIds;
		this.startPos = startPos;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keeps the image list over activity re-creation
		setRetainInstance(true);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gallery_dialog, container, false);
		if (imageResIds == null) {
			dismiss();
			return v;
		}

		ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
		pager.setAdapter(new ImageAdapter());
		// Set after the adapter so the pager has pages to move to.
		pager.setCurrentItem(startPos);

		CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		// Bound after the pager has its adapter, so the indicator draws one dot per image.
		indicator.setViewPager(pager);

		v.findViewById(R.id.button).setVisibility(View.VISIBLE);
		v.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onDestroyView() {
		// With the instance retained, the dialog would otherwise be dismissed on re-creation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setOnDismissListener(null);
		super.onDestroyView();
	}

	private class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Reads the shared list live, so the list must not change while the pager is shown.
			return imageResIds.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity check
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fresh ImageView is made for each page, and destroyItem removes it when the pager
			// drops that page.
			ImageView iv = new ImageView(container.getContext());
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource(imageResIds.get(position));
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
