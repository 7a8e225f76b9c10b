/*
 * Runs the first step of SMS login: the user types a mobile number, and the login button is
 * enabled only while it matches an 11-digit pattern. Pressing login posts the number to
 * "/logingetsms". A reply with error "0" or "4" stores the resend delay and the number in
 * "shareData" and opens Login1Activity, which reads them back. A reply with "1" shows the server
 * message. The field is prefilled with the number saved by the last successful request.
 */
package garlerix.com.customer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import garlerix.com.customer.tomtool.TomAjax;
import garlerix.com.customer.tomtool.TomException;
import garlerix.com.customer.tomtool.TomGotoWithAnmi;
import garlerix.com.customer.tomtool.TomMyhandler;
import garlerix.com.customer.tomtool.TomMyhandlerListener;
import garlerix.com.customer.tomtool.TomSetScreen;

public class LoginActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener {

    private Activity myActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        myActivity = this;
        new TomSetScreen().setTransparent(myActivity,false,true);
        final EditText editTextMobile = (EditText) findViewById(R.id.editTextMobile);
        editTextMobile.addTextChangedListener(this);
        // Delayed by 400 ms so the focus and keyboard request runs after the view is attached.
        editTextMobile.postDelayed(() -> {
            editTextMobile.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputManager!=null) inputManager.showSoftInput(editTextMobile,0);
        }, 400);

        ///获取上一次登录名
        String lastLoginMobile = getSharedPreferences("shareData", MODE_PRIVATE).getString("mobile",null);
        // Setting the text fires afterTextChanged, because the watcher is already registered, so a
        // valid saved number enables login at once.
        if(lastLoginMobile!=null){editTextMobile.setText(getSharedPreferences("shareData", MODE_PRIVATE).getString("mobile",null));}

        findViewById(R.id.buttonLogin).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check can only enable the button; disabling is left to afterTextChanged.
        if(checkInput()){
            ((Button)findViewById(R.id.buttonLogin)).setEnabled(true);
        }
    }

    private boolean checkInput(){
        EditText editTextMobile = (EditText) findViewById(R.id.editTextMobile);
        // Requires the whole input to be a 1, then a digit from 3 to 9, then eight more digits, 11
        // digits in all: "15000000000" matches, "12000000000" and "1500000000" do not.
        final String regex="^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$";
        if (Pattern.matches(regex,editTextMobile.getText()))return true;
        else return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        boolean checkInput = checkInput();
        Button buttonLogin = (Button)findViewById(R.id.buttonLogin);
        if(checkInput) buttonLogin.setEnabled(true);
        else buttonLogin.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if(viewId == findViewById(R.id.buttonLogin).getId()){login();}
        if(viewId == findViewById(R.id.imgBack).getId()){finish();}
    }

    private void login(){
        ((Button)findViewById(R.id.buttonLogin)).setEnabled(false);
        new TomException().showLoading(myActivity);
        Map<String,String> requestData = new HashMap<>();
        final EditText editTextMobile = (EditText) findViewById(R.id.editTextMobile);
        final String mobile = String.valueOf(editTextMobile.getText());
        // Written under "loginMobile" before the request, while "mobile", the key Login1Activity
        // reads, is written only after a successful reply.
        getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("loginMobile",mobile).apply();
        requestData.put("mobile",mobile);
        new TomAjax().post(requestData,myActivity,"/logingetsms",new TomMyhandler(myActivity,new TomMyhandlerListener() {
            @Override
            public void success(JSONObject responseData) {
                ((Button)findViewById(R.id.buttonLogin)).setEnabled(true);
                String thisError;
                try {
                    thisError = responseData.getString("error");
                    if(thisError.equals("1")){
                        String msg = responseData.getString("msg");
                        new TomException().toastNetMessage(myActivity,msg);
                    }
                    // Both preference writes happen before the next screen starts; apply updates
                    // the in-memory values at once, so doExtraData there sees them.
                    if(thisError.equals("4")||thisError.equals("0")){
                        String data = responseData.getString("data");
                        JSONObject json = new JSONObject(data);
                        String restTime = json.getString("restTime");
                        getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("restTime",restTime).apply();
                        getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("mobile",mobile).apply();
                        new TomGotoWithAnmi().start(myActivity,Login1Activity.class);
                    }
                }catch (JSONException e){
                    // Missing keys or a bad "data" string end here, and the user stays on this
                    // screen.
                    e.printStackTrace();
                    new TomException().toastNetWorkWrong(myActivity);
                }
            }
            @Override
            public void error() {
                ((Button)findViewById(R.id.buttonLogin)).setEnabled(true);
                // The button is re-enabled so the user can try again.
                new TomException().toastNetWorkWrong(myActivity);
            }
        }));
    }

}
