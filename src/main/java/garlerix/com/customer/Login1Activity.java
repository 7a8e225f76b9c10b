/*
 * Runs the second step of SMS login: it reads the mobile number and resend delay that the first
 * screen saved in the "shareData" preferences, shows the number and counts the delay down on the
 * resend button. Login stays enabled only while the code field holds exactly six characters. The
 * login button posts mobile and code to "/loginbysms" and, on success, stores the returned token
 * and goes to MainActivity. The resend button posts to "/logingetsms" and restarts the countdown
 * with the restTime the server returns. The fields mobile, captcha and restTime are shared between
 * these paths, and onDestroy cancels the running timer.
 */
package garlerix.com.customer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import garlerix.com.customer.tomtool.TomAjax;
import garlerix.com.customer.tomtool.TomException;
import garlerix.com.customer.tomtool.TomGotoWithAnmi;
import garlerix.com.customer.tomtool.TomMyhandler;
import garlerix.com.customer.tomtool.TomMyhandlerListener;
import garlerix.com.customer.tomtool.TomSetScreen;

public class Login1Activity extends AppCompatActivity implements TextWatcher, View.OnClickListener {

    /**
     * Kept so that lambdas and anonymous listeners can reach the activity, where `this` would mean
     * the inner object.
     */
    private Activity myActivity;
    /**
     * Filled from preferences in doExtraData and sent with both the login and the resend request.
     */
    private String mobile = "";
    /**
     * Mirrors the code field; afterTextChanged refreshes it on every edit and login sends it.
     */
    private String captcha = "";
    /**
     * Seconds left before a resend is allowed. It is set from preferences or from a resend
     * response, then lowered by one on each tick.
     */
    private int restTime;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login1);
        myActivity = this;
        new TomSetScreen().setTransparent(myActivity,false,true);
        final EditText editTextCaptcha = (EditText) findViewById(R.id.editTextCaptcha);

        editTextCaptcha.addTextChangedListener(this);
        // The focus and keyboard request is posted 400 ms later instead of running now, so it
        // happens once the view is laid out and attached.
        editTextCaptcha.postDelayed(() -> {
            /**设置可获得焦点*/
            editTextCaptcha.requestFocus();
            /**无论如何都强制打开软键盘*/
            InputMethodManager imm = (InputMethodManager)myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm!=null) imm.showSoftInput(editTextCaptcha,0);
        },400);

        findViewById(R.id.buttonLogin).setOnClickListener(this);
        findViewById(R.id.getSmsButton).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);

        // Runs after the listeners are set, because it may start the countdown that updates the
        // resend button.
        doExtraData();
    }

    //在页面加载的时候，拉取额外的数据
    private void doExtraData(){
        ////////mobile
        mobile = getSharedPreferences("shareData", MODE_PRIVATE).getString("mobile",null);
        // A missing number means the first login screen did not store one, so the activity closes.
        if(mobile==null){finish();}
        ((TextView)findViewById(R.id.textViewMobile)).setText(mobile);
        ////////restTime
        String restTimeStr = getSharedPreferences("shareData", MODE_PRIVATE).getString("restTime",null);
        if(restTimeStr==null){finish();}
        if(restTimeStr!=null){
            // The stored text is the restTime string that LoginActivity saved; non-numeric text
            // throws NumberFormatException here.
            restTime = Integer.valueOf(restTimeStr);
            countTime();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from writing to the button after the activity is gone.
        if(countDownTimer!=null){countDownTimer.cancel();}
    }

    //倒计时
    private void countTime(){
        final Button getSmsButton = (Button)findViewById(R.id.getSmsButton);
        // A delay of 0 unlocks the resend button at once and starts no timer.
        if(restTime==0){
            getSmsButton.setText("重新获取");
            getSmsButton.setEnabled(true);
        }else{
            // Example: a restTime of 60 runs for 60000 ms with a tick each second, and the label
            // shows millisUntilFinished/1000 truncated. Each call starts its own timer, and an
            // earlier one is not cancelled; onDestroy cancels the latest.
            countDownTimer = new CountDownTimer(restTime*1000,1000) {
                public void onTick(long millisUntilFinished) {
                    String text = millisUntilFinished/1000 + "秒后可重新获取";
                    restTime -- ;
                    getSmsButton.setText(text);
                    getSmsButton.setEnabled(false);
                }
                public void onFinish() {
                    getSmsButton.setText("重新获取");
                    getSmsButton.setEnabled(true);
                }
            }.start();
        }
    }

    private boolean checkInput(){
        String editTextCaptcha = String.valueOf(((EditText) findViewById(R.id.editTextCaptcha)).getText());
        // Only the length is checked: "12ab56" passes, while five or seven characters fail.
        if(editTextCaptcha.length()==6) return true;
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void afterTextChanged(Editable editable) {
        boolean checkInput = checkInput();
        Button buttonLogin = (Button)findViewById(R.id.buttonLogin);
        if(checkInput) buttonLogin.setEnabled(true);
        else buttonLogin.setEnabled(false);
        // Saved on every edit, so login always sends the latest text.
        captcha = editable.toString();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Each branch compares the clicked id with a looked-up view's id; the three checks are
        // independent ifs.
        if(viewId == findViewById(R.id.buttonLogin).getId()){login();}
        if(viewId == findViewById(R.id.getSmsButton).getId()){getSms();}
        if(viewId == findViewById(R.id.imgBack).getId()){finish();}
    }

    //登录
    private void login(){
        new TomException().showLoading(myActivity);
        final Button buttonLogin = (Button)findViewById(R.id.buttonLogin);
        buttonLogin.setText("登录中...");
        // Disabled so a second tap cannot send another request before the response restores the
        // button.
        buttonLogin.setEnabled(false);
        Map<String,String> requestData = new HashMap<>();
        requestData.put("mobile",mobile);
        requestData.put("captcha",captcha);
        new TomAjax().post(requestData,myActivity,"/loginbysms",new TomMyhandler(myActivity,new TomMyhandlerListener() {
            @Override
            public void success(JSONObject responseData) {
                Button buttonLogin = (Button)findViewById(R.id.buttonLogin);
                buttonLogin.setText("登录");
                buttonLogin.setEnabled(true);
                String thisError;
                try {
                    thisError = responseData.getString("error");

                    // "1" shows the server's msg, "0" logs in, and any other value only restores
                    // the button.
                    if(thisError.equals("1")){ //error
                        String msg = responseData.getString("msg");
                        new TomException().toastNetMessage(myActivity,msg);
                    }
                    if(thisError.equals("0")){ //ok
                        String token = "";
                        String data = responseData.getString("data");
                        // "data" holds a JSON string that is parsed a second time to reach the
                        // token, for example {"token":"abc"} yields "abc".
                        token = new JSONObject(data).getString("token");
                        // Stored under "token" in "shareData" for later screens; apply writes to
                        // disk in the background.
                        getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("token",token).apply();
                        new TomGotoWithAnmi().redirect(myActivity,MainActivity.class);
                    }
                }catch (JSONException e){
                    new TomException().toastNetWorkWrong(myActivity);
                }
            }
            @Override
            public void error() {
                Button buttonLogin = (Button)findViewById(R.id.buttonLogin);
                buttonLogin.setText("登录");
                buttonLogin.setEnabled(true);
                new TomException().toastNetWorkWrong(myActivity);
            }
        }));
    }

    private void getSms(){
        new TomException().showLoading(myActivity);
        Map<String,String> requestData = new HashMap<>();
        requestData.put("mobile",mobile);
        new TomAjax().post(requestData,myActivity,"/logingetsms",new TomMyhandler(myActivity,new TomMyhandlerListener() {
            @Override
            public void success(JSONObject responseData) {
                String thisError;
                try {
                    thisError = responseData.getString("error");

                    if(thisError.equals("1")){ //error
                        String msg = responseData.getString("msg");
                        new TomException().toastNetMessage(myActivity,msg);
                    }
                    // Both "0" and "4" are handled as a sent code; each restarts the countdown
                    // with the server's restTime.
                    if(thisError.equals("4") || thisError.equals("0")){ //ok
                        String data = responseData.getString("data");
                        JSONObject json = new JSONObject(data);
                        restTime = Integer.valueOf(json.getString("restTime"));
                        countTime();
                    }
                }catch (JSONException e){
                    new TomException().toastNetWorkWrong(myActivity);
                }
            }
            @Override
            public void error() {
                // On a failed request the countdown is left as it was and only the generic network
                // message is shown.
                new TomException().toastNetWorkWrong(myActivity);
            }
        }));
    }
}
