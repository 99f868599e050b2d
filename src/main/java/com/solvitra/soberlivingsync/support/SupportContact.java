/*
 * Holds one support-network contact, filled by Gson from the backend's list or through the
 * constructor from local storage. Any field can be null; the tests expect a contact with no phone
 * to read back as null.
 */
package com.solvitra.soberlivingsync.support;

/**
 * A member of the user's support network; order numbers the contacts from 1.
 */
public class SupportContact {
    int id;
    String first_name;
    String last_name;
    String phone;
    String email;
    String category;
    int order;

    public SupportContact(int id, String first_name, String last_name, String phone, String email, String category, int order) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.phone = phone;
        this.email = email;
        this.category = category;
        this.order = order;
    }

    @Override
    public String toString() {
        return "SupportContact(id=" + id + ", name=" + getFullName() + ", phone=" + phone + ", email=" + email
                + ", category=" + category + ", order=" + order + ")";
    }

    public int getId() {
        return id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getFullName() {
        // Concatenation turns a null part into the text "null", so a missing last name gives
        // "<first> null".
        return first_name + " " + last_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCategory() {
        return category;
    }

    public int getOrder() {
        return order;
    }
}
