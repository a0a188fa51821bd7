package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.widget.ImgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A record's details for a Document object: its pictures in PicGridAdapter, and a picture opens ImgActivity. */
@RunWith(RobolectricTestRunner.class)
public class DocumentDetailActivityTest {

    @Test
    public void showsDocumentAndItsPicturesOpenFullScreenAndCloseOnTap() throws Exception {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        AVObject doc = new AVQuery<>("Document").include("files").include("owner").get("document1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentDetailActivity.class).putExtra("data", doc);
        DocumentDetailActivity detail = Robolectric.buildActivity(DocumentDetailActivity.class, intent).setup().get();

        assertEquals("检查报告", ((TextView) detail.findViewById(R.id.type)).getText().toString());
        assertEquals("检查报告-儿科", ((TextView) detail.findViewById(R.id.type_department)).getText().toString());
        assertEquals("白细胞略高，建议复查", ((TextView) detail.findViewById(R.id.type_desc)).getText().toString());
        ListView pics = detail.findViewById(R.id.pic_list);
        ListAdapter adapter = pics.getAdapter();
        assertEquals(2, adapter.getCount());
        String url = ((AVFile) doc.getList("files").get(1)).getUrl();
        assertEquals(url, adapter.getItem(1));

        adapter.getView(1, null, pics).findViewById(R.id.item_doc_img).performClick();
        Intent full = TestSupport.nextStarted(detail);
        assertEquals(url, full.getStringExtra("IMG_URL"));
        ImgActivity img = TestSupport.launch(full);
        View picture = img.findViewById(R.id.pic);
        picture.performClick();
        assertTrue(img.isFinishing());
    }

    /** A failed conversation creation or owner lookup is reported and closes the dialog. */
    @Test
    public void failedPrivateInquiryIsReported() throws Exception {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        AVObject doc = new AVQuery<>("Document").include("owner").include("owner.userObject").get("document1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentDetailActivity.class).putExtra("data", doc);
        DocumentDetailActivity detail = Robolectric.buildActivity(DocumentDetailActivity.class, intent).setup().get();
        for (String cut : new String[]{"_Conversation", "UserInformation"}) {
            ShadowToast.reset();
            TestSupport.cutOff(cut);
            detail.findViewById(R.id.startchat).performClick();
            TestSupport.awaitToast("发起私密问诊失败");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
