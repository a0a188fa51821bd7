/*
 * Drives the member health-record screen opened for conversation conv_consult_member1 while logged
 * in as the doctor. Setup starts the screen through its static start helper from a plain host
 * activity, then builds it from the captured intent, and keeps the controller so tests can pause
 * and resume it to load the list again. Rows come from one RecyclerView whose positions match
 * records.data: position 0 is the member header, 1 a section label, then the records, with a newly
 * added one landing first. Tests follow taps to the intents they start, launch those screens, and
 * check search counts, member information, adding a record with and without pictures, and failure
 * toasts when a server class is cut off.
 */
package com.fenvemex.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.view.myCenter.AddInfoActivity;
import com.health.app.leancloud.data.bean.HealthRecordBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import me.iwf.photopicker.widget.MultiPickResultView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A member's health records, their search, the member's information and adding a record. */
@RunWith(RobolectricTestRunner.class)
public class UserHealthRecordActivityTest {

    /**
     * Kept so tests can call pause().resume(), after which the screen fetches its records again.
     */
    private ActivityController<UserHealthRecordActivity> controller;
    private UserHealthRecordActivity records;

    @Before
    public void openRecordsOfMember1() {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start builds the launch intent; nextStarted captures it from the host, so the screen
        // gets exactly the extras the app itself passes.
        UserHealthRecordActivity.start(host, "conv_consult_member1");
        controller = Robolectric.buildActivity(UserHealthRecordActivity.class, TestSupport.nextStarted(host)).setup();
        records = controller.get();
    }

    private static View row(Activity a, int position) {
        // Positions line up with records.data, header at 0 and label at 1, which is why the added
        // record is both data.get(2) and row 2.
        return TestSupport.row((RecyclerView) a.findViewById(R.id.recyclerView), position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMemberAndRecordsNewestFirstAndOpensOne() {
        View head = row(records, 0);
        assertEquals("李小明", text(head, R.id.tvName));
        assertEquals("会员卡等级：一级会员", text(head, R.id.tvLevel));
        assertEquals("与持卡人关系：本人", text(head, R.id.tvRelation));
        assertEquals("卡号：YJK00101", text(head, R.id.tvNumber));
        // Row 1 is a bare TextView label, not a layout with child ids.
        assertEquals("医疗档案", ((TextView) row(records, 1)).getText().toString());
        assertEquals("门诊病历", text(row(records, 2), R.id.tvTitle));
        View blood = row(records, 3);
        assertEquals("血常规检查", text(blood, R.id.tvTitle));
        assertEquals("白细胞略高，建议复查", text(blood, R.id.tvRecordDescriptionContent));

        // vClickView is the tap target on a record row; the intent it starts carries the record's
        // objectId, document1, as documentObjectId.
        blood.findViewById(R.id.vClickView).performClick();
        Intent info = TestSupport.nextStarted(records);
        assertEquals(UserRecordInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("document1", info.getStringExtra("documentObjectId"));
    }

    @Test
    public void searchCountsTheRecordsHoldingTheText() throws Exception {
        // Reads row 3 before opening search so the records are already in the list.
        row(records, 3);
        // button1 is the control on this screen that opens the search activity.
        records.findViewById(android.R.id.button1).performClick();
        SearchUserHealthRecordActivity search = TestSupport.launch(TestSupport.nextStarted(records));
        EditText key = search.findViewById(R.id.searchContent);
        TextView count = search.findViewById(R.id.tvSearchNumText);

        // Only the blood-test record has 复查 in its description, so the count is 1; it appears at
        // row 1 because row 0 of the search list is not a record.
        key.setText("复查");
        assertEquals("共搜索出1条结果", count.getText().toString());
        assertEquals("血常规检查", text(row(search, 1), R.id.tvTitle));
        // Clearing the text gives zero results rather than listing every record.
        key.setText("");
        assertEquals("共搜索出0条结果", count.getText().toString());
    }

    @Test
    public void headerOpensTheMembersInformation() throws Exception {
        row(records, 0).findViewById(R.id.tvCheckHealthInfoTable).performClick();
        Intent intent = TestSupport.nextStarted(records);
        // The information screen is keyed by the member's user objectId, not by the conversation
        // id.
        assertEquals("user_member1", intent.getStringExtra("objectId"));
        UserHealthInfoTableActivity info = TestSupport.launch(intent);
        final LinearLayout table = info.findViewById(R.id.info_table);
        // The table fills after an asynchronous load, so the test waits for its first child; each
        // child is a TextView holding a label and a value.
        TestSupport.await(() -> table.getChildCount() > 0);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) rows.add(((TextView) table.getChildAt(i)).getText().toString());
        // containsAll accepts extra rows and any order; the failure message prints every row read.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("姓名：李小明", "手机号：13900000001", "会员等级：一级会员", "所在群组：儿童会员一组")));
    }

    /** The add entry opens AddInfoActivity for the member; the new record then shows. */
    @Test
    public void addedRecordWithPictureShowsInTheList() throws Exception {
        row(records, 3);
        records.findViewById(R.id.addRecord).performClick();
        Intent intent = TestSupport.nextStarted(records);
        // Two AVObjects travel as parcelable extras: the member's userinfo object and the members
        // entry.
        assertEquals("userinfo_member1", ((AVObject) intent.getParcelableExtra("data")).getObjectId());
        assertEquals("members_member1", ((AVObject) intent.getParcelableExtra("member")).getObjectId());
        AddInfoActivity add = TestSupport.launch(intent);
        ((EditText) add.findViewById(R.id.name)).setText("胸片");
        ((EditText) add.findViewById(R.id.mdesc)).setText("双肺纹理清晰");

        // The department is missing: the form says so and saves nothing.
        add.findViewById(R.id.submit).performClick();
        // The department check runs before any save, so the toast appears at once and the form
        // stays open.
        assertEquals("请选择科室", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        add.findViewById(R.id.select_department).performClick();
        Intent pickDepartment = shadowOf(add).getNextStartedActivity();
        AVObject dept = new AVQuery<>("GeneralDepartment").get("dept_internal");
        // Result code 100 with an mdep extra is how the form receives a department; dept_internal
        // is the department whose name, 内科, the list shows later.
        shadowOf(add).receiveResult(pickDepartment, 100, new Intent().putExtra("mdep", dept));

        // Tapping row 0 of the picture grid starts the picture picker.
        TestSupport.row((RecyclerView) add.findViewById(R.id.recycler_view), 0).itemView.performClick();
        Intent pickPicture = shadowOf(add).getNextStartedActivity();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xray.png");
        // Only the file's existence and path matter to the form; the bytes merely begin like a PNG
        // header.
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(png.getAbsolutePath()));
        shadowOf(add).receiveResult(pickPicture, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiPickResultView.KEY_SELECTED_PHOTOS, picked));
        // Waits until the dialog shown while the picked picture is handled has closed before
        // submitting.
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        add.findViewById(R.id.submit).performClick();
        // The form finishes only once the save succeeds, so waiting for isFinishing waits for the
        // save.
        TestSupport.await(add::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming reloads the list, which then has 5 entries: header, label and three
        // records.
        controller.pause().resume();
        TestSupport.await(() -> records.data.size() == 5);
        HealthRecordBean added = (HealthRecordBean) records.data.get(2);
        assertEquals("内科", added.department);
        // One picked picture yields one stored picture URL on the record.
        assertEquals(1, added.picUrls.size());
        assertEquals("双肺纹理清晰", text(row(records, 2), R.id.tvRecordDescriptionContent));
        // The title field is stored as the record's title too.
        assertEquals("胸片", text(row(records, 2), R.id.tvTitle));
    }

    /** Opens the add form from the records, with a title, a description and a department. */
    private AddInfoActivity openAddForm() throws Exception {
        row(records, 3);
        records.findViewById(R.id.addRecord).performClick();
        AddInfoActivity add = TestSupport.launch(TestSupport.nextStarted(records));
        ((EditText) add.findViewById(R.id.name)).setText("胸片");
        ((EditText) add.findViewById(R.id.mdesc)).setText("双肺纹理清晰");
        // Calls onActivityResult directly with code 100 instead of going through the department
        // picker, reaching the same state as the full flow above.
        add.onActivityResult(0, 100, new Intent().putExtra("mdep", new AVQuery<>("GeneralDepartment").get("dept_internal")));
        return add;
    }

    /** A failed save of a record and a failed load of the records are reported. */
    @Test
    public void failedSaveAndLoadAreReported() throws Exception {
        AddInfoActivity add = openAddForm();
        // With Document cut off by TestSupport, the save fails; the form must report it, close its
        // dialog and stay open.
        TestSupport.cutOff("Document");
        add.findViewById(R.id.submit).performClick();
        TestSupport.awaitToast("提交失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());

        // Reloading the list reads the same cut-off class, so it fails as well.
        controller.pause().resume();
        TestSupport.awaitToast("档案加载失败");
        // mDialog is read directly to prove the loading dialog is dismissed after the failure.
        assertFalse(records.mDialog.isShowing());
    }

    /** A picture that cannot be opened closes the dialog; a later pick attaches each picture once. */
    @Test
    public void eachPickedPictureIsAttachedOnce() throws Exception {
        AddInfoActivity add = openAddForm();
        // Three picks in turn: missing.png is never written, so its pick fails and must still
        // close the dialog, while a.png and b.png exist.
        for (String name : new String[]{"missing.png", "a.png", "b.png"}) {
            File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            if (!name.startsWith("missing")) Files.write(png.toPath(), new byte[]{1});
            add.onActivityResult(MultiPickResultView.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                    .putStringArrayListExtra(MultiPickResultView.KEY_SELECTED_PHOTOS, new ArrayList<>(Arrays.asList(png.getAbsolutePath()))));
            TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        add.findViewById(R.id.submit).performClick();
        TestSupport.await(add::isFinishing);
        // Two files, not three: the failed pick adds nothing and each good pick is attached once.
        assertEquals(2, new AVQuery<>("Document").whereEqualTo("title", "胸片").getFirst().getList("files").size());
    }

    /** The member's information link reports a failed request instead of crashing. */
    @Test
    public void headerLinkReportsAFailedRequest() {
        View link = row(records, 0).findViewById(R.id.tvCheckHealthInfoTable);
        // Cutting off _Conversation makes the request behind the link fail, so a toast appears and
        // no screen starts.
        TestSupport.cutOff("_Conversation");
        link.performClick();
        TestSupport.awaitToast("加载失败");
        assertEquals(null, shadowOf(records).getNextStartedActivity());
    }
}
