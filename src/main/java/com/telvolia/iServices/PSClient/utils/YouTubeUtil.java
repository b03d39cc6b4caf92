package com.telvolia.iServices.PSClient.utils;

import android.net.Uri;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays YouTube videos in a WebView through the YouTube IFrame player API. The page reports to
 * the JavaScript interface registered as "Android" ({@link JsCallback}).
 */
public class YouTubeUtil {

    private static final Pattern VIDEO_ID = Pattern.compile("^[A-Za-z0-9_-]{11}$");
    private static final Pattern VIDEO_ID_IN_PATH =
            Pattern.compile("(?:youtu\\.be/|/embed/|/shorts/|/v/|/live/)([A-Za-z0-9_-]{11})");

    public interface JsCallback {
        /**
         * @param durationSeconds the video's length in seconds
         */
        void onReady(int durationSeconds);

        /**
         * @param errorCode the player's error code; above 0 is an error
         */
        void onError(int errorCode);

        /**
         * @param state -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued
         */
        void onStateChange(int state);
    }

    /**
     * @return the 11-character video ID of a YouTube URL, or the text itself when it is an ID;
     * null when none is found.
     */
    public static String extractVideoID(String url) {
        if (url == null) return null;
        String text = url.trim();
        if (VIDEO_ID.matcher(text).matches()) return text;
        Matcher matcher = VIDEO_ID_IN_PATH.matcher(text);
        if (matcher.find()) return matcher.group(1);
        try {
            String v = Uri.parse(text).getQueryParameter("v");
            if (v != null && VIDEO_ID.matcher(v).matches()) return v;
        } catch (UnsupportedOperationException e) {
            // not a hierarchical URI
        }
        return null;
    }

    /**
     * @return the player page for a video: it starts muted or at the given volume and reports
     * ready (with the duration), errors and state changes to the "Android" interface.
     */
    static String buildPlayerPage(String videoId, int volume) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}"
                + "#player{width:100%;height:100%}</style></head><body><div id=\"player\"></div>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script><script>"
                + "var player;"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',"
                + "videoId:'" + videoId + "',playerVars:{autoplay:1,controls:0,rel:0,playsinline:1},"
                + "events:{onReady:function(e){e.target.setVolume(" + volume + ");e.target.playVideo();"
                + "Android.onReady(Math.round(e.target.getDuration()));},"
                + "onError:function(e){Android.onError(e.data);},"
                + "onStateChange:function(e){Android.onStateChange(e.data);}}});}"
                + "function playVideo(){if(player&&player.playVideo){player.playVideo();}}"
                + "</script></body></html>";
    }

    /**
     * Loads the player page for a video into the WebView.
     */
    public static class InitTask implements Runnable {
        private final WebView mView;
        private final String mVideoId;
        private final int mVolume;

        public InitTask(WebView view, String videoId, int volume) {
            mView = view;
            mVideoId = videoId;
            mVolume = volume;
        }

        @Override
        public void run() {
            mView.loadDataWithBaseURL("https://www.youtube.com", buildPlayerPage(mVideoId, mVolume),
                    "text/html", "utf-8", null);
        }
    }

    /**
     * Tells the page's player to play.
     */
    public static class AutoPlayTask implements Runnable {
        private final WebView mView;

        public AutoPlayTask(WebView view) {
            mView = view;
        }

        @Override
        public void run() {
            mView.evaluateJavascript("playVideo();", null);
        }
    }
}
