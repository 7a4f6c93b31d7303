package com.zaldavio.settings.views;

/**
 * One vault: its collection id, the password that opens it and the number of items in it.
 */
public class VaultItem {
    public int id;
    /**
     * Empty until a password is known; never null, since it is shown and saved as text.
     */
    public String password = "";
    public int size;

    public VaultItem(int id) {
        this.id = id;
    }

    public VaultItem(int id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
