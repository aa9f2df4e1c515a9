/* Stand-in for the maker's usage-statistics library, which cannot be had: only the member the screen calls. */
package com.meizu.statsapp.v3;

public enum PkgType {
    APP
}
