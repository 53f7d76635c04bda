/*
 * Switches ranking_container between RankingBoardFragment, RankingPersonalFragment and
 * RankingLoginRegisterFragment. Every switch goes through showFragment, which commits the
 * replacement, runs it at once and then calls updateControls, so the controls bar always matches
 * the fragment shown. Period buttons are passed to whichever ranking fragment is shown. The back
 * key and onDismissDialogFragment return to the board once the user is logged in.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import de.velravik.maptrip.RankingLoginRegisterFragment.LoginState;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Constants;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

/**
 * Driver ranking: logged in, the boards or the own positions over the chosen period, and the
 * account settings; logged out, the login and registration, which report their end as
 * FRAGMENT_RANKING_LOGIN_REGISTER_QUIT.
 */
public class RankingBoardActivity extends AppActivity implements IDialogFragmentListener {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (!Util.checkApiValid(this))
			return;
		setContentView(R.layout.ranking_view);
		setTitle(getString(R.string.menu_ranking));
		setLogo(ActivityName.RANKING);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);

		// One listener serves all six buttons; onButtonClicked tells them apart by view id.
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked(v.getId());
			}
		};
		int[] buttons = { R.id.ranking_tab_board, R.id.ranking_tab_personal, R.id.ranking_account, R.id.ranking_days_week,
				R.id.ranking_days_month, R.id.ranking_days_all };
		for (int id : buttons)
			findViewById(id).setOnClickListener(click);

		// after a recreation the fragment manager restores the fragment itself
		if (icicle == null) {
			// The login state at creation decides the first fragment.
			if (RankingServerHandler.Instance().isLoggedIn())
				showFragment(new RankingBoardFragment());
			else
				showFragment(new RankingLoginRegisterFragment(LoginState.LOGIN));
		} else {
			// The restored fragment is already in place, so only the controls' visibility needs
			// setting.
			updateControls();
		}
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("Ranking");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	private Fragment getShownFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.ranking_container);
	}

	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.ranking_container, fragment).commit();
		// Executing the transaction now makes findFragmentById return the new fragment, which
		// updateControls relies on.
		getSupportFragmentManager().executePendingTransactions();
		updateControls();
	}

	/**
	 * Tabs, periods and the account button belong to the ranking, not to the login.
	 */
	private void updateControls() {
		// Any fragment except the login one shows the controls, and so does an empty container,
		// since null is never an instance.
		boolean ranking = !(getShownFragment() instanceof RankingLoginRegisterFragment);
		findViewById(R.id.ranking_controls).setVisibility(ranking ? View.VISIBLE : View.GONE);
	}

	private void onButtonClicked(int id) {
		Fragment shown = getShownFragment();
		if (id == R.id.ranking_tab_board) {
			showFragment(new RankingBoardFragment());
		} else if (id == R.id.ranking_tab_personal) {
			showFragment(new RankingPersonalFragment());
		} else if (id == R.id.ranking_account) {
			showFragment(new RankingLoginRegisterFragment(LoginState.SETTINGS));
		} else {
			// The remaining ids are the period buttons: week maps to 7, month to 30, and anything
			// else to -1. For example, month on the personal tab calls setLastDays(30) on
			// RankingPersonalFragment.
			int days = id == R.id.ranking_days_week ? 7 : id == R.id.ranking_days_month ? 30 : -1;
			// A login fragment in the container ignores the period buttons.
			if (shown instanceof RankingBoardFragment)
				((RankingBoardFragment) shown).setLastDays(days);
			else if (shown instanceof RankingPersonalFragment)
				((RankingPersonalFragment) shown).setLastDays(days);
		}
	}

	@Override
	public void onBackPressed() {
		Fragment shown = getShownFragment();
		// the login steps back within itself first
		if (shown instanceof AppFragment && ((AppFragment) shown).onBackPressed())
			return;
		// A login or account fragment left while logged in is replaced by the board instead of
		// closing the screen.
		if (shown instanceof RankingLoginRegisterFragment && RankingServerHandler.Instance().isLoggedIn()) {
			showFragment(new RankingBoardFragment());
			return;
		}
		// Otherwise the activity closes: on the board, on the personal tab, or on the login while
		// logged out.
		super.onBackPressed();
	}

	@Override
	public void onDismissDialogFragment(int dialogID) {
		// logged in (or registered) the ranking follows; logged out the login stays
		if (dialogID == Constants.FRAGMENT_RANKING_LOGIN_REGISTER_QUIT && RankingServerHandler.Instance().isLoggedIn())
			showFragment(new RankingBoardFragment());
	}

	@Override
	public void onSendMessageFromFragment(int dialogID, String msg) {
	}
}
