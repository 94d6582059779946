/*
 * Builds flow views from JSON layouts under Robolectric and inspects the resulting view tree. It
 * checks text styling, button and close actions reported through the listener, and layout params
 * derived from width, margins and weight. It also checks that one unknown element type yields no
 * view at all. build wraps the given children in a CONTAINER with width -1, margins [1, 2, 3, 4]
 * and a close button.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import so.plotline.insights.Models.Flow;
import so.plotline.insights.ViewLocator;

@RunWith(RobolectricTestRunner.class)
public class FlowStepViewFactoryTest {
    private final List<String> actions = new ArrayList<>();
    /**
     * Each action is recorded as one pipe-joined string, so nulls and the order of actions show in
     * a single list.
     */
    private final ViewLocator.FlowActionListener listener = (flowId, actionType, target, name, data, isCompleted) ->
            actions.add(flowId + "|" + actionType + "|" + target + "|" + name + "|" + data + "|" + isCompleted);

    private View build(String children) throws Exception {
        // Width -1 is the value of MATCH_PARENT.
        Flow flow = new Flow(new JSONObject("{id: 'f1', showCloseButton: true, layout: {type: 'CONTAINER', width: -1,"
                + " margins: [1, 2, 3, 4], children: " + children + "}}"));
        return FlowStepViewFactory.buildFlowView(RuntimeEnvironment.getApplication(), flow, listener);
    }

    @Test
    public void containerShowsItsTextAndReportsButtonAndClose() throws Exception {
        MaterialCardView card = (MaterialCardView) build("[{type: 'TEXT', content: 'Hello', styles: {textDecoration: ['BOLD']}},"
                + " {type: 'BUTTON', content: 'Go', action: {type: 'LINK', target: 'app://x', name: 'go', data: 'd'}}]");
        // The card's first child holds the content in order; its second child is the close button.
        LinearLayout content = (LinearLayout) card.getChildAt(0);
        TextView text = (TextView) content.getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        // The span range 0 to 5 covers all of "Hello". The BOLD text decoration is applied as a
        // bold StyleSpan.
        StyleSpan[] bold = ((Spanned) text.getText()).getSpans(0, 5, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());

        content.getChildAt(1).performClick();
        card.getChildAt(1).performClick();
        // The button reports its LINK action fields with isCompleted true. The close reports every
        // action field as null, also with true.
        assertEquals(Arrays.asList("f1|LINK|app://x|go|d|true", "f1|null|null|null|null|true"), actions);

        // MATCH_PARENT reaches the card; margins are given top, end, bottom, start
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
        // Margins [1, 2, 3, 4] give top 1, right 2, bottom 3 and left 4 in dp, each converted to
        // pixels and compared as left, top, right, bottom.
        assertEquals(Arrays.asList((int) PositionScaler.dpToPx(4), (int) PositionScaler.dpToPx(1), (int) PositionScaler.dpToPx(2),
                (int) PositionScaler.dpToPx(3)), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
    }

    @Test
    public void aNestedContainersWeightReachesItsParentLayout() throws Exception {
        MaterialCardView card = (MaterialCardView) build("[{type: 'CONTAINER', weight: 2, children: []}]");
        View nested = ((LinearLayout) card.getChildAt(0)).getChildAt(0);
        // The nested container's weight 2 ends up on its LinearLayout.LayoutParams inside the
        // parent content layout.
        assertEquals(2f, ((LinearLayout.LayoutParams) nested.getLayoutParams()).weight, 0f);
    }

    @Test
    public void anUnknownTypeDropsTheWholeStep() throws Exception {
        // The TEXT child alone would be valid, yet the unknown VIDEO child makes the whole build
        // return null.
        assertNull(build("[{type: 'TEXT', content: 'Hello'}, {type: 'VIDEO'}]"));
    }
}
