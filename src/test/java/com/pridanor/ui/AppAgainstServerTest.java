/*
 * Drives the real activities under Robolectric against an HTTPS server that runs in the same
 * process. The server is started before each test with one account, "13800000000" with password
 * "123456", and stopped after it. The app's HTTP calls finish on other threads and their callbacks
 * are queued for the main looper, so each step is followed by waitFor, which idles that looper
 * until a condition holds. The helpers build on each other: login fills in and taps the login
 * form, takePhoto plays the camera through FileProvider, and uploadPhoto waits until the upload
 * hides the slot's placeholder. The open and tapSlot helpers come from PhotoActivityTest.
 */
package com.pridanor.ui;

import static com.pridanor.ui.PhotoActivityTest.open;
import static com.pridanor.ui.PhotoActivityTest.tapSlot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.payment.R;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** The app against the stand-in server on 127.0.0.1:443: log-in, upload, photo detail, confirm and the launcher run. */
@RunWith(RobolectricTestRunner.class)
public class AppAgainstServerTest {

    /**
     * SLOTS[i] and PLACEHOLDERS[i] belong to the same slot, so the two arrays must keep the same
     * order: 0 is the first card, 2 the self photo.
     */
    static final int[] SLOTS = {R.id.photo_img1, R.id.photo_img2, R.id.photo_img3};
    static final int[] PLACEHOLDERS = {R.id.photo_imageview1, R.id.photo_imageview2, R.id.photo_imageview3};
    ApiServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps a static cache of path strategies per authority. Clearing it makes
        // each test's provider build its paths from the current application, not from one left by
        // an earlier test in the same JVM.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // The account must match the one the login helper types in; the passwords used are
        // "123456" for success and "wrong" for failure.
        server = ApiServer.start(443, "13800000000:123456");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper while the app's HTTP threads work, ten seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. The assert after the loop fails the test
        // if the condition is still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Idling runs queued main-thread work, such as the response handler's callbacks and
            // image loader results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    LoginActivity login(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText("13800000000");
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // This only starts the asynchronous post, so callers must use waitFor before checking the
        // outcome.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Plays the camera for a slot: writes a JPEG where the app asked and answers OK. */
    void takePhoto(PhotoActivity activity, int slot) throws Exception {
        // In these tests btn_customer2 is the popup's camera choice: it starts an
        // ACTION_IMAGE_CAPTURE intent.
        tapSlot(activity, SLOTS[slot]).getContentView().findViewById(R.id.btn_customer2).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Registers the app's FileProvider, with the path meta-data that GET_META_DATA loads, so
        // that the content resolver can open the EXTRA_OUTPUT URI.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.example.payment.fileprovider", PackageManager.GET_META_DATA));
        try (OutputStream out = app.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A blank 960×1600 bitmap saved as a quality 90 JPEG acts as the photo.
            Bitmap.createBitmap(960, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null data intent with RESULT_OK is what a camera that wrote to EXTRA_OUTPUT returns.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Takes a photo for a slot and waits until the upload hides the slot's placeholder. */
    void uploadPhoto(PhotoActivity activity, int slot) throws Exception {
        takePhoto(activity, slot);
        // The placeholder turning GONE is the only sign this test uses that the upload succeeded.
        waitFor(() -> activity.findViewById(PLACEHOLDERS[slot]).getVisibility() == View.GONE);
    }

    static boolean shows(Activity activity, int image) {
        // A non-null drawable means the image loader has put an image in the view.
        return ((ImageView) activity.findViewById(image)).getDrawable() != null;
    }

    static void expiredLoginOpensLoginActivity(Activity activity) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录过期，请重新登录！", shadowOf(dialog).getMessage());
        // The dialog's button click is delivered through a handler message, so the looper is idled
        // before checking the started activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginStoresTheServersTokenOrShowsItsMessage() throws Exception {
        login("wrong");
        // The wrong password must surface as the server's own message in a toast.
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        LoginActivity login = login("123456");
        waitFor(login::isFinishing);
        // 32 characters is the length of the dash-free UUID tokens the server issues, so this
        // shows the stored value is the issued token.
        assertEquals(32, app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("token", "").length());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takenPhotoIsUploadedAndShownFromTheServer() throws Exception {
        waitFor(login("123456")::isFinishing);
        // The text "null" marks each slot as empty, and status "0" leaves confirm available.
        PhotoActivity activity = open("null", "null", "null", "0");
        // a camera that answers OK but wrote no photo (native graphics: the legacy shadow decodes any path)
        tapSlot(activity, R.id.photo_img1).getContentView().findViewById(R.id.btn_customer2).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // No file was written, so the test expects nothing to be uploaded and the placeholder to
        // stay visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_imageview1).getVisibility());
        uploadPhoto(activity, 0);
        waitFor(() -> shows(activity, R.id.photo_img1));

        // The server never issued this token, so the next upload is answered with "10003" instead
        // of a path.
        app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("token", "never-issued").commit();
        takePhoto(activity, 1);
        expiredLoginOpensLoginActivity(activity);
        // The rejected upload must leave the second slot empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_imageview2).getVisibility());
    }

    @Test
    public void detailShowsTheUploadedImage() throws Exception {
        waitFor(login("123456")::isFinishing);
        PhotoActivity activity = open("null", "null", "null", "0");
        uploadPhoto(activity, 2);
        // btn_customer1 is the view choice. For a slot holding an upload, it starts the detail
        // screen with the image's full server URL.
        tapSlot(activity, R.id.photo_img3).getContentView().findViewById(R.id.btn_customer1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getStringExtra("photo_detail").startsWith("https://api.service.example/uploads/"));

        // The detail screen gets this image with a GET to the same server, which serves the stored
        // bytes.
        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
        waitFor(() -> shows(detail, R.id.photo_detail_img));
    }

    @Test
    public void confirmNeedsAllThreeThenSubmits() throws Exception {
        String url = PhotoActivityTest.URL;
        // These three checks happen before any login and each expects only a toast naming the
        // empty slot, so no request is needed for a missing photo.
        open("null", url, url, "0").findViewById(R.id.real_confirm1).performClick();
        assertEquals("身份证正面,信用卡正面合照重新拍", ShadowToast.getTextOfLatestToast());
        open(url, "null", url, "0").findViewById(R.id.real_confirm1).performClick();
        assertEquals("身份证反面,储蓄卡正面合照重新拍", ShadowToast.getTextOfLatestToast());
        open(url, url, "null", "0").findViewById(R.id.real_confirm1).performClick();
        assertEquals("手持身份证半身照重新拍", ShadowToast.getTextOfLatestToast());

        // No login has happened yet in this test, so no token is stored and the submit is answered
        // as an expired login.
        PhotoActivity expired = open(url, url, url, "0");
        expired.findViewById(R.id.real_confirm1).performClick();
        expiredLoginOpensLoginActivity(expired);

        waitFor(login("123456")::isFinishing);
        PhotoActivity activity = open(url, url, url, "0");
        activity.findViewById(R.id.real_confirm1).performClick();
        waitFor(activity::isFinishing);
        assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());
        // After a successful submit the screen shows the server's message, opens MainActivity and
        // finishes.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherLeadsToLoginThenToTheUsersRecord() throws Exception {
        // Takes the manifest's launcher intent, so the test starts MainActivity the way the
        // launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.example.payment");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.main_real).performClick();
        // Before login the stored token is empty, so the tap must lead to LoginActivity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        waitFor(login("123456")::isFinishing);
        main.findViewById(R.id.main_real).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The intent MainActivity started carries the record as extras, and PhotoActivity is built
        // from it as the app would do.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        for (int slot = 0; slot < 3; slot++) {
            // A new account's record has all three slots empty.
            assertEquals(View.VISIBLE, photo.findViewById(PLACEHOLDERS[slot]).getVisibility());
            uploadPhoto(photo, slot);
        }
        photo.findViewById(R.id.real_confirm1).performClick();
        waitFor(photo::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(photo).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.main_real).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent record = shadowOf(main).getNextStartedActivity();
        // Submitting changes the record's status from "0" to "1".
        assertEquals("1", record.getStringExtra("status_real"));
        PhotoActivity reopened = Robolectric.buildActivity(PhotoActivity.class, record).setup().get();
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(View.GONE, reopened.findViewById(PLACEHOLDERS[slot]).getVisibility());
            // The lambda needs an effectively final value and the loop counter is not, so the
            // slot's view id is copied first.
            int image = SLOTS[slot];
            // Each reopened slot must load its image from the URL in the record.
            waitFor(() -> shows(reopened, image));
        }
    }
}
