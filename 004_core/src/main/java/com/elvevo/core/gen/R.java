package com.elvevo.core.gen;

public class R {
    public static final String msrOnly = "";
    public static final String selfTestEmail = "support@vendor.example";
    public static final String version = "1_4_2";
}
