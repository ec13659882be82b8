package com.alnolia.xijing.material.model.repository;

/**
 * Repository
 */

public interface MaterialListRepository {
    /**
     * Argument order is label id, then page. Results arrive through
     * MaterialListRepositoryImpl.ListCallback.
     */
    void loadList(int labelId,int page);
}
