/*
 * Keeps one lazily created instance holding two replaceable callbacks, one that finds on-screen
 * views and one that takes screenshots, each with a default implementation. Position lookups
 * search native views through ViewLocator first and fall back to a WebView through
 * WebElementBridge, reporting results to the given listener. Screenshots use PixelCopy on API 26
 * and above and the view drawing cache below that.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugLog;
import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Tasks.ScreenshotTask;
import so.plotline.insights.ViewLocator;

public class PlotlineInternal {

    /**
     * Created by the first getInstance call; the static setters go through getInstance, so they
     * create it too.
     */
    public static PlotlineInternal instance;

    public static PlotlineInternal getInstance() {
        if ( null == instance )
            instance = new PlotlineInternal();
        return instance;
    }

    public static void setPositionCallback(PlotlineViewPositionCallback positionCallback) {
        getInstance().setViewPositionCallback(positionCallback);
    }

    public static void setScreenshotCallback(PlotlineScreenshotCallback screenshotCallback) {
        getInstance().assignScreenshotCallback(screenshotCallback);
    }

    public PlotlineViewPositionCallback getViewPositionCallback() {
        return viewPositionCallback;
    }

    public void setViewPositionCallback(PlotlineViewPositionCallback viewPositionCallback) {
        this.viewPositionCallback = viewPositionCallback;
    }

    public PlotlineScreenshotCallback getScreenshotCallback() {
        return screenshotCallback;
    }

    public void assignScreenshotCallback(PlotlineScreenshotCallback screenshotCallback) {
        this.screenshotCallback = screenshotCallback;
    }

    /**
     * Default lookup; setViewPositionCallback replaces it as a whole.
     */
    public PlotlineViewPositionCallback viewPositionCallback = new PlotlineViewPositionCallback() {
        @Override
        public void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, final PlotlineViewPositionCompleteListener listener) {

            // The WebView is searched only when no native view matches the fragment and element
            // ids.
            final View view = ViewLocator.findView(activity, clientFragmentId, clientElementId);
            if (null == view) {
                if (!WebElementBridge.isWebViewAvailable()) {
                    listener.onViewReady(null);
                } else {
                    DebugLog.log("Search all elements in WebView");
                    // Only onElementRect is used for a single lookup; the other two listener
                    // methods do nothing here.
                    WebElementBridge.findElement(clientFragmentId, clientElementId, new WebElementBridge.WebElementsListener() {
                        @Override
                        public void onElementsReceived(JSONArray webElementsObject) {

                        }

                        @Override
                        public void onElementRect(RectF rectF) {
                            if (null == rectF) {
                                listener.onViewReady(null);
                            } else {
                                // Offset the element's rect by the WebView's position
                                RectF webviewPosition = PositionScaler.getViewRect(WebElementBridge.getInstance().webView);
                                RectF offsetRect = new RectF(rectF.left + webviewPosition.left, rectF.top + webviewPosition.top,
                                        rectF.right + webviewPosition.left, rectF.bottom + webviewPosition.top);
                                ViewPosition position = new ViewPosition(offsetRect, offsetRect);
                                listener.onViewReady(position);
                            }
                        }

                        @Override
                        public void onElementsPresent(List<ElementSearchObject> presentElements) {

                        }
                    });
                }
            } else {
                // The check is posted to the view's message queue, so the listener is called later
                // on the UI thread, after pending layout has run.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean isVisible = false;
                        try {
                            // Visibility comes from the accessibility node; if reading it throws,
                            // the view counts as not visible and the listener gets null.
                            AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                            view.onInitializeAccessibilityNodeInfo(info);
                            isVisible = info.isVisibleToUser();
                            info.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isVisible) {
                            RectF viewPosition = PositionScaler.getViewRect(view);
                            ViewPosition position = new ViewPosition(viewPosition, PositionScaler.getViewBounds(view));
                            listener.onViewReady(position);
                        } else {
                            listener.onViewReady(null);
                        }
                    }
                });
            }
        }

        // Unlike getViewPosition this runs at once and is stricter: a missing view, zero width,
        // zero height or a not-visible node all give false.
        public boolean isViewVisible(Activity activity, String clientFragmentId, String clientElementId) {
            View view = ViewLocator.findView(activity, clientFragmentId, clientElementId);
            if (null == view) return false;
            try {
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                view.onInitializeAccessibilityNodeInfo(info);
                boolean isVisible = info.isVisibleToUser();
                info.recycle();

                if (view.getWidth() == 0) return false;

                if (view.getHeight() == 0 || !isVisible) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        public View getView(Activity activity, String clientFragmentId, String clientElementId) {
            return ViewLocator.findView(activity, clientFragmentId, clientElementId);
        }

        @Override
        public void areViewsPresent(Activity activity, List<ElementSearchObject> elements, final PlotlineViewsPresenceListener plotlineViewsPresenceListener) {

            final List<ElementSearchObject> presentElements = new ArrayList<>();
            // An empty list is answered at once, before any WebView query.
            if (elements.size() == 0) {
                plotlineViewsPresenceListener.onViewsPresent(presentElements);
                return;
            }

            // Native elements are checked first and synchronously; the list passed to the WebView
            // search is the full input list.
            for (ElementSearchObject element : elements) {
                if (isViewVisible(activity, element.clientFragmentId, element.clientElementId)) {
                    presentElements.add(element);
                }
            }

            if (WebElementBridge.isWebViewAvailable()) {
                DebugLog.log("Checking for elements in WebView");
                WebElementBridge.findElements(elements, new WebElementBridge.WebElementsListener() {
                    @Override
                    public void onElementsReceived(JSONArray webElementsObject) {

                    }

                    @Override
                    public void onElementRect(RectF rectF) {

                    }

                    @Override
                    public void onElementsPresent(List<ElementSearchObject> webElements) {
                        // When a WebView exists, the listener is called only from this callback,
                        // with the native matches followed by the WebView matches.
                        DebugLog.log("Found elements in Webview:" + webElements.size());
                        presentElements.addAll(webElements);
                        plotlineViewsPresenceListener.onViewsPresent(presentElements);
                    }
                });
            } else {
                plotlineViewsPresenceListener.onViewsPresent(presentElements);
            }
        }

        @Override
        public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
            ScreenshotTask.collectPositions(activity, listener);
        }
    };

    public PlotlineScreenshotCallback screenshotCallback = new PlotlineScreenshotCallback() {
        @Override
        public void onScreenshot(Activity activity, final PlotlineScreenshotBitmapCallback bitmapCallback) {
            // The root of the content view is the window's top view, so the capture covers the
            // whole window.
            final View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The bitmap is sized to the root view; before the first layout that size is zero
                // and createBitmap throws.
                final Bitmap screenshotBitmap =  Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(),Bitmap.Config.ARGB_8888);
                int[] location = new int[2];
                rootView.getLocationInWindow(location);
                Rect rect = new Rect(location[0], location[1],location[0] + rootView.getWidth(),location[1] + rootView.getHeight());
                // The copy is read from the window's surface, and the result arrives on the main
                // looper; any result other than SUCCESS is passed on as a null bitmap.
                PixelCopy.request(activity.getWindow(), rect, screenshotBitmap,new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        if (copyResult == PixelCopy.SUCCESS) {
                            bitmapCallback.onBitmap(screenshotBitmap);
                        } else {
                            bitmapCallback.onBitmap(null);
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
            } else {
                rootView.setDrawingCacheEnabled(true);
                // The cache bitmap is copied before the cache is turned off, because turning it
                // off can release that bitmap. Unlike the PixelCopy path, the callback runs before
                // onScreenshot returns.
                Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                rootView.setDrawingCacheEnabled(false);
                bitmapCallback.onBitmap(bitmap);
            }
        }
    };
}
