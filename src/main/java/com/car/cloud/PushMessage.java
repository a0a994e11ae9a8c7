/*
 * Same fields as CloudRecord except the row id, with type given as a string name.
 */
package com.car.cloud;

/**
 * A message pushed by the cloud. type is "alarm", "text", "forum" or "system".
 */
public class PushMessage {

    public long messageId;

    public String type;

    public String key;

    public String extra;

    public String content;

    public long forumId;

}
