/*
 * Enumerates three collapsing toolbar layout states: EXPANDED, COLLAPSED and INTERNEDIATE.
 */
package com.alnolia.xijing.main.model.entity;

public enum CollapsingToolbarLayoutState {
    EXPANDED,
    COLLAPSED,
    INTERNEDIATE
}
