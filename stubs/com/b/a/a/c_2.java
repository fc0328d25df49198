// Stand-in for the update SDK's manager type (obfuscated name kept). Only the type is used.
package com.b.a.a;

public class c_2 {
}
