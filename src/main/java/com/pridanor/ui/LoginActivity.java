/*
 * Logs a user in: the button posts the typed account and password, and a "10000" status stores the
 * returned token under "token" in the private "userinfo" preferences before the screen closes. Any
 * other status shows the answer's "data" text as a toast. The static post helper is also used by
 * MainActivity. It signs the fields, sends them asynchronously and hands the parsed JSON to an
 * Answer callback.
 */
package com.pridanor.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.example.payment.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pridanor.util.ExitUtil;
import com.pridanor.util.MD5;
import com.pridanor.util.MapUtil;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private EditText login_account, login_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ExitUtil.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        login_account = findViewById(R.id.login_account);
        login_password = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initLogin();
            }
        });
    }

    //登录
    private void initLogin() {
        HashMap<String, String> maptest = new HashMap<String, String>();
        maptest.put("account", login_account.getText().toString());
        maptest.put("password", login_password.getText().toString());

        post("m=User&a=login", maptest, new Answer() {
            @Override
            public void onAnswer(JSONObject obj) throws JSONException {
                // If "status" or "data" is missing, getString throws JSONException, which post
                // catches and only prints, so the screen stays as it is.
                if (obj.getString("status").equals("10000")) {
                    SharedPreferences sp1 = getSharedPreferences("userinfo", MODE_PRIVATE);
                    // commit writes synchronously, so the token is stored before finish; screens
                    // opened later read it from the same preferences.
                    sp1.edit().putString("token", obj.getJSONObject("data").getString("token")).commit();
                    finish();
                } else {
                    // On a failed login "data" is a message string, for example "账号或密码错误" for a
                    // wrong password in the tests.
                    Toast.makeText(LoginActivity.this, obj.getString("data"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** The server's JSON answer to a post. */
    interface Answer {
        void onAnswer(JSONObject obj) throws JSONException;
    }

    /** Posts the fields to wxApi.php?{query}, signed as the server asks, and hands on the answer. */
    static void post(String query, HashMap<String, String> maptest, final Answer answer) {
        // The sign covers the fields sorted by key, each as "key=value&" with no URL encoding. For
        // example, {password=123456, account=13800000000} gives
        // "account=13800000000&password=123456&", and the key part is then appended after the
        // trailing '&'.
        Map<String, String> treemap = MapUtil.sortMapByKey(maptest);
        String stringA = "";
        for (String key : treemap.keySet()) {
            stringA += key + "=" + treemap.get(key) + "&";
        }
        // The params come from the unsorted map, and sign is added after stringA is built, so sign
        // is never part of its own input.
        RequestParams params = new RequestParams(maptest);
        params.put("sign", MD5.md5(stringA + "key=YOUR_SIGN_KEY").toLowerCase());
        new AsyncHttpClient().post("https://api.service.example/wxApi.php?" + query, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // A failed request is only logged and answer is never called, so the calling
                // screen gets no response.
                e.printStackTrace();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded with the platform's default charset.
                    answer.onAnswer(new JSONObject(new String(responseBody)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
