/*
 * Exercises PhotoActivity with no server: slot states, back, permission requests and answers, the
 * popup's view and cancel choices, and photo sampling. The open helper builds the screen from the
 * same four extras MainActivity sends. tapSlot grants the permissions before tapping so that the
 * popup opens. AppAgainstServerTest reuses both helpers.
 */
package com.pridanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;

import com.example.payment.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The verification screen with no server: slots, back, permissions, the popup and shrinking photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /**
     * Only compared here as the value of a filled slot; the tests never check whether it loads.
     */
    static final String URL = "https://api.service.example/uploads/given.jpg";
    /**
     * The order matters: the result arrays in permissionAnswerOpensPopupOrNamesWhatIsMissing line
     * up with it, camera first and write storage last.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The text "null", not a null reference, marks an empty slot, as in the records the server
     * returns.
     */
    static PhotoActivity open(String credit, String bank, String self, String status) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("cardCredit_real", credit).putExtra("cardBank_real", bank)
                .putExtra("cardSelf_real", self).putExtra("status_real", status);
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    static PopupWindow tapSlot(PhotoActivity activity, int slot) {
        // Without this grant, the tap requests permissions (code 1000) and opens no popup, as
        // tapAsksForPermissionsThenOpensThePopup checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.findViewById(slot).performClick();
        // This is the latest popup in the whole application, so it is only the right one straight
        // after the tap.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void slotsShowTheGivenStateAndApprovedHidesConfirm() {
        PhotoActivity activity = open(URL, "null", URL, "1");
        assertEquals(View.GONE, activity.findViewById(R.id.photo_imageview1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_imageview2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.photo_imageview3).getVisibility());
        // Status "1" keeps confirm visible; the next line expects status "2" to hide it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.real_confirm1).getVisibility());

        assertEquals(View.GONE, open(URL, URL, URL, "2").findViewById(R.id.real_confirm1).getVisibility());
    }

    @Test
    public void backClosesTheScreen() {
        PhotoActivity activity = open("null", "null", "null", "0");
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapAsksForPermissionsThenOpensThePopup() {
        PhotoActivity activity = open("null", "null", "null", "0");
        activity.findViewById(R.id.photo_img1).performClick();
        // No permissions were granted yet, so the tap only asks for them and no popup is shown.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        assertTrue(tapSlot(activity, R.id.photo_img1).isShowing());
    }

    @Test
    public void permissionAnswerOpensPopupOrNamesWhatIsMissing() {
        int ok = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        PhotoActivity activity = open("null", "null", "null", "0");
        // Calls the result callback directly, as the system would. With all three granted, the
        // popup opens.
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{ok, ok, ok});
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{no, ok, ok});
        // Only the camera is denied, so the message names the camera. Denying write storage alone
        // (index 2) names storage, and denying all names both.
        assertEquals("全码付需要相机权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{ok, ok, no});
        assertEquals("全码付需要存储权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{no, no, no});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("全码付需要相机、存储权限", shadowOf(dialog).getMessage());

        // The dialog's click listener runs from a handler message, so the looper is idled. The
        // positive button must then open this app's details settings and close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.payment", settings.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void viewOpensTheGivenImageOrAsksForAnUpload() {
        PhotoActivity activity = open(URL, "null", "null", "1");
        // A filled slot's view choice opens PhotoDetailActivity with that slot's URL as
        // "photo_detail".
        tapSlot(activity, R.id.photo_img1).getContentView().findViewById(R.id.btn_customer1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(URL, detail.getStringExtra("photo_detail"));

        tapSlot(activity, R.id.photo_img2).getContentView().findViewById(R.id.btn_customer1).performClick();
        // An empty slot shows a toast and starts nothing.
        assertEquals("请先上传图片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelClosesThePopup() {
        PopupWindow popup = tapSlot(open("null", "null", "null", "0"), R.id.photo_img3);
        // btn_customer3 is the cancel choice, which dismisses the popup.
        popup.getContentView().findViewById(R.id.btn_customer3).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void photosShrinkToAtLeastTheTargetSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1920;
        options.outHeight = 2560;
        // 1920×2560 sampled by 3 gives 640×853, still at least 480×800, while 4 would give
        // 480×640, under 800 high. The test expects 3.
        assertEquals(3, PhotoActivity.calculateInSampleSize(options, 480, 800));
        options.outWidth = 400;
        // A 400-wide image is already narrower than the 480 target, so it is not shrunk.
        assertEquals(1, PhotoActivity.calculateInSampleSize(options, 480, 800));
    }
}
