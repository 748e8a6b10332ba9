/*
 * Lets the user capture, upload, view and finally submit three identity-verification photos, each
 * held in one of three slots. Tapping a slot records its number in onclick and checks camera and
 * storage permissions. It then opens a bottom popup for viewing the stored photo or taking a new
 * one with the camera app. The camera result is downsampled, recompressed in place and uploaded by
 * initData, whose response fills the slot's server path and triggers init to reload the slots. The
 * confirm button merges these session paths with the photo values passed in the launching intent
 * and posts all three, signed with the stored token, through initConfirm. The intent extras use
 * the literal string "null" to mark a slot that has no stored photo.
 */
package com.pridanor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.payment.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pridanor.util.ExitUtil;
import com.pridanor.util.MD5;
import com.pridanor.util.MapUtil;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends Activity{

    public static final String IMAGE_CAPTURE_NAME = "cameraTmp.png";
    public static final int REQUEST_CODE_TAKE_PICTURE = 12;
    public static final String SAVE_PATH_IN_SDCARD = "/bi.data/";
    public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader;
    private ImageView photo_imageview1,photo_imageview2,photo_imageview3,photo_img1,photo_img2,photo_img3;
    private Button real_confirm;
    /**
     * Server-relative path of the first slot's photo once uploaded in this session; the empty
     * string means nothing uploaded yet, and initConfirm then falls back to the cardCredit_real
     * extra.
     */
    String cardCredit="";
    /**
     * Second slot, same rules as cardCredit but falling back to cardBank_real.
     */
    String cardBank="";
    /**
     * Third slot, same rules but falling back to cardSelf_real.
     */
    String cardSelf="";
    /**
     * Message text from a successful submit response, shown in a toast.
     */
    String data1;
    /**
     * Slot chosen by the last tap: "1", "2" or "3". The popup, the capture file name and the field
     * that receives the upload result all branch on it.
     */
    String onclick = "";//点击弹出框
    /**
     * File name, with a leading slash, of the current capture inside path. It is fixed per slot,
     * so a retake overwrites that slot's earlier file.
     */
    private String fileName1;
    /**
     * Absolute path of the recompressed capture that initData uploads.
     */
    private String fileName;
    /**
     * Directory under external storage where captures are written; it is created on demand when
     * the capture button is tapped.
     */
    private String path = Environment.getExternalStorageDirectory()+"/aImage/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ExitUtil.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo);

        RelativeLayout back = findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        System.out.println("----------"+getIntent().getStringExtra("cardCredit_real")+getIntent().getStringExtra("cardBank_real")+getIntent().getStringExtra("cardSelf_real"));

        //身份证正面
        photo_imageview1 = findViewById(R.id.photo_imageview1);
        photo_img1 = findViewById(R.id.photo_img1);
        // getStringExtra returns null for an absent key, so the launching intent must carry all
        // three photo extras and status_real. A slot whose extra is not "null" already has a
        // photo, loaded straight from the extra with no prefix, unlike init, which prefixes the
        // base URL to server-relative paths.
        if(!getIntent().getStringExtra("cardCredit_real").equals("null")){
            //初始化
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading()
                    .build();
            // Re-initialises the shared loader each time a slot is shown; the configuration is the
            // same every time.
            initImageLoader(PhotoActivity.this);
            //获取实例
            mImageLoader = ImageLoader.getInstance();
            mImageLoader.displayImage(getIntent().getStringExtra("cardCredit_real"),photo_img1,mDisplayImageOptions);
        }
        photo_img1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the slot before the permission check, because the popup and the camera
                // callback both read onclick later, possibly after an asynchronous permission
                // dialog.
                onclick = "1";
                checkPermission();

            }
        });

        //身份证反面
        photo_imageview2 = findViewById(R.id.photo_imageview2);
        photo_img2 = findViewById(R.id.photo_img2);
        if(!getIntent().getStringExtra("cardBank_real").equals("null")){
            //初始化
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading()
                    .build();
            initImageLoader(PhotoActivity.this);
            //获取实例
            mImageLoader = ImageLoader.getInstance();
            mImageLoader.displayImage(getIntent().getStringExtra("cardBank_real"),photo_img2,mDisplayImageOptions);
        }
        photo_img2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onclick = "2";
                checkPermission();
            }
        });

        //手持身份证
        photo_imageview3 = findViewById(R.id.photo_imageview3);
        photo_img3 = findViewById(R.id.photo_img3);
        if(!getIntent().getStringExtra("cardSelf_real").equals("null")){
            //初始化
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading()
                    .build();
            initImageLoader(PhotoActivity.this);
            //获取实例
            mImageLoader = ImageLoader.getInstance();
            mImageLoader.displayImage(getIntent().getStringExtra("cardSelf_real"),photo_img3,mDisplayImageOptions);
        }
        photo_img3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onclick = "3";
                checkPermission();
            }
        });
        //确认
        real_confirm = findViewById(R.id.real_confirm1);
        // With status_real equal to "2" the submit button is hidden, and showPopwindow likewise
        // hides the capture button, so only viewing remains.
        if(getIntent().getStringExtra("status_real").equals("2")){
            real_confirm.setVisibility(View.GONE);
        }else{
            real_confirm.setVisibility(View.VISIBLE);
        }
        real_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slots not uploaded in this session fall back to the extras, so a submit can mix
                // earlier server photos with new uploads. A fallback value is copied into the
                // field and stays there afterwards.
                if(cardCredit.equals("")){
                    cardCredit = getIntent().getStringExtra("cardCredit_real");
                }
                if(cardBank.equals("")){
                    cardBank = getIntent().getStringExtra("cardBank_real");
                }
                if(cardSelf.equals("")){
                    cardSelf = getIntent().getStringExtra("cardSelf_real");
                }
                // Checks in slot order and reports only the first slot still marked "null"; the
                // request is sent only when none of the three is "null".
                if(cardCredit.equals("null")){
                    Toast.makeText(PhotoActivity.this, "身份证正面,信用卡正面合照重新拍", Toast.LENGTH_SHORT).show();
                }else if(cardBank.equals("null")){
                    Toast.makeText(PhotoActivity.this, "身份证反面,储蓄卡正面合照重新拍", Toast.LENGTH_SHORT).show();
                }else if(cardSelf.equals("null")){
                    Toast.makeText(PhotoActivity.this, "手持身份证半身照重新拍", Toast.LENGTH_SHORT).show();
                }else{
                    initConfirm();
                }
            }
        });
        // Placeholders are visible only for slots without a stored photo; initData hides a slot's
        // placeholder after a successful upload.
        if(getIntent().getStringExtra("cardCredit_real").equals("null")){
            photo_imageview1.setVisibility(View.VISIBLE);
        }else{
            photo_imageview1.setVisibility(View.GONE);
        }

        if(getIntent().getStringExtra("cardBank_real").equals("null")){
            photo_imageview2.setVisibility(View.VISIBLE);
        }else{
            photo_imageview2.setVisibility(View.GONE);
        }

        if(getIntent().getStringExtra("cardSelf_real").equals("null")){
            photo_imageview3.setVisibility(View.VISIBLE);
        }else{
            photo_imageview3.setVisibility(View.GONE);
        }


    }
    //返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one the camera intent uses in showPopwindow; any other code is
        // ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The camera app wrote the full-size image to this path through EXTRA_OUTPUT,
                    // so the returned data intent is not read.
                    String fileName2 = path+fileName1;
                    // The full decode into memory has to happen before the FileOutputStream below
                    // opens the same file, because opening it truncates the file.
                    Bitmap bm = getSmallBitmap(fileName2);
                    if (bm == null) {//相机没有写出照片
                        break;
                    }
                    File outputFile= new File(fileName2);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(outputFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } // 这里假设文件夹已经存在
                    // 压缩
                    bm.compress(CompressFormat.JPEG, 50, out);
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fileName = outputFile.getPath();

                    // initData reads fileName, so fileName must be set before this call.
                    initData();
                }
                break;
            default:
                break;
        }
    }
    //加载图片
    public static void initImageLoader(Context context){
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)//设置线程的优先级
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())//设置磁盘缓存文件名称
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        //Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(config);
    }
    //提交信息
    private void initConfirm() {

        // Token saved under userinfo; an empty string is sent if none is stored.
        SharedPreferences sp1 = getSharedPreferences("userinfo", MODE_PRIVATE);
        final String token = sp1.getString("token", "");

        HashMap<String,String> maptest = new HashMap<String, String>();
        maptest.put("token", token);
        maptest.put("cardCredit", cardCredit);
        maptest.put("cardBank", cardBank);
        maptest.put("cardSelf", cardSelf);

        // The signature joins the entries, in the order returned by MapUtil.sortMapByKey, as
        // key=value&, drops the trailing &, and appends the signing key as &key=... before hashing
        // with MD5 and lowercasing. For example, a map holding only token abc gives token=abc
        // before the key is appended.
        Map<String, String> treemap = MapUtil.sortMapByKey(maptest);
        String stringA = "";
        // 构造签名键值对的格式
        for (String key : treemap.keySet()) {
            stringA += key+"=" + treemap.get(key) + "&";
        }
        // 去掉最后一个&
        stringA = stringA.substring(0, stringA.length() -  1);

        String stringSignTemp = stringA + "&key=YOUR_SIGN_KEY";

        String sig=MD5.md5(stringSignTemp);//md5签名
        String sign=sig.toLowerCase();//小写

        // A new client for each request. The handler below runs its callbacks on the thread that
        // created it, here the main thread, so it can touch views and show toasts.
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://api.service.example/wxApi.php?m=User&a=authenticationSaveImg";
        RequestParams params = new RequestParams();
        params.put("token", token);
        // Values are sent exactly as held: either server-relative upload paths or the fallback
        // extras.
        params.put("cardCredit", cardCredit);//选中图片
        params.put("cardBank", cardBank);
        params.put("cardSelf", cardSelf);
        params.put("sign",sign);


        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable e) {

                // A network failure is only logged; the user sees nothing.
                e.printStackTrace();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Statuses other than 10000 and 10003, and JSON parse errors, end with no feedback
                // to the user.
                if (statusCode == 200) {

                    String result = new String(responseBody);
                    try {
                        JSONObject obj = new JSONObject(result);

                        String status = obj.getString("status");
                        // On success, shows the server's message, opens MainActivity and closes
                        // this screen.
                        if(status.equals("10000")){//success
                            data1 = obj.getString("data");
                            Toast.makeText(PhotoActivity.this, data1, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(PhotoActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }else if(status.equals("10003")){//假如登录过期
                            // Status 10003 shows a dialog that back and outside touches cannot
                            // dismiss. Its button opens LoginActivity but leaves this activity in
                            // place.
                            new AlertDialog.Builder(PhotoActivity.this)
                                    .setTitle("提示")
                                    .setCancelable(false)
                                    .setMessage("登录过期，请重新登录！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent = new Intent(PhotoActivity.this,LoginActivity.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }
    //上传照片
    private void initData() {

        SharedPreferences sp1 = getSharedPreferences("userinfo", MODE_PRIVATE);
        final String token = sp1.getString("token", "");

        HashMap<String,String> maptest = new HashMap<String, String>();
        maptest.put("token", token);

        Map<String, String> treemap = MapUtil.sortMapByKey(maptest);
        String stringA = "";
        // 构造签名键值对的格式
        for (String key : treemap.keySet()) {
            stringA += key+"=" + treemap.get(key) + "&";
        }
        // 去掉最后一个&
        stringA = stringA.substring(0, stringA.length() -  1);

        // Same signing scheme as initConfirm, but only the token is signed; the file part is sent
        // without being part of the signature.
        String stringSignTemp = stringA + "&key=YOUR_SIGN_KEY";

        String sig=MD5.md5(stringSignTemp);//md5签名
        String sign=sig.toLowerCase();//小写

        // fileName holds the compressed capture written in onActivityResult.
        File file=new File(fileName);

        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://api.service.example/wxApi.php?m=Upload&a=upload";
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("sign",sign);

        try {
            // Sent as a multipart file part named File. If the file is missing, the exception is
            // only logged and the post still goes ahead without it.
            params.put("File",file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }



        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable e) {

                e.printStackTrace();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                if (statusCode == 200) {

                    String result = new String(responseBody);
                    try {
                        JSONObject obj = new JSONObject(result);
                        String status = obj.getString("status");
                        if(status.equals("10000")){//上传成功
                            // data and its path member are read with getString and parsed again.
                            // This works whether the server sends them as nested objects or as
                            // JSON-encoded strings, and only path.original is kept.
                            String msg = obj.getString("data");
                            JSONObject obj1 = new JSONObject(msg);
                            String s = obj1.getString("path");
                            JSONObject obj2 = new JSONObject(s);
                            // The target slot comes from onclick as it stands when the response
                            // arrives, not when the upload started.
                            if(onclick.equals("1")){
                                cardCredit = obj2.getString("original");
                            }else if (onclick.equals("2")){
                                cardBank = obj2.getString("original");
                            }else if (onclick.equals("3")){
                                cardSelf = obj2.getString("original");
                            }
                            if(onclick.equals("1")){
                                photo_imageview1.setVisibility(View.GONE);

                            }else if (onclick.equals("2")){
                                photo_imageview2.setVisibility(View.GONE);

                            }else if (onclick.equals("3")){
                                photo_imageview3.setVisibility(View.GONE);

                            }
                            // Reloads every slot that has a session upload, not only the slot just
                            // changed.
                            init();
                        }else if(status.equals("10003")){ //假如登录过期
                            new AlertDialog.Builder(PhotoActivity.this)
                                    .setTitle("提示")
                                    .setCancelable(false)
                                    .setMessage("登录过期，请重新登录！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent = new Intent(PhotoActivity.this,LoginActivity.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });


    }
    //获取新的照片
    private void init() {

        // Only session uploads are shown here, as the base URL plus the server-relative path.
        // Slots filled only by intent extras keep the image loaded in onCreate.
        if(!cardCredit.equals("")){
            //初始化
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading()
                    .build();
            initImageLoader(PhotoActivity.this);
            //获取实例
            mImageLoader = ImageLoader.getInstance();
            mImageLoader.displayImage("https://api.service.example/" +cardCredit,photo_img1,mDisplayImageOptions);
        }
        if(!cardBank.equals("")){
            //初始化
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading()
                    .build();
            initImageLoader(PhotoActivity.this);
            //获取实例
            mImageLoader = ImageLoader.getInstance();
            mImageLoader.displayImage("https://api.service.example/" +cardBank,photo_img2,mDisplayImageOptions);
        }
        if(!cardSelf.equals("")){
            //初始化
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading()
                    .build();
            initImageLoader(PhotoActivity.this);
            //获取实例
            mImageLoader = ImageLoader.getInstance();
            mImageLoader.displayImage("https://api.service.example/" +cardSelf,photo_img3,mDisplayImageOptions);
        }

    }
    /**
     * Builds a full-screen popup anchored at the bottom. btn_customer1 views the tapped slot's
     * photo, btn_customer2 launches the camera and btn_customer3 closes the popup; which buttons
     * show, and the capture label, depend on status_real, the extras and the session uploads.
     */
    private void showPopwindow() {
        //1.得到最顶层的布局
        View parent = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        //2.装载popupwindow布局
        View popView = View.inflate(this, R.layout.pop_photo, null);
        //3.创建popupwindow
        Button btn_Customer1 = popView.findViewById(R.id.btn_customer1);
        Button btn_Customer2 = popView.findViewById(R.id.btn_customer2);
        Button btn_Customer3 = popView.findViewById(R.id.btn_customer3);
        if(getIntent().getStringExtra("status_real").equals("2")){
            btn_Customer2.setVisibility(View.GONE);
        }
        // btn_Customer1 is made visible when any slot has a stored photo from the extras, or when
        // the tapped slot has a session upload. A tapped slot with neither gives btn_Customer2 the
        // capture label instead. Visibility is only ever set to VISIBLE here, so otherwise the
        // popup layout's own setting applies.
        if(getIntent().getStringExtra("cardCredit_real").equals("null")){
            if(onclick.equals("1")){
                if(cardCredit.equals("")){//信用卡正面
                    btn_Customer2.setText("拍照");
                }else{
                    btn_Customer1.setVisibility(View.VISIBLE);
                }
            }
        }else{
            btn_Customer1.setVisibility(View.VISIBLE);
        }
        if(getIntent().getStringExtra("cardBank_real").equals("null")) {
            if(onclick.equals("2")){
                if(cardBank.equals("")){//银行卡正面
                    btn_Customer2.setText("拍照");
                }else{
                    btn_Customer1.setVisibility(View.VISIBLE);
                }
            }
        }else{
            btn_Customer1.setVisibility(View.VISIBLE);
        }
        if(getIntent().getStringExtra("cardSelf_real").equals("null")) {
            if (onclick.equals("3")) {
                if (cardSelf.equals("")) {//手持身份证
                    btn_Customer2.setText("拍照");
                } else {
                    btn_Customer1.setVisibility(View.VISIBLE);
                }
            }
        }else{
            btn_Customer1.setVisibility(View.VISIBLE);
        }
        final PopupWindow popWindow = new PopupWindow(popView,
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Outside touches do not dismiss the popup, so one of its buttons has to close it.
        popWindow.setOutsideTouchable(false);
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                   case R.id.btn_customer1:

                       // Viewing prefers the session upload (base URL plus path) and then the
                       // extra as given; if neither exists, a toast asks for an upload first. Each
                       // slot check is a separate if, but only one matches because onclick holds a
                       // single value.
                       if(onclick.equals("1")){
                           if(cardCredit.equals("")){
                               if(getIntent().getStringExtra("cardCredit_real").equals("null")){
                                   Toast.makeText(PhotoActivity.this, "请先上传图片", Toast.LENGTH_SHORT).show();
                               }else{
                                   //跳转到图片详情页面
                                   Intent intent = new Intent(PhotoActivity.this, PhotoDetailActivity.class);
                                   intent.putExtra("photo_detail", getIntent().getStringExtra("cardCredit_real"));
                                   startActivity(intent);
                               }
                           }else{
                               //跳转到图片详情页面
                               Intent intent = new Intent(PhotoActivity.this, PhotoDetailActivity.class);
                               intent.putExtra("photo_detail", "https://api.service.example/" +cardCredit);
                               startActivity(intent);
                           }

                       }
                       if(onclick.equals("2")){
                           if(cardBank.equals("")){
                               if(getIntent().getStringExtra("cardBank_real").equals("null")){
                                   Toast.makeText(PhotoActivity.this, "请先上传图片", Toast.LENGTH_SHORT).show();
                               }else{
                                   //跳转到图片详情页面
                                   Intent intent = new Intent(PhotoActivity.this, PhotoDetailActivity.class);
                                   intent.putExtra("photo_detail", getIntent().getStringExtra("cardBank_real"));

                                   startActivity(intent);
                               }

                           }else{
                               //跳转到图片详情页面
                               Intent intent = new Intent(PhotoActivity.this, PhotoDetailActivity.class);
                               intent.putExtra("photo_detail", "https://api.service.example/" +cardBank);
                               startActivity(intent);
                           }
                       }
                       if(onclick.equals("3")){
                           if(cardSelf.equals("")){
                               if(getIntent().getStringExtra("cardSelf_real").equals("null")){
                                   Toast.makeText(PhotoActivity.this, "请先上传图片", Toast.LENGTH_SHORT).show();
                               }else{
                                   //跳转到图片详情页面
                                   Intent intent = new Intent(PhotoActivity.this, PhotoDetailActivity.class);
                                   intent.putExtra("photo_detail", getIntent().getStringExtra("cardSelf_real"));
                                   startActivity(intent);
                               }

                           }else{
                               //跳转到图片详情页面
                               Intent intent = new Intent(PhotoActivity.this, PhotoDetailActivity.class);
                               intent.putExtra("photo_detail", "https://api.service.example/" +cardSelf);
                               startActivity(intent);
                           }
                       }
                        break;
                   case R.id.btn_customer2:
                       //在存储卡建立存放照片的文件夹
                       File f1 = new File(path);
                       if (!f1.exists())
                           f1.mkdir();
                       // Each slot has a fixed file name, so retaking a slot overwrites its
                       // previous capture.
                       if(onclick.equals("1")){
                           fileName1 = "/111.jpg";
                       }else if (onclick.equals("2")){
                           fileName1 = "/112.jpg";
                       }else if (onclick.equals("3")){
                           fileName1 = "/113.jpg";
                       }
                       Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                       Uri photoUri;
                       if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){//android 7.0
                           photoUri = FileProvider.getUriForFile(PhotoActivity.this, "com.example.payment.fileprovider",  new File(path+fileName1));
                       }else{
                           photoUri = Uri.fromFile(new File(path+fileName1));
                       }
                       // 指定存储路径，这样就可以保存原图了
                       photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                       // Request code 1 routes the result to onActivityResult, which reads the
                       // file from path+fileName1.
                       startActivityForResult(photoIntent, 1);

                       break;
                   case R.id.btn_customer3:
                       popWindow .dismiss();
                       break;
                    default:
                        break;
                }
                // Runs after every branch, so any button tap closes the popup, including after the
                // camera or detail screen has been started.
                popWindow .dismiss();
                }
        };
        btn_Customer1.setOnClickListener(listener);
        btn_Customer2.setOnClickListener(listener);
        btn_Customer3.setOnClickListener(listener);
        //4.设置popupwindow背景
        ColorDrawable dw = new ColorDrawable(0x30000000);
        popWindow.setBackgroundDrawable(dw);
        popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);


    }

    /**
     * Picks a whole-number downsampling factor from bounds decoded beforehand: if either side
     * exceeds its target, each side's ratio is rounded and the smaller one wins. For a photo 3000
     * wide and 4000 high with targets 480 by 800, heightRatio is round(5.0)=5 and widthRatio is
     * round(6.25)=6, giving 5. A 400 by 600 photo stays at 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, only fills outWidth and outHeight;
     * the second decodes at the factor computed for a 480 by 800 target. It returns null when the
     * file is absent or not an image, which onActivityResult treats as no photo taken.
     */
    public static Bitmap getSmallBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }
    public void checkPermission(){
        // On Android 6.0 and later, camera, read storage and write storage must all be granted
        // before the popup opens; otherwise all three are requested together with code 1000, and
        // onRequestPermissionsResult takes over. Earlier versions grant them at install, so the
        // popup opens directly.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            //判断权限
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED
                    &&ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                    &&ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                    ){
                showPopwindow();
            }else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,

                }, 1000);
            }
        }else{
            showPopwindow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1000:
                // Results arrive in request order (camera, read, write). All three must be granted
                // to continue; otherwise a dialog names the missing permissions.
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED
                        &&grantResults[1]==PackageManager.PERMISSION_GRANTED
                        &&grantResults[2]==PackageManager.PERMISSION_GRANTED
                        ){
                    showPopwindow();
                }else{
                    showDialogPay(this,grantResults);
                }
                break;
        }
    }
    /**
     * 返回少某些权限
     * @param grantResults
     * @return
     */
    public String getMerr(int[] grantResults) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("全码付需要");

        if(grantResults[0]!=PackageManager.PERMISSION_GRANTED){
            sBuilder.append("相机、");
        }
        if(grantResults[1]!=PackageManager.PERMISSION_GRANTED||grantResults[2]!=PackageManager.PERMISSION_GRANTED){
            sBuilder.append("存储、");
        }


        sBuilder.deleteCharAt(sBuilder.length()-1);
        sBuilder.append("权限");

        return sBuilder.toString();
    }
    /**
     * Non-cancelable dialog. The positive button opens this app's page in system settings so the
     * permissions can be granted there; the negative button only closes the dialog.
     */
    private void showDialogPay(final Context context, int[] grantResults) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(getMerr(grantResults));
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getAppDetailSettingIntent(context);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();

    }
    /**
     * 跳转到权限设置界面
     */
    private void getAppDetailSettingIntent(Context context) {
        // The package: scheme with this app's package name selects its details page in system
        // settings.
        Uri packageURI = Uri.parse("package:" + context.getApplicationContext().getPackageName());

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);

        context.startActivity(intent);
    }
}
