/*
 * Runs HealthRecordAPI with the member logged in before each test. Saving a record writes a
 * Document row that points at the member's Members row, uploads each picture path as a file, and
 * pushes a notice to the channels of the member's group doctors. Listing, finding and deleting run
 * on the seeded documents.
 */
package com.health.app.leancloud.data.api.impl;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.fenvemex.TestSupport;
import com.health.app.leancloud.data.api.HealthRecordAPI;
import com.health.app.leancloud.data.bean.HealthRecordBean;
import com.health.app.leancloud.data.manager.APIManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.fenvemex.TestSupport.awaitValue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** HealthRecordAPI save, list, find and delete for the logged-in member 13900000001. */
@RunWith(RobolectricTestRunner.class)
public class HealthRecordAPIImplTest {
    /**
     * Fetched again after each login in logIn.
     */
    private HealthRecordAPI api;

    @Before
    public void logIn() {
        TestSupport.seedAndLogIn(TestSupport.MEMBER1);
        api = APIManager.getAPI(HealthRecordAPI.class);
    }

    @Test
    public void saveStoresTheDocumentAndTellsTheGroupsDoctors() throws Exception {
        // Three known bytes let the stored file be compared byte for byte with the upload.
        byte[] bytes = {7, 8, 9};
        File pic = File.createTempFile("record", ".png");
        Files.write(pic.toPath(), bytes);
        // The picture paths go in a mutable ArrayList, and the last argument is the department.
        HealthRecordBean saved = awaitValue(api.save("复查血常规", "检查报告", new ArrayList<>(Collections.singletonList(pic.getPath())), "白细胞正常", "儿科"));

        AVObject doc = new AVQuery<>("Document").get(saved.objectId);
        assertEquals("复查血常规 检查报告 儿科 白细胞正常", doc.getString("title") + " " + doc.getString("type") + " "
                + doc.getString("department") + " " + doc.getString("descriptionRemark"));
        assertEquals("members_member1", doc.getAVObject("patient").getObjectId());
        List<?> files = doc.getList("files");
        assertEquals(1, files.size());
        // The stored file's URL is a file URI, so its bytes can be read straight from disk.
        assertArrayEquals(bytes, Files.readAllBytes(new File(URI.create(((AVFile) files.get(0)).getUrl())).toPath()));

        // Exactly one notification exists after the save, addressed only to the group's doctor.
        AVObject push = new AVQuery<>("_Notification").find().get(0);
        assertEquals(Collections.singletonList(TestSupport.DOCTOR), push.getList("channels"));
        Map<?, ?> data = (Map<?, ?>) push.get("data");
        assertEquals("com.avos.UPDATE_STATUS", data.get("action"));
        assertEquals("李小明的患者档案有更新", data.get("alert"));
    }

    @Test
    public void listFindAndDelete() {
        // getAllHealthRecord gives document2 before document1.
        assertEquals(Arrays.asList("document2", "document1"), ids(awaitValue(api.getAllHealthRecord())));
        HealthRecordBean found = awaitValue(api.findHealthRecord("document1"));
        assertEquals("血常规检查", found.title);
        assertEquals(TestSupport.MEMBER1, found.username);
        assertEquals(2, found.picUrls.size());

        assertTrue(awaitValue(api.deleteHealthRecord("document2")));
        // Finding a deleted record is not an error; it returns a bean flagged isNull.
        assertTrue(awaitValue(api.findHealthRecord("document2")).isNull);
        assertEquals(Collections.singletonList("document1"), ids(awaitValue(api.getAllHealthRecord())));
    }

    /**
     * Reduces the beans to their objectIds so order and membership can be checked in one assert.
     */
    private static List<String> ids(List<HealthRecordBean> beans) {
        List<String> ids = new ArrayList<>();
        for (HealthRecordBean b : beans) ids.add(b.objectId);
        return ids;
    }
}
