package de.velravik.maptrip;

import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.config.BuildConfig;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.enums.Direction;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

public class CompanionMapFragment extends CompanionFragment implements ApiListener, PoiSearcherManagerListener,
        NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner, MapTripSpeechRecognizerListener {

    private boolean isFmrRecordingMode;
    protected boolean isFollowmeRecorderViewShown;
    private FmrActionType currentFmrAction;
    private boolean isFmrCollectionMode;
    private FmrActionType fmrSelectedCollectionSide;

    private TimeoutHandler followMeArrowFlashingTimer;
    private boolean isFollowMeArrowHighlited;

    private double speedLimit;
    private boolean speedWarningColorHighlight;

    private boolean showingBlitzerWarning;
    private boolean showingBlitzerWarningBox;
    private int showingBlitzerWarningLevel;
    private BlitzerType showingBlitzerWarningType;
    private double showingBlitzerWarningSpeed;

    private TrafficMode trafficMode;

    private void showFmrDirectionArrows(boolean doShow) {
        LinearLayout directionArrows = (LinearLayout) findViewById(R.id.layout_followme_recorder_collect_direction);

        // In follow-me lite the direction arrows are always hidden, whatever the caller asks for.
        if (AppSettingsManager.Instance().isFollowMeLite()) {
            doShow = false;
        }

        if (directionArrows != null) {
            if (doShow) {
                ImageView imageViewFollowMeRecorderSelectBoth = (ImageView) findViewById(R.id.imageview_followme_select_both); 
                if (imageViewFollowMeRecorderSelectBoth != null) {
                    // The dark button marks the current choice. At most one of the three is dark,
                    // because each checks its exact left/right combination. When neither side is
                    // set, all three are light.
                    if (GpsHelper.isFollowMeRecordingCollectLeft() && GpsHelper.isFollowMeRecordingCollectRight()) {
                        imageViewFollowMeRecorderSelectBoth.setImageResource(R.drawable.button_fmr_select_both_dark);
                    } else {
                        imageViewFollowMeRecorderSelectBoth.setImageResource(R.drawable.button_fmr_select_both_light);
                    }
                }

                ImageView imageViewFollowMeRecorderSelectLeft = (ImageView) findViewById(R.id.imageview_followme_select_left); 
                if (imageViewFollowMeRecorderSelectLeft != null) {
                    if (GpsHelper.isFollowMeRecordingCollectLeft() && !GpsHelper.isFollowMeRecordingCollectRight()) {
                        imageViewFollowMeRecorderSelectLeft.setImageResource(R.drawable.button_fmr_select_left_dark); 
                    } else {
                        imageViewFollowMeRecorderSelectLeft.setImageResource(R.drawable.button_fmr_select_left_light);
                    }
                }

                ImageView imageViewFollowMeRecorderSelectRight = (ImageView) findViewById(R.id.imageview_followme_select_right);
                if (imageViewFollowMeRecorderSelectRight != null) {
                    if (!GpsHelper.isFollowMeRecordingCollectLeft() && GpsHelper.isFollowMeRecordingCollectRight()) {
                        imageViewFollowMeRecorderSelectRight.setImageResource(R.drawable.button_fmr_select_right_dark); 
                    } else {
                        imageViewFollowMeRecorderSelectRight.setImageResource(R.drawable.button_fmr_select_right_light);
                    }
                }

                directionArrows.setVisibility(View.VISIBLE);
            } else {
                directionArrows.setVisibility(View.GONE);
            }
        }
    }

    private void setFmrCollectionDirection(FmrActionType direction) {
        // Picking the side that is already selected turns collection off, because it becomes
        // COLLECT_UNKNOWN. Picking a side is therefore a toggle.
        if (direction == fmrSelectedCollectionSide) {
            direction = FmrActionType.COLLECT_UNKNOWN;
        }

        // Buttons and the stored side change only when the action was logged. If logging fails,
        // the old selection stays on screen and in fmrSelectedCollectionSide.
        if (GpsHelper.addActionToLog(direction, getApplicationContext())) {

            ImageView imageViewFollowMeRecorderSelectLeft = (ImageView) findViewById(R.id.imageview_followme_select_left);
            if (imageViewFollowMeRecorderSelectLeft != null) {
                if (direction == FmrActionType.COLLECT_LEFT) {
                    imageViewFollowMeRecorderSelectLeft.setImageResource(R.drawable.button_fmr_select_left_dark); 
                } else {
                    imageViewFollowMeRecorderSelectLeft.setImageResource(R.drawable.button_fmr_select_left_light); 
                }
            }

            ImageView imageViewFollowMeRecorderSelectRight = (ImageView) findViewById(R.id.imageview_followme_select_right);
            if (imageViewFollowMeRecorderSelectRight != null) {
                if (direction == FmrActionType.COLLECT_RIGHT) {
                    imageViewFollowMeRecorderSelectRight.setImageResource(R.drawable.button_fmr_select_right_dark);
                } else {
                    imageViewFollowMeRecorderSelectRight.setImageResource(R.drawable.button_fmr_select_right_light);
                }
            }

            ImageView imageViewFollowMeRecorderSelectBoth = (ImageView) findViewById(R.id.imageview_followme_select_both);
            if (imageViewFollowMeRecorderSelectBoth != null) {
                if (direction == FmrActionType.COLLECT_BOTH) {
                    imageViewFollowMeRecorderSelectBoth.setImageResource(R.drawable.button_fmr_select_both_dark);
                } else {
                    imageViewFollowMeRecorderSelectBoth.setImageResource(R.drawable.button_fmr_select_both_light);
                }
            }

            if (direction == FmrActionType.COLLECT_UNKNOWN) {
            }
            
            // This is stored last, so the toggle check above compares against the side logged
            // last, not against a selection that failed.
            fmrSelectedCollectionSide = direction;
        }
    }

    private void setFmrCollectionMode(boolean mode) {
        isFmrCollectionMode = mode;
        showFmrDirectionArrows(mode);
    }

    private void displayFollowMeEventText(String text, int duration){
        if (!isFragmentActive()) return;

        // Zero means nothing is shown at all. This check comes before any view lookup, so the
        // event view is never touched.
        if (duration == 0) return;

        if (AppSettingsManager.Instance().isFollowMeLite()) return;

        final View followMeEventView = findViewById(R.id.layout_followme_event_text);

        if (followMeEventView != null) {

            // strip an escape sequence running from "{ESC}" up to the next backslash
            if (text.contains("{ESC}")) {
                // Only the first "{ESC}" is removed, and the search for the closing backslash
                // starts 6 chars past it, one beyond the 5-char marker. If no backslash follows,
                // indexOf returns -1, end+1 is 0, and substring(start, 0) throws for any start
                // above 0.
                int start = text.indexOf("{ESC}");
                int end = text.indexOf("\\", start+6);
                String specialText = text.substring(start, end+1);
                text = text.replace(specialText, "");
            }

            followMeEventView.setVisibility(View.VISIBLE);
            followMeEventView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    followMeEventView.setVisibility(View.GONE);
                }

            });

            TextView eventTextView = (TextView) findViewById(R.id.followme_event_text);

            eventTextView.setText(text);

            // A negative duration leaves the text showing until it is tapped. A positive one hides
            // it after duration*5000 ms, so duration 3 gives 15 s. Zero never gets here, because
            // of the early return above.
            if (duration > 0) {
                new TimeoutHandler(new TimeoutHandlerListener() {

                    @Override
                    public void timeout() {
                        followMeEventView.setVisibility(View.GONE);
                    }
                }).start(duration * 5000);
            }
        }
    }

    public void showFollowMeView(final boolean doShow) {
        updateMuteButtonState();

        int visibility = View.GONE;
        if (doShow) {
            // In follow-me lite the follow-me controls stay hidden even when follow-me is shown.
            visibility = AppSettingsManager.Instance().isFollowMeLite() ? visibility : View.VISIBLE;
            trafficMode = TrafficMode.DISABLE;
        } else {
            disableNavigationViews();
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
        }
        // Traffic and the speed box are offered only while follow-me is not shown.
        setTrafficButtonIfAvailable(!doShow);
        setVisibilityById(R.id.mute_button, visibility);
        setVisibilityById(R.id.speed_box, doShow ? View.GONE : View.VISIBLE);

        // This uses the same visibility as the mute button, so in lite mode the collection arrows
        // never start flashing.
        activateFollowMeCollectionArrows(visibility);

        if (!AppSettingsManager.Instance().isFollowMeLite()) {
            MapviewerHelper.updateCarIcon(getActivity());
        }
    }

    public void activateFollowMeCollectionArrows(final int visibility) {
        RelativeLayout layoutFmrCollectionArrows = (RelativeLayout) findViewById(R.id.layout_followme);
        // The arrows and the flashing timer change only when the visibility really changes. A
        // repeated call with the same value does not restart the flashing.
        if (layoutFmrCollectionArrows != null && layoutFmrCollectionArrows.getVisibility() != visibility) {
            layoutFmrCollectionArrows.setVisibility(visibility);
            startFlashingCollectionArrows(visibility == View.VISIBLE);
        }
    }

    /**
     * Returns the sentence to announce for the action, or an empty string for actions that have
     * none (such as COLLECT), so the caller can skip speech.
     */
    public String updateFollowMeViewArrows(final FmrActionType action) {
        String sentence = "";
        if (action == FmrActionType.COLLECT_LEFT) {
            showFmrCollectionArrow(true, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
            sentence = getResources().getString(R.string.followme_event_collect_left);
        } else if (action == FmrActionType.COLLECT_RIGHT) {
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(true, Direction.RIGHT);
            sentence = getResources().getString(R.string.followme_event_collect_right);
        } else if (action == FmrActionType.COLLECT_BOTH) {
            showFmrCollectionArrow(true, Direction.LEFT);
            showFmrCollectionArrow(true, Direction.RIGHT);
            sentence = getResources().getString(R.string.followme_event_collect_both);
        } else if (action == FmrActionType.COLLECT_UNKNOWN) {
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
            sentence = getResources().getString(R.string.followme_event_collect_none);
        } else if (action == FmrActionType.COLLECT_START) {
            sentence = getResources().getString(R.string.followme_event_collect_mode);
            activateFollowMeCollectionArrows(View.VISIBLE);
        } else if (action == FmrActionType.TRANSFER_START) {
            sentence = getResources().getString(R.string.followme_event_transfer_mode);
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
            activateFollowMeCollectionArrows(View.GONE);
        } else if (action == FmrActionType.COLLECT) {
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
        }
        return sentence;
    }

    public void updateFollowMeView(final FmrActionType action) {
        currentFmrAction = action;
        String sentence = updateFollowMeViewArrows(action);

        // Nothing is spoken for actions without a sentence or while the fragment is muted.
        // currentFmrAction is still updated in both cases.
        if (!sentence.isEmpty() && !isFragmentMute) {
            MaptripTTSManager.Instance().speak(sentence, true);
        }
    }

    private void showFmrCollectionArrow(boolean doShow, final Direction direction) {
        doShow = AppSettingsManager.Instance().isFollowMeLite() ? false : doShow;

        // INVISIBLE keeps the arrow's space in the layout, so hiding one arrow does not shift the
        // other.
        final int visibility = doShow ? View.VISIBLE : View.INVISIBLE;

        View arrowToShow;
        if (direction == Direction.RIGHT) {
            arrowToShow = (ImageView) findViewById(R.id.imageview_followme_collect_right);
        } else {
            arrowToShow = (ImageView) findViewById(R.id.imageview_followme_collect_left);
        }

        if (arrowToShow != null) {
            arrowToShow.setVisibility(visibility);
        }
    }

    private boolean startFlashingCollectionArrows(boolean doShow) {
        boolean result = true;

        doShow = AppSettingsManager.Instance().isFollowMeLite() ? false : doShow;

        final ImageView imageViewFollowMeCollectLeft = (ImageView) findViewById(R.id.imageview_followme_collect_left);
        final ImageView imageViewFollowMeCollectRight = (ImageView) findViewById(R.id.imageview_followme_collect_right);

        // One timer is created lazily and reused. Its listener keeps the arrow views found at
        // first creation, so views rebuilt later are not redrawn by it.
        if (followMeArrowFlashingTimer == null) {
            followMeArrowFlashingTimer = new TimeoutHandler(new TimeoutHandlerListener() {

                @Override
                public void timeout() {
                    if (isFollowMeArrowHighlited) {
                        if (imageViewFollowMeCollectRight != null) {
                            imageViewFollowMeCollectRight.setBackgroundResource(R.drawable.button_fmr_collect_right_light);
                        }
                        if (imageViewFollowMeCollectLeft != null) {
                            imageViewFollowMeCollectLeft.setBackgroundResource(R.drawable.button_fmr_collect_left_light);
                        }
                        isFollowMeArrowHighlited = false;
                    } else {
                        if (imageViewFollowMeCollectRight != null) {
                            imageViewFollowMeCollectRight.setBackgroundResource(R.drawable.button_fmr_collect_right_dark);
                        }
                        if (imageViewFollowMeCollectLeft != null) {
                            imageViewFollowMeCollectLeft.setBackgroundResource(R.drawable.button_fmr_collect_left_dark);
                        }
                        isFollowMeArrowHighlited = true;
                    }

                    // The timer restarts itself each time, so the arrows switch between dark and
                    // light every 1000 ms until stop() is called.
                    followMeArrowFlashingTimer.start(1000);
                }
            });
        }

        if (doShow) {
            // This avoids a second start while a tick is already pending.
            if (!followMeArrowFlashingTimer.isWaiting()) {
                followMeArrowFlashingTimer.start(1000);
            }
        } else {
            // Stopping always leaves both arrows light. isFollowMeArrowHighlited is not reset, so
            // the next flash may begin with either state.
            followMeArrowFlashingTimer.stop();
            if (imageViewFollowMeCollectRight != null) {
                imageViewFollowMeCollectRight.setBackgroundResource(R.drawable.button_fmr_collect_right_light);
            }
            if (imageViewFollowMeCollectLeft != null) {
                imageViewFollowMeCollectLeft.setBackgroundResource(R.drawable.button_fmr_collect_left_light);
            }
        }

        return result;
    }

    private void toggleSpeedLimitTextColor(boolean setDefault) {
        TextView speedLimitText = (TextView) findViewById(R.id.speedlimit_text);
        if (speedLimitText != null) {
            if (setDefault) {
                speedLimitText.setTextColor(getResources().getColor(R.color.black));
            } else {
                if (speedWarningColorHighlight) {
                    speedLimitText.setTextColor(getResources().getColor(R.color.white));
                } else {
                    speedLimitText.setTextColor(getResources().getColor(R.color.red));
                }
                // Each call that is not the default flips between white and red, so repeated calls
                // make the text blink.
                speedWarningColorHighlight = !speedWarningColorHighlight;
            }
        }
    }

    @Override
    public void onNewPois(boolean alongRoute, PoiCategory cat) {
        super.onNewPois(alongRoute, cat);
    }

    @Override
    public void onPoiSearchStarted() {
    }

    @Override
    public void onPoiSearchError(ApiError retVal) {
    }

    private void updateBlitzerBoxVisibility() {
        // Radar warnings are hidden while recording follow-me, even if the warner is enabled.
        showingBlitzerWarningBox = !isFmrRecordingMode && BlitzerWarner.isEnabled();
        updateBlitzerSymbol();
    }

    private void updateBlitzerSymbol(){
        // This touches views, so it must run on the UI thread. The callbacks reach it through
        // runOnUiThread.
        BuildConfig.checkUIThread();

        final ImageView ivg=(ImageView)findViewById(R.id.trafficam_view_grand);
        final ImageView ivp=(ImageView)findViewById(R.id.trafficam_view_petit);
        final ImageView ivrfs=(ImageView)findViewById(R.id.trafficam_radar_fixed_symbol);
        final RelativeLayout rlg=(RelativeLayout)findViewById(R.id.trafficam_box_grand);
        final RelativeLayout rlp=(RelativeLayout)findViewById(R.id.trafficam_box_petit);

        if(!showingBlitzerWarningBox){
            if(rlg!= null)
                rlg.setVisibility(View.INVISIBLE);
            if(rlp!= null)
                rlp.setVisibility(View.GONE);
            if(ivg!= null)
                ivg.setVisibility(View.INVISIBLE);
            if(ivp!= null)
                ivp.setVisibility(View.GONE);
            if(ivrfs!= null)
                ivrfs.setVisibility(View.INVISIBLE);
            return;
        }

        // A negative level means no approaching radar. The small box shows, and its icon tells
        // whether radar data is present and current.
        if(showingBlitzerWarningLevel < 0) {
            if(rlg!= null)
                rlg.setVisibility(View.INVISIBLE);
            if(ivg!= null)
                ivg.setVisibility(View.INVISIBLE);
            if(rlp!= null){
                rlp.setVisibility(View.VISIBLE);
            }
            if(ivp!= null) {
                if(BlitzerWarner.Instance().hasBlitzerPoiCategories() && BlitzerWarner.Instance().isMobileBlitzerUp2Date())
                    ivp.setImageResource(R.drawable.ic_map_radar_gn_fixed);
                else
                    ivp.setImageResource(R.drawable.ic_map_no_radar);
                ivp.setVisibility(View.VISIBLE);
            }
            if(ivrfs!= null)
                ivrfs.setVisibility(View.INVISIBLE);
            return;
        }

        // When there is no active warning, the large box is hidden and the small box keeps its
        // last state.
        if(!showingBlitzerWarning){
            if(ivg!= null)
                ivg.setVisibility(View.INVISIBLE);
            if(ivrfs!= null)
                ivrfs.setVisibility(View.INVISIBLE);
            if(rlg!= null)
                rlg.setVisibility(View.INVISIBLE);
            return;
        }
        if(rlp!= null)
            rlp.setVisibility(View.GONE);
        if(ivp!= null)
            ivp.setVisibility(View.GONE);
        if(ivrfs!= null) {
            // The fixed-radar symbol goes with the progress levels 0 to 11. Level 12, and any
            // level above it, hides the symbol.
            if (showingBlitzerWarningLevel >= 0 && showingBlitzerWarningLevel <= 11)
                ivrfs.setVisibility(View.VISIBLE);
            else
                ivrfs.setVisibility(View.INVISIBLE);
        }
        if(ivg!= null) {

            // The levels are not numbered the same as the drawables: level 1 shows progress_2, and
            // level 11 shows progress_12. Progress_1 is never used. Levels above 12 keep the
            // previous image.
            switch (showingBlitzerWarningLevel) {
                case 0:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_0);

                    break;
                case 12:
                        ivg.setImageResource(R.drawable.ic_map_radar_fixed_ro);

                    break;
                case 1:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_2);
                    break;
                case 2:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_3);
                    break;
                case 3:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_4);
                    break;
                case 4:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_5);
                    break;
                case 5:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_6);
                    break;
                case 6:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_7);
                    break;
                case 7:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_8);
                    break;
                case 8:
                    ivg.setImageResource(R.drawable.ic_map_radar_progress_9);
                    break;
                case 9:
                    ivg.setImageResource(R.drawable.ic_map_radar_progress_10);
                    break;
                case 10:
                    ivg.setImageResource(R.drawable.ic_map_radar_progress_11);
                    break;
                case 11:
                    ivg.setImageResource(R.drawable.ic_map_radar_progress_12);
                    break;
            }
            ivg.setVisibility(View.VISIBLE);
        }


        if(rlg!= null)
            rlg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBlitzerWarningVisual(boolean showWarning, boolean blinkWarning,
                                       int warninglevel, BlitzerType type, double speed) {
        final boolean showbox=BlitzerWarner.isEnabled();
        // The warning shows when the warner is enabled and either no warning is active or it is in
        // its blink phase. This lets callers toggle it to make the symbol blink.
        showingBlitzerWarning = showbox && (!showWarning || blinkWarning);
        showingBlitzerWarningBox = showbox;
        showingBlitzerWarningLevel = warninglevel;
        showingBlitzerWarningType = type;
        showingBlitzerWarningSpeed = speed;

        runOnUiThread(new Runnable() {
            public void run() {
                // The callback can arrive after the fragment has stopped. The fields above are
                // still updated, so the next refresh shows the latest state.
                if(!isFragmentActive()) return;
                updateBlitzerSymbol();
            }
        });
    }

    @Override
    public void onBlitzerWarnerAcoustic(boolean startWarning, AssetFileDescriptor afd) {
        // Radar sounds are suppressed in follow-me recording and in the recorder view.
        if (isFmrRecordingMode || isFollowmeRecorderViewShown) return;
        super.onBlitzerWarnerAcoustic(startWarning, afd);
    }

    @Override
    public void onSpeedWarning(final boolean isWarning, final boolean isBlinking, final double currentSpeed, final double limitSpeed) {
        if(myActivity()==null)
            return;

        // The full speed-limit box is drawn only when there is a single view page. Otherwise only
        // updateSpeedLimit is called.
        if (myActivity().getViewPageCount() == 1) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The limit is stored before the active check, so it stays current even while
                    // the box cannot be drawn.
                    speedLimit = limitSpeed;

                    if (!isFragmentActive() || isFollowmeRecorderViewShown) return;

                    RelativeLayout speedLimitBox = (RelativeLayout) findViewById(R.id.speedlimit_box);
                    if(speedLimitBox!=null) {
                        // A limit of zero or below hides the box and its view, and returns before
                        // the text is touched.
                        if (limitSpeed > 0)
                            speedLimitBox.setVisibility(View.VISIBLE);
                        else
                            speedLimitBox.setVisibility(View.GONE);
                    }

                    View speedLimitView = findViewById(R.id.speedlimit_view);
                    if(speedLimitView != null) {
                        if (limitSpeed <= 0) {
                            if (speedLimitView != null)
                                speedLimitView.setVisibility(View.GONE);
                            return;
                        } else {
                            speedLimitView.setVisibility(View.VISIBLE);
                        }
                    }

                    TextView speedtext = (TextView) findViewById(R.id.speedlimit_text);
                    if (speedtext != null) {
                        if (limitSpeed > 0) {
                            speedtext.setVisibility(View.VISIBLE);
                            if (!isWarning)
                                speedtext.setTextColor(getResources().getColor(R.color.black));
                            else {
                                if (isBlinking) {
                                    speedtext.setTextColor(getResources().getColor(R.color.red));
                                } else {
                                    speedtext.setTextColor(getResources().getColor(R.color.white));
                                }
                            }

                            // The limit is shown rounded to a whole number, so 49.6 shows as "50".
                            speedtext.setText(String.format("%.0f", limitSpeed));
                        } else {
                            speedtext.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSpeedLimit(limitSpeed);
                }
            });
        }
    }

    @Override
    public void onSpeedWarningAcoustic(boolean startSound, AssetFileDescriptor afd) {
        if (!isFragmentActive()) return;
        // The sound plays only with at most one view page, matching the visual rule above.
        if (myActivity().getViewPageCount() <= 1) {
            super.onSpeedWarningAcoustic(startSound, afd);
        }
    }

    @Override
    public void onBeforeMapviewBecomesVisible() {
        if (!isFragmentActive()) return;

        if (isFollowmeRecorderViewShown) {
            // Swiping stays disabled while the follow-me recorder view is shown, so the map cannot
            // be swiped away during recording.
            setSwipeEventsDisabled(true);
        }
    }
}
