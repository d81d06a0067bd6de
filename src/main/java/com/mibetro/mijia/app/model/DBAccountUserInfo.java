/*
 * greenDAO entity holding just a nullable Long key in its own table; the no-argument constructor
 * leaves the key null, which lets the database assign it on insert.
 */
package com.mibetro.mijia.app.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A row of the account details table, which logout empties. It holds only its key; the signed-in
 * profile itself is kept in the "user_profile" preference.
 */
@Entity
public class DBAccountUserInfo {
    @Id
    private Long id;

    public DBAccountUserInfo(Long id) {
        this.id = id;
    }

    public DBAccountUserInfo() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
