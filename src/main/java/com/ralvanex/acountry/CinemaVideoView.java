/*
 * Plays a remote video in a translucent, full-size overlay with a close button, a remaining-time
 * label and a loading spinner. It extends VideoPlayerView and overrides its hooks for the resource
 * path, widgets, layout and MediaPlayer callbacks. The spinner shows when the widgets are added
 * and is dismissed at the first rendered frame or on an error. The label is refreshed by a
 * self-restarting countdown that starts in onPrepared and is cancelled on detach. The close button
 * and the back key pause playback behind a confirmation dialog that either resumes it or reports
 * onVideoClosed. The first error shows a dialog whose dismissal also reports onVideoClosed.
 */
package com.ralvanex.acountry;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvanex.acityint.R;

import java.util.Locale;

public class CinemaVideoView extends VideoPlayerView {
        
        public CinemaVideoView(Context context, String url, IVideoCallbacks callbacks) {
                super(context, url, callbacks);
                
                // Builds the confirmation dialog once, up front, so that each close request only
                // shows it again.
                intConfDlg();
                this.setBackgroundColor(Color.BLACK);
                // An alpha of 178 out of 255 leaves both this view and the video's background
                // about 70% opaque.
                this.getBackground().setAlpha(178);
                vidView.getBackground().setAlpha(178);
                // Starts clear for each new player. onError sets it and onCompletion reads and
                // resets it.
                m_is_error_occured = false;
        }
        
        @Override
        public String getResourcePath(String url) {
                // The URL always gets a scheme before it is handed to the player, through
                // add_url_prefix.
                return add_url_prefix(url);
        }
        
        @Override
        public void addWidgets() {
                button = new ImageButton(getContext());
                // The spinner is shown at the end of this method and is dismissed only by the
                // rendering-start info event or by onError.
                mSpinner = new ProgressDialog(getContext());
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setCanceledOnTouchOutside(false);
                mSpinner.setMessage("Loading...");

                button.setBackgroundResource(R.drawable.close_button);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                button.setLayoutParams(params);

                addView(button);

                // A tap opens the confirmation and swaps in the pressed icon. The dialog's buttons
                // and its cancel listener restore the normal icon.
                button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                showExitConfirmationDlg();
                                if (button != null) {
                                        button.setBackgroundResource(R.drawable.close_button_pressed);
                                }
                        }
                });

                // Ticks every 10 ms over a 100 s window and restarts itself in onFinish, so the
                // label keeps updating until onDetachedFromWindow cancels the timer.
                timer = new CountDownTimer(100000, 10) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                                // Integer division truncates to whole seconds. For example, a
                                // duration of 125000 ms at position 3000 ms gives 122 s, which
                                // shows as "2:02".
                                int remaining_secs  = (vidView.getDuration() - vidView.getCurrentPosition())/1000;

                                int minutes = remaining_secs/60;
                                int seconds = remaining_secs%60;

                                // Locale.ROOT keeps the zero-padded seconds in ASCII digits
                                // whatever the device locale is.
                                timer_label.setText(Integer.toString(minutes)+":"+String.format(Locale.ROOT, "%02d", seconds));

                        }
                        @Override
                        public void onFinish() {
                                timer.start();
                        }
                };
                mSpinner.show();
                
                timer_label = new TextView(getContext());
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                timer_label.setLayoutParams(params1);
                timer_label.setTextSize(36);
                // The label is added after the button, so it is drawn above the button in the same
                // full-size bounds.
                addView(timer_label);
        }
        
        
        private void intConfDlg() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.video_close_alert_text);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        R.string.quit_alert_yes,
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                        // dismiss() skips the cancel listener below, which
                                        // would restart playback before onVideoClosed runs.
                                        dialog.dismiss();
                                        
                                        if(mCallbacks != null) {
                                                mCallbacks.onVideoClosed();
                                        }
                                }
                        });
                builder.setNegativeButton(
                        R.string.quit_alert_no,
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                        if (button != null) {
                                                button.setBackgroundResource(R.drawable.close_button);
                                        }
                                        
                                        // cancel() also fires the cancel listener set below, which
                                        // restarts playback and restores the normal icon as well.
                                        dialog.cancel();
                                        vidView.start();
                                }
                        });
                
                confDlg = builder.create();
                // Covers the back key and outside-tap dismissals that the negative button does
                // not, by resuming the video and resetting the icon.
                confDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                                vidView.start();
                                if (button != null) {
                                        button.setBackgroundResource(R.drawable.close_button);
                                }
                        }
                });
        }
        
        private void showExitConfirmationDlg() {
                // Pauses only when the dialog is not already on screen, so a repeated request does
                // not pause an already-paused confirmation twice.
                if ((confDlg != null) && (confDlg.isShowing() == false)) {
                         vidView.pause();
                }
                confDlg.show();
        }
        
        @Override
        public void onPrepared(MediaPlayer mp) {
                Logger.info("[CinemaVideoView] video prepared");
                super.onPrepared(mp);
                // The countdown starts only once the media is prepared, so the duration and
                // position used in onTick refer to loaded media.
                timer.start();
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                           Logger.info("[CinemaVideoView] video on preparing state " + what);
                        
                            boolean res = false;
                           
                            // Only the first-frame event clears the black background and dismisses
                            // the spinner. Every other info code returns false and is merely
                            // logged.
                            if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    Logger.info("[CinemaVideoView] video start rendering");
                                    if (vidView != null) {
                                            vidView.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                    
                                    if ((mSpinner != null) && (mSpinner.isShowing() == true)) {
                                            mSpinner.dismiss();
                                    }
                                    
                                    res = true;
                            }

                            return res;
                        }
                    });
        }
        
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.info("[CinemaVideoView] error happened during video playing: " + what);
                m_is_error_occured = true;
                
                // Hides the spinner so that the error dialog is not covered by the loading
                // message.
                if ((mSpinner != null) && (mSpinner.isShowing() == true)) {
                        mSpinner.dismiss();
                }
                
                // The dialog is created and shown only on the first error. Later errors keep the
                // flag set but show nothing new.
                if (errorDlg == null) {
                        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getContext());
                        mAlertBuilder.setTitle(android.R.string.VideoView_error_title);
                        mAlertBuilder.setMessage(android.R.string.VideoView_error_text_unknown);
                        mAlertBuilder.setCancelable(true);
                        mAlertBuilder.setPositiveButton(
                                android.R.string.VideoView_error_button,
                                new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int id) {
                                                 dialog.cancel();
                                         }
                                });
                        // Any dismissal of the error dialog, whether from its button or the back
                        // key, ends in onVideoClosed.
                        mAlertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                        if(mCallbacks != null) {
                                                mCallbacks.onVideoClosed();
                                        }
                                }
                        });
                        
                        errorDlg = mAlertBuilder.create();
                        errorDlg.show();
                }
                // Under MediaPlayer's contract, returning true marks the error as handled, so the
                // error alone does not trigger onCompletion.
                return true;
        }
        
        @Override
        public void onCompletion(MediaPlayer mp) {
                Logger.info("[CinemaVideoView] video completed");
                if (mCallbacks != null) {
                        // Reports whether an error happened during this playback, then clears the
                        // flag so the next playback starts fresh.
                        mCallbacks.onVideoEnded(true, m_is_error_occured);
                }
                m_is_error_occured = false;
        }
        
        private String add_url_prefix(String url) {
                StringBuilder builder = new StringBuilder();
                if(url.toLowerCase().contains("http://") == false && url.toLowerCase().contains("https://") == false) {
                        builder.append("http://");
                }

                return builder.append(url).toString();
        }
        
        @Override
        protected void onDetachedFromWindow() {
                // A removed player's label countdown must not run on.
                timer.cancel();
                super.onDetachedFromWindow();
        }
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // With a width of 1920, the close button spans x 1840..1920 and y 0..80.
                Logger.info("[CinemaVideoView] size " + r + " " + b);

                // The video fills the whole view, using the width and height computed from the
                // layout edges rather than the absolute coordinates.
                vidView.layout(0, 0, r - l, b - t);

                // close button is a square in the top-right corner, 1/24 of the width
                button.layout((r - l) - (r - l) / 24, 0, r - l, (r - l) / 24);

                // The label covers the full area on top of the video, so its text is drawn at the
                // label's default top-left position.
                timer_label.layout(0, 0, r - l, b - t);
        }
        
        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
                Logger.info("[CinemaVideoView] onKey pressed");
                // Only the release of the back key is consumed and opens the confirmation. The
                // key-down and every other key go to the superclass.
                if (event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        showExitConfirmationDlg();
                        return true;
                } else {
                        return super.dispatchKeyEventPreIme(event);
                }
        }
        
        
        private ImageButton button;
        private TextView timer_label;
        private CountDownTimer timer;
        private ProgressDialog mSpinner;
        private AlertDialog confDlg;
        private AlertDialog errorDlg;
        private boolean m_is_error_occured;
}
