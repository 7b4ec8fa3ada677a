/*
 * A plain record of one person. The public string fields hold the values, and the static constants
 * give the matching table and column names used by DatabaseHelper. Implementing Serializable lets
 * an instance travel as an Intent extra, as NotificationPublisher does.
 */
package com.quatavex.model;

import java.io.Serializable;

public class Persone implements Serializable {
    /**
     * Renaming any of these strings affects only newly created tables. An existing database keeps
     * its old columns, because the table is created with IF NOT EXISTS and onUpgrade alters
     * nothing.
     */
    public static final String TBL_NAME = "persone";
    public static final String P_ID = "pid";
    public static final String F_NAME = "firstname";
    public static final String M_NAME = "middlename";
    public static final String L_NAME = "lastname";
    public static final String FULL_NAME = "fullname";
    public static final String UPSC = "upsc";
    public static final String RANK = "rank";
    public static final String BIRTHDATE = "birthdate";
    public static final String BIRTHDAY = "birthday";
    public static final String OFFICE = "office";
    public static final String APPOINTMENT = "appointment";
    public static final String OFFICE_NO = "officeno";
    public static final String MOBILE_NO = "mobileno";
    public static final String EMAIL_ID = "emailid";
    public static final String CITY = "city";
    public static final String RETIRING = "retiring";
    public static final String PHOTO = "photo";

    public String id;
    public String firstname;
    public String middlename;
    public String lastname;
    public String fullname;
    public String upsc;
    public String rank;
    public String birthdate;
    /**
     * birthDay is the field NotificationPublisher matches against a day-month string; it is
     * separate from birthdate.
     */
    public String birthDay;
    public String office;
    public String appointment;
    public String officeno;
    public String mobileno;
    public String emailid;
    public String city;
    public String retiring;
    public String photo;
}
