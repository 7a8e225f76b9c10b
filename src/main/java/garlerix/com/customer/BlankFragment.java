package garlerix.com.customer;

import android.support.v4.app.Fragment;

/**
 * Empty fragment that clears the login container after a successful login.
 */
public class BlankFragment extends Fragment {
}
