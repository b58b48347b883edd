// Stand-in for the Millennial Media SDK's InlineAd (banner): request() adds a plain View of the
// requested ad size to the container given at creation and reports onRequestSucceeded
// (onRequestFailed for an empty placement id), posted to the main looper.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

public class InlineAd {

    private final String placementId;
    private final ViewGroup container;
    private InlineListener listener;

    private InlineAd(String placementId, ViewGroup container) {
        this.placementId = placementId;
        this.container = container;
    }

    /**
     * Declares no MMException, which the SDK's createInstance throws.
     */
    public static InlineAd createInstance(String placementId, ViewGroup container) {
        return new InlineAd(placementId, container);
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is fetched; the added View is blank.
     */
    public void request(final InlineAdMetadata metadata) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.onRequestFailed(InlineAd.this, new InlineErrorStatus("Empty placement id"));
                } else {
                    container.addView(new View(container.getContext()),
                            new ViewGroup.LayoutParams(metadata.adSize.width, metadata.adSize.height));
                    listener.onRequestSucceeded(InlineAd.this);
                }
            }
        });
    }

    public static class AdSize {
        public static final AdSize BANNER = new AdSize(320, 50);
        public static final AdSize FULL_BANNER = new AdSize(468, 60);
        public static final AdSize LARGE_BANNER = new AdSize(320, 100);
        public static final AdSize LEADERBOARD = new AdSize(728, 90);
        public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
        public static final AdSize SMART_BANNER = new AdSize(0, 0);

        public final int width;
        public final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class InlineAdMetadata {
        private AdSize adSize;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }
    }

    public static class InlineErrorStatus {
        private final String description;

        InlineErrorStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public interface InlineListener {
        void onRequestSucceeded(InlineAd ad);

        void onRequestFailed(InlineAd ad, InlineErrorStatus status);

        void onClicked(InlineAd ad);

        void onResize(InlineAd ad, int width, int height);

        void onResized(InlineAd ad, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd ad);

        void onCollapsed(InlineAd ad);

        void onAdLeftApplication(InlineAd ad);
    }
}
