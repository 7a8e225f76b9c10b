/*
 * Handles the second login step: the user types a six-digit SMS code into a row of one-character
 * boxes built at runtime, with a countdown before the SMS can be resent. Each box has a text
 * watcher and a key listener that move focus forward or back and rebuild the whole code from every
 * box in order. Once all six boxes hold a digit, the login button is enabled and the code is saved
 * under "loginCaptcha" in the "shareData" preferences. The buttons hand login, going back and
 * resending to the FinalMainActivity host. The countdown starts from the host's static restTime
 * and is cancelled when the view is destroyed.
 */
package garlerix.com.customer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

public class FinalFragmentLoginStep2 extends Fragment implements View.OnClickListener {
    private FinalMainActivity finalMainActivity;
    private CountDownTimer countDownTimer;

    /**
     * Digits joined from the boxes by the last check; it may be partial while boxes are still
     * empty.
     */
    private String captcha;
    /**
     * Seconds left before resending is allowed, copied from the host and counted down by the
     * timer.
     */
    private int restTime;

    private static final String TAG = "FinalFragmentLoginStep2";

    public FinalFragmentLoginStep2() {
        captcha = "";
        restTime = 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_final_login_step2, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        finalMainActivity = (FinalMainActivity) getActivity();

        if (finalMainActivity != null) {
            initEdit();

            finalMainActivity.findViewById(R.id.pageLogin1_loginButton).setOnClickListener(this);

            finalMainActivity.findViewById(R.id.pageLogin1_back).setOnClickListener(this);

            finalMainActivity.findViewById(R.id.pageLogin1_resendSms).setOnClickListener(this);

//            显示手机号码
            TextView textView = finalMainActivity.findViewById(R.id.pageLogin1_mobileTextView);
            String mobile = finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("loginMobile", null);
            textView.setText(mobile);

            // Taken from the host instead of restarting at a fixed length, so a page shown again
            // keeps the countdown already under way.
            restTime = FinalMainActivity.restTime;
            countTime();
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The countdown stops with the view; onActivityCreated starts it again for a new view.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // The three checks are separate ifs; a click matches at most one of these ids.
        if (viewId == finalMainActivity.findViewById(R.id.pageLogin1_loginButton).getId()) {
            // The keyboard is hidden before login, while the focused box still gives a window
            // token.
            closeKeyBoard();
            finalMainActivity.login();
        }

        if (viewId == finalMainActivity.findViewById(R.id.pageLogin1_back).getId()) {
            finalMainActivity.reLogin();
        }

        if (viewId == finalMainActivity.findViewById(R.id.pageLogin1_resendSms).getId()) {
            finalMainActivity.getSms();
        }
    }

    //    初始化验证码框
    private void initEdit() {
        for (int i = 0; i < 6; i++) {
            EditText editText = new EditText(finalMainActivity);

            // The layout's own params are only present after addView, which is why the cast and
            // setFlexGrow(1) come after it; equal grow values spread the six boxes evenly across
            // the row.
            FlexboxLayout flexboxLayout = finalMainActivity.findViewById(R.id.pageLogin1_editBox);
            flexboxLayout.addView(editText);

            FlexboxLayout.LayoutParams params = (FlexboxLayout.LayoutParams) editText.getLayoutParams();
            params.setFlexGrow(1);
            editText.setLayoutParams(params);

            // One character per box, so each box holds a single digit of the code.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});

            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setCursorVisible(false);
            editText.setIncludeFontPadding(false);
            editText.setGravity(Gravity.CENTER);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            // The listeners find a box's position by comparing ids, so each box gets a generated
            // id where the platform offers one.
            editText.setId(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : 0);
            editText.addTextChangedListener(new TomWatcher(editText));
            editText.setOnKeyListener(new TomKeyLisenter(editText));

            if (i == 0) {
                // The first box starts focused, so typing begins at the left.
                editText.requestFocus();
            }
        }
    }

    //    验证码输入框检查
    private boolean checkInputLogin1() {
        // Reset first, so the code is rebuilt from the boxes on every check rather than appended
        // to.
        captcha = "";

        boolean isFull = true;
        FlexboxLayout flexboxLayout = finalMainActivity.findViewById(R.id.pageLogin1_editBox);
        int childCount = flexboxLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            EditText editText = (EditText) flexboxLayout.getChildAt(i);
            String inputNum = editText.getText().toString();

            if (inputNum.length() < 1) {
                isFull = false;
            }

            // Empty boxes add nothing, so boxes 1,2,3,4,5 and an empty last box give "12345" and
            // return false.
            captcha += inputNum;
        }

        return isFull;
    }

    //    验证码输入框监听回调
    private class TomWatcher implements TextWatcher {
        private EditText editText;

        private TomWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Finds this box's position by id; when it now holds a character, focus moves to the
            // next box, and on the last box getChildAt returns null and focus stays put.
            FlexboxLayout flexboxLayout = finalMainActivity.findViewById(R.id.pageLogin1_editBox);
            int childCount = flexboxLayout.getChildCount();

            for (int i = 0; i < childCount; i++) {
                EditText _editText = (EditText) flexboxLayout.getChildAt(i);
                if (_editText.getId() == editText.getId()) {
                    if (s.length() > 0) {
                        if (flexboxLayout.getChildAt(i + 1) != null) {
                            flexboxLayout.getChildAt(i + 1).requestFocus();
                        }
                    }
                }
            }

            boolean flag = checkInputLogin1();
            Button btn = finalMainActivity.findViewById(R.id.pageLogin1_loginButton);
            if (flag) {
                btn.setEnabled(true);

                // Only a full code is stored; a partial one leaves the last stored value in place.
                finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).edit().putString("loginCaptcha", captcha).apply();
            } else {
                btn.setEnabled(false);
            }
        }
    }

    //    验证码输入框按键事件回调
    private class TomKeyLisenter implements View.OnKeyListener {
        private EditText editText;

        private TomKeyLisenter(EditText editText) {
            this.editText = editText;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Delete is handled here as well as by the box's own editing, because an empty box has
            // nothing to delete and focus must step back instead.
            FlexboxLayout flexboxLayout = finalMainActivity.findViewById(R.id.pageLogin1_editBox);
            int childCount = flexboxLayout.getChildCount();

//            删除键
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                Log.d(TAG, "onKey: ");
                for (int i = 0; i < childCount; i++) {
                    EditText _editText = (EditText) flexboxLayout.getChildAt(i);

                    if (_editText.getId() == editText.getId()) {
                        // A filled box is just cleared; on an empty box the previous box is
                        // cleared and focused, and at the first box getChildAt(-1) is null, so
                        // nothing happens.
                        if (_editText.getText().length() > 0) {
                            _editText.setText("");
                        } else {
                            if (flexboxLayout.getChildAt(i - 1) != null) {
                                EditText previousEditText = (EditText) flexboxLayout.getChildAt(i - 1);
                                previousEditText.setText("");

                                previousEditText.requestFocus();
                            }
                        }
                    }
                }
            }

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // -1 marks a key that is not a digit.
                int keyNum = -1;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_0:
                        keyNum = 0;
                        break;
                    case KeyEvent.KEYCODE_1:
                        keyNum = 1;
                        break;
                    case KeyEvent.KEYCODE_2:
                        keyNum = 2;
                        break;
                    case KeyEvent.KEYCODE_3:
                        keyNum = 3;
                        break;
                    case KeyEvent.KEYCODE_4:
                        keyNum = 4;
                        break;
                    case KeyEvent.KEYCODE_5:
                        keyNum = 5;
                        break;
                    case KeyEvent.KEYCODE_6:
                        keyNum = 6;
                        break;
                    case KeyEvent.KEYCODE_7:
                        keyNum = 7;
                        break;
                    case KeyEvent.KEYCODE_8:
                        keyNum = 8;
                        break;
                    case KeyEvent.KEYCODE_9:
                        keyNum = 9;
                        break;
                    default:
                        break;
                }

                // The digit's text replaces this box's content, which also fires TomWatcher to
                // recheck and store the code, and focus then moves to the next box if there is
                // one.
                if (keyNum > 0) {

                    for (int i = 0; i < childCount; i++) {
                        EditText _editText = (EditText) flexboxLayout.getChildAt(i);

                        if (_editText.getId() == editText.getId()) {
                            _editText.setText((keyNum + ""));

                            if (flexboxLayout.getChildAt(i + 1) != null) {
                                flexboxLayout.getChildAt(i + 1).requestFocus();
                            }
                        }
                    }
                }
            }

            // Returning false lets the box go on with its normal key handling after this.
            return false;
        }
    }

    //    重发短信计时器
    public void countTime() {
        final Button btn = finalMainActivity.findViewById(R.id.pageLogin1_resendSms);
        // With no time left the resend button is usable at once and no timer is made.
        if (restTime == 0) {
            btn.setText("重新获取");
            btn.setEnabled(true);
        } else {
            // Any earlier timer is cancelled first, so two timers never write to the button at
            // once.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            // Runs for restTime seconds and ticks each second; with restTime 60 the first tick
            // shows about 59 because millisUntilFinished / 1000 rounds down.
            countDownTimer = new CountDownTimer(restTime * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String string = (millisUntilFinished / 1000) + "秒后可重新获取";

                    // Keeps the field in step with the seconds shown.
                    restTime--;

                    btn.setText(string);
                    btn.setEnabled(false);
                }

                @Override
                public void onFinish() {
                    btn.setText("重新获取");
                    btn.setEnabled(true);
                }
            };

            countDownTimer.start();
        }

    }

    //    关闭键盘
    private void closeKeyBoard() {
        if (finalMainActivity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) finalMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the input method is active and the focused view has
            // a window token.
            if (inputMethodManager.isActive()) {
                if (finalMainActivity.getCurrentFocus().getWindowToken() != null)
                    inputMethodManager.hideSoftInputFromWindow(finalMainActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
