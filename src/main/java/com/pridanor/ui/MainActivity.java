/*
 * Opens the verification screen for the logged-in user. Tapping main_real posts the stored token
 * to the authenticationInfo action. On "10000" the three card fields and the status from "data"
 * are passed on as "_real" extras to PhotoActivity. "10003" opens LoginActivity, and any other
 * status does nothing.
 */
package com.pridanor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.example.payment.R;
import com.pridanor.util.ExitUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's main screen: opens the verification screen with this user's record from the server.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ExitUtil.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.main_real).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initInfo();
            }
        });
    }

    //获取认证信息
    private void initInfo() {
        HashMap<String, String> maptest = new HashMap<String, String>();
        // With no login yet the token is the empty string. The launcher test expects the answer to
        // that to be "10003", which opens LoginActivity.
        maptest.put("token", getSharedPreferences("userinfo", MODE_PRIVATE).getString("token", ""));

        LoginActivity.post("m=User&a=authenticationInfo", maptest, new LoginActivity.Answer() {
            @Override
            public void onAnswer(JSONObject obj) throws JSONException {
                String status = obj.getString("status");
                if (status.equals("10000")) {
                    JSONObject data = obj.getJSONObject("data");
                    Intent intent = new Intent(MainActivity.this, PhotoActivity.class);
                    // These extra names are the ones PhotoActivityTest.open sets, so both ways of
                    // opening PhotoActivity give it the same input.
                    intent.putExtra("cardCredit_real", data.getString("cardCredit"));
                    intent.putExtra("cardBank_real", data.getString("cardBank"));
                    intent.putExtra("cardSelf_real", data.getString("cardSelf"));
                    intent.putExtra("status_real", data.getString("status"));
                    startActivity(intent);
                } else if (status.equals("10003")) {//登录过期
                    // The login screen opens on top of this one. After it finishes, the user is
                    // back here and must tap again to fetch the record.
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            }
        });
    }
}
