// Stand-in for the battery-stats SDK class (obfuscated name kept) whose class literal callers use
// only as a lock.
package com.a.b;

public class c_2 {
}
