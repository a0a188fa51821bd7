package com.fenvemex.view.myCenter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.ui.activity.UserHealthRecordActivity;
import com.fenvemex.utils.PreferenceHelper;
import com.fenvemex.view.adapter.PatientSubListAdapter;
import com.health.app.leancloud.data.bean.GroupBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Members with new records carry a badge that follows pushes and clears when the member is opened. */
@RunWith(RobolectricTestRunner.class)
public class PatientListActivityTest {

    private static PatientSubListAdapter.ViewHolder row(RecyclerView list, int position) {
        return (PatientSubListAdapter.ViewHolder) TestSupport.row(list, position);
    }

    private static boolean badged(RecyclerView list, int position) {
        return row(list, position).badge.getVisibility() == View.VISIBLE;
    }

    @Test
    public void newRecordBadgesFollowPushesAndClearOnOpen() throws Exception {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        HashMap<String, String> newMsg = new HashMap<>();
        newMsg.put("李小明", "李小明");
        PreferenceHelper.setNewMsg(newMsg);
        GroupBean group = new GroupBean();
        group.objectId = "chatgroup1";
        group.name = "儿童会员一组";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PatientListActivity.start(host, group);
        ActivityController<PatientListActivity> controller = Robolectric.buildActivity(PatientListActivity.class, TestSupport.nextStarted(host)).setup();
        PatientListActivity members = controller.get();
        RecyclerView list = members.findViewById(R.id.patient_list);

        assertEquals("李小明—本人", row(list, 0).mName.getText().toString());
        assertEquals("王芳—本人", row(list, 1).mName.getText().toString());
        assertTrue(badged(list, 0));
        assertFalse(badged(list, 1));

        // A record push for 王芳: the receiver stores the name and the list rebinds.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.avos.UPDATE_STATUS")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.avos.avoscloud.Data", "{\"user\":\"王芳\",\"patient\":\"王芳\"}"));
        TestSupport.await(() -> badged(list, 1));

        row(list, 0).itemView.performClick();
        Intent opened = TestSupport.nextStarted(members);
        assertEquals(UserHealthRecordActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("conv_consult_member1", opened.getStringExtra("p_cid"));
        assertFalse(PreferenceHelper.getNewMsg().containsKey("李小明"));
        assertTrue(PreferenceHelper.getNewMsg().containsKey("王芳"));
        controller.pause().resume();
        assertFalse(badged(list, 0));
        assertTrue(badged(list, 1));
        // 王芳's badged row recycled for 李小明.
        PatientSubListAdapter.ViewHolder recycled = row(list, 1);
        ((PatientSubListAdapter) list.getAdapter()).onBindViewHolder(recycled, 0);
        assertEquals(View.GONE, recycled.badge.getVisibility());
    }
}
