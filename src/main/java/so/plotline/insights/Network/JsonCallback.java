/*
 * Receives a parsed JSON answer; PageImageUploadCallback delivers {"key": key} through it.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject result);
}
