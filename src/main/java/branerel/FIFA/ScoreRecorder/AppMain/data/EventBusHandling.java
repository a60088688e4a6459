/*
 * Carries one JSONObject, set at construction and handed back unchanged by the getter.
 */
package branerel.FIFA.ScoreRecorder.AppMain.data;

import org.json.JSONObject;

public class EventBusHandling {

    JSONObject jsonObject;

    public EventBusHandling(JSONObject data) {
        this.jsonObject = data;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
