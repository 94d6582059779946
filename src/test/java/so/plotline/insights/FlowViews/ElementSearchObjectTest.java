/*
 * Checks that ElementSearchObject keeps its fields through toJson and back, and how its JSON
 * constructor reads keys.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ElementSearchObjectTest {
    @Test
    public void jsonRoundTripKeepsEveryFieldAndTheSearchKey() {
        ElementSearchObject object = new ElementSearchObject("f1", "p", "fr", "e");
        object.setActiveFlow(true);
        ElementSearchObject copy = new ElementSearchObject(object.toJson());
        // The search key joins flowId, page, fragment and element ids with colons.
        assertEquals("f1:p:fr:e", copy.getSearchKey());
        assertTrue(copy.isActiveFlow());
    }

    @Test
    public void readingStopsAtTheFirstMissingKey() throws Exception {
        ElementSearchObject object = new ElementSearchObject(
                new JSONObject("{flowId: 'f1', clientFragmentId: 'fr', clientElementId: 'e', isActiveFlow: true}"));
        // The JSON lacks the second key. Every field read after it stays null, and isActiveFlow
        // stays false, even though the JSON holds them.
        assertEquals("f1:null:null:null", object.getSearchKey());
        assertFalse(object.isActiveFlow());
    }
}
