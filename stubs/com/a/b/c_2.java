// Stand-in for the battery-stats SDK class (com.a.b.c_2) whose class literal callers use
// only as a lock.
package com.a.b;

public class c_2 {
}
