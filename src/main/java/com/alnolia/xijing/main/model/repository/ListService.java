/*
 * Declares getList, a request for the list of a given type.
 */
package com.alnolia.xijing.main.model.repository;

public interface ListService {

    void getList(int type);

}
