/*
 * These tests check NoticeManager, the singleton that turns a PushMessage into a CloudRecord. It
 * keeps the record in the logged-in user's store and in a cache grouped by numeric type, and calls
 * the listener method for that record's kind. message() builds the pushes; each test logs in first
 * so that a store exists. restart() makes NoticeManager read back only what reached storage. The
 * last test runs without a login and expects adds to give null and removals to count zero.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.car.cloud.CloudRecord;
import com.car.cloud.PushMessage;
import com.car.control.AppTest;

import org.junit.Test;

public class NoticeManagerTest extends AppTest {

    /**
     * Package-private and static so CloudUserTest can reuse it. extra is always "{}" and content
     * is "content <id>", so a record read back after restart can be traced to its push by content.
     * forumId is set only where the type is forum.
     */
    static PushMessage message(long messageId, String type, String key, long forumId) {
        PushMessage msg = new PushMessage();
        msg.messageId = messageId;
        msg.type = type;
        msg.key = key;
        msg.extra = "{}";
        msg.content = "content " + messageId;
        msg.forumId = forumId;
        return msg;
    }

    @Test
    public void recordsAreStoredCachedAndSurviveRestart() throws Exception {
        login("u1");
        final StringBuilder calls = new StringBuilder();
        NoticeManager notices = NoticeManager.getInstance();
        notices.addListener(new NoticeManager.NoticeListener() {
            @Override
            public void onAlarm() {
                calls.append('A');
            }

            @Override
            public void onText() {
                calls.append('T');
            }

            @Override
            public void onForum() {
                calls.append('F');
            }

            @Override
            public void onSystem() {
                calls.append('S');
            }
        });
        // Cleared after registering, so only the calls from the four adds below are compared.
        calls.setLength(0);

        CloudRecord alarm = notices.addRecord(message(1, "alarm", "cam1", 0));
        notices.addRecord(message(2, "text", "cam2", 0));
        CloudRecord forum = notices.addRecord(message(3, "forum", "f", 42));
        notices.addRecord(message(4, "system", "s", 0));
        // Each kind reaches its own callback exactly once, in the order added: alarm, text, forum,
        // system.
        assertEquals("ATFS", calls.toString());
        // A non-zero id shows the returned record received an id when it was stored.
        assertNotEquals(0, alarm.id);
        assertEquals(42, forum.forumId);

        restart();
        notices = NoticeManager.getInstance();
        // The lookup matches on message id and type: the empty key still finds record 1 as alarm,
        // but not as text.
        assertTrue(notices.hasRecord(message(1, "alarm", "", 0)));
        assertFalse(notices.hasRecord(message(1, "text", "", 0)));
        // The key alone is not enough; the second argument must also match the cam2 record, and 2
        // matches while 1 does not.
        assertTrue(notices.hasRecordWithKey("cam2", 2));
        assertFalse(notices.hasRecordWithKey("cam2", 1));
        // Type 3 holds the forum record, the third one added, with its content and forumId reread
        // from storage.
        assertEquals("content 3", notices.getRecordsByType().get(3).get(0).content);
        assertEquals(42, notices.getRecordsByType().get(3).get(0).forumId);
    }

    @Test
    public void removalsDeleteFromStoreAndCache() throws Exception {
        login("u2");
        NoticeManager notices = NoticeManager.getInstance();
        notices.addRecord(message(1, "alarm", "cam1", 0));
        notices.addRecord(message(2, "alarm", "cam1", 0));
        notices.addRecord(message(3, "text", "cam1", 0));
        notices.addRecord(message(4, "text", "cam2", 0));
        notices.addRecord(message(5, "forum", "f", 42));
        notices.addRecord(message(6, "forum", "f", 43));
        notices.addRecord(message(7, "forum", "f", 43));
        notices.addRecord(message(8, "system", "s", 0));

        // The second removal of message 4 gives false because the first already deleted it.
        assertTrue(notices.removeRecord(message(4, "text", "", 0)));
        assertFalse(notices.removeRecord(message(4, "text", "", 0)));
        // Removing by key crosses types: cam1 matches alarms 1 and 2 and text 3, giving 3.
        assertEquals(3, notices.removeByKey("cam1"));
        // Only forum 5 has forumId 42; forums 6 and 7 (forumId 43) remain for the next call.
        assertEquals(1, notices.removeForumRecords(42));
        // Clearing removes the two remaining forums, 6 and 7, so a repeat finds 0; clearing system
        // then removes message 8 alone.
        assertEquals(2, notices.clearForumRecords());
        assertEquals(0, notices.clearForumRecords());
        assertEquals(1, notices.clearSystemRecords());

        restart();
        for (int type = 1; type <= 4; type++) {
            // Every record is gone, and an emptied type gives null rather than an empty list, even
            // after reloading from storage.
            assertNull(NoticeManager.getInstance().getRecordsByType().get(type));
        }
    }

    @Test
    public void withoutStoreNothingIsKept() {
        NoticeManager notices = NoticeManager.getInstance();
        // Without a login no store exists, so nothing is kept and every count is 0.
        assertNull(notices.addRecord(message(1, "alarm", "cam1", 0)));
        assertFalse(notices.hasRecord(message(1, "alarm", "", 0)));
        assertEquals(0, notices.removeByKey("cam1"));
        assertEquals(0, notices.removeForumRecords(42));
        assertEquals(0, notices.clearForumRecords());
        assertEquals(0, notices.clearSystemRecords());
    }

}
