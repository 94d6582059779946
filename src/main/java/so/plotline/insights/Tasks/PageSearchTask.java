/*
 * Repeatedly checks the resumed activity for views that belong to flows on one page and shows
 * those flows when the views appear. searchForElements gathers elements to look for from the
 * FlowStore, asks PlotlineInternal's view-position callback which are present, shows either the
 * active flow or the found steps, then schedules itself on the main looper after
 * getSearchIntervalMillis. The scroll listener stamps lastScrollTime so searching pauses while the
 * user scrolls, and seenKeys keeps a found element from being searched again. A pass that returns
 * early schedules nothing, which ends the loop.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.FlowSender;
import so.plotline.insights.Helpers.DebugLog;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Plotline;

public class PageSearchTask {
    /**
     * Page this task serves; a pass made while any other page is current returns without
     * rescheduling.
     */
    public String page;
    /**
     * Search keys of elements already found; the shown code only adds to it, so it grows for the
     * task's lifetime.
     */
    public HashSet<String> seenKeys = new HashSet<>();
    /**
     * Checked at each pass; once true, the next pass removes the scroll listener and stops
     * rescheduling.
     */
    public boolean stopped = false;
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    public View decorView;
    /**
     * Starts at 0, so the 500 ms scroll check always passes until the first scroll.
     */
    public long lastScrollTime = 0L;

    public PageSearchTask(final String page) {
        this.page = page;
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                lastScrollTime = System.currentTimeMillis();
            }
        };
        // The listener is attached to the activity resumed when the task is created, and removed
        // from that same view tree when the task is stopped.
        Activity activity = Plotline.getInstance().getResumedActivity();
        // With no resumed activity decorView stays null, no scroll time is ever recorded and
        // setStopped has nothing to detach.
        if (activity != null) {
            decorView = activity.getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        // Passing false later does not reattach the listener.
        if (stopped && decorView != null) {
            decorView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
    }

    public void searchForElements(final Context context) {
        if (Plotline.getInstance().getInitialized()) {
            if (!Plotline.getInstance().getShouldEnableFlows()) {
                return;
            }

            final String currentPage = Plotline.getInstance().getCurrentPage();
            final Activity activity = Plotline.getInstance().getResumedActivity();
            final HashSet<Fragment> currentFragments = Plotline.getInstance().getCurrentFragments();

            DebugLog.log("Inspect Page: " + currentPage);
            // If any of these three is null the pass ends without scheduling another, so the loop
            // stops.
            if (currentPage != null && activity != null && currentFragments != null) {
                if (!currentPage.equals(page)) {
                    return;
                }
                else if (stopped) {
                    // decorView is null when no activity was resumed at construction; the catch
                    // absorbs that exception so a stopped task still ends its loop.
                    try {
                        decorView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Get flows for current page
                FlowStore store = Plotline.getInstance().getFlowStore();

                // Stays empty while a study is shown or within 500 ms of a scroll: a scroll at
                // 10,000 ms and a pass at 10,400 ms give 400, not over 500, so nothing is
                // searched. areViewsPresent is still called with the empty list, and its callback
                // schedules the next pass.
                List<ElementSearchObject> elementsToFind = new ArrayList<>();

                // Skip searching while a study is shown or the page was scrolled recently
                if (!Plotline.getInstance().getStudyShown() && System.currentTimeMillis() - lastScrollTime > 500) {

                    // Search for the element of the flow at the head of the queue
                    Flow activeFlow = store.flowQueue.peek();
                    // Only the head of flowQueue is considered, and only when its pages include
                    // this page and its type is searchable; it is flagged active so the callback
                    // can tell it apart.
                    if (activeFlow != null &&
                            activeFlow.pages.contains(currentPage) &&
                            Flow.SEARCHABLE_TYPES.contains(activeFlow.type)) {

                        ElementSearchObject object =
                                new ElementSearchObject(activeFlow.id, currentPage, activeFlow.clientFragmentId,
                                        activeFlow.clientElementId);
                        object.setActiveFlow(true);
                        if (!seenKeys.contains(object.getSearchKey())) {
                            elementsToFind.add(object);
                        }
                    }

                    Set<String> flowIds = new HashSet<>();

                    // The page may map to null, which the check below handles.
                    if (store.pageFlowIds.containsKey(currentPage)) {
                        flowIds = store.pageFlowIds.get(currentPage);
                    }

                    if (flowIds != null && flowIds.size() > 0) {
                        for (String flowId : flowIds) {
                            FlowStep step = store.stepsByFlowId.get(flowId);

                            // Steps of type "PAGE" need no element and are skipped; other steps
                            // are added unless their key is already in seenKeys.
                            if (step != null && !step.type.equals("PAGE")) {
                                // Present and not just page visit
                                ElementSearchObject object =
                                        new ElementSearchObject(step.id, currentPage, step.clientFragmentId,
                                                step.clientElementId);

                                if (!seenKeys.contains(object.getSearchKey())) {
                                    elementsToFind.add(object);
                                }
                            }
                        }
                    }
                }

                // Logged as "elementId,pageId" pairs, for debugging only.
                if (elementsToFind.size() > 0) {
                    JSONArray elementIds = new JSONArray();

                    for (ElementSearchObject element : elementsToFind) {
                        elementIds.put(element.clientElementId + "," + element.clientPageId);
                    }

                    DebugLog.log("Inspect Element:" + elementIds.toString());
                }

                // Check for element presence
                PlotlineInternal.getInstance().getViewPositionCallback().areViewsPresent(activity,
                        elementsToFind,
                        new PlotlineViewsPresenceListener() {
                            @Override
                            public void onViewsPresent(List<ElementSearchObject> viewsPresent) {
                                List<FlowStep> presentSteps = new ArrayList<FlowStep>();
                                boolean hasActiveFlow = false;

                                // Each found object goes into seenKeys, whatever its kind, so this
                                // task does not search for it again.
                                for (ElementSearchObject object : viewsPresent) {
                                    if (object.isActiveFlow()) {
                                        // Active flow
                                        hasActiveFlow = true;
                                        seenKeys.add(object.getSearchKey());
                                    } else {
                                        FlowStep step =
                                                Plotline.getInstance().getFlowStore().stepsByFlowId.get(object.flowId);
                                        seenKeys.add(object.getSearchKey());
                                        if (step != null) {
                                            presentSteps.add(step);
                                        }
                                    }
                                }

                                // A found active flow takes precedence: showActiveFlow runs and
                                // presentSteps is not shown in this pass, while those steps' keys
                                // are already in seenKeys.
                                if (hasActiveFlow) {
                                    Plotline.getInstance().getFlowStore().showActiveFlow(context, null);
                                } else {
                                    FlowSender.showFlows(presentSteps, null,
                                            null, null, context);
                                }

                                // The next pass is scheduled only here, after a presence result,
                                // so the interval counts from when the check finished; if
                                // areViewsPresent never calls back, no further pass runs.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchForElements(context);
                                    }
                                }, Plotline.getInstance().getSearchIntervalMillis());

                                if (viewsPresent.size() > 0) {
                                    JSONArray ids = new JSONArray();

                                    for (ElementSearchObject object : viewsPresent) {
                                        ids.put(object.clientElementId + "," + object.clientPageId);
                                    }

                                    DebugLog.log("Elements Found:" + ids.toString());
                                }
                            }
                        });
            }
        } else {
            // Plotline is not initialized yet, check again after the search interval
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Before initialization nothing is inspected; the pass is retried after the same
            // interval for as long as initialization has not happened.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchForElements(context);
                }
            }, Plotline.getInstance().getSearchIntervalMillis());
        }
    }
}
