package garlerix.com.customer.tomtool;

import org.json.JSONObject;

/**
 * Result of a TomAjax request: success with the parsed reply, or error for a failed request.
 */
public interface TomMyhandlerListener {
    void success(JSONObject data);

    void error();
}
