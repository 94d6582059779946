/*
 * Holds the SDK's one shared state and ties it to the app's activity and fragment lifecycle. init
 * replaces the singleton, registers the activity callbacks and asks the backend for init data.
 * That answer fills the flow store and flags, sets initialized last, and then replays startPage
 * for any activity that is already resumed. Each resumed activity goes through startPage. It
 * restarts the element search for a page named by the activity's simple class name. Once
 * initialized, it also adds the capture button for test users and shows the page's PAGE steps. The
 * fragment callbacks keep currentFragments as the set of resumed fragments, which ViewLocator
 * reads to scope its lookups.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.EventLogger;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Network.NetworkApi;
import so.plotline.insights.Tasks.PageSearchTask;
import so.plotline.insights.Tasks.ScreenshotTask;

/**
 * The SDK's entry point and state. The host sets the backend's base URL
 * (ApiClientFactory.setBaseUrl), then calls init with its API key and the user's id.
 */
public class Plotline {
    public static final String SDK_VERSION = "1.0.0";

    /**
     * Replaced by each init call, not filled in. Until the first init, getInstance lazily creates
     * a bare instance whose fields keep their defaults.
     */
    private static Plotline instance;

    private String apiKey;
    private DefaultAttributes defaultAttributes;
    /**
     * Set only inside the init callback. startPage returns before the capture button and flows
     * while it is false.
     */
    private boolean initialized = false;
    private boolean shouldEnableFlows = false;
    private boolean isTestUser = false;
    private String testUserToken;
    private boolean studyShown = false;
    private long searchIntervalMillis = 1000;
    /**
     * Set by startPage and cleared on pause. The init callback uses it to reach an activity that
     * resumed before the backend answered.
     */
    private Activity resumedActivity;
    private String currentPage;
    private HashSet<Fragment> currentFragments = new HashSet<>();
    /**
     * The starting store, built from null steps. The init callback swaps in a whole new store
     * rather than changing this one.
     */
    private FlowStore flowStore = new FlowStore(null);
    private PageSearchTask pageSearchTask;

    public static Plotline getInstance() {
        // Without init this returns an uninitialized instance: no API key, initialized false and
        // flows disabled.
        if (null == instance)
            instance = new Plotline();
        return instance;
    }

    /**
     * Starts the SDK: follows the app's pages and fragments and fetches the user's flow triggers.
     */
    public static void init(Context context, String apiKey, String userId) {
        // A fresh instance on every call, so a repeated init starts from defaults; the wrong-key
        // test relies on this.
        final Plotline plotline = new Plotline();
        instance = plotline;
        plotline.apiKey = apiKey;
        plotline.defaultAttributes = new DefaultAttributes(context, userId);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(plotline.activityCallbacks);
        // Missing keys in the answer fall back to their opt defaults: null steps, false for both
        // flags, and a null token.
        NetworkApi.fetchInit(result -> {
            plotline.flowStore = new FlowStore(result.optJSONArray("steps"));
            plotline.shouldEnableFlows = result.optBoolean("flowsEnabled");
            plotline.isTestUser = result.optBoolean("isTestUser");
            plotline.testUserToken = result.optString("testUserToken", null);
            // Set only after the store and flags, so any code that sees initialized also sees the
            // filled store.
            plotline.initialized = true;
            // An activity that resumed before this answer ran startPage while uninitialized.
            // Running it again gives it the capture button and PAGE flows that the first pass
            // skipped.
            if (plotline.resumedActivity != null) {
                plotline.startPage(plotline.resumedActivity);
            }
        });
    }

    // A new page: a fresh element search, the page's PAGE steps and, for test users, the capture button
    private void startPage(Activity activity) {
        resumedActivity = activity;
        // The page id is the activity's simple class name, for example "PlainActivity" in the
        // tests.
        currentPage = activity.getClass().getSimpleName();
        // Stops the previous page's search before it is replaced, so searches for two pages never
        // run at once from here.
        if (pageSearchTask != null) {
            pageSearchTask.setStopped(true);
        }
        pageSearchTask = new PageSearchTask(currentPage);
        // Runs even before init has answered, since the initialized check comes after it.
        pageSearchTask.searchForElements(activity);
        if (!initialized) {
            return;
        }
        if (isTestUser) {
            addCaptureButton(activity);
        }
        // The containsKey check guards the get below. Only flow ids mapped to this page are looked
        // at.
        if (shouldEnableFlows && flowStore.pageFlowIds.containsKey(currentPage)) {
            List<FlowStep> pageSteps = new ArrayList<>();
            for (String flowId : flowStore.pageFlowIds.get(currentPage)) {
                FlowStep step = flowStore.stepsByFlowId.get(flowId);
                // Only PAGE steps are shown here; steps of any other type for this page are
                // skipped.
                if (step.type.equals("PAGE")) {
                    pageSteps.add(step);
                }
            }
            FlowSender.showFlows(pageSteps, null, null, null, activity);
        }
    }

    // A tap captures the screen and every element's position and registers the page
    private void addCaptureButton(final Activity activity) {
        // startPage can run twice for one activity (on resume and from the init callback). The id
        // check keeps it to a single button.
        if (activity.findViewById(R.id.plotlinefloatingbutton) != null) {
            return;
        }
        final Button button = new Button(activity);
        button.setId(R.id.plotlinefloatingbutton);
        button.setText("Capture");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor("#3949AB"));
        button.setOnClickListener(v -> {
            // Hidden while capturing; ScreenshotTask's callback makes it visible again when it
            // finishes.
            button.setVisibility(View.GONE);
            final PlotlineInternal internal = PlotlineInternal.getInstance();
            // The chain runs screenshot first, then the positions of all elements, then one
            // ScreenshotTask that gets both results.
            internal.getScreenshotCallback().onScreenshot(activity, bitmap ->
                    internal.getViewPositionCallback().getAllElements(activity, positions ->
                            new ScreenshotTask(activity, () -> button.setVisibility(View.VISIBLE), bitmap, positions).execute()));
        });
        // Added to the activity's content frame at the bottom end corner, sized to its text.
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /**
     * The set holds a fragment from its resume to its pause. Being a HashSet, a fragment resumed
     * twice is stored once.
     */
    private final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
            currentFragments.add(fragment);
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment fragment) {
            currentFragments.remove(fragment);
        }
    };

    private final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof FragmentActivity) {
                // Registered here so the first activity's fragments are followed too; unregistering
                // first keeps one registration per activity
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                fm.unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
                // Passing true also follows fragments nested inside other fragments of this
                // manager.
                fm.registerFragmentLifecycleCallbacks(fragmentCallbacks, true);
            }
            startPage(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Only clears when the paused activity is the tracked one, so a pause arriving after
            // another activity resumed leaves the newer one in place.
            if (activity == resumedActivity) {
                resumedActivity = null;
            }
            // Queued events are flushed on every activity pause.
            EventLogger.flush();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Captured once in init from the context and user id. The OS version and device model are read
     * live on each call.
     */
    public static class DefaultAttributes {
        private final String userId;
        private final String appVersion;

        public DefaultAttributes(Context context, String userId) {
            this.userId = userId;
            String version = null;
            try {
                // Reads versionName of the app's own package. If the lookup fails, the trace is
                // printed and appVersion stays null.
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            this.appVersion = version;
        }

        public String getUserId() {
            return userId;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getSdkVersion() {
            return SDK_VERSION;
        }

        public String getOsVersion() {
            return Build.VERSION.RELEASE;
        }

        public String getDeviceModel() {
            return Build.MODEL;
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public DefaultAttributes getDefaultAttributes() {
        return defaultAttributes;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Returns the flag as text, "true" or "false".
     */
    public String getIsTestUserHeader() {
        return String.valueOf(isTestUser);
    }

    public String getTestUserToken() {
        return testUserToken;
    }

    public boolean getInitialized() {
        return initialized;
    }

    public boolean getShouldEnableFlows() {
        return shouldEnableFlows;
    }

    public boolean getStudyShown() {
        return studyShown;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns the live set that the fragment callbacks change, not a copy.
     */
    public HashSet<Fragment> getCurrentFragments() {
        return currentFragments;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    public String getFramework() {
        return "NATIVE";
    }
}
