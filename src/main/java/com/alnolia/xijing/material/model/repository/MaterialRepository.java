/*
 * Contract for paged loading of recommended materials or of a tag's materials.
 */
package com.alnolia.xijing.material.model.repository;

/**
 * Repository
 */

public interface MaterialRepository {
    void loadRecommendList(int page);
    void loadList(int page, int tagId);
}
