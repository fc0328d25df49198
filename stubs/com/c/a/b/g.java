// Stand-in for the antivirus SDK's region enum (com.c.a.b.g).
package com.c.a.b;

public enum g {
    INTL
}
