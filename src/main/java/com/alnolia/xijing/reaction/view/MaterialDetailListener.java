/*
 * Receives either loaded material detail data or notice that loading failed.
 */
package com.alnolia.xijing.reaction.view;

import com.alnolia.xijing.reaction.model.entity.MaterialDetailEntity;

public interface MaterialDetailListener {
   void onDetailLoaded(MaterialDetailEntity.Data detail);
   void onLoadFailed();
}
