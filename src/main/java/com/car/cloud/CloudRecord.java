/*
 * One records-table row; getRecords fills every field, while insertRecord writes all but id, which
 * the table assigns.
 */
package com.car.cloud;

/**
 * A notice kept in the records table of {@link CloudStore}. type is 1 = alarm, 2 = text, 3 =
 * forum, 4 = system.
 */
public class CloudRecord {

    //row id in the store
    public long id;

    public long messageId;

    public int type;

    public String key;

    public String extra;

    public String content;

    public long forumId;

}
