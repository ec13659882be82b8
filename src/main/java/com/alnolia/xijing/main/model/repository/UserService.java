/*
 * Declares requests for a user's profile and for an anchor's fans count.
 */
package com.alnolia.xijing.main.model.repository;

public interface UserService {

    void getUserInfo(int uid);

    void getFansNum(int anchorId);

}
