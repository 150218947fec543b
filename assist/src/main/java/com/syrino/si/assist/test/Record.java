package com.syrino.si.assist.test;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the records stored in the tbl_* tables. The state codes are -1 unread (a placeholder
 * not loaded yet), 0 read or unchanged, 1 updated and 2 new. getUpdateSQL gives the statement
 * that stores the record in its state, or null when nothing is to be written.
 */
public abstract class Record {
	/**
	 * The state code. It is an instance field so that it survives the JSON round-trip of the
	 * remote mode.
	 */
	protected int m_status;

	/**
	 * Marks the record for deletion: getUpdateSQL then gives a delete, or null for a new record.
	 */
	public boolean removed = false;

	public boolean enable = true;

	public Record(int state) {
		m_status = state;
	}

	public abstract void read(ResultSet r) throws SQLException;

	public abstract String getUpdateSQL();

	/**
	 * A new record stays new, so that it is still inserted; any other becomes updated.
	 */
	public void changed() {
		if (m_status != 2) m_status = 1;
	}

	public boolean isNew() {
		return m_status == 2;
	}

	/**
	 * True for a new record as well, since the save writes only updated records and new ones are
	 * never marked changed by their creators.
	 */
	public boolean isUpdated() {
		return m_status == 1 || m_status == 2;
	}

	public boolean isUnread() {
		return m_status == -1;
	}

	public void setEnable(boolean b) {
		enable = b;
	}

	public boolean getEnable() {
		return enable;
	}

	/**
	 * Doubles single quotes for a single-quoted SQL literal and keeps backslashes, which JSON
	 * content needs. Null gives an empty text.
	 */
	protected String esq(String text) {
		return text == null ? "" : text.replace("'", "''");
	}
}
