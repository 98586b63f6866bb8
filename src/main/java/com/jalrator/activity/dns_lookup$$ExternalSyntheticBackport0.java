/*
 * Declares an empty public final class with no members or behavior.
 */
package com.jalrator.activity;

public final class dns_lookup$$ExternalSyntheticBackport0 {
}
