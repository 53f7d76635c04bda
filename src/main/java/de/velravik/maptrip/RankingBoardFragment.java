/*
 * Shows one ranking board at a time from the boards held by RankingServerHandler. On view creation
 * it draws the boards already known, then asks the server for the boards of lastDays; finished
 * redraws only when the request succeeded and the view still exists. lastDays and boardIndex are
 * static, so they carry over to new instances of this fragment until reset is called.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.gui.DividerItemDecoration;
import de.velravik.gui.iwLinearLayoutManager;
import de.velravik.maptrip.adapter.RankingPositionAdapter;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptrip.statistics.RankingHelper;
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptrip.statistics.RankingServerResultListener;
import de.velravik.maptrip.statistics.xml.RankingBoard;
import de.velravik.maptrip.statistics.xml.RankingPosition;
import de.velravik.maptripapplib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The ranking boards of the server, one at a time with its leading positions; the arrows step
 * through the boards. Period and board stay chosen until reset().
 */
public class RankingBoardFragment extends Fragment implements RankingServerResultListener {

	/** Days the ranking covers, -1 for all time; static like the period of RankingPersonalFragment. */
	private static int lastDays = -1;
	/**
	 * Index of the shown board. The arrows may push it out of range, and showBoard wraps it back.
	 */
	private static int boardIndex = 0;

	private RankingPositionAdapter adapter;

	public RankingBoardFragment() {
	}

	/**
	 * Forgets the chosen period and board.
	 */
	public static void reset() {
		lastDays = -1;
		boardIndex = 0;
	}

	/**
	 * Stores the period and asks the server for the boards of it; finished() shows them.
	 */
	public void setLastDays(int days) {
		// The period is stored even if the request fails, so the next onViewCreated asks for it
		// again.
		lastDays = days;
		RankingServerHandler.Instance().getBoardData(lastDays, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ranking_board_view, container, false);
		adapter = new RankingPositionAdapter(getActivity(), new ArrayList<RankingPosition>());
		RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
		list.setLayoutManager(new iwLinearLayoutManager(getActivity(), 1, false));
		list.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
		list.setAdapter(adapter);
		view.findViewById(R.id.board_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going below zero is allowed; showBoard wraps it to the last board.
				boardIndex--;
				showBoard();
			}
		});
		view.findViewById(R.id.board_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boardIndex++;
				showBoard();
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// the boards known so far while the new ones are on the way
		showBoard();
		// This fragment is passed as the listener, so finished redraws once the answer is in.
		RankingServerHandler.Instance().getBoardData(lastDays, this);
	}

	@Override
	public void finished(boolean successful, int errorCode) {
		// a failed request keeps what is shown
		if (successful && getView() != null)
			showBoard();
	}

	/**
	 * Shows the chosen board; the arrows wrap around.
	 */
	private void showBoard() {
		List<RankingBoard> boards = RankingServerHandler.Instance().getRankingBoards();
		TextView title = (TextView) getView().findViewById(R.id.board_title);
		if (boards == null || boards.isEmpty()) {
			// With no boards, the title and the positions are cleared.
			title.setText("");
			adapter.setNewList(new ArrayList<RankingPosition>());
			return;
		}
		// Wraps in both directions and stores the result back. With 3 boards, -1 gives ((-1 % 3) +
		// 3) % 3 = 2, and 3 gives 0.
		boardIndex = (boardIndex % boards.size() + boards.size()) % boards.size();
		RankingBoard board = boards.get(boardIndex);
		// The title is a string resource when the board id maps to a stats type with a text
		// resource; otherwise the raw id is shown.
		MaptripStatsType type = MaptripStatsType.getByString(board.id);
		int textRes = type == null ? -1 : RankingHelper.getRankingTextResource(type);
		if (textRes != -1)
			title.setText(textRes);
		else
			title.setText(board.id);
		adapter.setNewList(board.positions);
	}
}
