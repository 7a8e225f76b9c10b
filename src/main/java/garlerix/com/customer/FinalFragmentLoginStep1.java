/*
 * Handles the first login step: it collects a mobile number and checks it, looking up its views
 * directly on the FinalMainActivity host. On setup it puts back the number last saved under
 * "loginMobile" in the "shareData" preferences, focuses the input and opens the soft keyboard.
 * Each edit runs the format check, enables or disables the next button to match, and keeps the
 * text in mobile. Pressing next saves that number to the preferences, where the second step reads
 * it for display, and asks the host to send the SMS.
 */
package garlerix.com.customer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

public class FinalFragmentLoginStep1 extends Fragment implements View.OnClickListener, TextWatcher {
    private FinalMainActivity finalMainActivity;
    /**
     * Text last seen in the input, kept even when it fails the check; only a passing check enables
     * the button that saves it.
     */
    private String mobile;

    public FinalFragmentLoginStep1() {
        mobile = "";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_final_login_step1, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        finalMainActivity = (FinalMainActivity) getActivity();
        if (finalMainActivity != null) {
            finalMainActivity.findViewById(R.id.pageLogin0_nextButton).setOnClickListener(this);

//            获取手机号码
            EditText editText = finalMainActivity.findViewById(R.id.pageLogin0_mobileEdit);
            // Null on first use, which leaves the field empty and the button in its layout state.
            String mobile = finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("loginMobile", null);
            if (mobile != null) {
                this.mobile = mobile;
                editText.setText(mobile);

                Button btn = finalMainActivity.findViewById(R.id.pageLogin0_nextButton);
                btn.setEnabled(true);
            }

            // The watcher is attached after setText, so putting back the saved number does not run
            // the check; that is why the button is enabled by hand above.
            editText.addTextChangedListener(this);
            editText.requestFocus();
            finalMainActivity.findViewById(R.id.pageLogin0_nextButton).setOnClickListener(this);

            openKeyBoard();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == finalMainActivity.findViewById(R.id.pageLogin0_nextButton).getId()) {
//            存储手机号码
            finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).edit().putString("loginMobile", mobile).apply();

//            发送短信
            finalMainActivity.getSms();
        }
    }

    //    手机号码输入框检查
    private boolean checkInput() {
        MaterialEditText editText = (MaterialEditText) finalMainActivity.findViewById(R.id.pageLogin0_mobileEdit);
        // The pattern takes exactly 11 digits that start with 13 to 19: 13812345678 passes (138,
        // then eight more digits), while a 10-digit number or one starting with 12 fails.
        editText.validateWith(new RegexpValidator("请输入正确的手机号码", "^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$"));

        return editText.isValid("^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$");
    }

    //    手机号输入变化监听
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        boolean flag = checkInput();
        if (flag) {
            Button btn = finalMainActivity.findViewById(R.id.pageLogin0_nextButton);
            btn.setEnabled(true);
        } else {
            Button btn = finalMainActivity.findViewById(R.id.pageLogin0_nextButton);
            btn.setEnabled(false);
        }

        // Recorded after the check, whatever its result.
        mobile = s.toString();
    }

    //    显示键盘
    private void openKeyBoard() {
        if (finalMainActivity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) finalMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view there is nothing to attach the keyboard to, so it is not shown.
            if (finalMainActivity.getCurrentFocus() != null) {
                inputMethodManager.showSoftInput(finalMainActivity.getCurrentFocus(), 0);
            }
        }
    }

}
