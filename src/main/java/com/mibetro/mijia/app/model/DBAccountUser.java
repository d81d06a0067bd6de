/*
 * greenDAO entity with a single nullable Long key in its own table; a null id at insert lets the
 * database assign the key.
 */
package com.mibetro.mijia.app.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A row of the account table, which logout empties. It holds only its key; the signed-in profile
 * itself is kept in the "user_profile" preference.
 */
@Entity
public class DBAccountUser {
    @Id
    private Long id;

    public DBAccountUser(Long id) {
        this.id = id;
    }

    public DBAccountUser() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
