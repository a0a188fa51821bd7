package com.fenvemex.view.myCenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.utils.Constant;
import com.fenvemex.view.enter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

/** Profile fields saved through their editors and pickers, the head picture, setup-mode submit. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    private MyActivity profile(Intent intent) {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        TestSupport.loadProfile();
        return Robolectric.buildActivity(MyActivity.class, intent).setup().get();
    }

    private MyActivity centre() {
        return profile(new Intent().putExtra("center", true));
    }

    private static AVObject stored() throws Exception {
        return new AVQuery<AVObject>("DoctorInformation").get("doctorinfo1");
    }

    /** Clicks a row of MyActivity, runs the screen it starts for a result, and hands the result back. */
    private static <T extends Activity> T open(MyActivity my, int row) throws Exception {
        my.findViewById(row).performClick();
        return TestSupport.launch(Shadows.shadowOf(my).peekNextStartedActivityForResult().intent);
    }

    private static void answer(MyActivity my, Activity child) {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(my).getNextStartedActivityForResult();
        Shadows.shadowOf(my).receiveResult(request.intent, Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
    }

    @Test
    public void editedNameIsSaved() throws Exception {
        MyActivity my = centre();
        EditActivity edit = open(my, R.id.enter_name);
        EditText text = edit.findViewById(R.id.text);
        assertEquals("张明", text.getText().toString());
        text.setText("张伟");
        edit.findViewById(R.id.title_menu_tv).performClick();
        answer(my, edit);
        assertEquals("张伟", ((TextView) my.findViewById(R.id.name)).getText().toString());
        TestSupport.await(() -> "张伟".equals(stored().getString("name")) && "信息提交成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The title picker marks the current title; a picked title and hospital are saved. */
    @Test
    public void pickersMarkTheCurrentChoiceAndSaveTheNewOne() throws Exception {
        MyActivity my = centre();
        LevelActivity level = open(my, R.id.select_level);
        RecyclerView levels = level.findViewById(R.id.level_list);
        assertEquals(View.VISIBLE, TestSupport.row(levels, 2).itemView.findViewById(R.id.level_checked).getVisibility()); // 主任医师
        assertEquals(View.INVISIBLE, TestSupport.row(levels, 1).itemView.findViewById(R.id.level_checked).getVisibility());
        TestSupport.row(levels, 1).itemView.performClick();
        answer(my, level);
        TestSupport.await(() -> "副主任医师".equals(stored().getString("level")));

        HospActivity hosp = open(my, R.id.select_hosp);
        TestSupport.row(hosp.findViewById(R.id.hosp_list), 0).itemView.performClick();
        answer(my, hosp);
        assertEquals("市第一人民医院", ((TextView) my.findViewById(R.id.hostital)).getText().toString());
        TestSupport.await(() -> "hospital1".equals(stored().getAVObject("inHospital").getObjectId()));
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        View found = null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = withText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Picks a row ("从相册选择", "拍照") in the head picture sheet; gives the request it starts. */
    private static Intent pick(MyActivity my, String row) {
        my.findViewById(R.id.select_head).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), row).performClick();
        return Shadows.shadowOf(my).getNextStartedActivityForResult().intent;
    }

    @Test
    public void headPictureFromGalleryIsUploaded() throws Exception {
        MyActivity my = centre();
        Shadows.shadowOf(my).receiveResult(pick(my, "从相册选择"), Activity.RESULT_CANCELED, null);
        assertEquals("未选取图片", ShadowToast.getTextOfLatestToast());

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        Shadows.shadowOf(my).receiveResult(pick(my, "从相册选择"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, stored().getAVFile("headImage").getData().length);

        // A cancelled photo leaves an older one at the camera's path; it is not uploaded.
        File old = new File(Constant.SDCARD_ROOT_BASE + Constant.PHOTOPATH, "head.jpg");
        old.getParentFile().mkdirs();
        new FileOutputStream(old).close();
        Shadows.shadowOf(my).receiveResult(pick(my, "拍照"), Activity.RESULT_CANCELED, null);
        assertEquals("未选取图片", ShadowToast.getTextOfLatestToast());
        // A failed upload closes the wait and says so.
        TestSupport.cutOff("_File");
        Shadows.shadowOf(my).receiveResult(pick(my, "从相册选择"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.awaitToast("保存失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A failed field save and a failed submit close the wait and say so. */
    @Test
    public void failedSavesCloseTheWaitAndSaySo() throws Exception {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        MyActivity my = Robolectric.buildActivity(MyActivity.class, new Intent().putExtra("name", "李华")
                .putExtra("mdep", (AVObject) TestSupport.loadProfile().getAVObject("inDepartment"))).setup().get();
        TestSupport.cutOff("DoctorInformation");
        EditActivity edit = open(my, R.id.enter_desc);
        edit.findViewById(R.id.title_menu_tv).performClick();
        answer(my, edit);
        TestSupport.awaitToast("信息提交失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        my.findViewById(R.id.submit).performClick();
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(my.isFinishing());
    }

    @Test
    public void setupModeSubmitNeedsNameAndDepartmentThenSavesAndGoesToMain() throws Exception {
        MyActivity empty = profile(new Intent());
        empty.findViewById(R.id.submit).performClick();
        assertEquals("请填写名字", ShadowToast.getTextOfLatestToast());

        AVObject internal = new AVQuery<AVObject>("GeneralDepartment").get("dept_internal");
        MyActivity my = Robolectric.buildActivity(MyActivity.class,
                new Intent().putExtra("mdep", internal).putExtra("name", "李华")).setup().get();
        my.findViewById(R.id.submit).performClick();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(my).getComponent().getClassName());
        assertEquals("信息提交成功，待审核", ShadowToast.getTextOfLatestToast());
        assertEquals("李华", stored().getString("name"));
        assertEquals("dept_internal", stored().getAVObject("inDepartment").getObjectId());
    }
}
