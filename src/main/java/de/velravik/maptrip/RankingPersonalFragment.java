/*
 * Shows the user's personal ranking entries in a RecyclerView, with the avatar above them.
 * onCreateView first fills the adapter from the handler's cached RankingPersonal, then asks for
 * fresh data with this fragment as listener. finished swaps the new items into the adapter.
 * setLastDays changes the period and fetches again.
 */
package de.velravik.maptrip;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.gui.DividerItemDecoration;
import de.velravik.gui.iwLinearLayoutManager;
import de.velravik.maptrip.adapter.RankingPersonalAdapter;
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptrip.statistics.RankingServerResultListener;
import de.velravik.maptrip.statistics.xml.RankingPersonal;
import de.velravik.maptripapplib.R;
import de.velravik.util.Util;

import java.util.ArrayList;

public class RankingPersonalFragment extends Fragment implements
		RankingServerResultListener {
	private RankingPersonalAdapter adapter;

	private static int lastDays = -1;// static, so the selection survives recreation of the fragment
	private RecyclerView list;

	public RankingPersonalFragment() {
	}

	/**
	 * Stores the period in the static field so later instances use it, then fetches. The callback
	 * goes to this instance's finished, which needs the adapter that onCreateView creates.
	 */
	public void setLastDays(int lastDays) {
		RankingPersonalFragment.lastDays = lastDays;
		RankingServerHandler.Instance().getMyData(RankingPersonalFragment.lastDays, this);// get personal ranking data
	}

	private View findViewById(int resId) {
		View thewholefragment = getView();
		return thewholefragment == null ? null : thewholefragment.findViewById(resId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ranking_personal_view, container,
				false);
		RankingPersonal xml = RankingServerHandler.Instance()
				.getRankingPersonal();
		// When there is no cached data, an empty adapter is made, so finished always has an
		// adapter to update.
		if (xml != null && xml.items.size() > 0) {
			adapter = new RankingPersonalAdapter(getActivity(), xml.items);
		} else {
			adapter = new RankingPersonalAdapter(getActivity(),
					new ArrayList<>());
		}
		
		// Asks for data for the stored period; the result comes back through finished.
		RankingServerHandler.Instance().getMyData(lastDays, this);

		this.list = (RecyclerView) view.findViewById(R.id.list);
		this.list.setLayoutManager(new iwLinearLayoutManager(getActivity(), 1, false));
		this.list.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
		this.list.setAdapter(adapter);
		
		adapter.setOnItemClickListener(new RankingPersonalAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View itemView, int position) {
				// nothing to do yet...
			}
		});

		final ImageView image_avatar = (ImageView) view
				.findViewById(R.id.avatar);
		try {
			image_avatar
					.setImageBitmap(Util.generateCircleBitmap(
							BitmapFactory.decodeFile(ApiHelper.getUserDataPath()
									+ "/ranking_avatar.png"),
							8,
							getResources().getColor(R.color.white)));
		} catch (Exception e) {

		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void finished(boolean successful, int errorCode) {
		if (successful) {
			RankingPersonal xml = RankingServerHandler.Instance()
					.getRankingPersonal();
			// Replaces the whole list with the handler's newly cached items; a failed fetch keeps
			// the current list.
			adapter.setNewList(xml.items);
		}
	}
}
