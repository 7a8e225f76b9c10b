/*
 * Single-method callback; implementers are notified through checkFinish, which takes and returns
 * nothing.
 */
package garlerix.com.customer;

public interface MainCheckOrderInterface {
    void checkFinish();
}
