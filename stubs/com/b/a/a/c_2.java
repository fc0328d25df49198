// Stand-in for the update SDK's manager type (com.b.a.a.c_2). Only the type is used.
package com.b.a.a;

public class c_2 {
}
