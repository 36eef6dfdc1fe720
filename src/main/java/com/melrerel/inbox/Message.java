/*
 * Maps one row of the messages table through ORMLite annotations. The server's fields come in
 * through the public constructor, while read and deleted start false and change only through their
 * setters.
 */
package com.melrerel.inbox;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An inbox message, stored under the id the server gave it.
 */
@DatabaseTable(tableName = "messages")
public class Message {

	/**
	 * Column name shared with Inbox, which sorts on it; the annotation below and that sort must
	 * keep using the same constant.
	 */
	public static final String DATE = "date";

	/**
	 * The server's id is the primary key, so creating a second message with an id already stored
	 * fails instead of adding a row.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long groupId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String description;
	@DatabaseField
	private String link;
	@DatabaseField(columnName = DATE)
	private long date;
	@DatabaseField
	private boolean read;
	/**
	 * Set in place of removing the row; Inbox.load() skips these.
	 */
	@DatabaseField
	private boolean deleted;

	Message() {
		// for ORMLite
	}

	public Message(long id, long groupId, String title, String description, String link, long date) {
		this.id = id;
		this.groupId = groupId;
		this.title = title;
		this.description = description;
		this.link = link;
		this.date = date;
	}

	public long getId() { return id; }
	public long getGroupId() { return groupId; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getLink() { return link; }
	public long getDate() { return date; }
	public boolean isRead() { return read; }
	public void setRead(boolean read) { this.read = read; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
}
