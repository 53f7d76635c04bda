/*
 * Full-screen dialog that pages through a list of layout resources, plays the video views they
 * contain, and tells the hosting activity when it is dismissed. The constructor supplies the
 * layout list and start page. onCreateView builds a ViewPager around the inner adapter, which
 * inflates each page on demand and records its video view in activeVideos by page index. A circle
 * indicator is shown on every page except the last, where a close button replaces it. The instance
 * is retained across activity re-creation, the back key is swallowed, and show refuses a second
 * display until onDismiss clears the shown flag.
 */
package de.velravik.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

import de.velravik.maptrip.IDialogFragmentListener;
import de.velravik.maptripapplib.R;
import de.velravik.util.Constants;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

import renvibex.framevideoview.FrameVideoView;
import renvibex.framevideoview.FrameVideoViewListener;

public class FragmentGalleryFullscreenDialog extends DialogFragment {

	private CirclePageIndicator indicator;
	/**
	 * True from show until onDismiss, so a repeated show does not add a second copy of the dialog.
	 */
	private boolean shown = false;
	private Activity mActivity;
	private List<Integer> resIdList;
	private int startPos;
	/**
	 * One slot per page, filled when a page is inflated and cleared when it is destroyed. It stays
	 * null for an empty list.
	 */
	private FrameVideoView[] activeVideos;

	/**
	 * Empty constructor required for re-creation by the framework.
	 */
	public FragmentGalleryFullscreenDialog() {
	}

	/**
	 * size() is called on the list, so it must be non-null here. With an empty list, activeVideos
	 * stays null.
	 */
	public FragmentGalleryFullscreenDialog(List<Integer> fragmentIdList, int startPos) {
		this.startPos = startPos;
		this.resIdList = fragmentIdList;
		if (fragmentIdList.size() > 0)
			this.activeVideos = new FrameVideoView[fragmentIdList.size()];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// this will persist your DialogFragment between Activity re-creation.
		setRetainInstance(true);

		// this style will give you a DialogFragment without a Title Bar.
		// just use STYLE_NORMAL instead for the normal one.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DispatcherConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Statistics.Instance().trackActivity("Intro");

		View v = inflater.inflate(R.layout.fragment_gallery_dialog, container, false);
		
		ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
		
		final View button = v.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		pager.setAdapter(new FragmentsAdapter(resIdList));
		// Set before the listener is attached, so the start page is not reported to Statistics,
		// and its button and indicator visibility come from the layout.
		pager.setCurrentItem(startPos);
		// With two pages kept on each side of the current one, up to five pages and their videos
		// exist at once.
		pager.setOffscreenPageLimit(2);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				Statistics.Instance().trackActivity("Intro_" + position);
				for (int i = 0; i < activeVideos.length; i++) {
					FrameVideoView video = activeVideos[i];
				}
				// Only the last page shows the close button and hides the indicator. For example,
				// with 4 layouts this is position 3.
				if (resIdList.size()-1 == position) {
					button.setVisibility(View.VISIBLE);
					indicator.setVisibility(View.GONE);
				} else {
					button.setVisibility(View.GONE);
					indicator.setVisibility(View.VISIBLE);
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setSnap(true);
		
		// With the no-argument constructor resIdList is null; the adapter reports zero pages and
		// the dialog closes itself.
		if (resIdList == null)
		{
			dismiss();
		}

		return v;
	}
	
	class FragmentsAdapter extends PagerAdapter {

	    private List<Integer> _fragments;

	    public FragmentsAdapter(
	    		List<Integer> fragments)
	    {
	        super();
	        this._fragments = fragments;
	    }

		@Override
		public void startUpdate(View container) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the inflated root view, so a page layout whose root is not a
			// ViewGroup fails on this cast.
			return view == (ViewGroup)object;
		}

		@Override
		public Object instantiateItem(View viewPager, int position) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// The page is inflated without attaching and then added to the pager by hand, because
			// the returned object must already be a child of the container.
			View container = inflater.inflate(_fragments.get(position), (ViewGroup) viewPager, false);
			ArrayList<View> listVideo = Util.getAllChildren(container, FrameVideoView.class);
			for (View v : listVideo) {
				final FrameVideoView videoView = (FrameVideoView)v;
				// All video views on a page are set up, but only the last one found stays in this
				// page's slot.
				activeVideos[position] = videoView;
				// The view's tag names a raw resource, which becomes an android.resource URI for
				// this package. Playback starts as soon as the player is prepared.
				Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + videoView.getTag());
				videoView.setup(video);
				videoView.setFrameVideoViewListener(new FrameVideoViewListener() {
					
					@Override
					public void mediaPlayerPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
			}
			
			((ViewPager)viewPager).addView(container);
			return container;
		}

		@Override
		public int getCount() {
			return _fragments==null?0:_fragments.size();
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public void destroyItem(View container, int position, Object object) {
			
			FrameVideoView video = activeVideos[position];
			if (video != null) {
				// Clearing the slot means the array holds only pages the pager currently keeps.
				activeVideos[position] = null;
			}
			
			((ViewPager) container).removeView((ViewGroup)object);
		}
	    
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog,
					int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
				    // consume the back key so the dialog stays open
				    return true;
				}
				// Keys other than back get default handling.
				return false;
			}
		});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored so that onDismiss can notify the activity if it implements
		// IDialogFragmentListener.
		mActivity = activity;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		if (!shown) {
			super.show(manager, tag);
			shown = true;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cleared first, so show works again once the dialog has been dismissed.
		shown = false;
		super.onDismiss(dialog);
		if (mActivity instanceof IDialogFragmentListener)
			((IDialogFragmentListener)mActivity).onDismissDialogFragment(Constants.DIALOG_FRAGMENT_INTRO_TOUR);
	}

	@Override
	public void onDestroyView() {
	    // DialogFragment listens for its dialog's dismissal. Removing the listener before the
	    // retained instance's view is destroyed keeps that teardown from running onDismiss, which
	    // would reset shown and notify the activity during re-creation.
	    if (getDialog() != null && getRetainInstance())
	    	getDialog().setOnDismissListener(null);
	    super.onDestroyView();
	}
	
}
