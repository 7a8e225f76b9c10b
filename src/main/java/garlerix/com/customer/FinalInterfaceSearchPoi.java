/*
 * Single-method callback that receives a chosen place as a string-keyed map.
 */
package garlerix.com.customer;

import java.util.HashMap;

public interface FinalInterfaceSearchPoi {
    void onChoosePoi(HashMap<String, String> map);
}
