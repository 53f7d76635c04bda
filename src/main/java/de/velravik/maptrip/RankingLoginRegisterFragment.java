/*
 * Runs a ranking account as five screens (login, register, lost password, welcome result,
 * settings) in one layout, keeping the current screen in state and making only its container
 * visible. showViews sends control to a handle method that shows the right container and attaches
 * the button listeners. Server calls go through the RankingServerHandler singleton, and their
 * callbacks set state and call showViews again. Avatars are picked and cropped with the Crop
 * library, scaled to 200x200 and written to ranking_avatar.png in the user data path, which every
 * screen reads. The container fields must be set in onViewCreated before showViews runs.
 */
package de.velravik.maptrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptrip.statistics.RankingServerResultListener;
import de.velravik.maptripapplib.R;
import de.velravik.settings.SystemManager;
import de.velravik.util.Constants;
import de.velravik.util.FileUtil;
import de.velravik.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RankingLoginRegisterFragment extends AppFragment{
	/**
	 * Request code for an avatar picked on the settings screen; it differs from Crop's own codes
	 * so onActivityResult can tell the two flows apart.
	 */
	private static final int CHANGE_AVATAR_PICK = 10001;
	
	/**
	 * Request code for cropping a settings pick; its result goes to changeAvatar, which uploads
	 * the image.
	 */
	private static final int CHANGE_AVATAR_CROP = 10002;
	
	/**
	 * Current screen, LOGIN by default; each screen change assigns this and then calls showViews.
	 */
	private LoginState state=LoginState.LOGIN;

	/**
	 * The container fields are looked up in onViewCreated; each handle method makes one of them
	 * visible and hides the other four.
	 */
	private View containerLogin;

	private View containerRegister;

	private View containerLostPassword;

	private View containerResult;

	private View containerSettings;

	/**
	 * Spinner for a manual login; whichever login callback finishes first dismisses it and sets it
	 * to null.
	 */
	private ProgressDialog progressDialog;

	public RankingLoginRegisterFragment()
	{
		super();
	}

	/**
	 * Lets the caller open the fragment on a chosen screen, for example SETTINGS.
	 */
	public RankingLoginRegisterFragment(LoginState newState) {
		this.state = newState;
	}
	
	/**
	 * Returns true when back was used here, by going from REGISTER or PASSWORD_LOST to LOGIN; on
	 * LOGIN, RESULT or SETTINGS it returns false so the host handles back.
	 */
	@Override
	public boolean onBackPressed()
	{
		boolean wasSubscreen=true;
		switch(state)
		{
		case PASSWORD_LOST:
			state = LoginState.LOGIN;
			showViews();
			break;
		case REGISTER:
			state = LoginState.LOGIN;
			showViews();
			break;
		case LOGIN:
		default: wasSubscreen=false;
		}
		return wasSubscreen;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result)
	{
	    super.onActivityResult(requestCode, resultCode, result);
	    // A cancelled pick or crop is ignored, and its intent is never read.
	    if(resultCode == Activity.RESULT_OK)
	    {
	        switch(requestCode)
	        {
	        case Crop.REQUEST_CROP:
	        	// avatar cropped during registration
	        	this.saveAvatar(Crop.getOutput(result), LoginState.REGISTER);
	        	break;
	        // Crop.REQUEST_PICK is the request code used by the register screen's avatar picker. The pick
	        // result is sent on to cropping under Crop.REQUEST_CROP, which leads to saveAvatar
	        // (local only). A pick from the settings screen is cropped under CHANGE_AVATAR_CROP,
	        // which leads to changeAvatar (uploaded).
	        case Crop.REQUEST_PICK:
	        case CHANGE_AVATAR_PICK:
	        		Uri source_uri=result.getData();
	        		// Every crop writes to the same cache file, named cropped, so each crop
	        		// replaces the one before.
	        		Uri destination_uri=Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
	        		// The pick's request code chooses the crop code: REQUEST_PICK leads to
	        		// REQUEST_CROP and then saveAvatar, and CHANGE_AVATAR_PICK leads to
	        		// CHANGE_AVATAR_CROP and then changeAvatar.
	        		Crop.of(source_uri, destination_uri).asSquare().start(getActivity(), this, requestCode==Crop.REQUEST_PICK?Crop.REQUEST_CROP:CHANGE_AVATAR_CROP);
	            break;
	        case CHANGE_AVATAR_CROP:
	        {
	            //set image
	    		this.changeAvatar(Crop.getOutput(result), LoginState.SETTINGS);
	            break;
	        }
	        }
	    }
	}
	
	/**
	 * Decodes the cropped image, writes a 200x200 PNG over ranking_avatar.png and uploads it. Only
	 * after a successful upload does it switch to newState, with a toast when that state is
	 * SETTINGS. If the image can't be read, it returns before writing or uploading. A failed
	 * upload leaves the screen unchanged.
	 */
	private void changeAvatar(Uri uri, final LoginState newState) {
		Bitmap bmp=null;

		try {
			InputStream stream = getActivity().getContentResolver().openInputStream(uri);
			bmp=BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {
			return;
		}
		
		// The crop was made square, so scaling to 200x200 keeps the aspect ratio; passing false
		// turns bilinear filtering off.
		bmp = Bitmap.createScaledBitmap(bmp, 200, 200, false);
		
		File fileScaled = new File(ApiHelper.getUserDataPath()+"/ranking_avatar.png");
		OutputStream out;
		try {
			out = new BufferedOutputStream(
			        new FileOutputStream(fileScaled));

			// PNG is lossless, so Android ignores the quality value of 90.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
		}

		RankingServerHandler.Instance().changeAvatar(fileScaled.getAbsolutePath(), new RankingServerResultListener() {			
			@Override
			public void finished(boolean successful, int errorcode) {
				if(successful)
				{
					if(newState==LoginState.SETTINGS)
					{
						Toast.makeText(getActivity(), R.string.ranking_toast_avatar_changed, Toast.LENGTH_LONG).show();
					}
					RankingLoginRegisterFragment.this.state=newState;
					showViews();
				}
			}
		});
	}

	/**
	 * Does the same decode, scale and write as changeAvatar but uploads nothing, because during
	 * registration there is no account yet. uploadAvatar sends the file once registration
	 * succeeds.
	 */
	private void saveAvatar(Uri uri, final LoginState newState) {
		Bitmap bmp=null;
			try {
				InputStream stream = getActivity().getContentResolver().openInputStream(uri);
				bmp=BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {
				return;
			}
		
		bmp = Bitmap.createScaledBitmap(bmp, 200, 200, false);
		
		File fileScaled = new File(ApiHelper.getUserDataPath()+"/ranking_avatar.png");
		OutputStream out;
		try {
			out = new BufferedOutputStream(
			        new FileOutputStream(fileScaled));

			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
		}
		// The screen changes even when the write failed; the register screen then shows whatever
		// avatar file already exists.
		state=newState;
		showViews();
	}

	/**
	 * Uploads the stored avatar file and passes the outcome to listener. The error code is always
	 * sent as 0, so callers can only tell success from failure.
	 */
	private void uploadAvatar(final RankingServerResultListener listener)
	{
		File fileScaled = new File(ApiHelper.getUserDataPath()+"/ranking_avatar.png");
		RankingServerHandler.Instance().changeAvatar(fileScaled.getAbsolutePath(), new RankingServerResultListener() {			
			@Override
			public void finished(boolean successful, int errorcode) {
				if(listener!=null)
				{
					listener.finished(successful, 0);
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ranking_login_register_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The containers must be looked up before showViews, because every handle method uses them
		// without a null check.
		super.onViewCreated(view, savedInstanceState);
		containerLogin = findViewById(R.id.login_container);
		containerRegister = findViewById(R.id.register_container);
		containerLostPassword = findViewById(R.id.lost_password_container);
		containerResult = findViewById(R.id.result_container);
		containerSettings = findViewById(R.id.settings_container);
		this.showViews();
	}
	
	/**
	 * Runs the handle method for the current state. Calling it again attaches the click listeners
	 * again, and since setOnClickListener replaces the old listener, no handler runs twice.
	 */
	private void showViews()
	{
		switch(state)
		{
		case PASSWORD_LOST:
			this.handlePasswordLost();
			break;
		case REGISTER:
			this.handleRegister();
			break;
		case LOGIN:
			this.handleLogin();
			break;
		case RESULT:
			this.handleResult();
			break;
		case SETTINGS:
			this.handleSettings();
			break;
		}
	}

	private void handleSettings()
	{
		this.containerLogin.setVisibility(View.GONE);
		this.containerRegister.setVisibility(View.GONE);
		this.containerLostPassword.setVisibility(View.GONE);
		this.containerResult.setVisibility(View.GONE);
		this.containerSettings.setVisibility(View.VISIBLE);
		// If there is no avatar file or it can't be decoded, the exception is caught and the image
		// keeps what the layout gives it.
		ImageView image = (ImageView)this.findViewById(R.id.image_avatar);
		try
		{
			image.setImageBitmap(Util.generateCircleBitmap(BitmapFactory.decodeFile(ApiHelper.getUserDataPath()+"/ranking_avatar.png"), 8, getResources().getColor(R.color.white)));
		}
		catch(Exception e)
		{
			
		}
		
		this.setText(R.id.username_settings, RankingServerHandler.Instance().getUsername());
		this.setText(R.id.password_settings, RankingServerHandler.Instance().getPassword());
		
		// The username can't be edited here; only the password can be changed from settings.
		View view = findViewById(R.id.username_settings);
		if(view!=null)view.setEnabled(false);

		this.handleButtonClick(R.id.password_edit, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the current text of the password field. On success it shows settings
				// again, which reloads both fields from the handler; a failure shows nothing.
				RankingServerHandler.Instance().changePassword(getViewText(R.id.password_settings), new RankingServerResultListener() {					
					@Override
					public void finished(boolean successful, int errorcode) {
						if(successful)
						{
							Toast.makeText(getActivity(), R.string.ranking_toast_password_changed, Toast.LENGTH_LONG).show();
							state=LoginState.SETTINGS;
							showViews();
						}
					}
				});			
			}
		});

		this.handleButtonClick(R.id.avatar_edit, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the edit button or the avatar image both start the settings pick, which
				// leads to an uploaded avatar.
				Crop.pickImage(getActivity(), RankingLoginRegisterFragment.this, CHANGE_AVATAR_PICK);
			}
		});

		this.handleButtonClick(R.id.image_avatar, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Crop.pickImage(getActivity(), RankingLoginRegisterFragment.this, CHANGE_AVATAR_PICK);
			}
		});

		this.handleButtonClick(R.id.button_delete, new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());
				builder.setTitle(R.string.menu_ranking);
				builder.setMessage(R.string.ranking_delete_account_dialog);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The toast, logout and return to LOGIN run only when the deletion
						// succeeded.
						RankingServerHandler.Instance().deleteAccount(new RankingServerResultListener() {
							@Override
							public void finished(boolean successful, int errorcode) {
								// A failed deletion shows a toast only for the three error codes
								// that showToastDependingOnError maps; other codes show nothing.
								if(!successful)
								{
									showToastDependingOnError(errorcode);
									return;
								}
								Toast.makeText(getActivity(), R.string.ranking_toast_account_deleted, Toast.LENGTH_LONG).show();
								RankingServerHandler.Instance().logout();
								// The host may remove this fragment; state is still reset to LOGIN
								// so the login screen appears if the fragment stays.
								if(getActivity() instanceof IDialogFragmentListener)
								{
									//close yourself...
									((IDialogFragmentListener)getActivity()).onDismissDialogFragment(Constants.FRAGMENT_RANKING_LOGIN_REGISTER_QUIT);
								}
								state=LoginState.LOGIN;
								showViews();
							}
						});
					}
				});
				builder.setNegativeButton(R.string.no, null);
				try{AlertDialogBuilderFactory.createDialog(builder).show();}catch(Exception e){}
			}
		});
		
		this.handleButtonClick(R.id.button_logout, new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());
				builder.setTitle(R.string.menu_ranking);
				builder.setMessage(R.string.ranking_logout_dialog);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout happens right after confirming, with no server callback, so the
						// toast shows before anything else.
						Toast.makeText(getActivity(), R.string.ranking_toast_logout, Toast.LENGTH_LONG).show();
						RankingServerHandler.Instance().logout();
						if(getActivity() instanceof IDialogFragmentListener)
						{
							//close yourself...
							((IDialogFragmentListener)getActivity()).onDismissDialogFragment(Constants.FRAGMENT_RANKING_LOGIN_REGISTER_QUIT);
						}
						state=LoginState.LOGIN;
						showViews();
					}
				});
				builder.setNegativeButton(R.string.no, null);
				try{AlertDialogBuilderFactory.createDialog(builder).show();}catch(Exception e){}
			}
		});
	}

	private void handlePasswordLost()
	{
		this.containerLogin.setVisibility(View.GONE);
		this.containerLostPassword.setVisibility(View.VISIBLE);
		this.containerRegister.setVisibility(View.GONE);
		this.containerResult.setVisibility(View.GONE);
		this.containerSettings.setVisibility(View.GONE);

		this.handleButtonClick(R.id.button_lost_password, new OnClickListener() {
			@Override
			public void onClick(View v) {
				RankingServerHandler.Instance().lostPassword(getViewText(R.id.username_lost_password), new RankingServerResultListener() {					
					@Override
					public void finished(boolean successful, int errorcode) {
						// The dialog opens whatever the outcome, because successful is never
						// checked.
						AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());
						builder.setTitle(R.string.menu_ranking);
						builder.setMessage(R.string.ranking_lost_password_dialog);
						builder.setNeutralButton(R.string.ok, null);
						try{AlertDialogBuilderFactory.createDialog(builder).show();}catch(Exception e){}
					}
				});			
			}
		});
	}

	private void handleResult()
	{
		this.containerLogin.setVisibility(View.GONE);
		this.containerLostPassword.setVisibility(View.GONE);
		this.containerRegister.setVisibility(View.GONE);
		this.containerResult.setVisibility(View.VISIBLE);
		this.containerSettings.setVisibility(View.GONE);
		// Hides the keyboard that was left open by the register form's fields.
		SystemManager.Instance().showKeyboard(false, getActivity().getCurrentFocus());
		
		
		ImageView avatar = (ImageView)this.findViewById(R.id.image_avatar_result);
		try
		{
			avatar.setImageBitmap(Util.generateCircleBitmap(BitmapFactory.decodeFile(ApiHelper.getUserDataPath()+"/ranking_avatar.png"), 8, getResources().getColor(R.color.white)));
		}
		catch(Exception e)
		{
			
		}
		
		// Builds the welcome line from the welcome string, a space, the username and "!".
		this.setText(R.id.subtitle_result, getString(R.string.ranking_welcome)+" "+RankingServerHandler.Instance().getUsername()+"!");
		
		this.handleButtonClick(R.id.button_result_ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRanking();
			}
		});
	}

	/**
	 * Only asks the host to close the fragment; if the host isn't an IDialogFragmentListener,
	 * nothing happens.
	 */
	private void showRanking() {
		if(getActivity() instanceof IDialogFragmentListener)
		{
			//close yourself...
			((IDialogFragmentListener)getActivity()).onDismissDialogFragment(Constants.FRAGMENT_RANKING_LOGIN_REGISTER_QUIT);
		}
	}

	private void handleRegister()
	{
		this.containerLogin.setVisibility(View.GONE);
		this.containerLostPassword.setVisibility(View.GONE);
		this.containerRegister.setVisibility(View.VISIBLE);
		this.containerResult.setVisibility(View.GONE);
		this.containerSettings.setVisibility(View.GONE);
		
		ImageView imageAvatar = (ImageView)this.findViewById(R.id.avatar_register);
		try
		{
			// The avatar is set only when the file exists, so before any pick the layout's
			// placeholder stays.
			if(FileUtil.fileExists(ApiHelper.getUserDataPath()+"/ranking_avatar.png"))
			{
				imageAvatar.setImageBitmap(Util.generateCircleBitmap(BitmapFactory.decodeFile(ApiHelper.getUserDataPath()+"/ranking_avatar.png"), 8, getResources().getColor(R.color.white)));
			}
		}
		catch(Exception e)
		{
			
		}
		this.handleButtonClick(R.id.avatar_register, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Crop.pickImage(getActivity(), RankingLoginRegisterFragment.this, Crop.REQUEST_PICK);
			}
		});
		
		this.handleButtonClick(R.id.button_register, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard and clears focus from all four fields before the request is
				// sent.
				SystemManager.Instance().showKeyboard(false, findViewById(R.id.email));
				clearFocus(R.id.username_register);
				clearFocus(R.id.password_1);
				clearFocus(R.id.password_2);
				clearFocus(R.id.email);
				
				
				RankingServerHandler.Instance().doRegister(getViewText(R.id.username_register), getViewText(R.id.password_1), getViewText(R.id.email), new RankingServerResultListener() {					
					@Override
					public void finished(boolean successful, int errorCode) {
						if(successful)
						{
							// A new account starts with reset statistics.
							MaptripStatisticsManager.Instance().resetAll();
							
							//uploadAvatar and change state.
							uploadAvatar(new RankingServerResultListener() {
								@Override
								public void finished(boolean successful, int errorcode) {
									state=LoginState.RESULT;
									showViews();
								}
							});
						}
						else
						{
							// If the error code has no mapped message, or no toast could be shown,
							// the general registration-failed toast is used, but only while the
							// fragment is attached.
							if(!showToastDependingOnError(errorCode) && getActivity()!=null)
							{
								Toast.makeText(getActivity(), R.string.ranking_wrong_registration, Toast.LENGTH_LONG).show();
							}
						}
					}
				});				
			}
		});
	}

	private void handleLogin()
	{
		this.containerLogin.setVisibility(View.VISIBLE);
		this.containerRegister.setVisibility(View.GONE);
		this.containerLostPassword.setVisibility(View.GONE);
		this.containerResult.setVisibility(View.GONE);
		this.containerSettings.setVisibility(View.GONE);
		
		// prefill empty fields with the stored credentials
		TextView tv = (TextView)findViewById(R.id.username);
		if(tv!=null)
		{
			if(tv.getText().length()==0)
			{
				tv.setText(RankingServerHandler.Instance().getUsername());
			}
		}
		tv = (TextView)findViewById(R.id.password);
		if(tv!=null)
		{
			if(tv.getText().length()==0)
			{
				tv.setText(RankingServerHandler.Instance().getPassword());
			}
		}
		// Each time the login screen appears while logged out, a login is tried with the stored
		// credentials, and success closes the fragment. Wrong credentials are not reported here,
		// since the user can see and correct the filled-in form.
		if(!RankingServerHandler.Instance().isLoggedIn())
		{
			RankingServerHandler.Instance().doLogin(new RankingServerResultListener() {					
				@Override
				public void finished(boolean successful, int errorCode) {
					if(successful)
					{
						MaptripStatisticsManager.Instance().resetAll();
						showRanking();
						// The spinner exists only if the user also pressed login while this
						// auto-login was running.
						if(progressDialog!=null)
						{
							try{progressDialog.dismiss();}catch(Exception e){}
							progressDialog=null;
						}
					}
					else if(errorCode!=RankingServerHandler.ERROR_LOGIN_INCORRECT)//wrong credentials on auto-login are not reported
					{
						showToastDependingOnError(errorCode);
					}
				}
			});
		}
		
		this.handleButtonClick(R.id.button_login, new OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemManager.Instance().showKeyboard(false, findViewById(R.id.username));
				// A new spinner is made on each press and can't be cancelled. If showing it fails,
				// the error is caught and the login still runs.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.waiting_for_server));
			    progressDialog.setCancelable(false);
			    progressDialog.setIndeterminate(true);
			    try{
			    MySpinHelper.registerMySpinDialog(progressDialog);
				progressDialog.show();
			    }
			    catch(Exception e)
			    {
			    	
			    }
			    
				// Sends the field texts; getViewText returns null for a view that is missing.
				RankingServerHandler.Instance().doLogin(getViewText(R.id.username), getViewText(R.id.password), new RankingServerResultListener() {					
					@Override
					public void finished(boolean successful, int errorCode) {
						if(successful)
						{
							MaptripStatisticsManager.Instance().resetAll();
							showRanking();
						}
						else
						{
							if(!showToastDependingOnError(errorCode) && getActivity()!=null)
							{
								Toast.makeText(getActivity(), R.string.ranking_wrong_login, Toast.LENGTH_LONG).show();
							}
						}
						// The spinner is dismissed on success and on failure.
						if(progressDialog!=null)
						{
							try{progressDialog.dismiss();}catch(Exception e){}
							progressDialog=null;
						}
					}
				});				
			}
		});
		
		this.handleButtonClick(R.id.do_register, new OnClickListener() {
			@Override
			public void onClick(View v) {
				state = LoginState.REGISTER;
				showViews();
			}
		});

		this.handleButtonClick(R.id.lost_password, new OnClickListener() {
			@Override
			public void onClick(View v) {
				state = LoginState.PASSWORD_LOST;
				showViews();
			}
		});
	}

	/**
	 * Shows a toast for three error codes (-1004 as already registered, incorrect login, server
	 * unavailable) and returns true only when a toast was shown. It returns false for any other
	 * code, or when the fragment is detached, so callers can fall back to a general message.
	 */
	private boolean showToastDependingOnError(int errorCode) {
		boolean showsSomething=true;
		int id = -1;
		switch(errorCode)
		{
		case -1004: id=R.string.ranking_already_registered;break;//username already exists.
		case RankingServerHandler.ERROR_LOGIN_INCORRECT: id=R.string.ranking_wrong_login;break;//login incorrect
		case RankingServerHandler.ERROR_SERVER_UNAVAILABLE: id=R.string.network_error_message;break;//server unavailable
		default:break;
		}
		if(id!=-1 && getActivity()!=null)
		{
			Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
		}
		else
		{
			showsSomething=false;
		}
		return showsSomething;
	}

	/**
	 * Each view helper below quietly skips a view that isn't in the layout.
	 */
	private void handleButtonClick(int resId, OnClickListener listener)
	{
		View view =findViewById(resId);
		if(view!=null)view.setOnClickListener(listener);
	}

	private void setVisibility(int resId, boolean isVisible)
	{
		View view =findViewById(resId);
		// GONE hides the view and also frees its space in the layout, unlike INVISIBLE.
		if(view!=null)view.setVisibility(isVisible?View.VISIBLE:View.GONE);
	}

	private void setText(int resId, int stringId)
	{
		TextView view =(TextView)findViewById(resId);
		if(view!=null)view.setText(stringId);
	}

	private void setText(int resId, String text)
	{
		TextView view =(TextView)findViewById(resId);
		if(view!=null)view.setText(text);
	}
	
	private void clearFocus(int resId)
	{
		View view =findViewById(resId);
		if(view!=null)view.clearFocus();
	}

	private String getViewText(int resId)
	{
		TextView view =(TextView)findViewById(resId);
		// Returns null when the view is missing, which server calls receive as is.
		return view==null?null:view.getText().toString();
	}

	/**
	 * The five screens; showViews has one case for each.
	 */
	public static enum LoginState
	{
		LOGIN, REGISTER, RESULT, PASSWORD_LOST, SETTINGS
	}
}
