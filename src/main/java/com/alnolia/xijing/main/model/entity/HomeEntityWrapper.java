/*
 * Groups a page of related HomeEntity videos, with its paging numbers, and one material whose
 * visibility isShow decides from the current login session.
 */
package com.alnolia.xijing.main.model.entity;

import com.alnolia.base.core.UserSessionManager;

import java.util.ArrayList;

public class HomeEntityWrapper {

    public RelatedVideos related_videos = new RelatedVideos();
    public Material material = new Material();

    public class RelatedVideos {

        public ArrayList<HomeEntity> items = new ArrayList<HomeEntity>();
        public int total;
        public int current_page;
        public int per_page;
        public int has_next_page;

        public boolean isLoading;
    }

    public class Material {

        public int material_id;
        public String title = "";
        public int poster_width;
        public int poster_height;
        public int up_id;
        public int visibility;

        /**
         * Returns false when material_id is 0. Otherwise it returns true if the logged-in user's
         * id equals up_id, and else true only when visibility is 1. The login check comes first,
         * so getCurrentUser is reached only when a user is logged in.
         */
        public boolean isShow() {
            boolean result;
            if (material_id == 0) {
                result = false;
            } else {
                if (UserSessionManager.getInstance().isUserLoggedIn()
                        && up_id == UserSessionManager.getInstance().getCurrentUser().getUserId()) {
                    result = true;
                } else {
                    if (visibility == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
            return result;
        }

    }

}
