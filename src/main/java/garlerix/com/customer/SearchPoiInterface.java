/*
 * Callback through which SearchPoiAdapter hands back the tapped row's map.
 */
package garlerix.com.customer;

import java.util.HashMap;

public interface SearchPoiInterface {
    public void onChoosePoi(HashMap<String, String> searchData);
}
