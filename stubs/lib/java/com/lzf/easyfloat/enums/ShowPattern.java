// Stand-in for EasyFloat (com.lzf.easyfloat, JitPack only): where a floating window may show.
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    CURRENT_ACTIVITY,
    FOREGROUND,
    BACKGROUND,
    ALL_TIME
}
