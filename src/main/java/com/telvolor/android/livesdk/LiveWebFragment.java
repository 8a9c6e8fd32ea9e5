/*
 * Loads a lesson page in a WebView with JavaScript on and reacts to what the page does. Requests
 * whose URL contains "mobile-playSoundEffect-" play a sound, and a failure of the main page shows
 * an error view with a reload button. A LiveSessionController, built when the view is created with
 * this fragment as its listener, reports back a lesson URL with query parameters, a session end
 * time, or a fetch failure. The end time starts a one-second countdown that records the time left.
 * When it finishes inside a LiveSessionActivity, a dialog announces the end, and dismissing it
 * leaves the call. The sound player exists only between onStart and onStop.
 */
package com.telvolor.android.livesdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class LiveWebFragment extends Fragment implements LiveSessionController.Listener {

    static final private String CONTEXT = "context";
    
    private LiveSessionController controller;
    private WebView webview;
    private LiveSoundPoolPlayer player;
    private CountDownTimer countdownTimer;
    private Handler handler = new Handler();
    
    private View webviewErrorView;
    private Button reloadButton;
    
    /**
     * Both stay null until an end time arrives and the first tick runs, and they are handed as
     * they stand to the controller in onSessionLeft.
     */
    private Long initialTimeLeft;
    private Long timeRemaining;
    
    public static LiveWebFragment newInstance() {
        return new LiveWebFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_web, container, false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This fragment is passed as the listener, so the onFetched callbacks below come from this
        // controller; the three nulls are passed as they stand.
        controller = new LiveSessionController(getActivity(), null, null, null, this);
        webview = (WebView) view.findViewById(R.id.contentWebview);
        
        webview.setWebViewClient(new WebViewClient() {
            
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.i("intercept", url);
                if (url.contains("mobile-playSoundEffect-")) {
                    String[] split = url.split("-");
                    LiveWebFragment.this.playSound(Integer.parseInt(split[split.length - 1]));
                }
                return super.shouldInterceptRequest(view, url);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("error", errorCode + " " + description);
                // Only a failure of the page's own URL shows the error view; failed images or
                // scripts inside it are ignored.
                if (view.getUrl().equals(failingUrl)) {
                    webviewErrorView.setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        
        webviewErrorView = view.findViewById(R.id.webviewErrorView);
        reloadButton = (Button) view.findViewById(R.id.reloadWebviewButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page reloads first, and then the error view is hidden; a new failure shows
                // it again through onReceivedError.
                webview.reload();
                webviewErrorView.setVisibility(View.GONE);
            }
        });
        
    }
    
    /**
     * Reports the countdown's starting length and the last ticked remainder, either of which may
     * still be null.
     */
    void onSessionLeft() {
        controller.onSessionLeft(initialTimeLeft, timeRemaining);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onFetchedLessonUrl(
            String sessionUrl, Locale locale, Map<String, String> queryMap) {
        // Picks the separator before the new parameters. For example "/lesson?a=1" with the map
        // {b=2} and locale en_US becomes "/lesson?a=1&b=2&locale=en_US", and "/lesson" with an
        // empty map becomes "/lesson?locale=en_US".
        String queryString;
        if (!sessionUrl.contains("?")) queryString = "?";
        else if (!sessionUrl.endsWith("&")) queryString = "&";
        else                                queryString = "";
        for (Map.Entry<String, String> entry: queryMap.entrySet()) {
            queryString += entry.getKey() + "=" + entry.getValue() + "&";
        }
        queryString += "locale=" + locale.toString();
        // The WebView can be null if this arrives before onViewCreated has set it, in which case
        // the URL is dropped.
        if (webview != null) webview.loadUrl(sessionUrl + queryString);
    }

    @Override
    public void onFetchedSessionEndAt(Date sessionEndAtOnClient) {
        setupCountdown(sessionEndAtOnClient);
    }

    @Override
    public void onFetchSessionRequestFailure(LiveSDKException cause) {
        Log.e("LiveWebFragment", "An error occurred when fetching the session request", cause);
    }

    /**
     * Only the two assessment codes make a sound; null or any other number is silent.
     */
    void playSound(@Nullable Integer scaleAssessment) {
        if (scaleAssessment != null) {
            switch (scaleAssessment) {
                case ExerciseAssessment.ASSESSMENT_NEEDS_PRACTICE:
                    player.playShortResource(R.raw.error);
                    break;
                case ExerciseAssessment.ASSESSMENT_EXCELLENT:
                    player.playShortResource(R.raw.correct);
                    break;
            }
        }
    }
    
    /**
     * initialTimeLeft is recomputed on every call, but a timer is built only if none exists. A
     * later end time therefore changes the value reported to the controller but not the running
     * countdown.
     */
    void setupCountdown(Date sessionEndAtOnClient) {
        initialTimeLeft = sessionEndAtOnClient.getTime() - new Date().getTime();
        if (countdownTimer == null) {
            countdownTimer = new CountDownTimer(
                    initialTimeLeft, 1000) {
                public void onTick(long millisUntilFinished) {
                    timeRemaining = millisUntilFinished;
                }
                public void onFinish() {
                    // The timer can finish after the fragment is detached. Returning here leaves
                    // countdownTimer set, so later calls to setupCountdown will not start another
                    // timer.
                    if (getActivity() == null || !isAdded()) return;
                    countdownTimer = null;
                    // The end dialog appears only in a LiveSessionActivity host; in any other host
                    // the countdown just ends.
                    if (getActivity() instanceof LiveSessionActivity) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.endedTitle)
                                .setMessage(R.string.endedMessage)
                                .setPositiveButton(R.string.zm_btn_ok, new AlertDialog.OnClickListener() {
                                    // OK does nothing itself; the dialog closing by any means runs
                                    // the dismiss listener, which leaves the call.
                                    @Override public void onClick(DialogInterface dialog, int which) { }
                                })
                                .create();
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override public void onDismiss(DialogInterface dialog) {
                                ((LiveSessionActivity) getActivity()).leaveCall();
                            }
                        });
                        alertDialog.show();
                    }
                }
            };
            countdownTimer.start();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // A new player is made on every start because onStop releases the previous one.
        player = new LiveSoundPoolPlayer(this.getActivity());
    }
    
    @Override
    public void onStop() {
        player.release();
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // Both the countdown and any queued handler work are stopped so that neither fires into a
        // destroyed fragment.
        if (countdownTimer != null) countdownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
