package com.elvevo.core;

public enum CoreMode {
    LIVE,
    DEMO,
    SELFTEST
}
