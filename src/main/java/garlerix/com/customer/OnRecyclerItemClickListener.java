/*
 * Callback that reports the list position of a tapped row.
 */
package garlerix.com.customer;

public interface OnRecyclerItemClickListener {

    void onItemClick(int position);//点击事件
}
