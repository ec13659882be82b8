/*
 * Contract for fetching one material's details and deleting a material by id.
 */
package com.alnolia.xijing.material.model.repository;

/**
 * Repository
 */

public interface MaterialDetailRepository {
    void loadDetail(int id);
    void deleteMaterial(int id);
}
