/*
 * Shared integer message codes, visible to any class that implements or references this interface.
 */
package garlerix.com.customer;

public interface MainHandlerConstant {
    int PRINT = 0;
    int UI_CHANGE_INPUT_TEXT_SELECTION = 1;
    int UI_CHANGE_SYNTHES_TEXT_SELECTION = 2;
    int INIT_SUCCESS = 2;
}
