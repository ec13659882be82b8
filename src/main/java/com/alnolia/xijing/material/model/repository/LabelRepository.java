package com.alnolia.xijing.material.model.repository;

/**
 * Repository for labels
 */

public interface LabelRepository {
    /**
     * The result arrives through LabelRepositoryImpl.LabelCallback, not as a return value.
     */
    void loadLabels();
}
